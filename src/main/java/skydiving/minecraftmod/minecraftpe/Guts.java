/*
 * Main screen that hands a script and a texture pack to an external launcher app and then offers
 * to start that launcher. It also shows interstitial ads and sends one analytics hit per onCreate.
 * installScript and installTexturepack first pass isAPIAvailable, which builds on isInstalled and
 * getVersion. They then open the launcher's import activities for a result. onActivityResult
 * records the outcome in jsReady and tpReady, and onResume reads jsReady to offer a launch through
 * run before clearing it with reset. Wherever an edition is chosen, the pro package wins over the
 * free one when both are installed.
 */
package skydiving.minecraftmod.minecraftpe;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Guts extends AppCompatActivity {


    /**
     * Package and launcher activity of the pro edition; pkg_free and cls_free name the free
     * edition, and pkg_api is the class prefix of the import activities inside whichever edition
     * isPro selects.
     */
    public static final String pkg = "net.zhuoweizhang.mcpelauncher.pro";
    public static final String cls = pkg + ".LauncherProActivity";
    public static final String pkg_free = "net.zhuoweizhang.mcpelauncher";
    public static final String pkg_api = pkg_free + ".api";
    public static final String cls_free = pkg_free + ".LauncherAppActivity";
    ImageView imageView;
    ObservableScrollView scrollView;

    /**
     * Store page prefix; onOptionsItemSelected appends this app's own package name to build the
     * shared text.
     */
    public static final String WEB_MARKET_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * Advanced by the handler in retrdedAd, which dereferences it, so it must be assigned before
     * that handler's first message arrives 2000 ms after the call.
     */
    public ProgressDialog dialog;
    Tracker t;
    /**
     * Created by retrdedAd; each of its messages schedules the next one through this field.
     */
    Handler h;
    /**
     * Set by onActivityResult when the script (9999) or texture pack (9998) import returns; only
     * jsReady is read, by bothInstalled.
     */
    boolean jsReady, tpReady;


    private ShareActionProvider mShareActionProvider;

    /**
     * Set by onBackPressed and cleared by the interstitial callbacks once they have shown the exit
     * dialog, so later ad events do not ask to exit again.
     */
    private boolean backPressed = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initAnalytics();


        imageView = findViewById(R.id.image);
        Button button = findViewById(R.id.b1);
        button.setText(R.string.become);
        TextView textView = findViewById(R.id.textView);
        textView.setText(R.string.hello_world);

        this.scrollView = findViewById(R.id.scroll_view);
        scrollView.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
            @Override public void onScrollChanged(int i, boolean b, boolean b2) {

                // Parallax: header image moves at a third of the scroll speed
                int scrollY = scrollView.getCurrentScrollY();
                // Integer division: a scroll of 100 px moves the image by 33 px.
                imageView.setTranslationY(scrollY / 3);

            }

            @Override public void onDownMotionEvent() {

            }

            @Override public void onUpOrCancelMotionEvent(ScrollState scrollState) {

            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                new AsyncHandler(Guts.this).execute();
            }
        });
        // Requests an interstitial as soon as the screen is created; every Appodeal.show call in
        // this class passes the same 1.
        Appodeal.show(this, 1);
    }

    /**
     * Copies in 2048-byte chunks until read returns -1. Errors while copying are printed and
     * thrown on, so the caller does not take a partial file for a whole one. The input stream is
     * not closed here.
     */
    public static void writeBytesToFile(InputStream inputStream, File file) throws IOException {
        FileOutputStream fos = null;

        try {
            int read = 0;
            byte[] bytes = new byte[2048];

            fos = new FileOutputStream(file);

            // The loop ends only at end of stream (-1), and only the bytes counted in read are
            // written, so a short final chunk is not padded.
            while ((read = inputStream.read(bytes)) > -1) {
                fos.write(bytes, 0, read);
            }

        }

        catch (Exception e) {
            e.printStackTrace();
            // Precise rethrow lets the method declare just IOException, since only I/O exceptions
            // can leave the try body.
            throw e;
        }

        finally {
            // fos stays null if opening the file failed, and then close is skipped; an exception
            // from close propagates out of finally.
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * After 2000 ms, steps the dialog by 50 every 100 ms until progress reaches max, then
     * dismisses it and shows an ad. With a max of 100: 0→50 at 2000 ms, 50→100 at 2100 ms,
     * dismissal at 2200 ms.
     */
    public void retrdedAd() {


        h = new Handler() {
            public void handleMessage(Message msg) {
                dialog.setIndeterminate(false);
                if (dialog.getProgress() < dialog.getMax()) {
                    dialog.incrementProgressBy(50);
                    dialog.incrementSecondaryProgressBy(75);
                    // Posting through h keeps the chain going; it stops once progress is no longer
                    // below max.
                    h.sendEmptyMessageDelayed(0, 100);
                }
                else {
                    dialog.dismiss();

                    Appodeal.show(Guts.this, 1);
                }
            }
        };
        h.sendEmptyMessageDelayed(0, 2000);
    }

    /**
     * Passes the file as a file URI to the launcher's script import activity and returns silently
     * when isAPIAvailable is false. Request code 9999 is what onActivityResult matches to set
     * jsReady.
     */
    public void installScript( File filePath) {
        System.out.println("installScript STARTED");
        if (!isAPIAvailable()) {
            return;
        }

        try {
            Intent intent = new Intent("net.zhuoweizhang.mcpelauncher.action.IMPORT_SCRIPT");
            Uri uri = Uri.fromFile(filePath);
            intent.setData(uri);
            // pkg_api is built from pkg_free, so the class name keeps the free prefix even when
            // the pro package is targeted.
            intent.setClassName(isPro() ? pkg : pkg_free, pkg_api + ".ImportScriptActivity");
            this.startActivityForResult(intent, 9999);
        }

        catch (ActivityNotFoundException ex) {
            // startActivityForResult throws ActivityNotFoundException when the component is
            // absent; a toast replaces the crash.
            Toast.makeText(this,
                    R.string.blocklauncher_failed, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Same flow as installScript but with ACTION_VIEW and the texture pack import activity;
     * request code 9998 makes onActivityResult set tpReady.
     */
    public void installTexturepack( File filePath) {
        if (!isAPIAvailable()) {
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(filePath);
            intent.setData(uri);
            intent.setClassName(isPro() ? pkg : pkg_free, pkg_api + ".ImportTexturepackActivity");
            this.startActivityForResult(intent, 9998);
        }

        catch (ActivityNotFoundException ex) {
            Toast.makeText(this,
                    R.string.blocklauncher_failed, Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resource file.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Locate MenuItem with ShareActionProvider
        MenuItem item = menu.findItem(R.id.share);

        // Fetch and store ShareActionProvider
        this.mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);

        // A view intent for the store's developer page becomes the share provider's intent, so the
        // share button opens that page.
        Intent shareIntent_account =
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));
        shareIntent_account.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        setShareIntent(shareIntent_account);

        // Return true to display menu
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // This item sends plain text made of WEB_MARKET_URL plus getPackageName(), then still
        // falls through to the superclass.
        if (item.getItemId() == R.id.item) {
            Intent shareIntent_app = new Intent(Intent.ACTION_SEND)
                    .putExtra(Intent.EXTRA_TEXT, WEB_MARKET_URL + this.getPackageName())
                    .setType("text/plain");
            startActivity(shareIntent_app);
        }
        return super.onOptionsItemSelected(item);
    }

    // Method to set intent or data to ShareActionProvider
    private void setShareIntent(Intent shareIntent) {
        // getActionProvider can yield null when the menu item has no provider, so the call is
        // guarded.
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    /**
     * Registers interstitial callbacks, then tries to show an ad. If Appodeal.show returns false,
     * the exit dialog appears at once. Otherwise it appears from the closed or failed-to-load
     * callback, and only while backPressed is set.
     */
    public void showAnyOrFinish() {
        Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
            @Override public void onInterstitialLoaded(boolean b) {

            }

            @Override public void onInterstitialFailedToLoad() {
                // Clearing the flag after showing keeps a later ad event from opening a second
                // dialog.
                if (backPressed) {
                    showExitDialogue();
                    backPressed = false;
                }
            }

            @Override public void onInterstitialShown() {

            }

            @Override public void onInterstitialClicked() {

            }

            @Override public void onInterstitialClosed() {
                if (backPressed) {
                    showExitDialogue();
                    backPressed = false;
                }
            }
        });
        if (!Appodeal.show(this, 1)) {
            showExitDialogue();
        }
    }

    /**
     * Yes calls the superclass onBackPressed directly, bypassing this class's override and its ad
     * request; No only dismisses the dialog.
     */
    private void showExitDialogue() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.exit_msg)
                .setPositiveButton(R.string.exit_yes, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        Guts.super.onBackPressed();
                    }
                })
                .setNegativeButton(R.string.exit_no, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();
    }

    /**
     * Flags the back press for the interstitial callbacks, requests an ad, and then runs the
     * default back behaviour straight away.
     */
    @Override public void onBackPressed() {
        backPressed = true;
        Appodeal.show(this, 1);
        super.onBackPressed();
    }

    /**
     * Builds a tracker from the global_tracker XML config, enables advertising-ID collection and
     * sends one app-view hit.
     */
    private void initAnalytics() {
        t = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        t.enableAdvertisingIdCollection(true);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Only jsReady decides the result; tpReady is not consulted.
     */
    private boolean bothInstalled() {
        return jsReady;
    }

    /**
     * Called by onResume right after the launch dialog is shown, so the prompt appears once for
     * each completed script import.
     */
    private void reset() {
        jsReady = false;
    }

    /**
     * resultCode is not checked, so any return from the import activities sets the matching flag,
     * whether or not the import succeeded.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9999) {
            jsReady = true;
            Log.e("Script installed", "");
        }
        if (requestCode == 9998) {
            Log.e("Texture pack installed", "");
            tpReady = true;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when an edition is installed and the versionCode of the edition isPro picks is at
     * least 47; -1 from getVersion means no package info was found.
     */
    public boolean isAPIAvailable() {
        if (!isInstalled())
            return false;
        int version = getVersion();
        if (version == -1) {
            return false;
        }
        return version >= 47;
    }

    /**
     * Tries the pro package first, then the free one; false is returned only when both lookups
     * throw NameNotFoundException.
     */
    public boolean isInstalled() {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(pkg, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            try {
                pm.getPackageInfo(pkg_free, 0);
            }

            catch (PackageManager.NameNotFoundException e2) {
                return false;
            }
            return true;
        }
    }

    /**
     * True whenever the pro package is installed, whether or not the free package is also present.
     */
    public boolean isPro() {
        PackageManager packageManager = this.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(pkg, 0);
            return info != null;
        }
        catch (PackageManager.NameNotFoundException nnfe) {
            return false;
        }
    }

    /**
     * Starts the pro launcher when it is installed and falls back to the free launcher if that
     * start fails. Returns false when neither edition is installed, or when the free start (the
     * only start, or the fallback) also fails.
     */
    public boolean run() {
        if (!isInstalled()) return false;
        if (isPro()) {
            if (!runPro())
                return runFree();
            else
                return true;
        } else {
            return runFree();
        }
    }

    protected boolean runPro() {
        // NEW_TASK starts the launcher in its own task. A RuntimeException from startActivity,
        // such as ActivityNotFoundException, is logged and returned as false so run can try the
        // other edition.
        Intent in = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            in.setComponent(new ComponentName(pkg, cls));
            startActivity(in);
            return true;
        }
        catch (RuntimeException rer) {
            rer.printStackTrace();
            return false;
        }
    }

    /**
     * Same as runPro but for the free edition's package and activity; run has no further fallback
     * after this one.
     */
    protected boolean runFree() {
        Intent in = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            in.setComponent(new ComponentName(pkg_free, cls_free));
            startActivity(in);
            return true;
        }
        catch (RuntimeException rer) {
            rer.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the versionCode of the edition isPro selects, or -1 when neither edition is
     * installed or the lookup throws between the checks.
     */
    public int getVersion() {
        if (!isInstalled()) return -1;
        PackageManager pm = this.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(isPro() ? pkg : pkg_free, 0);
            return pi.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override protected void onResume() {
        super.onResume();
        // After a script import returns, asks whether to start the launcher. setCancelable(false)
        // leaves only OK, which calls run, or Cancel. reset follows show, so later resumes don't
        // repeat the prompt.
        if (this.bothInstalled()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.launch))
                    .setMessage(getString(R.string.install))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialogInterface, int i) {
                            Guts.this.run();
                        }
                    })
                    .setNegativeButton("Cancel", null)

                    .setCancelable(false)

                    .create();

            alertDialog.show();
            this.reset();

        }
    }

    @Override protected void onDestroy() {

        super.onDestroy();
    }
}
