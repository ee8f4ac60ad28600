// Stand-in for the Facebook SDK 3 Session. Sign-in is not rebuilt: a session never opens,
// and an open attempt leaves it CLOSED_LOGIN_FAILED, reported to its callback if it has one.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class Session {

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public void setLoginBehavior(SessionLoginBehavior loginBehavior) {
        }

        public void setCallback(StatusCallback callback) {
            this.callback = callback;
        }

        public void setPermissions(List<String> permissions) {
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /** There is no token cache, so no session is restored. */
    public static Session openActiveSessionFromCache(Context context) {
        return null;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session();
        setActiveSession(session);
        session.failOpen(callback);
        return session;
    }

    public void openForPublish(OpenRequest openRequest) {
        failOpen(openRequest.callback);
    }

    private void failOpen(StatusCallback callback) {
        state = SessionState.CLOSED_LOGIN_FAILED;
        if (callback != null) {
            callback.call(this, state, null);
        }
    }

    /**
     * Always false here, so no activity result is ever taken as this session's; the SDK's Session
     * returns true when the result answers its own pending login.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return false;
    }
}
