package com.selririx.ringtonesmobilelegends;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Android's part, which Robolectric leaves out: it starts the app's activities as the system does
 * and runs the services that they start or bind.
 */
final class Host {
    static final int TRACK_MILLIS = 1500;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> binds = new ArrayList<>();
    private ActivityController<? extends Activity> controller;

    /**
     * Every track is a 1.5 s file that plays once it is prepared. The app's services answer its
     * binds with their own binders.
     */
    Host() {
        freshProcess();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // AsyncTasks run their background part at once; their results wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A bundled track's descriptor is known by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        answerBinds(new Intent("com.selririx.ringtonesmobilelegends.audio.action.START", null, app, AudioService.class));
        answerBinds(new Intent(app, AudioCacheService.class));
    }

    /**
     * Each test starts the app in a new process: the statics that Robolectric leaves from the last
     * test (the support library's and the app's) start empty again.
     */
    private static void freshProcess() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        for (String screen : new String[] {"69", "72", "74", "75", "76", "77"}) {
            try {
                for (Field field : Class.forName(Host.class.getPackage().getName() + ".Audio4560" + screen + "_PlaylistManager").getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == Playlist.class) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Creates the launcher activity that the manifest names, as the system does on a start. */
    Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        return start(main.setClassName(app, name));
    }

    /** Creates the activity that an intent names, and runs what it starts. */
    Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        runServices();
        return controller.get();
    }

    /** Recreates the last started activity, as a configuration change does. */
    Activity recreate() {
        controller.recreate();
        idle();
        runServices();
        return controller.get();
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

    /** Taps a row of a screen's list. */
    void tapRow(Activity screen, int position) {
        row(screen, position).performClick();
        idle();
        runServices();
    }

    /** Long-presses a row and picks the context menu item of that group, as a user does. */
    void pickFromContextMenu(Activity screen, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        idle();
        runServices();
    }

    View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of the ACTION_SEND that a screen started, through a chooser or not. */
    String sharedText(Activity screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        return Intent.ACTION_SEND.equals(intent.getAction()) ? intent.getStringExtra(Intent.EXTRA_TEXT) : null;
    }

    /** Starts the activity that the last one asked for. */
    Activity next(Activity from) throws Exception {
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** The one running instance of a service class, created on first use as the system does. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /** Answers a bind with this intent with the service's own binder. */
    void answerBinds(Intent intent) {
        Service service = service(serviceClass(intent));
        binds.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /**
     * Runs the services that were started, each intent through onStartCommand; an IntentService's
     * worker thread is then run until it is idle.
     */
    void runServices() {
        next:
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric records a bind as a start too; a bind only creates the service.
            for (Intent bind : binds) {
                if (bind.filterEquals(intent)) {
                    continue next;
                }
            }
            Service service = service(serviceClass(intent));
            service.onStartCommand(intent, 0, 1);
            if (service instanceof IntentService) {
                // The worker handles its queue in order: once this mark runs, the intent is done.
                CountDownLatch done = new CountDownLatch(1);
                new Handler((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).post(done::countDown);
                try {
                    if (!done.await(30, TimeUnit.SECONDS)) {
                        throw new IllegalStateException(intent + " is still running");
                    }
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            idle();
        }
    }

    private Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Records the local broadcasts of these actions, each prefix + action. */
    List<Intent> record(String prefix, String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(prefix + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Runs the main thread's queue until it is empty. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
