// Stand-in for the Facebook SDK 4.x Profile (com.facebook): the signed-in user's profile. Nobody is signed
// in, so there is no current profile.
package com.facebook;

public final class Profile {

    private static Profile currentProfile;

    private final String id;

    Profile(String id) {
        this.id = id;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public String getId() {
        return id;
    }
}
