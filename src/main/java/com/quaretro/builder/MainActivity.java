/*
 * Opens a WebView on the URL passed as the redirectUrl extra. On a start where the askPush
 * resource is true and no answer is stored yet, it asks once about push. The answer is saved under
 * isPushEnabled in the activity's private preferences, and a yes subscribes to the PushAdmin
 * topic.
 */
package com.quaretro.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

public class MainActivity extends Activity {

    /**
     * Reassigned on every onCreate, so it stays null until the first activity has been created.
     */
    static SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getPreferences(MODE_PRIVATE);

        WebView webView = new WebView(this);
        setContentView(webView);
        String redirectUrl = getIntent().getStringExtra("redirectUrl");
        if (redirectUrl != null) {
            webView.loadUrl(redirectUrl);
        }

        // contains, not the stored value, decides: a stored no also stops the question from coming
        // back.
        if (getResources().getBoolean(R.bool.askPush) && !sharedPreferences.contains("isPushEnabled")) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.pushQuestion)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> setPushEnabled(true))
                    .setNegativeButton(android.R.string.no, (dialog, which) -> setPushEnabled(false))
                    .show();
        }
    }

    private void setPushEnabled(boolean enabled) {
        sharedPreferences.edit().putBoolean("isPushEnabled", enabled).apply();
        if (enabled) {
            FirebaseMessaging.getInstance().subscribeToTopic("PushAdmin");
        }
    }
}
