package com.eldevo.cachecleaner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

/**
 * Starts the app as Android does, with the device's storage in the folder named by -Dstorage:
 * each storage/Android/data/package folder stands for an installed app. The storage prompt is
 * answered Allow, and the main screen is printed once the scan is done. Not a test: run it with
 * mvn -q test -Dtest=StartApp -Dstorage=folder
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static final PausedExecutorService tasks = new PausedExecutorService();

    @Test
    public void start() throws Exception {
        String storage = System.getProperty("storage");
        if (storage != null) {
            ShadowEnvironment.setExternalStorageDirectory(new File(storage).getAbsoluteFile().toPath());
        }
        installApps();
        MainActivity activity = launch();
        answer(activity, PackageManager.PERMISSION_GRANTED);
        print(activity);
    }

    /** Installs an app for each folder under Android/data of the external storage. */
    static void installApps() {
        File[] folders = new File(android.os.Environment.getExternalStorageDirectory(), "Android/data").listFiles();
        for (File folder : folders == null ? new File[0] : folders) {
            PackageInfo info = new PackageInfo();
            info.packageName = folder.getName();
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = folder.getName();
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    /** Starts the manifest's launcher activity, with AsyncTasks on an executor that idle() runs. */
    static MainActivity launch() throws ClassNotFoundException {
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends MainActivity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        idle();
        return activity;
    }

    /** Answers the last storage prompt as the user taps it, then waits for what that starts. */
    static void answer(MainActivity activity, int result) {
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(permission.WRITE_EXTERNAL_STORAGE);
        }
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{permission.WRITE_EXTERNAL_STORAGE}, new int[]{result});
        idle();
    }

    /** Runs queued background tasks and the main looper until both are idle. */
    static void idle() {
        do {
            tasks.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (tasks.hasQueuedTasks());
    }

    private static void print(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.appsList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("[" + (((CheckBox) row.findViewById(R.id.checkBox)).isChecked() ? "x" : " ") + "] "
                    + text(row, R.id.name) + "  " + text(row, R.id.size));
        }
        CheckBox selectAll = activity.findViewById(R.id.selectAll);
        System.out.println("select all: " + (selectAll.isChecked() ? "checked" : "unchecked"));
        View clean = activity.findViewById(R.id.btnShare);
        System.out.println("clean button: " + (clean.getVisibility() == View.VISIBLE ? text(clean, R.id.btnShare) : "hidden"));
        if (activity.findViewById(R.id.lytNoCache).getVisibility() == View.VISIBLE) {
            System.out.println(text(activity.findViewById(R.id.lytNoCache), R.id.text));
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            System.out.println(item.tag + ": " + item.msg);
        }
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
