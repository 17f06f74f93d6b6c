/*
 * Registration step that lets the user pick a country, with a likely default chosen up front. When
 * the view is built, detectDefaultCountry collects preferred regions and selects the first one.
 * createPicker then fills a full-screen popup list with those regions, followed by every region
 * the phone number library supports, sorted by display name. A search box swaps the list adapter
 * between the full list and a name-prefix filter, and tapping a row updates the shown name and
 * flag. The next button hands the choice as JSON to the hosting activity and moves on to the next
 * page.
 */
package com.elrelio.beam.firstTime;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrelio.beam.R;
import com.elrelio.beam.country.CountryListAdapter;
import com.elrelio.beam.data.Country;
import com.elrelio.beam.util.KeyboardUtils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CountryPickerFragment extends Fragment {

    String logTag = "Beam_App";

    /**
     * Callbacks the hosting activity must implement; the next button casts getActivity() to this
     * type for both calls.
     */
    public interface RegistrationNavigator {
        public void goToStep(int step);
        public void saveRegistration(JSONObject info);
    }

    RelativeLayout mainLayout;

    TextView countryText;
    ImageView flagView;

    /**
     * The current choice; set by detectDefaultCountry and by a list tap, and read by
     * showSelectedCountry and the next button.
     */
    Country selected;

    View pickerView;
    /**
     * Built once per view in createPicker and created non-focusable; the country area's click
     * makes it focusable just before showing it, so its search field can take keyboard input.
     */
    PopupWindow pickerPopup;
    CountrySearchWatcher searchWatcher;

    CountryListAdapter adapter;
    /**
     * allCountries holds the preferred regions first and then every supported region by name, so a
     * preferred country appears twice; filteredCountries holds the current search matches.
     */
    ArrayList<Country> allCountries = new ArrayList<>();
    ArrayList<Country> filteredCountries = new ArrayList<>();
    ArrayList<String> preferredRegions = new ArrayList<>();
    ListView countryList;
    /**
     * Tells the item click which list the adapter's positions refer to, so it must change whenever
     * the adapter is swapped.
     */
    boolean showingAll = true;

    int[] titleIds = { R.id.title };
    boolean visible;
    ActionMode actionMode;

    /**
     * Records visibility, asks the activity to rebuild its options menu and closes any open action
     * mode each time the page is shown or hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        visible = isVisibleToUser;

        if (getActivity() != null) getActivity().invalidateOptionsMenu();
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.reg_countrypage, container, false);

        mainLayout = (RelativeLayout)v.findViewById(R.id.main_parent);
        countryText = (TextView)v.findViewById(R.id.country);
        flagView = (ImageView)v.findViewById(R.id.flag);
        LinearLayout countryArea = (LinearLayout)v.findViewById(R.id.country_layout);
        countryArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerPopup.setFocusable(true);
                pickerPopup.showAtLocation(mainLayout, Gravity.BOTTOM, 0, 0);
                pickerPopup.update();
            }
        });

        View next = v.findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //save selected country into JSON obj
                if (CountryPickerFragment.this.getActivity() != null) {
                    KeyboardUtils.hideKeyboard(CountryPickerFragment.this.getActivity());
                    JSONObject country = new JSONObject(); //save this in registration
                    try {
                        // The dial code is stored without its plus sign, e.g. "+44" becomes "44";
                        // the three phone fields start empty for a later step to fill.
                        country.put(RegisterActivity.KEY_COUNTRY_ISO, selected.regionCode);
                        country.put(RegisterActivity.KEY_COUNTRY_CODE, selected.dialCode.substring(1));
                        country.put(RegisterActivity.KEY_PHONE, "");
                        country.put(RegisterActivity.KEY_NUMBER, "");
                        country.put(RegisterActivity.KEY_FULL_NUMBER, "");
                        ((RegistrationNavigator)getActivity()).saveRegistration(country);
                    } catch (JSONException e) {
                        // A JSON error only prints the trace: the registration is not saved, but
                        // the page still advances below.
                        e.printStackTrace();
                    }
                    ((RegistrationNavigator)getActivity()).goToStep(RegisterActivity.PAGE_4);
                }
            }
        });

        // Order matters: detectDefaultCountry fills preferredRegions and selected, which
        // createPicker and showSelectedCountry read. Building the picker first would list no
        // preferred regions at the top. A re-created view starts both lists afresh.
        preferredRegions.clear();
        allCountries.clear();
        showingAll = true;
        detectDefaultCountry();
        createPicker(inflater);
        showSelectedCountry();

        KeyboardUtils.hideViewsOnKeyboard(v, titleIds);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    void createPicker(LayoutInflater inflater) {

        pickerView = inflater.inflate(R.layout.country_picker, null);
        pickerPopup = new PopupWindow(pickerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);

        View cancelButton = pickerView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pickerPopup.isShowing()) pickerPopup.dismiss();
            }
        });

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Set<String> set = phoneUtil.getSupportedRegions();
        // Keying a TreeMap by display name sorts the list alphabetically in the device's language;
        // two regions sharing a display name would keep only the one put last.
        Map<String, String> countries = new TreeMap<>();
        for (String countryStr : set) {
            String name = new Locale("", countryStr).getDisplayCountry();
            countries.put(name, countryStr);
        }
        //preferred regions are listed first
        for (String region : preferredRegions) {
            String name = new Locale("", region).getDisplayCountry();
            // Dial codes are looked up per region and prefixed with "+", the same form
            // detectDefaultCountry uses for the default selection.
            String countryCode = "+" + String.valueOf(phoneUtil.getCountryCodeForRegion(region));
            allCountries.add(new Country(name, region, countryCode));
        }
        for (Map.Entry<String, String> entry : countries.entrySet()) {
            String name = entry.getKey();
            String regionCode = entry.getValue();
            String countryCode = "+" + String.valueOf(phoneUtil.getCountryCodeForRegion(regionCode));
            allCountries.add(new Country(name, regionCode, countryCode));
        }

        EditText search = (EditText)pickerView.findViewById(R.id.search);
        searchWatcher = new CountrySearchWatcher();
        search.addTextChangedListener(searchWatcher);

        countryList = (ListView)pickerView.findViewById(R.id.countrylist);
        // The count of preferred regions tells the adapter how many entries at the top of
        // allCountries form the preferred block.
        adapter = new CountryListAdapter(getActivity(), android.R.layout.simple_list_item_1, allCountries, true, preferredRegions.size());
        adapter.setShowCodes(false);
        countryList.setFastScrollAlwaysVisible(true);
        countryList.setFastScrollEnabled(true);
        countryList.setAdapter(adapter);
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pickerPopup.dismiss();
                // position indexes whichever list the current adapter shows, so showingAll picks
                // the matching list.
                if (showingAll) selected = allCountries.get(position);
                else selected = filteredCountries.get(position);
                showSelectedCountry();
            }
        });
    }

    void showSelectedCountry() {
        if (selected != null) {
            String name = selected.name;
            countryText.setText(name);
            // Flag drawables are looked up by name, e.g. region "GB" gives "flag_gb"; a missing
            // drawable yields id 0 and clears the image.
            String flagName = "flag_" + selected.regionCode.toLowerCase();
            int resId = getFlagResId(flagName);
            if (resId != 0) flagView.setImageResource(resId);
            else flagView.setImageBitmap(null);
        }
    }

    /**
     * Builds preferredRegions without duplicates, in the order SIM country, locale country, CA,
     * US, then selects the first entry. E.g. SIM "gb" and locale US give [GB, US, CA] with GB
     * selected; with no SIM country and no locale country the list is [CA, US]. The list is never
     * empty, so get(0) is safe to call.
     */
    void detectDefaultCountry() {
        TelephonyManager tel = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String sim = "";
        if (tel != null) {
            sim = tel.getSimCountryIso();
            if (sim != null && !sim.equals("")) preferredRegions.add(sim.toUpperCase());
        }
        String def = Locale.getDefault().getCountry().toUpperCase();
        if (!def.equals("") && !preferredRegions.contains(def)) preferredRegions.add(def);

        //always add US and CA
        if (!preferredRegions.contains("CA")) preferredRegions.add("CA");
        if (!preferredRegions.contains("US")) preferredRegions.add("US");

        String countryName = new Locale("", preferredRegions.get(0)).getDisplayCountry();
        // A region with no display name leaves selected as it was, so showSelectedCountry may show
        // nothing.
        if (countryName != null && countryName.length() > 0) {
            String countryCode = "+" + String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(preferredRegions.get(0)));
            selected = new Country(countryName, preferredRegions.get(0), countryCode);
        }
    }

    /**
     * Returns 0 when no drawable of that name exists in the app package.
     */
    public int getFlagResId(String flagName) {
        return getResources().getIdentifier(flagName, "drawable", getActivity().getPackageName());
    }

    private class CountrySearchWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        @Override
        public void afterTextChanged(Editable s) {
            // Each edit builds a new adapter. An empty query restores the full list; otherwise
            // only countries whose name starts with the query, ignoring case, are kept. The scan
            // starts after the preferred block, so a preferred country matches once, at its sorted
            // place.
            String search = s.toString();
            countryList.setFastScrollEnabled(false);
            if (search.length() == 0) {
                adapter = new CountryListAdapter(getActivity(), android.R.layout.simple_list_item_1,
                        allCountries, true, preferredRegions.size());
                showingAll = true;
            }
            else {
                // A fresh list is built on every edit, and the item click reads this field, so it
                // sees the latest matches.
                filteredCountries = new ArrayList<>();
                for (int i = preferredRegions.size(); i < allCountries.size(); i++) {
                    if (allCountries.get(i).name.toLowerCase().startsWith(search.toLowerCase())) {
                        filteredCountries.add(allCountries.get(i));
                    }
                }
                adapter = new CountryListAdapter(getActivity(), android.R.layout.simple_list_item_1,
                        filteredCountries, false, preferredRegions.size());
                showingAll = false;
            }
            countryList.setAdapter(adapter);
            countryList.setFastScrollEnabled(true);
        }
    }
}
