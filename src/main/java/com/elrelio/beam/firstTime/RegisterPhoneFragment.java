/*
 * Collects a phone number and its country during registration, checks the number with the server,
 * and asks the server to send a verification code. onCreateView wires the buttons, then
 * prefillPhoneNumber (which calls detectDefaultCountry) fills regionCodes and selectedCountry
 * before initCountryPicker builds the country list from them. In that list the default regions
 * come first, and the search filter skips exactly that many leading entries. Verifying runs a
 * CheckPhoneTask; its string result decides the toast or page change on the UI thread, and the
 * shared verifying flag stops a second task from starting. Results are handed to the host activity
 * through PhoneRegistrationListener.
 */
package com.elrelio.beam.firstTime;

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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrelio.beam.R;
import com.elrelio.beam.country.CountryListAdapter;
import com.elrelio.beam.customViews.InfoDialog;
import com.elrelio.beam.data.Country;
import com.elrelio.beam.util.KeyboardUtils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import app.util.ApiClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPhoneFragment extends Fragment {

    /**
     * The host activity must implement this interface, because every call site casts getActivity()
     * to it; saveRegistration receives a JSON object keyed with RegisterActivity constants, and
     * goToStep receives a RegisterActivity page constant.
     */
    public interface PhoneRegistrationListener {
        public void saveRegistration(JSONObject obj);
        public void goToStep(int step);
    }

    String logTag = "Beam_App";

    RelativeLayout mainLayout;
    ImageView flagView;
    EditText phoneInput;
    TextView countryCodeView;

    View pickerView;
    ListView countryList;
    PopupWindow countryPopup;

    /**
     * The first regionCodes.size() entries are the default regions, followed by every supported
     * region sorted by display name, so a default region also appears again in the sorted part.
     */
    ArrayList<Country> allCountries= new ArrayList<>();
    /**
     * showingAll records whether the ListView shows allCountries or filteredCountries, so a
     * clicked position is resolved against the list actually on screen.
     */
    ArrayList<Country> filteredCountries = new ArrayList<>();
    CountryListAdapter countryAdapter;
    CountryFilterWatcher searchWatcher;
    boolean showingAll = true;

    /**
     * Ordered SIM country, then locale country, then CA and US, with no duplicates; index 0 is the
     * default country.
     */
    ArrayList<String> regionCodes = new ArrayList<>(); //2 letter codes
    Country selectedCountry;

    /**
     * verifying is set to true just before execute and cleared in handleResult or onCancelled, so
     * repeated taps while a request runs do not start another task.
     */
    CheckPhoneTask verifyTask = null;
    boolean verifying = false;

    boolean isVisibleToUser;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        this.isVisibleToUser = isVisibleToUser;
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
        // close action mode
        if (actionMode != null) {
            actionMode.finish();
        }
        // If we are becoming visible, then...
        if (isVisibleToUser && getActivity() != null) {
            // Keeps the keyboard closed each time this page becomes visible, as onCreateView does
            // on creation.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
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

    /**
     * These view ids are passed to KeyboardUtils.hideViewsOnKeyboard with the inflated root.
     */
    int[] viewIds = {R.id.policy, R.id.title, R.id.skip};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.reg_phonepage, container, false);

        mainLayout = (RelativeLayout) myView.findViewById(R.id.main_parent);
        flagView = (ImageView) myView.findViewById(R.id.flag);
        countryCodeView = (TextView) myView.findViewById(R.id.code);

        RelativeLayout countryLayout = (RelativeLayout) myView.findViewById(R.id.country_layout);
        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built non-focusable, so focus is switched on here before showing,
                // letting the search field take typing; update() applies that change to the shown
                // window.
                countryPopup.setFocusable(true);
                countryPopup.showAtLocation(mainLayout, Gravity.BOTTOM, 0, 0);
                countryPopup.update();
            }
        });

        phoneInput = (EditText) myView.findViewById(R.id.input_number);
        Button verify = (Button) myView.findViewById(R.id.verify);
        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Strips the characters the formatting watcher inserts, e.g. "(555) 123-4567"
                // becomes "5551234567"; any other character, such as a dot or a letter, fails the
                // digit check below.
                final String digits = phoneInput.getText().toString().replace("(","").replace(")","").replace("-","").replace(" ","").replace("+","");
                if (!digits.matches("^[0-9]*$")) {
                    Toast toast = Toast.makeText(getActivity(),  R.string.ft_valid_num , Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 200);
                    toast.show();
                    return;
                }
                // Input made only of stripped characters, e.g. " - ", ends up empty and is
                // rejected here.
                if (digits.length() == 0) {
                    Toast toast = Toast.makeText(getActivity(), R.string.ft_num,Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 200);
                    toast.show();
                    return;
                }
                final InfoDialog dialog = new InfoDialog(getActivity(), R.layout.dialog_custom_twooption);
                dialog.setImage(R.drawable.verification_number);
                dialog.setTitle(R.string.in_verification);
                // The dialog shows the raw formatted input behind the dial code, not the stripped
                // digits.
                dialog.setDescription(getString(R.string.in_verify_popup)+"\n"+countryCodeView.getText().toString()+" "+phoneInput.getText().toString());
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
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (getActivity()==null)
                            return;
                        // Drops the leading "+", e.g. "+44" becomes "44", and "44" plus
                        // "7700900123" gives "447700900123".
                        final String dial_code = selectedCountry.dialCode.substring(1);
                        final String fullNumber = dial_code+digits;


                        // handle existing phone number
                        if (verifyTask == null || verifying == false) {
                            verifying = true;
                            verifyTask = new CheckPhoneTask();
                            // requestVerification reads the arguments by index: 0 and 3 are both
                            // the full number, 1 the local digits, 2 the dial code without "+",
                            // and 4 the region code.
                            verifyTask.execute(fullNumber,digits,dial_code,fullNumber,selectedCountry.regionCode);
                        }
                    }
                });
                dialog.show();
            }
        });

        View skip = myView.findViewById(R.id.skip);
        skip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Skipping asks for confirmation; only the yes button saves anything or changes
                // page.
                final InfoDialog dialog = new InfoDialog(getActivity(), R.layout.dialog_custom_twooption);
                dialog.hideImage();
                dialog.hideTitle();
                dialog.setDescriptionRes(R.string.in_verify_skip_msg);
                Button ok = (Button) dialog.findViewById(R.id.button1);
                ok.setText(R.string.yes);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (getActivity()==null) return;
                        // selectedCountry is null when no default country could be resolved and
                        // none was picked, in which case no country is saved but the page still
                        // advances.
                        if (selectedCountry != null) {
                            try {
                                JSONObject userObj = new JSONObject();
                                userObj.put(RegisterActivity.KEY_COUNTRY_ISO, selectedCountry.regionCode);
                                ((PhoneRegistrationListener) getActivity()).saveRegistration(userObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        ((PhoneRegistrationListener) getActivity()).goToStep(RegisterActivity.PAGE_3);
                    }
                });

                Button cancel = (Button) dialog.findViewById(R.id.button2);
                cancel.setText(getString(R.string.cancel).toUpperCase());
                cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        // Initialize the views and stuff
        prefillPhoneNumber();
        // Must follow prefillPhoneNumber, since the picker orders and counts its default entries
        // from the regionCodes built there; phoneInput is already looked up above.
        initCountryPicker(inflater);
        KeyboardUtils.hideViewsOnKeyboard(myView, viewIds);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return  myView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    ActionMode actionMode;


    /**
     *
     * INITIAL HELPERS
     *
     */


    void initCountryPicker(LayoutInflater inflater) {
        // Inflated without a parent because the PopupWindow hosts this view.
        pickerView = inflater.inflate(R.layout.country_picker, null);

        // Created non-focusable; the country row click makes it focusable before showing it full
        // screen.
        countryPopup = new PopupWindow(pickerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);

        // Even the cancel button closes the popup window
        View cancel = pickerView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countryPopup.isShowing())
                    countryPopup.dismiss();
            }
        });


        // Add regions to map
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // The TreeMap keys on display name, so countries sort by String order of their names; two
        // regions with the same display name keep only the last one put.
        Set<String> regions = phoneUtil.getSupportedRegions();
        Map<String, String> tree = new TreeMap<>();
        for (String region : regions) {
            Locale loc = new Locale("", region);
            tree.put(loc.getDisplayCountry(), region);
        }

        // Add default regions first. A re-created view starts the list afresh.
        allCountries.clear();
        showingAll = true;
        for (String region : regionCodes) {
            Locale loc = new Locale("", region);
            String countryName = loc.getDisplayCountry();
            // E.g. region "GB" gives country code 44, stored as "+44".
            String countryCode = "+"+String.valueOf(phoneUtil.getCountryCodeForRegion(region));
            allCountries.add(new Country(countryName, region, countryCode));
        }
        // Next, add other countries
        for (Map.Entry<String, String> entry : tree.entrySet()) {
            // Sorted by country name
            String countryName = entry.getKey();
            String regionCode = entry.getValue();

            String code = "+"+String.valueOf(phoneUtil.getCountryCodeForRegion(regionCode));
            allCountries.add(new Country(countryName,regionCode,code));
        }


        final EditText searchView = (EditText) pickerView.findViewById(R.id.search);

        // The watcher swaps countryAdapter and the list adapter whenever the search text changes.
        searchWatcher = new CountryFilterWatcher();
        searchView.addTextChangedListener(searchWatcher);

        countryList = (ListView) pickerView.findViewById(R.id.countrylist);
        // The watcher rebuilds this same adapter shape when the search is cleared.
        countryAdapter = new CountryListAdapter( getActivity(), android.R.layout.simple_list_item_1, allCountries, true, regionCodes.size() );

        countryList.setFastScrollAlwaysVisible(true);
        countryList.setFastScrollEnabled(true);
        countryList.setAdapter(countryAdapter);
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // position indexes whichever list the adapter currently holds, which showingAll
                // identifies.
                countryPopup.dismiss();
                if (showingAll)
                    selectedCountry = allCountries.get(position);
                else selectedCountry = filteredCountries.get(position);
                updateSelectedCountry();
            }
        });
    }


    /**
     * Only afterTextChanged does any work; the other two callbacks are empty.
     */
    private class CountryFilterWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Whenever the search text is changed, this will be invoked
        public void afterTextChanged(Editable s) {
            String query = s.toString();
            // Fast scroll is switched off while the adapter is replaced and switched back on
            // afterwards.
            countryList.setFastScrollEnabled(false);

            // No search, show all countries
            if (query.length() == 0) {
                // An empty query goes back to the full list, default entries included.
                countryAdapter = new CountryListAdapter( getActivity(), android.R.layout.simple_list_item_1, allCountries, true, regionCodes.size() );
                showingAll = true;
            } else {

                // Search. Filter based on query
                // First, we filter the list of display countries
                filteredCountries = new ArrayList<Country>();
                // Starting past the default entries keeps those duplicates out of results;
                // matching is a case-insensitive prefix test, so "can" finds "Canada" but not
                // "American Samoa".
                for (int index=regionCodes.size(); index<allCountries.size(); index++) {
                    Country c = allCountries.get(index);
                    if ( c.name.toLowerCase().startsWith(query.toLowerCase()) )
                        filteredCountries.add( c );
                }

                // Then, we build the adapter for the filtered list
                countryAdapter = new CountryListAdapter( getActivity(), android.R.layout.simple_list_item_1, filteredCountries, false, regionCodes.size() );
                showingAll = false;
            }

            // Apply to list
            countryList.setAdapter(countryAdapter);
            countryList.setFastScrollEnabled(true);
        }
    }


// types are param, progress and result
    private class CheckPhoneTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... phone) {
            return requestVerification(phone);
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        @Override
        protected void onCancelled() {
            // Clearing the flag here lets the next verify tap start a new task after a
            // cancellation.
            verifying = false;
        }

        // Checks the number with the server, then requests a verification code for it
        protected String requestVerification(String... phone) {
            // verifying was set before the task started. handleResult and onCancelled clear it.
            HashMap<String,String> postData;
            // If building the query throws, the empty object is still sent as the query.
            JSONObject data = new JSONObject();
            try {
                data = new JSONObject().put("phone", phone[0]).put("full_number",phone[3]);
            } catch (JSONException e){
                e.printStackTrace();
            }
            postData = new HashMap<String, String>();
            postData.put("query",data.toString());
            // Returns null once the fragment is detached; handleResult then only clears the
            // verifying flag.
            if (getActivity()==null) return null;
            ApiClient apiClient = new ApiClient(getActivity());
            JSONObject response = apiClient.post("https://api.chat-service.example/checkPhone", postData);

                if (response != null) {
                    try {
                        // getBoolean throws when "res" is missing or not a boolean, which falls
                        // through to the null result below.
                        if (response.getBoolean("res") == false) {
                            return "exist";
                        } else {
                            // Request verification for the full number
                            final String fullNumber = phone[3];
                            JSONObject userObj = new JSONObject().put("full_number",fullNumber);
                            postData = new HashMap<String, String>();
                            postData.put("query", userObj.toString());
                            JSONObject nexmoObj = apiClient.post("https://api.chat-service.example/nexmoRequest", postData);
                            if (nexmoObj == null) {
                                return "fail";
                            } else if (nexmoObj.getString("status").equals("0")) {
                                String reqID = nexmoObj.getString("request_id");
                                // save verification objects
                                JSONObject newUser = new JSONObject();
                                newUser.put("verified", false);
                                newUser.put(RegisterActivity.KEY_PHONE, phone[0]);
                                newUser.put(RegisterActivity.KEY_NUMBER, phone[1]);
                                newUser.put(RegisterActivity.KEY_COUNTRY_CODE,phone[2]);
                                newUser.put(RegisterActivity.KEY_FULL_NUMBER,phone[3]);
                                newUser.put(RegisterActivity.KEY_COUNTRY_ISO,phone[4]);
                                newUser.put("reqID", reqID);
                                // Milliseconds since the epoch at the moment the request
                                // succeeded, stored with the request id.
                                newUser.put("initialTime", Calendar.getInstance().getTimeInMillis());
                                // The record is saved only while the fragment is attached, but
                                // "pass" is returned either way.
                                if (getActivity() != null)
                                    ((PhoneRegistrationListener) getActivity()).saveRegistration(newUser);
                                return "pass";
                            } else {
                                return "fail";
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            return null;
        }

        /**
         * verifying is cleared on every path, including a null result or a detached fragment, so a
         * failed attempt never blocks the next one.
         */
        protected void handleResult(String result) {
            if (result!=null && getActivity()!=null) {
                if (result.equals("pass")) {

                    // The keyboard is closed before moving on to PAGE_2.
                    KeyboardUtils.hideKeyboard(getActivity());
                    ( (PhoneRegistrationListener) getActivity() ).goToStep(RegisterActivity.PAGE_2);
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
            verifying = false;
        }
    }


    /**
     * Does nothing while selectedCountry is null, leaving the code and flag views as they are.
     */
    void updateSelectedCountry() {

        if (selectedCountry != null) {
            // Update country code
            countryCodeView.setText(selectedCountry.dialCode);


            // Update flag

            // Get resource ID;
            int resID = getFlagResource("flag_" + selectedCountry.regionCode.toLowerCase());

            if (resID != 0) {
                // Set drawable
                flagView.setImageResource(resID);
            } else {
                // Remove flag or leave blank
                flagView.setImageBitmap(null);
            }
        }
    }

    void prefillPhoneNumber() {

        // Added before setText below, so the prefilled number is also formatted by this watcher.
        phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());


        // Detect country code by SIM
        detectDefaultCountry();
        // Runs right after detection so countryCodeView holds the dial code that the SIM number is
        // stripped against below.
        updateSelectedCountry();


        // Detect phone number

        // Use TelephonyManager
        TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number may return null, in which case the field is left empty.
        String mPhoneNumber = tMgr.getLine1Number();
        if (mPhoneNumber != null) {

            // Strip non-numbers
            mPhoneNumber = mPhoneNumber.replaceAll("[^0-9]", "");// if string contains non-numbers

            // Empty when no default country was resolved; startsWith("") is then true and
            // substring(0) leaves the number unchanged.
            String code = countryCodeView.getText().toString();// e.g. +1

            // Strip country code
            code = code.replaceAll("[^0-9]", "");// Remove non-numbers, e.g. 1
            // E.g. "15551234567" with code "1" becomes "5551234567"; a number not starting with
            // the code is kept whole.
            if (mPhoneNumber.startsWith(code)) {
                mPhoneNumber = mPhoneNumber.substring(  code.length()   );
            }

            // mPhoneNumber might or might not be exact format

            // At the minimum, set to editText. User can clear it if it was wrong
            phoneInput.setText(mPhoneNumber);
        }
    }

    void detectDefaultCountry() {
        // Useful method is getSimCountryIso
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // Cleared so a repeated call rebuilds the list instead of appending to it.
        regionCodes.clear();
        if (tm != null) {
            String country = tm.getSimCountryIso();
            if (country != null && !country.equals("")) {
                String upper = country.toUpperCase();
                regionCodes.add(upper);
            }
        }
        // E.g. SIM "gb" and locale "US" give [GB, US, CA]: US is already present when the US
        // default is checked.
        String locale = Locale.getDefault().getCountry().toUpperCase();
        if (!locale.equals("")) {
            if (!regionCodes.contains(locale))
                regionCodes.add(locale);
        }
        // Because CA and US are always added when absent, the list holds at least two entries and
        // get(0) below always has an element.
        if (!regionCodes.contains("CA"))
            regionCodes.add("CA"); // Add canada default
        if (!regionCodes.contains("US"))
            regionCodes.add("US"); // Add US default

        // The first element in regionCodes is the default/defaults
        // Additional values are any extras
        String testCountry = new Locale("", regionCodes.get(0)).getDisplayCountry();
        // An unrecognised code gives an empty display name, and then selectedCountry keeps its
        // previous value, which is null on first creation.
        if (testCountry!=null && testCountry.length()>0 ) {
            // Load country code
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            String code = "+"+ String.valueOf( phoneUtil.getCountryCodeForRegion(regionCodes.get(0)));

            selectedCountry = new Country(testCountry, regionCodes.get(0), code);

        }
    }

    // Get image resource ID by name
    public int getFlagResource(String name){
        return getResources().getIdentifier(name, "drawable",  getActivity().getPackageName());
    }
}
