package com.lanvaro.vpn.host;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for the system's service manager, at the point where the app asks it for something:
 * service starts and stops are queued in the order made, from any thread, for AndroidSystem to
 * carry out on the main thread.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowSystemContext extends ShadowContextImpl {

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        AndroidSystem.requests.add(new Intent(service).putExtra(AndroidSystem.STOP, false));
        return service.getComponent();
    }

    @Implementation
    @Override
    protected boolean stopService(Intent name) {
        AndroidSystem.requests.add(new Intent(name).putExtra(AndroidSystem.STOP, true));
        return AndroidSystem.isRunning(name.getComponent());
    }
}
