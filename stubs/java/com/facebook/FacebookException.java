// Stand-in for the Facebook SDK 4.x FacebookException (com.facebook): an error of the sign-in or share service.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
