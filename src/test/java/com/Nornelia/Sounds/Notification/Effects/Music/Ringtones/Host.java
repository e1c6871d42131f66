package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Does the system's part for the app under Robolectric, which records startService and
 * bindService but runs no service: each started intent goes to its service (one instance a class,
 * as Android keeps it), each bindService caller is connected with that service's onBind,
 * IntentService work and AsyncTasks run to their end and the loopers are idled. The player knows
 * every source that exists, and storage is mounted. Everything else is the app's own code.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent.FilterComparison> binds = new ArrayList<>();
    private final ExecutorService background = Executors.newCachedThreadPool();
    private final List<Future<?>> tasks = new ArrayList<>();
    private int startId;

    Host() throws ReflectiveOperationException {
        // Each Host is a new process: the support library's LocalBroadcastManager (with the
        // receivers of earlier tests' screens) and the app's cache registry are static.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Field caches = AudioCacheService.class.getDeclaredField("cacheRegistry");
        caches.setAccessible(true);
        caches.set(null, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            synchronized(this.tasks) {
                this.tasks.add(this.background.submit(task));
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> exists(source) ? new ShadowMediaPlayer.MediaInfo(3000, 0) : null);
        // A bind is answered by the service of the intent's component, as the system resolves it.
        Constructor<?> connection = Class.forName(ShadowInstrumentation.class.getName() + "$ServiceConnectionDataWrapper").getConstructor(ComponentName.class, IBinder.class);
        Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
        field.setAccessible(true);
        field.set(Shadow.extract(ShadowInstrumentation.getInstrumentation()), new HashMap<Object, Object>() {
            @Override
            public Object getOrDefault(Object key, Object fallback) {
                Intent intent = ((Intent.FilterComparison)key).getIntent();
                Host.this.binds.add((Intent.FilterComparison)key);
                try {
                    return connection.newInstance(intent.getComponent(), Host.this.service(intent.getComponent().getClassName()).onBind(intent));
                } catch(ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /**
     * A file source that is gone can't be opened, as on a device; addresses and assets open.
     */
    private static boolean exists(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            String path = (String)field.get(source);
            return !path.startsWith("/") || new File(path).exists();
        } catch(ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens the launcher activity that the manifest names.
     */
    ActivityController<Activity> launch() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(this.app.getPackageName());
        String name = this.app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<Activity> launcher = (Class<Activity>)Class.forName(name);
        ActivityController<Activity> controller = Robolectric.buildActivity(launcher, main).setup();
        this.run();
        return controller;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        return (T)this.services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService((Class<? extends Service>)Class.forName(name)).create().get();
            } catch(ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Hands each intent started since the last call to its service's onStartCommand; a bind's
     * intent, which Robolectric lists with them, is not a start.
     */
    boolean deliver() {
        boolean delivered = false;
        Intent intent;
        while((intent = shadowOf(this.app).getNextStartedService()) != null) {
            if(!this.binds.remove(new Intent.FilterComparison(intent))) {
                this.service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++this.startId);
                delivered = true;
            }
        }
        return delivered;
    }

    /**
     * Runs everything that is pending until nothing is left: started intents, IntentService
     * work, AsyncTasks and the main looper's due messages.
     */
    void run() {
        for(int round = 0; round < 200; round++) {
            boolean worked = this.deliver();
            for(Map.Entry<String, Service> entry : new ArrayList<>(this.services.entrySet())) {
                Service service = entry.getValue();
                if(service instanceof IntentService) {
                    worked |= idleWorker((IntentService)service);
                    // With its queue done it has stopped itself; the system destroys it then, and
                    // the next start makes a new one.
                    if(shadowOf(service).isStoppedBySelf()) {
                        service.onDestroy();
                        this.services.remove(entry.getKey());
                    }
                }
            }
            worked |= this.awaitTasks();
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            if(!main.isIdle()) {
                main.idle();
                worked = true;
            }
            if(!worked && shadowOf(this.app).peekNextStartedService() == null) {
                return;
            }
        }
        throw new IllegalStateException("The app kept working");
    }

    private static boolean idleWorker(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            ShadowLooper looper = shadowOf((Looper)field.get(service));
            boolean busy = !looper.isIdle();
            looper.idle();
            return busy;
        } catch(ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean awaitTasks() {
        List<Future<?>> running;
        synchronized(this.tasks) {
            running = new ArrayList<>(this.tasks);
            this.tasks.clear();
        }
        for(Future<?> task : running) {
            try {
                task.get();
            } catch(Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return !running.isEmpty();
    }
}
