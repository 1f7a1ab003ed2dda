package com.selririx.ringtonesmobilelegends;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Android's part, which Robolectric leaves out: it starts the app's activities as the system does
 * and runs the services that they start or bind.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();

    /** Creates the launcher activity that the manifest names, as the system does on a start. */
    Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        return start(main.setClassName(app, name));
    }

    /** Creates the activity that an intent names, and runs what it starts. */
    Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Taps the launcher's row titled as the named screen, and starts what the tap asks for. */
    Activity open(Activity home, String screen) throws Exception {
        String title = app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName()));
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        return next(home);
    }

    /** Starts the activity that the last one asked for. */
    Activity next(Activity from) throws Exception {
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** Runs the main thread's queue until it is empty. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
