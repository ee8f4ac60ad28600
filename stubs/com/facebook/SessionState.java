// Stand-in for the Facebook SDK 3 SessionState: a session is created, and closes when its
// login fails (the only way it leaves CREATED here).
package com.facebook;

public enum SessionState {
    CREATED,
    CLOSED_LOGIN_FAILED;

    public boolean isClosed() {
        return this == CLOSED_LOGIN_FAILED;
    }
}
