/*
 * Runs the app under Robolectric and checks the results through shadows, calling the two Firebase
 * services directly. It covers the push question and its stored answer, the topics the stub
 * records, the status logged on token refresh, which pushes post a notification, and a picture
 * fetched from a local HTTP server. Helpers clear the static topic set before each phase, since it
 * outlives activities and services.
 */
package com.quaretro.builder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private static final String PACKAGE = "com.quaretro.builder";
    private static final String HASH = "c6b5dbc413"; // md5sum of PACKAGE + "0000", cut to 10

    /**
     * This is the stub's own static set, so clearing it here resets what later subscriptions
     * record.
     */
    private final Set<String> topics = FirebaseMessaging.topics;

    /**
     * Needs the question to appear, so askPush must be true and isPushEnabled absent. With no
     * dialog, getLatestAlertDialog gives null and the click throws.
     */
    private AlertDialog startAndAnswer(int button) {
        topics.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // A dialog button reaches its listener through a posted message, so the looper must run
        // before the preference or topics are read.
        shadowOf(getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void startAsksOnceForPushAndStoresTheAnswer() {
        AlertDialog dialog = startAndAnswer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(MainActivity.sharedPreferences.getBoolean("isPushEnabled", false));
        assertEquals(Collections.singleton("PushAdmin"), topics);

        // The stored answer now suppresses the question, so no newer dialog replaces the first
        // one.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Clears topics after answering, so only subscriptions made by onTokenRefresh remain. Only the
     * first message logged under that tag is returned.
     */
    private String refreshTokenAfterAnswer(int button) {
        startAndAnswer(button);
        topics.clear();
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        return ShadowLog.getLogsForTag("MyFirebaseIIDService").get(0).msg;
    }

    @Test
    public void tokenRefreshWithPushRefusedSubscribesNothing() {
        assertEquals("Push Status: Disabled", refreshTokenAfterAnswer(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(topics.isEmpty());
    }

    @Test
    public void tokenRefreshWithPushAllowedSubscribesPushAdmin() {
        refreshTokenAfterAnswer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Collections.singleton("PushAdmin"), topics);
    }

    /**
     * Notifications accumulate within a test. The two refused pushes below leave the list empty,
     * so the later get(0) is the third push's notification.
     */
    private List<Notification> push(String packageName, String apiHash, String bigImgUri) {
        Map<String, String> data = new HashMap<>();
        data.put("pushTitle", "Title");
        data.put("pushMessage", "Message");
        data.put("baseUrl", "https://example.com/page");
        data.put("ringType", "RINGVIBE");
        data.put("packageName", packageName);
        data.put("apiHash", apiHash);
        data.put("bigImgUri", bigImgUri);
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void onlyAnAuthorizedPushShowsANotificationThatOpensItsUrl() {
        assertTrue(push("com.other.app", HASH, "").isEmpty());
        assertTrue(push(PACKAGE, "0123456789", "").isEmpty());

        Notification notification = push(PACKAGE, HASH, "").get(0);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Message", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("push", notification.getChannelId());
        assertFalse(notification.extras.containsKey(Notification.EXTRA_PICTURE));

        // The intent must open MainActivity with baseUrl as its redirectUrl extra, because that
        // extra is the only URL the activity loads.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/page", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void bigPictureIsDownloadedFromBigImgUri() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_notify.png"));
        // Port 0 lets the system pick a free port, which is read back below; every path returns
        // the app's notification icon.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        List<Notification> notifications = push(PACKAGE, HASH, "http://127.0.0.1:" + server.getAddress().getPort());
        // The server stops once push returns, so the picture must already have been fetched inside
        // onMessageReceived.
        server.stop(0);
        assertNotNull(notifications.get(0).extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void md5TruncatedCutsTheHexDigestToAShorterInputsLength() {
        // "abc" has three characters, so the hex digest is cut to its first three digits.
        assertEquals("900", MyFirebaseMessagingService.md5Truncated("abc")); // md5sum: 900150...
    }
}
