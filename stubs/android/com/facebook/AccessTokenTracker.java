/*
 * Stand-in for the Facebook SDK's token tracker: nobody signs in here, so the token never changes
 * and the callback is never called.
 */
package com.facebook;

public abstract class AccessTokenTracker {

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);
}
