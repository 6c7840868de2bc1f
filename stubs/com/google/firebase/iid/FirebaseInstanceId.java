// Stand-in for Firebase (needs Google's servers): a random token made once.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId();
    }

    public String getToken() {
        // Always this one UUID for the process and never null, unlike Firebase, which returns null
        // until a token exists.
        return token;
    }
}
