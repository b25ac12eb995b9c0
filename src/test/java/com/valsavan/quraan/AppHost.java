package com.valsavan.quraan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Plays the Android system's part for the screens under Robolectric: starts a screen as its
 * launcher entry does, hands the intents it starts to their services, binds AudioService (the only
 * service the screens bind), and runs the main looper until every broadcast and posted task is
 * delivered.
 * MediaPlayer and MediaMetadataRetriever are Robolectric's shadows; an asset track is known to
 * them by its offset in the resource package.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    private ActivityController<? extends Activity> controller;
    /**
     * AsyncTasks wait here until the host settles, then run on these threads; the count says how
     * many are not done. So a person can still cancel a lookup that was just started.
     */
    private final List<Runnable> waiting = new ArrayList<>();
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "AppHost AsyncTask");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger running = new AtomicInteger();
    private int startId;

    AppHost() {
        for (String file : app.fileList()) {
            app.deleteFile(file);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            synchronized (waiting) {
                waiting.add(task);
            }
        });
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** The activities of the manifest's MAIN/LAUNCHER entries, in manifest order. */
    List<ActivityInfo> launcherEntries() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ActivityInfo> entries = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            entries.add(info.activityInfo);
        }
        return entries;
    }

    /** Starts the screen (e.g. "Audio43173") from its launcher entry; call settle() next. */
    Activity start(String screen) throws ClassNotFoundException {
        for (ActivityInfo entry : launcherEntries()) {
            if (entry.name.equals(app.getPackageName() + "." + screen)) {
                Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(entry.packageName, entry.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                controller = Robolectric.buildActivity(Class.forName(entry.name)
                        .asSubclass(Activity.class), intent).setup();
                return controller.get();
            }
        }
        throw new AssertionError("No launcher entry for " + screen);
    }

    /** Rotates the screen: the activity is saved, destroyed and created again. */
    Activity recreate() {
        controller.recreate();
        settle();
        return controller.get();
    }

    /** Leaves the screen (pause, stop, destroy). */
    void finish() {
        controller.pause().stop().destroy();
        settle();
    }

    /** Another screen comes to the front; this one stops. */
    void leave() {
        controller.pause().stop();
        settle();
    }

    /** The screen comes back to the front. */
    void comeBack() {
        controller.restart().resume();
        settle();
    }

    /**
     * Until nothing is left: delivers what the main looper holds, hands every started intent to
     * its service and waits for the services' and AsyncTasks' background work.
     */
    void settle() {
        boolean busy = true;
        while (busy) {
            ShadowLooper.idleMainLooper();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
                busy = true;
            }
            synchronized (waiting) {
                busy |= !waiting.isEmpty();
                for (Runnable task : waiting) {
                    running.incrementAndGet();
                    threads.execute(() -> {
                        try {
                            task.run();
                        } finally {
                            running.decrementAndGet();
                        }
                    });
                }
                waiting.clear();
            }
            long deadline = System.currentTimeMillis() + 20000;
            while (running.get() > 0) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("Background work did not end");
                }
                LockSupport.parkNanos(2000000);
            }
        }
    }

    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            audioService.onStartCommand(intent, 0, ++startId);
        } else {
            // The IntentServices: each request gets its own instance, whose worker thread handles it.
            ServiceController<? extends Service> service;
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class), intent);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            service.create().startCommand(0, ++startId);
            Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
            shadowOf(worker).idle();
            service.destroy();
        }
    }

    /** The key under which the shadows know an asset track of the folder. */
    DataSource source(String folder, AudioItem item) throws IOException {
        if (!item.isAsset()) {
            return DataSource.toDataSource(item.getUri());
        }
        try (AssetFileDescriptor afd = app.getAssets().openFd(folder + "/" + item.getUri())) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    /** Lets the player play every track of the playlist: files last millis, live streams an hour. */
    void addMedia(Playlist playlist, int millis) throws IOException {
        for (AudioItem item : playlist.getTracks()) {
            ShadowMediaPlayer.addMediaInfo(source(playlist.getFolder(), item),
                    new ShadowMediaPlayer.MediaInfo(item.getType().isLiveStream() ? 3600000 : millis, 0));
        }
    }

    /**
     * Managed dialogs as Android runs them (Robolectric's ShadowActivity prepares a dialog only
     * when it creates it, and removeDialog does not dismiss): use with
     * {@code @Config(shadows = AppHost.ManagedDialogs.class)}.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return Reflector.reflector(Dialogs.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            Reflector.reflector(Dialogs.class, activity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            Reflector.reflector(Dialogs.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Dialogs {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }
}
