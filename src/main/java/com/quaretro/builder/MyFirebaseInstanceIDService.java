/*
 * Reacts to a refreshed Firebase instance ID token by logging it and subscribing the device to the
 * PushAdmin topic. When the askPush resource flag is set, this happens only if the shared
 * isPushEnabled preference has been turned on. When the flag is clear, it always subscribes.
 */
package com.quaretro.builder;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Read from MainActivity's static field when the service object is created, so MainActivity
     * must have assigned it before a token refresh arrives.
     */
    SharedPreferences sharedPreferences = MainActivity.sharedPreferences;


    @Override
    public void onTokenRefresh() {
        if (getResources().getBoolean(R.bool.askPush)) {
            // A missing preference counts as disabled, so a user who never opted in is not
            // subscribed.
            if (!sharedPreferences.getBoolean("isPushEnabled", false)) {
                Log.d("MyFirebaseIIDService", "Push Status: Disabled");
                return;
            } else {
                // Get updated InstanceID token.
                String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                Log.d("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);

                FirebaseMessaging.getInstance().subscribeToTopic("PushAdmin");
            }
        } else {
            // Get updated InstanceID token.
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            Log.d("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);
            FirebaseMessaging.getInstance().subscribeToTopic("PushAdmin");
        }
    }
}
