package com.elrelio.beam;

/** Constants shared across the app. */
public final class AppConstants {

    /** Address of the built-in bot that plays the tutorial chat. */
    public static final String BOT_EMAIL = "bot@chat.example";
    /** Display name of the bot / onboarding chat. */
    public static final String SID_LABEL = "Beam";

    /** Sub-directories (under the app's files dir) for cached profile pictures. */
    public static final String AVATARS_DIR = "avatars";
    public static final String PROFILE_BACKGROUNDS_DIR = "profile_backgrounds";

    /** Crop sizes in pixels: avatars are SMALL x SMALL, profile headers LARGE x MEDIUM. */
    public static final int SMALL_IMAGE_SIZE = 300;
    public static final int MEDIUM_IMAGE_SIZE = 400;
    public static final int LARGE_IMAGE_SIZE = 800;

    /** The app's web site (no trailing slash; callers append paths). */
    public static final String WEBSITE_URL = "http://chatapp.example";

    private AppConstants() {
    }
}
