package com.lanvaro.vpn.host;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Stand-in for the device's one notification service: a NotificationManager the app obtained in an
 * earlier process (StatesBarUtil keeps one in a static) still posts to and cancels from the
 * device's current notification list.
 */
@Implements(NotificationManager.class)
public class ShadowNotifications extends ShadowNotificationManager {

    @RealObject
    private NotificationManager manager;

    private NotificationManager device() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Implementation
    @Override
    protected void notify(String tag, int id, Notification notification) {
        if (device() == manager) {
            super.notify(tag, id, notification);
        } else {
            device().notify(tag, id, notification);
        }
    }

    @Implementation
    @Override
    protected void cancel(String tag, int id) {
        if (device() == manager) {
            super.cancel(tag, id);
        } else {
            device().cancel(tag, id);
        }
    }
}
