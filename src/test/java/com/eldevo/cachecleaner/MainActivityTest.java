/*
 * Drives MainActivity under Robolectric against files written to the emulated external storage. A
 * typical test writes files under Android/data/package/cache with cache(), installs one package
 * per folder and launches through StartApp, answers the storage prompt, and runs queued background
 * work with idle() before reading the screen. Helpers turn list rows, the clean button and the
 * FirebaseAnalytics log lines into plain strings so that expectations compare as text. Cache
 * folders must exist before started() runs, because installApps only installs the folders present
 * at that moment.
 */
package com.eldevo.cachecleaner;

import static com.eldevo.cachecleaner.StartApp.answer;
import static com.eldevo.cachecleaner.StartApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Toast text the activity is expected to show each time the storage prompt comes back denied
     * or empty.
     */
    private static final String DENIED = "Storage Permission needed to function this app properly";

    /** Keeps the size of the last freeStorage request, which Robolectric's shadow drops. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class FreeStorage extends ShadowApplicationPackageManager {
        /**
         * Stays null until freeStorage runs. It is boxed so that a missing call reads as null
         * rather than 0.
         */
        static Long requested;

        @Implementation
        protected void freeStorage(String volumeUuid, long freeStorageSize, IntentSender pi) {
            requested = freeStorageSize;
        }
    }

    /**
     * Writes the given number of zero bytes to Android/data/app/cache/file. Nested names such as
     * sub/deeper/a create their folders. The file is returned so a test can check later whether it
     * was deleted or kept.
     */
    private static File cache(String app, String file, int bytes) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app + "/cache/" + file);
        // Returns false when the folders already exist, as with a second file for the same app, so
        // its result is ignored.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
        return f;
    }

    /** Installs the apps of the cache folders made so far and starts the app with the permission. */
    private static MainActivity started() throws Exception {
        StartApp.installApps();
        MainActivity activity = StartApp.launch();
        // Granting the permission starts the scan, and answer idles afterwards, so the rows are
        // bound when this returns.
        answer(activity, PackageManager.PERMISSION_GRANTED);
        return activity;
    }

    /**
     * Renders each attached row as "name size", with " x" added when its box is ticked, for
     * example "b.two 2.0 kb x".
     */
    private static List<String> rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.appsList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.name) + " " + text(row, R.id.size)
                    + (((CheckBox) row.findViewById(R.id.checkBox)).isChecked() ? " x" : ""));
        }
        return rows;
    }

    private static CheckBox rowBox(MainActivity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.appsList);
        return list.getChildAt(row).findViewById(R.id.checkBox);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * A view's findViewById returns the view itself when the id matches, so this reads the
     * button's own label, such as "Clean 3.0 kb". Any state other than VISIBLE reads as "hidden".
     */
    private static String cleanButton(MainActivity activity) {
        View button = activity.findViewById(R.id.btnShare);
        return button.getVisibility() == View.VISIBLE ? text(button, R.id.btnShare) : "hidden";
    }

    /**
     * Returns the analytics messages in logged order, for example "event button_clean
     * isOnline=true".
     */
    private static List<String> analytics() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void startSetsUpAnalyticsInTheApplicationAndShowsTheMainScreen() throws Exception {
        MainActivity activity = StartApp.launch();

        assertTrue(activity.getApplication() instanceof MyApplication);
        // The indexes assume the three user properties and the screen call are the first analytics
        // lines after launch. Device and AndroidVersion depend on the emulated device, so only
        // their prefixes are checked.
        List<String> lines = analytics();
        assertTrue(lines.get(0).startsWith("user property Device="));
        assertTrue(lines.get(1).startsWith("user property AndroidVersion="));
        assertEquals("user property AppVersion=3", lines.get(2));
        assertEquals("screen main_screen (main_screen)", lines.get(3));
    }

    @Test
    public void launchAsksForStorageAndADenialOrEmptyAnswerListsNothing() throws Exception {
        cache("com.example.one", "a", 10);
        StartApp.installApps();
        MainActivity activity = StartApp.launch();
        assertEquals(permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // A denial is sent first, then empty arrays, which the platform can deliver when a request
        // is interrupted. Resetting the toasts in between proves the second toast is new.
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(DENIED, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[0], new int[0]);
        assertEquals(DENIED, ShadowToast.getTextOfLatestToast());
        idle();
        // The scan never starts without the permission, so the list stays empty.
        assertEquals(0, rows(activity).size());
    }

    @Test
    public void scanListsAppsWithCachedFilesSortedByLabelWithASpinnerOnTheFirstLoad() throws Exception {
        // Expected result: net.beta has an empty cache folder and is left out. Rows show package
        // names because installApps sets no labels, and com.Alpha sorts before org.zeta. 2048
        // bytes two folders deep still count and show as "2.0 kb", while 100 stays in bytes.
        cache("org.zeta", "sub/deeper/a", 2048);
        cache("com.Alpha", "b", 100);
        new File(Environment.getExternalStorageDirectory(), "Android/data/net.beta/cache").mkdirs();

        MainActivity activity = started();

        assertEquals(List.of("com.Alpha 100 bytes", "org.zeta 2.0 kb"), rows(activity));
        // The last dialog is the first load's spinner, and it must already be dismissed once the
        // rows are shown.
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Loading Apps...", shadowOf(spinner).getMessage());
        assertFalse(spinner.isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.lytNoCache).getVisibility());
    }

    @Test
    public void noCachedFilesShowsTheEmptyState() throws Exception {
        // The app is installed but has nothing cached, so the empty-state layout shows the
        // cache_already_cleared text.
        new File(Environment.getExternalStorageDirectory(), "Android/data/net.beta/cache").mkdirs();

        MainActivity activity = started();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.lytNoCache).getVisibility());
        assertEquals(activity.getString(R.string.cache_already_cleared), text(activity.getWindow().getDecorView(), R.id.text));
    }

    @Test
    public void rowCheckboxesSelectAppsAndKeepTheirStateWhenRebound() throws Exception {
        cache("a.one", "f", 1024);
        cache("b.two", "f", 2048);
        MainActivity activity = started();

        // Selecting 1024 and 2048 bytes gives 3072, shown as "3.0 kb". Clearing the first row
        // leaves 2048, shown as "2.0 kb".
        rowBox(activity, 0).performClick();
        rowBox(activity, 1).performClick();
        assertEquals("Clean 3.0 kb", cleanButton(activity));
        rowBox(activity, 0).performClick();
        assertEquals("Clean 2.0 kb", cleanButton(activity));

        RecyclerView list = activity.findViewById(R.id.appsList);
        // Rebinding every row must restore each checkbox from its app's selected flag, so only the
        // second row stays ticked.
        list.getAdapter().notifyDataSetChanged();
        idle();
        assertEquals(List.of("a.one 1.0 kb", "b.two 2.0 kb x"), rows(activity));

        rowBox(activity, 1).performClick();
        assertEquals("hidden", cleanButton(activity));
    }

    @Test
    public void selectAllSelectsAndClearsEveryRowAndLogsIt() throws Exception {
        cache("a.one", "f", 1024);
        cache("b.two", "f", 2048);
        MainActivity activity = started();
        CheckBox selectAll = activity.findViewById(R.id.selectAll);

        // idle lets the list redraw after select-all. Each toggle logs check_select_all with its
        // new state, and isOnline is true on Robolectric's default network.
        selectAll.performClick();
        idle();
        assertEquals(List.of("a.one 1.0 kb x", "b.two 2.0 kb x"), rows(activity));
        assertEquals("Clean 3.0 kb", cleanButton(activity));

        selectAll.performClick();
        idle();
        assertEquals(List.of("a.one 1.0 kb", "b.two 2.0 kb"), rows(activity));
        assertEquals("hidden", cleanButton(activity));
        assertTrue(analytics().contains("event check_select_all isOnline=true check=true"));
        assertTrue(analytics().contains("event check_select_all isOnline=true check=false"));
    }

    @Test
    @Config(shadows = FreeStorage.class)
    public void cleanDeletesTheSelectedAppsFilesRescansAndReportsWhatWasCleaned() throws Exception {
        File file = cache("a.one", "sub/f", 1024);
        File kept = cache("b.two", "f", 2048);
        MainActivity activity = started();

        rowBox(activity, 0).performClick();
        // The button hides and freeStorage is requested with Long.MAX_VALUE before any queued work
        // runs. idle then lets the deletion and the rescan finish.
        activity.findViewById(R.id.btnShare).performClick();
        assertEquals("hidden", cleanButton(activity));
        assertEquals(Long.valueOf(Long.MAX_VALUE), FreeStorage.requested);
        idle();

        assertFalse(file.exists());
        // Only files are deleted, so the sub folder survives. a.one drops out of the list because
        // its cache now sizes 0, while b.two is untouched.
        assertTrue(file.getParentFile().isDirectory());
        assertTrue(kept.exists());
        assertEquals(List.of("b.two 2.0 kb"), rows(activity));
        assertTrue(analytics().contains("event button_clean isOnline=true"));
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Three dialogs appear in order: the first load's spinner, the "Cleaning a.one" progress
        // dialog, and the result dialog showing 1024 bytes as "Cleaned 1.0 kb". Tapping the result
        // dialog's button dismisses it.
        assertEquals(3, dialogs.size());
        assertEquals("Cleaning a.one", shadowOf((ProgressDialog) dialogs.get(1)).getMessage().toString());
        Dialog cleaned = dialogs.get(2);
        assertEquals("Cleaned 1.0 kb", text(cleaned.getWindow().getDecorView(), R.id.text_dialog));
        cleaned.findViewById(R.id.btn_dialog).performClick();
        assertFalse(cleaned.isShowing());
    }

    @Test
    public void cleanWithoutThePermissionAsksAndDeletesOnlyOnAllow() throws Exception {
        File file = cache("a.one", "f", 1024);
        MainActivity activity = started();
        rowBox(activity, 0).performClick();
        // Revoking the permission after selecting makes clean ask again. A denial or an empty
        // answer toasts and leaves the file in place, and a later grant deletes it without another
        // tap on clean.
        shadowOf(activity.getApplication()).denyPermissions(permission.WRITE_EXTERNAL_STORAGE);

        activity.findViewById(R.id.btnShare).performClick();
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(DENIED, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[0], new int[0]);
        idle();
        assertEquals(DENIED, ShadowToast.getTextOfLatestToast());
        assertTrue(file.exists());

        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertFalse(file.exists());
    }

    @Test
    public void getSizeStepsUpBy1024WithUpToTwoDecimals() {
        // Below 1024 the value stays in bytes, and exactly 1024 becomes "1.0 kb". Exactly 1024
        // cubed is expected as "1024.0 mb", and 1536 MiB as "1.5 gb".
        assertEquals("1023 bytes", MainActivity.getSize(1023));
        assertEquals("1.0 kb", MainActivity.getSize(1024));
        assertEquals("1024.0 mb", MainActivity.getSize(1024L * 1024 * 1024));
        assertEquals("1.5 gb", MainActivity.getSize(1536L * 1024 * 1024));
    }

    @Test
    public void folderSizeCountsSubfoldersAndDeleteKeepsThem() throws Exception {
        // 1000 bytes in sub/f plus 24 in g total 1024, so nested files are counted. A missing
        // folder sizes 0. After deletion the size is 0, but the sub folder remains.
        File file = cache("a.one", "sub/f", 1000);
        cache("a.one", "g", 24);
        File folder = file.getParentFile().getParentFile();

        assertEquals(1024, MainActivity.folderSize(folder));
        assertEquals(0, MainActivity.folderSize(new File(folder, "missing")));
        MainActivity.deleteAllFilesFromDir(folder);
        assertEquals(0, MainActivity.folderSize(folder));
        assertTrue(file.getParentFile().isDirectory());
    }

    @Test
    public void bannerStaysHiddenWithoutAnAd() throws Exception {
        // No ad loads in these tests, so the banner must keep the GONE visibility.
        MainActivity activity = started();

        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void everyEventCarriesIsOnlineAndTheParameterOnlyWithNameAndValue() throws Exception {
        // An empty value (e1) or an empty name (e2) drops the parameter, leaving only isOnline.
        // Clearing the active network turns isOnline false for e3, which keeps p=v.
        MainActivity activity = StartApp.launch();
        MyApplication.logEvent(activity, "e1", "p", "");
        MyApplication.logEvent(activity, "e2", "", "v");
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        MyApplication.logEvent(activity, "e3", "p", "v");

        List<String> lines = analytics();
        assertTrue(lines.contains("event e1 isOnline=true"));
        assertTrue(lines.contains("event e2 isOnline=true"));
        assertTrue(lines.contains("event e3 isOnline=false p=v"));
    }

    @Test
    public void backFinishesEvenWhenReleasingTheBannerFails() throws Exception {
        MainActivity activity = StartApp.launch();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        MainActivity failing = StartApp.launch();
        // Nulling the private banner field makes releasing the banner fail inside onBackPressed.
        // The activity must still finish.
        java.lang.reflect.Field banner = MainActivity.class.getDeclaredField("mAdView");
        banner.setAccessible(true);
        banner.set(failing, null);
        failing.onBackPressed();
        assertTrue(failing.isFinishing());
    }
}
