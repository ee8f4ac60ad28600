// Stand-in for the Facebook SDK 3 Request. Sign-in is not rebuilt, so there is no session
// to ask /me with: the callback gets no user.
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public static void executeMeRequestAsync(Session session, GraphUserCallback callback) {
        callback.onCompleted(null, new Response());
    }
}
