/*
 * Opens the login screen under Robolectric with no gateway and checks its starting state: three
 * login types, one entry in the login list and one posted notification. It also checks that
 * pressing login with the server empty shows the server-required toast.
 */
package com.lanvaro.vpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.Spinner;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.util.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    @Test
    public void launcherOpensLoginFormAndPostsNotification() {
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        assertEquals(3, ((Spinner) activity.findViewById(R.id.logintypeList)).getCount());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.loginList)).getCount());
        NotificationManager nm = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void emptyServerIsRefused() {
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        activity.findViewById(R.id.loginBtn).performClick();
        // Runs the main looper's queued work, so the toast shown after the click is recorded
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.serverNotNull)));
    }
}
