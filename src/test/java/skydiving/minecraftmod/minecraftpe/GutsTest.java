/*
 * Checks Guts under Robolectric: each test gets a freshly set-up activity, registers fake launcher
 * packages in the shadow package manager, then drives clicks, activity results and the main looper
 * and watches the intents, dialogs, toasts and log lines that follow. Ads and analytics are seen
 * only through the log lines written under the tags "Appodeal" and "GAv4". Background copies run
 * inline because the AsyncTask executor is overridden, but work posted back to the main thread
 * still runs only when the main looper is idled.
 */
package skydiving.minecraftmod.minecraftpe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class GutsTest {

    /**
     * JUnit makes a new test instance for each test, so each test starts from its own created,
     * started, resumed and visible activity.
     */
    private final ActivityController<Guts> controller = Robolectric.buildActivity(Guts.class).setup();
    private final Guts guts = controller.get();

    /**
     * Only the package name and version code are set; 47 is the lowest version the tests treat as
     * supported, and 46 is refused.
     */
    private static void installLauncher(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * The menu is read from the appcompat toolbar that serves as the action bar.
     */
    private Menu menu() {
        return ((Toolbar) guts.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /**
     * Each show call writes one line under this tag, so the count equals the number of ad
     * requests.
     */
    private static int adsAsked() {
        return ShadowLog.getLogsForTag("Appodeal").size();
    }

    /**
     * Runs everything already posted to the main looper, such as dialog click handlers and
     * AsyncTask results.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * AlertDialog posts a button's handler rather than running it at once, so the click is
     * followed by idle().
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test public void mainScreenShowsTextButtonAndMenu() {
        assertTrue(guts.findViewById(R.id.scroll_view) instanceof ObservableScrollView);
        assertTrue(guts.findViewById(R.id.image) instanceof ImageView);
        assertEquals(guts.getString(R.string.hello_world), ((TextView) guts.findViewById(R.id.textView)).getText().toString());
        assertEquals(guts.getString(R.string.become), ((TextView) guts.findViewById(R.id.b1)).getText().toString());
        assertEquals(guts.getString(R.string.app_name), guts.getSupportActionBar().getTitle());
        assertEquals(2, menu().size());
        assertEquals(R.id.share, menu().getItem(0).getItemId());
        assertEquals(R.id.item, menu().getItem(1).getItemId());
    }

    @Test public void eachCreateSendsOneAppViewHitFromTheTrackerSettings() {
        assertEquals(1, ShadowLog.getLogsForTag("GAv4").size());
        // The hit's tail carries the tracking id read from the tracker settings resource and shows
        // that advertising-id collection was turned on.
        assertTrue(ShadowLog.getLogsForTag("GAv4").get(0).msg.endsWith("tid=UA-00000000-1 adid=true"));
        // Recreating runs onCreate again, which must send a second hit.
        controller.recreate();
        assertEquals(2, ShadowLog.getLogsForTag("GAv4").size());
    }

    @Test public void adIsAskedOnStartAndBackAsksAgainAndFinishes() {
        // One request comes from startup; back asks once more before finishing.
        assertEquals(1, adsAsked());
        guts.onBackPressed();
        assertEquals(2, adsAsked());
        assertTrue(guts.isFinishing());
    }

    @Config(qualifiers = "h200dp")
    @Test public void headerMovesAtAThirdOfTheScroll() {
        // Scrolling 7 pixels expects a translation of exactly 2, a third with the remainder
        // dropped (7 / 3 = 2, remainder 1).
        guts.findViewById(R.id.scroll_view).scrollTo(0, 7);
        assertEquals(2f, guts.findViewById(R.id.image).getTranslationY(), 0f);
    }

    @Test public void buttonCopiesTheAssetsAndImportsThemIntoTheLauncher() throws Exception {
        installLauncher(Guts.pkg, 47);
        // doInBackground now runs on the calling thread, so the copy is done when the click
        // returns; onPostExecute still waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        guts.findViewById(R.id.b1).performClick();
        idle();
        assertTrue(guts.dialog.isShowing());
        assertEquals(100, guts.dialog.getMax());

        // Robolectric hands these back newest first, so the pack, started after the script, comes
        // out first.
        IntentForResult pack = shadowOf(guts).getNextStartedActivityForResult();
        IntentForResult script = shadowOf(guts).getNextStartedActivityForResult();
        assertEquals("net.zhuoweizhang.mcpelauncher.action.IMPORT_SCRIPT", script.intent.getAction());
        assertEquals(new ComponentName(Guts.pkg, Guts.pkg_api + ".ImportScriptActivity"), script.intent.getComponent());
        // 9999 marks the script import and 9998 the pack; the prompt test feeds these same codes
        // to onActivityResult.
        assertEquals(9999, script.requestCode);
        assertEquals(Intent.ACTION_VIEW, pack.intent.getAction());
        assertEquals(new ComponentName(Guts.pkg, Guts.pkg_api + ".ImportTexturepackActivity"), pack.intent.getComponent());
        assertEquals(9998, pack.requestCode);
        // Each imported file must hold exactly the bytes of the asset with the same name, which
        // ties the intent's data path to the copy made on external storage.
        for (IntentForResult imported : new IntentForResult[] {script, pack}) {
            File file = new File(imported.intent.getData().getPath());
            try (InputStream asset = guts.getAssets().open(file.getName())) {
                assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
            }
        }
    }

    @Test public void nothingIsImportedWithoutALauncherOrBelowVersion47() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The first click has no launcher installed and the second a free launcher at version 46;
        // neither may start any activity.
        guts.findViewById(R.id.b1).performClick();
        idle();
        installLauncher(Guts.pkg_free, 46);
        guts.findViewById(R.id.b1).performClick();
        idle();
        assertNull(shadowOf(guts).getNextStartedActivity());
    }

    @Test public void missingImportActivityShowsAToast() {
        installLauncher(Guts.pkg_free, 47);
        // With activity checks on, starting an activity that nothing resolves throws, which is the
        // failure the toast must report.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        guts.installScript(new File("script.js"));
        assertEquals(guts.getString(R.string.blocklauncher_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test public void delayedAdFillsTheProgressThenDismissesTheDialogAndAsksForTheAd() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        guts.findViewById(R.id.b1).performClick();
        // Progress is still 0 after 1999 ms and full by 2100 ms; the dialog closes and the second
        // ad request comes only by 2200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals(0, guts.dialog.getProgress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(101));
        assertEquals(100, guts.dialog.getProgress());
        assertTrue(guts.dialog.isShowing());
        // Still only the startup request.
        assertEquals(1, adsAsked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(guts.dialog.isShowing());
        assertEquals(2, adsAsked());
    }

    @Test public void scriptResultPromptsOnceAndOkStartsTheLauncher() {
        installLauncher(Guts.pkg_free, 47);
        // The pack result 9998 alone must not prompt; only the script result 9999 leads to the
        // launch prompt.
        guts.onActivityResult(9998, 0, null);
        // The prompt appears on resume, so pausing and resuming replay the return from the import
        // activity.
        controller.pause().resume();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        guts.onActivityResult(9999, 0, null);
        controller.pause().resume();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(guts.getString(R.string.launch), shadowOf(prompt).getTitle());
        assertEquals(guts.getString(R.string.install), shadowOf(prompt).getMessage());
        assertFalse(shadowOf(prompt).isCancelable());
        // A further resume must not show the prompt again, so the count of shown dialogs stays at
        // one.
        controller.pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        click(prompt, AlertDialog.BUTTON_POSITIVE);
        // With only the free launcher installed, OK starts its cls_free activity.
        assertEquals(new ComponentName(Guts.pkg_free, Guts.cls_free), shadowOf(guts).getNextStartedActivity().getComponent());
    }

    @Test public void runPrefersProFallsBackToFreeAndFailsWithNeither() throws Exception {
        // With no launcher installed, run reports false.
        assertFalse(guts.run());
        installLauncher(Guts.pkg, 47);
        assertTrue(guts.run());
        assertEquals(new ComponentName(Guts.pkg, Guts.cls), shadowOf(guts).getNextStartedActivity().getComponent());

        installLauncher(Guts.pkg_free, 47);
        // Once activity checks are on, the free launcher's activity must be registered with a
        // MAIN/LAUNCHER filter, or starting it would throw.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName free = new ComponentName(Guts.pkg_free, Guts.cls_free);
        shadowOf(guts.getPackageManager()).addActivityIfNotPresent(free);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(guts.getPackageManager()).addIntentFilterForActivity(free, launcher);
        // Pro is still installed, but its activity is not registered, so with checks on its start
        // fails and run falls back to the free launcher.
        assertTrue(guts.run());
        assertEquals(free, shadowOf(guts).getNextStartedActivity().getComponent());
    }

    @Test public void launcherDetectionPrefersProAndNeedsVersion47() {
        // -1 is the version reported when no launcher is installed.
        assertEquals(-1, guts.getVersion());
        assertFalse(guts.isAPIAvailable());
        installLauncher(Guts.pkg_free, 46);
        // A free launcher at 46 is neither pro nor new enough for the API.
        assertFalse(guts.isPro());
        assertFalse(guts.isAPIAvailable());
        // Installing pro at 47 makes detection switch to pro, and pro's version then counts.
        installLauncher(Guts.pkg, 47);
        assertTrue(guts.isPro());
        assertEquals(47, guts.getVersion());
        assertTrue(guts.isAPIAvailable());
    }

    @Test public void shareMenuHoldsTheDeveloperPageAndSharesTheApp() {
        assertTrue(MenuItemCompat.getActionProvider(menu().findItem(R.id.share)) instanceof ShareActionProvider);
        // ActivityChooserModel is not public, so its history model is fetched by reflection;
        // clearing its intent and rebuilding the menu shows that Guts sets the intent again each
        // time the menu is created.
        Object model = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.support.v7.widget.ActivityChooserModel"), "get",
                ClassParameter.from(Context.class, guts),
                ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        ReflectionHelpers.callInstanceMethod(model, "setIntent", ClassParameter.from(Intent.class, null));
        guts.invalidateOptionsMenu();
        idle();
        Intent page = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=ExampleDeveloper", page.getDataString());

        // The second menu item shares the app as plain text: the web market URL followed by this
        // app's package name.
        shadowOf(guts).clickMenuItem(R.id.item);
        Intent share = shadowOf(guts).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(Guts.WEB_MARKET_URL + guts.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void exitPromptShowsWhenNoAdShowsAndOnlyYesFinishes() {
        // With no ad ever shown, showAnyOrFinish falls back to the exit prompt; the negative
        // button keeps the activity and the positive one finishes it.
        guts.showAnyOrFinish();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(guts.getString(R.string.exit_msg), shadowOf(exit).getMessage());
        click(exit, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(guts.isFinishing());

        guts.showAnyOrFinish();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(guts.isFinishing());
    }

    @Test public void writeBytesToFileCopiesPastOneChunk() throws Exception {
        // 5000 random bytes make the copy take more than one chunk; seed 1 keeps the data the same
        // on every run.
        byte[] bytes = new byte[5000];
        new Random(1).nextBytes(bytes);
        File file = File.createTempFile("copy", ".bin");
        Guts.writeBytesToFile(new ByteArrayInputStream(bytes), file);
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        try {
            // A stream that fails on its first read must make writeBytesToFile throw rather than
            // return normally.
            Guts.writeBytesToFile(new InputStream() {
                @Override public int read() throws IOException {
                    throw new IOException("read failed");
                }
            }, file);
            fail("a failed read must not pass as a copy");
        }
        catch (IOException expected) {
        }
    }
}
