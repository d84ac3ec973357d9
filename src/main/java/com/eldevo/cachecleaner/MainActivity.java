/*
 * Lists installed apps whose external cache folder under Android/data holds data, lets the user
 * tick them and empties those folders. Scanning and deleting each run in an AsyncTask; the scan
 * fills appsList, sorts it by name and attaches a new AppListAdapter, whose check callbacks return
 * through onCheckChanged to set checkedAppsList and the clean button's label. A clean press first
 * asks the system through reflection to free storage, then deletes the ticked folders once storage
 * permission is held, either at once or from onRequestPermissionsResult. After deleting, the list
 * is rescanned and a dialog reports the size that was selected.
 */
package com.eldevo.cachecleaner;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends AppCompatActivity implements CheckChangedListener {

    /**
     * Request codes given to requestPermissions, so onRequestPermissionsResult can tell whether a
     * grant should resume a delete or a scan.
     */
    private static final int STORAGE_PERMISSION_FOR_DELETE_FILES = 12345;
    private static final int STORAGE_PERMISSION_FOR_READ_FILES = 12346;

    private RecyclerView recyclerView;
    private AppListAdapter adapter;
    /**
     * Read once in onCreate; every later scan in initList walks this same list.
     */
    private List<ApplicationInfo> apps;
    private ArrayList<AppInfo> appsList;
    /**
     * Set only by onCheckChanged; DeleteCache receives whatever list this holds when deletion
     * starts.
     */
    private ArrayList<AppInfo> checkedAppsList;
    private TextView btnClean;
    private CheckBox selectAll;
    private View lytNoCache;
    private TextView noCacheMessage;
    /**
     * Becomes true once the first scan has finished, which keeps the loading spinner from showing
     * on later rescans.
     */
    private boolean firstTime = false;
    /**
     * Formatted total of the current selection, kept so the result dialog can still show it after
     * the list is rebuilt.
     */
    private String selectedCacheSize = "";
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Find Views
        btnClean = findViewById(R.id.btnShare);
        recyclerView = findViewById(R.id.appsList);
        selectAll = findViewById(R.id.selectAll);
        lytNoCache = findViewById(R.id.lytNoCache);
        noCacheMessage = findViewById(R.id.text);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        appsList = new ArrayList<>();
        adapter = new AppListAdapter(appsList, this, R.layout.row_app_list);
        apps = getPackageManager().getInstalledApplications(0);

        // Either starts the scan or, without storage permission, asks for it and leaves
        // onRequestPermissionsResult to start the scan.
        initList();

        btnClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs before the permission check on every press, so the system-wide request is
                // made even if storage access is then refused.
                clearCache();

                // The button stays hidden until a later selection change shows it again through
                // onCheckChanged.
                btnClean.setVisibility(View.GONE);

                if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {


                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission
                            .WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_FOR_DELETE_FILES);

                } else {
                    deleteCacheFiles();
                }


                MyApplication.logEvent(MainActivity.this, "button_clean", "", "");
            }
        });

        selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Goes to whichever adapter the latest scan attached, since initList replaces the
                // adapter field.
                adapter.selectAll(isChecked);
                MyApplication.logEvent(MainActivity.this, "check_select_all",
                        "check", isChecked ? "true" : "false");
            }
        });

        showBannerAdd();

        MyApplication.setScreen(this, "main_screen", "main_screen");

        //Interstitial
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.adUnitIdInterstitial));
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loaded once per activity; DeleteCache shows it only if loading has finished by the time
        // deletion ends.
        mInterstitialAd.loadAd(adRequest);

    }

    @SuppressLint("StaticFieldLeak")
    private void initList() {

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission
                    .WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_FOR_READ_FILES);
        } else {

            new AsyncTask<Void, Void, Void>() {
                ProgressDialog dialog;

                private PackageManager pm;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    // Taken here on the main thread so doInBackground can load labels and icons
                    // with it.
                    pm = getPackageManager();

                    // Points the field at a new list instead of clearing the old one, so the
                    // adapter still attached keeps its old data until onPostExecute swaps in a new
                    // adapter.
                    appsList = new ArrayList<>();

                    dialog = new ProgressDialog(MainActivity.this);
                    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    dialog.setMessage("Loading Apps...");
                    dialog.setIndeterminate(true);
                    dialog.setCanceledOnTouchOutside(false);

                    // On rescans after a delete the deletion dialog is still on screen, so no
                    // second spinner is shown.
                    if (!firstTime) {
                        dialog.show();
                    }
                }

                @Override
                protected Void doInBackground(Void... params) {
                    for (ApplicationInfo appInfo : apps) {
                        // For a package named com.example.app this gives <external
                        // storage>/Android/data/com.example.app/cache.
                        File directory = new File(Environment.getExternalStorageDirectory() + File
                                .separator + "Android" + File.separator + "data" + File.separator +
                                appInfo.packageName + File.separator + "cache");
                        if (directory.exists()) {
                            long size = folderSize(directory);
                            // Folders that exist but sum to 0 bytes are left out, so only apps
                            // with something to delete are listed.
                            if (size > 0) {
                                AppInfo applicationInfo = new AppInfo();
                                applicationInfo.setApplicationInfo(appInfo);
                                applicationInfo.setAppName(appInfo.loadLabel(pm).toString());
                                applicationInfo.setAppIcon(appInfo.loadIcon(pm));
                                applicationInfo.setDirSize(size);
                                applicationInfo.setCacheDirPath(directory.getPath());
                                appsList.add(applicationInfo);
                            }
                        }
                    }

                    // Case-insensitive, so "maps" sorts before "Notes".
                    Collections.sort(appsList, new Comparator<AppInfo>() {
                        @Override
                        public int compare(AppInfo lhs, AppInfo rhs) {
                            return lhs.getAppName().toString().compareToIgnoreCase(rhs.getAppName().toString());
                        }
                    });

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // A new adapter is needed because appsList now refers to the list built in
                    // this scan.
                    adapter = new AppListAdapter(appsList, MainActivity.this, R.layout.row_app_list);
                    recyclerView.setAdapter(adapter);

                    checkListSize();

                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }.execute();
        }
    }

    private void checkListSize() {
        if (!firstTime)
            firstTime = true;

        // An empty scan result shows the cache-cleared message in place of the list.
        if (appsList.size() == 0) {
            lytNoCache.setVisibility(View.VISIBLE);
            noCacheMessage.setText(getString(R.string.cache_already_cleared));
        } else {
            lytNoCache.setVisibility(View.GONE);
        }

    }


    private void showBannerAdd() {
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Stays hidden until onAdLoaded fires, so a banner that fails to load never appears.
        mAdView.setVisibility(View.GONE);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int i) {
            }

            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {
            }
        });
    }

    public void deleteCacheFiles() {

        // The task keeps the list reference held at this moment.
        new DeleteCache(checkedAppsList).execute();

    }

    public void showDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);

        TextView tvText = dialog.findViewById(R.id.text_dialog);
        // Shows the total computed by the last onCheckChanged, not a measurement of what was
        // actually removed.
        tvText.setText("Cleaned " + selectedCacheSize);

        dialog.findViewById(R.id.btn_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCheckChanged(ArrayList<AppInfo> data) {
        checkedAppsList = data;
        if (data.size() > 0) {
            btnClean.setVisibility(View.VISIBLE);
            // For two selected apps of 1024 and 512 bytes the total is 1536, giving "Clean 1.5
            // kb".
            selectedCacheSize = getSize(getTotalCacheSize());
            btnClean.setText("Clean " + selectedCacheSize);
        } else {
            btnClean.setVisibility(View.GONE);
        }
    }

    private long getTotalCacheSize() {
        long totalSize = 0;
        // Sums the sizes stored at scan time; the folders are not measured again here.
        for (AppInfo appInfo : checkedAppsList) {
            totalSize += appInfo.getDirSize();
        }

        return totalSize;
    }

    @Override
    public void onBackPressed() {
        // Releases the banner before finishing.
        try {
            mAdView.destroy();
            mAdView.setAdListener(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_FOR_DELETE_FILES: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    deleteCacheFiles();
                } else {
                    showToast("Storage Permission needed to function this app properly");
                }
                // Keeps the delete case from falling through into the read case.
                return;
            }
            case STORAGE_PERMISSION_FOR_READ_FILES: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initList();
                } else {
                    showToast("Storage Permission needed to function this app properly");
                }
            }
        }
    }

    private class DeleteCache extends AsyncTask<String, String, String> {

        ProgressDialog dialog;


        /**
         * Shadows the activity's appsList field; the loop below works only on the list passed to
         * the constructor.
         */
        ArrayList<AppInfo> appsList;

        public DeleteCache(ArrayList<AppInfo> appsList) {
            this.appsList = appsList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(MainActivity.this);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage("Deleting Cache Files...");
            dialog.setIndeterminate(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {

            for (int i = 0; i < appsList.size(); i++) {
                // Each name is delivered to onProgressUpdate on the main thread, which updates the
                // dialog text before that folder is emptied.
                publishProgress(appsList.get(i).getAppName());

                String dir = appsList.get(i).getCacheDirPath();

                File file = new File(dir);

                // The folder may have been removed since the scan.
                if (file.exists()) {
                    deleteAllFilesFromDir(file);
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... message) {
            super.onProgressUpdate(message);
            dialog.setMessage("Cleaning " + message[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }

            // Starts a rescan, which replaces the adapter and updates the empty-list message; the
            // result dialog opens before the progress dialog is dismissed.
            initList();
            showDialog();
            dialog.dismiss();
        }
    }

    public static long folderSize(File directory) {
        long length = 0;
        try {
            // listFiles returns null for a path that is not a readable directory, and the
            // resulting exception is caught, so such a subfolder adds 0 while its siblings are
            // still counted.
            for (File file : directory.listFiles()) {
                if (file.isFile())
                    length += file.length();
                else
                    length += folderSize(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return length;
    }

    public static void deleteAllFilesFromDir(File directory) {
        try {
            // Removes files at every depth but leaves all folders, this one included, in place;
            // failed deletes and unreadable folders are passed over.
            for (File file : directory.listFiles()) {
                if (file.isFile())
                    file.delete();
                else
                    deleteAllFilesFromDir(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Divides by 1024 per step; for example 1536 bytes gives k = 1.5, which stays below 1024, so
     * the result is "1.5 kb", while 512 bytes stays "512 bytes".
     */
    public static String getSize(long size) {
        String hrSize = size + " bytes";

        float b = size;
        if (b >= 1024.0f) {
            float k = b / 1024.0f;
            hrSize = getSingleDecimal(k) + " kb";
            if (k >= 1024.0f) {
                float m = k / 1024.0f;
                hrSize = getSingleDecimal(m) + " mb";
                // This step uses a strict comparison, so exactly 1024 mb is shown as "1024 mb"
                // rather than "1 gb".
                if (m > 1024.0f) {
                    hrSize = getSingleDecimal(m / 1024.0f) + " gb";
                }
            }
        }

        return hrSize;

    }

    public static String getSingleDecimal(float size) {
        // Gives at most two decimals and drops trailing zeros, so 1.25 becomes "1.25" and 3.0
        // becomes "3"; the decimal separator follows the default locale.
        return new DecimalFormat(".##").format(size);
    }

    /**
     * Clear cache of all the apps in the device with "freeStorage" method.
     */
    private void clearCache() {
        // Finds freeStorage by name through reflection and calls the first match, asking for
        // Long.MAX_VALUE bytes so that the system clears every app's cache. Newer levels declare
        // only the form that takes a volume UUID first. Any failure is ignored.
        PackageManager packageManager = this.getPackageManager();
        // getDeclaredMethods returns only methods declared on the manager's runtime class, not
        // those it inherits.
        Method[] methods = packageManager.getClass().getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals("freeStorage")) {
                try {
                    if (method.getParameterTypes().length == 3) {
                        method.invoke(packageManager, null, Long.MAX_VALUE, null);
                    } else {
                        method.invoke(packageManager, Long.MAX_VALUE, null);
                    }
                } catch (Exception e) {
                }
                break;
            }
        }
    }

}
