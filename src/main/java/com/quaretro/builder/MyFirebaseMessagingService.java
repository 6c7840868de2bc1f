/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived pulls the
 * fields from the data map, and isAuthorized checks the package name and hash the message carries
 * against this app. Only after that does showNotification build a notification that reopens
 * MainActivity with the message's baseUrl as redirectUrl. An optional large image is fetched
 * through downloadBitmap before posting, and ringType chooses vibration, sound or both. Every
 * notification uses id 0, so each one replaces the previous one.
 */
package com.quaretro.builder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String pushTitle = remoteMessage.getData().get("pushTitle");
        String pushMessage = remoteMessage.getData().get("pushMessage");
        String baseUrl = remoteMessage.getData().get("baseUrl");
        String ringType = remoteMessage.getData().get("ringType");
        String packageName = remoteMessage.getData().get("packageName");
        String apiHash = remoteMessage.getData().get("apiHash");
        String bigimgUri = remoteMessage.getData().get("bigImgUri");

        if (isAuthorized(this.getPackageName(), packageName, apiHash)) {
            showNotification(pushTitle, pushMessage, baseUrl, ringType, bigimgUri);
        }
    }

    // The push must name this package and carry the truncated MD5 of the package name plus "0000".
    private boolean isAuthorized(String devicePackageName, String pushPackageName, String pushHash) {
        // Worked example: for package "com.a" the input is "com.a0000", nine characters long, so
        // the expected hash is the first nine hex digits of its MD5.
        String localHash = md5Truncated(devicePackageName + "0000");
        return devicePackageName.equals(pushPackageName) && pushHash.equals(localHash);
    }

    // Hex MD5 cut to at most 10 characters (or the input's length if shorter).
    static String md5Truncated(String origin) {
        String hash = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(origin.getBytes());
            byte[] bytes = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte aByte : bytes) {
                // Masking with 0xFF stops negative bytes from sign-extending into eight hex
                // digits. The loop below pads values under 16 to two digits, which keeps the
                // digest at 32 hex characters.
                String t = Integer.toHexString(aByte & 0xFF);
                while (t.length() < 2) {
                    t = "0" + t;
                }
                sb.append(t);
            }
            hash =  sb.toString().substring(0, Math.min(origin.length(), 10));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hash;
    }
    private void showNotification(String pushTitle, String pushMessage, String baseUrl, String ringType, String bigimageUrl) {
        Intent i = new Intent(this, MainActivity.class);

        i.putExtra("redirectUrl", baseUrl);
        // CLEAR_TOP brings an existing MainActivity forward and closes the activities above it,
        // instead of stacking a new copy.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets this intent fire only once, which fits a notification that cancels
        // itself when tapped.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(pushTitle)
                .setContentText(pushMessage)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // The image is downloaded on the service's thread before the notification is posted. A
        // failed download yields null, and the notification then stays as plain text.
        Bitmap b = downloadBitmap(bigimageUrl);
        if (!bigimageUrl.equals("") && b != null){
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(b).setSummaryText(pushMessage));
        }

        // Any ringType other than these three leaves the defaults unset, so the notification adds
        // no sound or vibration.
        if (ringType.equals("VIBE")) {
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        } else {
            if (ringType.equals("RING")) {
                notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
            } else {
                if (ringType.equals("RINGVIBE")) {
                    notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                }
            }
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification must have a channel. Creating a channel with an
            // existing ID again does not duplicate it, so this can run on every message.
            String channelID = getString(R.string.csum);
            NotificationChannel notificationChannel = new NotificationChannel(channelID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder.setChannelId(channelID);
        }

        notificationManager.notify(0, notificationBuilder.build());
    }
    /**
     * Returns null when the URL is malformed or the connection fails. BitmapFactory also returns
     * null when the bytes do not decode as an image.
     */
    public Bitmap downloadBitmap(String url) {
        try {
            URL imageUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            // Log exception
            e.printStackTrace();
            return null;
        }
    }
}
