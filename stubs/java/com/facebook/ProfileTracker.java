// Stand-in for the Facebook SDK 4.x ProfileTracker (com.facebook): watches the current profile, which stays
// empty while nobody is signed in, so no change is ever reported.
package com.facebook;

public abstract class ProfileTracker {

    private boolean isTracking;

    public ProfileTracker() {
        startTracking();
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        isTracking = true;
    }

    public void stopTracking() {
        isTracking = false;
    }
}
