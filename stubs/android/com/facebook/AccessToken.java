/*
 * Stand-in for the Facebook SDK's access token: nobody signs in here, so there is no current one.
 */
package com.facebook;

public final class AccessToken {

    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
