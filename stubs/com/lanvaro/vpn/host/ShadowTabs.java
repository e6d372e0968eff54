package com.lanvaro.vpn.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Lets Android's own TabHost and TabSpec run (Robolectric's stand-ins only record tabs), and
 * stands in for the system's part of LocalActivityManager: a tab whose content is an activity
 * intent gets that activity created and resumed, its window embedded in the tab, with the tab screen
 * as its parent. As Android's Activity.finish does for a child, a tab's activity that finishes
 * finishes the tab screen (Robolectric's finish only marks the activity itself); as Android's
 * dispatchDestroy does, the tab screen's destruction destroys its tabs' activities.
 */
@Implements(TabHost.class)
public class ShadowTabs extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(LocalActivityManager.class)
    public static class Activities {

        @RealObject
        private LocalActivityManager manager;
        private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
        private Activity current;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            current = getActivity(id);
            if (current == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
                shadowOf(c.get()).setParent(ReflectionHelpers.getField(manager, "mParent"));
                current = c.create().start().postCreate(null).resume().get();
                started.put(id, c);
            }
            return current.getWindow();
        }

        /** Finishes the tab screen once one of its tabs' activities has finished; AndroidSystem calls it each pass. */
        static void finishFromChildren(ActivityGroup group) {
            Activities tabs = Shadow.extract(group.getLocalActivityManager());
            for (ActivityController<? extends Activity> c : tabs.started.values()) {
                Activity tab = c.get();
                if (tab.isFinishing() && !group.isFinishing()) {
                    tab.getParent().finishFromChild(tab);
                }
            }
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            for (ActivityController<? extends Activity> c : started.values()) {
                c.pause().stop().destroy();
            }
        }

        @Implementation
        protected Activity getActivity(String id) {
            return started.containsKey(id) ? started.get(id).get() : null;
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current;
        }
    }
}
