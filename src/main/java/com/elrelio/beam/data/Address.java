/*
 * Realm-stored postal address with five string fields and no accessors.
 */
package com.elrelio.beam.data;

import io.realm.RealmObject;

public class Address extends RealmObject {

    private String street;
    private String city;
    private String region;
    private String postalCode;
    private String country;

    public Address() {
    }
}
