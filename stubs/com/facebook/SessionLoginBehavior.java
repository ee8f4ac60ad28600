// Stand-in for the Facebook SDK 3 SessionLoginBehavior (login through the web dialog only).
package com.facebook;

public enum SessionLoginBehavior {
    SUPPRESS_SSO
}
