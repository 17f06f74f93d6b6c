/*
 * Collects a phone number and its country, checks with the server that the number is not yet
 * registered, and requests a verification code for it. The default country comes from the SIM,
 * then the device locale, then CA and US, and those regions are pinned above an alphabetical list
 * of every region libphonenumber supports in a popup picker. A search box filters that list by
 * name prefix, and showingAllCountries records which list the adapter is showing so that taps map
 * to the right entry. After the user confirms, PhoneCheckTask runs the server calls, hands the new
 * request data to the host through saveRegInfo, and switches to the verifying page.
 */
package com.elrelio.beam;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.ApiClient;

import com.elrelio.beam.country.CountryListAdapter;
import com.elrelio.beam.customViews.InfoDialog;
import com.elrelio.beam.data.Country;
import com.elrelio.beam.util.KeyboardUtils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement VerifyPhoneListener, since PhoneCheckTask casts it to save data
 * and to change pages.
 */
public class VerifyPhoneFragment extends Fragment {

    EditText numberInput;
    PopupWindow countryPopup;
    ListView countryList;
    CountryListAdapter countryAdapter;
    CountryFilterWatcher searchWatcher;
    boolean isVisible;
    ActionMode actionMode;
    /**
     * Holds the pinned regions first, then every supported region sorted by display name, so a
     * pinned region appears twice.
     */
    ArrayList<Country> allCountries = new ArrayList<Country>();
    ArrayList<Country> filteredCountries = new ArrayList<Country>();
    /**
     * Region codes in priority order: SIM country, device locale country, then CA and US if they
     * are missing. Entry 0 is the default selection.
     */
    ArrayList<String> simRegions = new ArrayList<String>();
    /**
     * Must match the list the adapter is showing, because an item's position is looked up in that
     * list.
     */
    boolean showingAllCountries = true;
    TextView codeText;
    ImageView flagImage;
    Country selectedCountry = null;
    PhoneCheckTask verifyTask = null;
    /**
     * Set just before a PhoneCheckTask starts, and cleared when its result is handled or it is
     * cancelled, so repeated taps do not start a second request.
     */
    boolean verifying = false;
    RelativeLayout mainParent;
    View popupContent;
    int [] titleIds = {R.id.title};
    String tag = "Beam_App";

    /**
     * On becoming visible, the soft keyboard is hidden, and any open action mode is closed.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        isVisible = isVisibleToUser;
        if (getActivity() != null) getActivity().invalidateOptionsMenu();
        if (actionMode != null) actionMode.finish();
        if (isVisible && getActivity() != null) getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public VerifyPhoneFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.verify_phonepage_rd, container, false);

        mainParent = (RelativeLayout) rootView.findViewById(R.id.main_parent);

        flagImage = (ImageView) rootView.findViewById(R.id.flag);
        codeText = (TextView) rootView.findViewById(R.id.code);
        RelativeLayout countryLayout = (RelativeLayout) rootView.findViewById(R.id.country_layout);
        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is made focusable before it is shown so that its search box can take
                // typing. update applies that change.
                countryPopup.setFocusable(true);
                countryPopup.showAtLocation(mainParent, Gravity.BOTTOM, 0, 0);
                countryPopup.update();
            }
        });

        numberInput = (EditText) rootView.findViewById(R.id.input_number);

        Button verifyButton = (Button) rootView.findViewById(R.id.verify);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Formatting characters are removed, so "(555) 123-4567" becomes "5551234567".
                String number = numberInput.getText().toString().replace("(", "").replace(")", "").replace("-", "").replace(" ", "").replace("+", "");

                // The empty string also matches this pattern, so emptiness is tested in the next
                // branch.
                if (!number.matches("^[0-9]*$")) {
                    Toast toast = Toast.makeText(getActivity(), R.string.ft_valid_num, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 200);
                    toast.show();
                }else if (number.length() == 0) {
                    Toast toast = Toast.makeText(getActivity(), R.string.ft_num, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 200);
                    toast.show();
                }
                else {

                    final InfoDialog dialog = new InfoDialog(getActivity(), R.layout.dialog_custom_twooption);
                    dialog.setImage(R.drawable.verification_number);
                    dialog.setTitle(R.string.in_verification);
                    // The confirmation shows the dial code and the number exactly as the user
                    // typed them, not the stripped form.
                    dialog.setDescription(getString(R.string.in_verify_popup) + "\n" + codeText.getText().toString() + " " + numberInput.getText().toString());
                    Button change = (Button) dialog.findViewById(R.id.button1);
                    change.setText(getString(R.string.change).toUpperCase());
                    change.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    Button okay = (Button) dialog.findViewById(R.id.button2);
                    okay.setText(R.string.ok);
                    okay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            dialog.dismiss();

                            if (getActivity() != null) {
                                // The leading "+" is dropped, so a dial code of "+1" with
                                // "5551234567" gives the phone "15551234567".
                                String code = selectedCountry.dialCode.substring(1);
                                String phone = code + number;

                                // check with Beam server
                                if (verifyTask == null || !verifying) {
                                    // A new task is only started when none exists or the flag is
                                    // clear. Verifying is set here, before the task starts.
                                    verifying = true;
                                    verifyTask = new PhoneCheckTask();
                                    // The parameters are phone, number, countryCode, fullNumber
                                    // and isoCode, and fullNumber is passed the same string as
                                    // phone.
                                    verifyTask.execute(phone, number, code, phone, selectedCountry.isoCode);
                                }
                            }
                        }
                    });

                    dialog.show();
                }
            }
        });

        // The order matters. setupPhoneInput fills simRegions and selectedCountry, and
        // setupCountryPicker needs simRegions to pin its top entries.
        setupPhoneInput();
        setupCountryPicker(inflater);

        KeyboardUtils.hideViewsOnKeyboard(rootView, titleIds);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    void setupCountryPicker(LayoutInflater inflater){

        popupContent = inflater.inflate(R.layout.country_picker, null);
        // Created non-focusable, and made focusable only when it is opened.
        countryPopup = new PopupWindow(popupContent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);

        // cancel
        View cancelButton = popupContent.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (countryPopup.isShowing()) {
                    countryPopup.dismiss();
                }
            }
        });

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // Get the region code for all supported regions.
        Set<String> regionCodes = phoneUtil.getSupportedRegions();

        // Organize alphabetically by name.
        Map<String, String> countryNameCodeMap = new TreeMap<String, String>();

        for (String regionCode : regionCodes) {
            // Names come from the device's default locale, and the TreeMap sorts them by plain
            // String order.
            String countryName = new Locale("", regionCode).getDisplayCountry();
            countryNameCodeMap.put(countryName, regionCode);
        }

        // Add sim region codes to top of lists. A re-created view starts the list afresh.
        allCountries.clear();
        showingAllCountries = true;
        for (String simRegion : simRegions) {

            String name = new Locale("", simRegion).getDisplayCountry();
            // For example, region "CA" gives the dial code "+1".
            String code = "+" + String.valueOf(phoneUtil.getCountryCodeForRegion(simRegion));

            allCountries.add(new Country(name, simRegion, code));

        }

        // Add remaining regions.
        for(Iterator<Map.Entry<String, String>> it = countryNameCodeMap.entrySet().iterator(); it.hasNext();){
            Map.Entry<String, String> entry = it.next();

            String name = entry.getKey();
            String region = entry.getValue();
            // Each region's dial code comes from libphonenumber, so regions that share a calling
            // code show the same code.
            String code = "+" + String.valueOf(phoneUtil.getCountryCodeForRegion(region));

            allCountries.add(new Country(name, region, code));
        }

        // Filter countries by entered text.
        EditText searchBox = (EditText)popupContent.findViewById(R.id.search);
        searchWatcher = new CountryFilterWatcher();
        searchBox.addTextChangedListener(searchWatcher);

        countryList = (ListView) popupContent.findViewById(R.id.countrylist);

        // The full list is shown first, and the adapter is told how many pinned entries lead it.
        countryAdapter = new CountryListAdapter(getActivity(), android.R.layout.simple_list_item_1, allCountries, true, simRegions.size());
        countryList.setFastScrollAlwaysVisible(true);
        countryList.setFastScrollEnabled(true);
        countryList.setAdapter(countryAdapter);

        countryList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener(){
            public void onItemClick(android.widget.AdapterView<?> parent,android.view.View view,int position,long id){

                // The popup closes first, and then the tapped position is looked up in whichever
                // list is showing.
                countryPopup.dismiss();

                if (showingAllCountries)
                    selectedCountry = allCountries.get(position);
                else
                    selectedCountry = filteredCountries.get(position);

                updateCountryDisplay();

            }

        });

    }

    /**
     * Must run after numberInput and codeText are bound. The default country is shown first,
     * because the dial code it puts in codeText is used to trim the SIM line number.
     */
    void setupPhoneInput(){

        // Reformats the text as the user types, including the SIM number set below.
        numberInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        detectDefaultCountry();
        updateCountryDisplay();

        // read sim card line number if available
        TelephonyManager manager = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String number = manager.getLine1Number();

        if (number != null) {
            // For example, "+1 555-123-4567" with code "+1" becomes "15551234567", and the leading
            // "1" is then removed, leaving "5551234567".
            String strippedNumber = number.replaceAll("[^0-9]", "");
            String strippedCode = codeText.getText().toString().replaceAll("[^0-9]", "");
            if (strippedNumber.startsWith(strippedCode)) {
                strippedNumber = strippedNumber.substring(strippedCode.length());
            }
            numberInput.setText(strippedNumber);
        }
    }

    /**
     * Shows the selected country's dial code and its flag. It does nothing while no country is
     * selected.
     */
    void updateCountryDisplay(){

        if (selectedCountry == null)
            return;

        codeText.setText(selectedCountry.dialCode);

        // The drawable is looked up by name, so ISO code "CA" looks for "flag_ca".
        int flagResource = getFlagResourceId("flag_" + selectedCountry.isoCode.toLowerCase());

        // getIdentifier returns 0 when there is no such drawable, and the flag is then cleared.
        if (flagResource != 0)
            flagImage.setImageResource(flagResource);
        else
            flagImage.setImageBitmap(null);

    }

    /**
     * Rebuilds simRegions and sets the default country. For example, SIM "us" with locale "US"
     * gives [US, CA]. No SIM and no locale country gives [CA, US], so CA is selected.
     */
    void detectDefaultCountry(){

        //  0th entry will be the default country/region: sim country setting > device locale country.

        // If sim card, get country from the sim card.
        TelephonyManager manager = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        simRegions.clear();

        // The SIM's ISO code is lower case, so it is upper-cased to match the other region codes.
        if (manager != null && manager.getSimCountryIso().length() > 0)
            simRegions.add(manager.getSimCountryIso().toUpperCase());

        // Add the device locale country.
        String deviceCountry = Locale.getDefault().getCountry().toUpperCase();

        if (!deviceCountry.equals("") && !simRegions.contains(deviceCountry))
            simRegions.add(deviceCountry);

        // Failsafe default options.
        if (!simRegions.contains("CA"))
            simRegions.add("CA");
        if (!simRegions.contains("US"))
            simRegions.add("US");

        // Set the user's default selected country.
        String name = new Locale("", simRegions.get(0)).getDisplayCountry();

        // If the display name is empty, selectedCountry keeps its previous value, which is null on
        // first use.
        if (name != null && name.length() > 0) {

            String code = "+" + String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(simRegions.get(0)));
            selectedCountry = new Country(name, simRegions.get(0), code);
        }

    }

    /**
     * Returns 0 when the name matches no drawable in the app's package.
     */
    public int getFlagResourceId(String resourceName) {
        return getResources().getIdentifier(resourceName, "drawable", getActivity().getPackageName());
    }

    // -------------------------------------------------------------
    // Country dialog search filter.
    // -------------------------------------------------------------
    private class CountryFilterWatcher implements TextWatcher{

        /**
         * An empty query restores the full list with its pinned entries. Otherwise, a new list of
         * matching entries from the alphabetical part is shown. The adapter is replaced each time,
         * with fast scroll turned off while the swap is made.
         */
        public void afterTextChanged(Editable s) {

            String constraint = s.toString();

            countryList.setFastScrollEnabled(false);

            if (constraint.length() == 0) {

                countryAdapter = new CountryListAdapter(getActivity(), android.R.layout.simple_list_item_1, allCountries, true, simRegions.size());
                showingAllCountries = true;

            }else {

                filteredCountries = new ArrayList<Country>();

                // Filter out the default/system set country options.
                for (int i = simRegions.size(); i < allCountries.size(); i++) {

                    // A case-insensitive prefix match on the name, so "ca" matches "Canada" but
                    // not "Africa".
                    if (allCountries.get(i).name.toLowerCase().startsWith(constraint.toLowerCase()))
                        filteredCountries.add(allCountries.get(i));
                }

                countryAdapter = new CountryListAdapter(getActivity(), android.R.layout.simple_list_item_1, filteredCountries, false, simRegions.size());
                showingAllCountries = false;

            }

            countryList.setAdapter(countryAdapter);
            countryList.setFastScrollEnabled(true);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    /**
     * Runs the server calls off the UI thread and returns "pass", "exist", "fail", or null when
     * there is no host, no reply or a JSON error.
     */
    private class PhoneCheckTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return requestVerification(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleVerifyResult(result);
        }

        protected String requestVerification(String... params) {

            // Set before execute, and cleared by handleVerifyResult or onCancelled.
            String phone = params[0];
            String number = params[1];
            String countryCode = params[2];
            String fullNumber = params[3];
            String isoCode = params[4];

            // Check if phone already registered
            Map<String, String> values = new HashMap<String, String>();
            JSONObject payload = new JSONObject();
            // If building the payload throws, the empty object created above is sent instead.
            try { payload = new JSONObject().put("phone", phone).put("full_number", fullNumber);}
            catch (JSONException e) {e.printStackTrace();}
            values.put("query", payload.toString());

            // Held for the whole request, since the fragment can be detached while it runs.
            Context context = getActivity();
            if (context != null) {

                ApiClient client = new ApiClient(context);
                String url = "https://api.beammessenger.com/checkPhone";
                JSONObject responseObj = client.post(url, values);

                if (responseObj != null) {
                    try {
                        // A true "res" allows the code request. A false "res" means the number is
                        // already registered and gives "exist".
                        if (responseObj.getBoolean("res")) {

                            // Request verification code from nexmo:
                            JSONObject reqObj = new JSONObject().put("full_number", fullNumber);
                            Map<String, String> reqMap = new HashMap<String, String>();
                            reqMap.put("query", reqObj.toString());

                            // The same client is used for the code request, which goes to the
                            // stored full number.
                            JSONObject responseObj2 = client.post("https://api.beammessenger.com/nexmoRequest", reqMap);

                            if (responseObj2 != null) {

                                if (responseObj2.getString("status").equals("0")) {

                                    // Nexmo request sent, store info and continue
                                    String reqID = responseObj2.getString("request_id");

                                    // A fresh registration record: not yet verified, the number in
                                    // each form, the ISO code, the server's request ID, and the
                                    // time in epoch milliseconds when it was placed.
                                    JSONObject regInfo = new JSONObject();
                                    regInfo.put("verified", false);
                                    regInfo.put(VerifyActivity.PHONE_KEY, phone);
                                    regInfo.put(VerifyActivity.NUMBER_KEY, number);
                                    regInfo.put(VerifyActivity.COUNTRY_CODE_KEY, countryCode);
                                    regInfo.put(VerifyActivity.FULL_NUMBER_KEY, fullNumber);
                                    regInfo.put(VerifyActivity.COUNTRY_ISO_KEY, isoCode);
                                    regInfo.put("reqID", reqID);
                                    regInfo.put("initialTime", Calendar.getInstance().getTimeInMillis());

                                    ((VerifyPhoneListener) context).saveRegInfo(regInfo);

                                    // saveRegInfo is called on the worker thread before "pass" is
                                    // returned.
                                    return "pass";

                                }
                                else
                                    return "fail";
                            }
                            // A null reply to the code request is also treated as a failure.
                            return "fail";
                        }
                        else {
                            return "exist";
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        /**
         * Runs on the UI thread. "pass" moves to the verifying page, "exist" and "fail" each show
         * a toast, and null or a detached fragment shows nothing. The flag is cleared in every
         * case.
         */
        protected void handleVerifyResult(String result) {
            if (result != null) {
                if (getActivity() != null) {

                    if (result.equals("pass")) {

                        KeyboardUtils.hideKeyboard(getActivity());
                        ((VerifyPhoneListener) getActivity()).goToPage(VerifyActivity.PAGE_VERIFYING);

                    } else if (result.equals("exist")) {
                        Toast toast = Toast.makeText(getActivity(), R.string.ft_phone_already_exist, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP, 0, 200);
                        toast.show();
                    } else if (result.equals("fail")) {
                        Toast toast = Toast.makeText(getActivity(), R.string.sv_error1, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP, 0, 200);
                        toast.show();
                    }
                }
            }

            verifying = false;
        }

        @Override
        protected void onCancelled() {
            // Clears the flag so that a cancelled request does not block the next attempt.
            verifying = false;
        }
    }

    /**
     * The host activity must implement this. saveRegInfo is called from the background task, and
     * goToPage from the UI thread.
     */
    public interface VerifyPhoneListener {
        void saveRegInfo(JSONObject values);
        void goToPage(int pageID);
    }
}
