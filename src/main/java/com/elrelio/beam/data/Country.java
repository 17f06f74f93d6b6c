package com.elrelio.beam.data;

/**
 * One row of the country pickers: display name, two-letter region code (upper case, e.g. "US")
 * and dial code with its leading '+' (e.g. "+1"). isoCode is the same region code under the name
 * the list adapter reads.
 */
public class Country {
    public String name;
    public String regionCode;
    public String isoCode;
    public String dialCode;

    public Country(String name, String regionCode, String dialCode) {
        this.name = name;
        this.regionCode = regionCode;
        this.isoCode = regionCode;
        this.dialCode = dialCode;
    }
}
