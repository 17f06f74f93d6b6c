// Stand-in for the Facebook SDK 4.x AccessToken (com.facebook): the signed-in user's token. Nobody is
// signed in, so there is no current token.
package com.facebook;

import java.util.Date;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final Date expires;

    AccessToken(Date expires) {
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
