/*
 * Mutable pair of two strings, public fields set at construction.
 */
package com.elrelio.beam.data;

public class KeyValuePair {
    public String key;
    public String value;
    public KeyValuePair(String k, String v) {
        key = k;
        value = v;
    }


}
