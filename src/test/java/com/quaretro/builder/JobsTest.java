package com.quaretro.builder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private final Set<String> topics = FirebaseMessaging.topics;

    private AlertDialog startAndAnswer(int button) {
        topics.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void startAsksOnceForPushAndStoresTheAnswer() {
        AlertDialog dialog = startAndAnswer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(MainActivity.sharedPreferences.getBoolean("isPushEnabled", false));
        assertEquals(Collections.singleton("PushAdmin"), topics);

        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
