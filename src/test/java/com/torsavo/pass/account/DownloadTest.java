/*
 * Checks the update prompt that follows sign-in and the game download started from the account
 * page. MYDownloadService is run by hand: it is created directly and registered as the binder
 * answer for bindService. Its onStartCommand is then called with the intent the SDK tried to
 * start. Dialogs, toasts and started activities are read through Robolectric shadows.
 */
package com.torsavo.pass.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;

import com.torsavo.pass.common.MYDownloadService;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The app update after sign-in, the page's game download
public class DownloadTest extends SdkTestBase {

    /**
     * All zero apart from the byte the update test marks, so a file of the same length but other
     * content fails the comparison there.
     */
    private final byte[] apk = new byte[200000];

    // Does the system's part: binds the service and starts it with the intent that the SDK started
    private MYDownloadService startedService() {
        MYDownloadService service = Robolectric.buildService(MYDownloadService.class).create().get();
        // Robolectric binds no real services; this makes bindService for MYDownloadService deliver
        // this instance's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MYDownloadService.class), service.onBind(null));
        return service;
    }

    private void runDownload(MYDownloadService service) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Cleared so a later getNextStartedService sees only new starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Queued main-thread work runs before the download thread starts.
        idleFor(0);
        service.onStartCommand(intent, 0, 1);
    }

    @Test
    public void optionalUpdateCanWaitAndForcedHasOneButton() throws Exception {
        // A newer server version makes sign-in show the update dialog before any login result is
        // reported.
        server.latestVersion = 2;
        signIn();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertTrue(results.isEmpty());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("MY_LOGIN_RESULT_SUCCESS Login Success", results.get(0));
        server.forcedUpdate = true;
        // A forced update hides the second button, so the player cannot put it off.
        signIn();
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog()
                .getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void updateNowDownloadsAndAsksToInstall() throws Exception {
        server.latestVersion = 2;
        apk[7] = 42;
        server.apks.put("update.apk", apk);
        MYDownloadService service = startedService();
        signIn();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Update now replaces the prompt with a progress dialog until the download ends.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        runDownload(service);
        // The download runs on its own thread, so the test waits for the install intent.
        await(() -> shadowOf(game.get()).peekNextStartedActivity() != null);
        Intent install = shadowOf(game.get()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        assertEquals("Install", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Among shown dialogs, 0 is the update prompt and 1 the progress dialog, which must be
        // closed by now.
        assertTrue(!ShadowDialog.getShownDialogs().get(1).isShowing());
        manager.destroy();
        // Destroying the manager unbinds its one service connection.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void gameDownloadsOnceWithProgressOnThePage() throws Exception {
        server.apks.put("game.apk", apk);
        MYDownloadService service = startedService();
        server.showFloat = true;
        signIn();
        manager.openAccountCenter();
        ActivityController<MYAccountActivity> page = openPage();
        // The url value is encoded inside the query, and the whole query is encoded again for the
        // scheme address.
        String download = AccountManager.DOWNLOAD_SCHEME + URLEncoder.encode("name=Game&desc=Fun&url="
                + URLEncoder.encode(server.address() + "/apk/game.apk", "UTF-8") + "&package=com.game&version=1", "UTF-8");
        visit(page, download);
        assertEquals("Game is downloading", ShadowToast.getTextOfLatestToast());
        runDownload(service);
        // A repeat visit after the finished download starts no new service, and gives the Play
        // label and the install intent.
        visit(page, download);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        await(() -> shadowOf(page.get()).peekNextStartedActivity() != null);
        assertEquals("change_btn_text('Play')", shadowOf(webView(page.get())).getLastEvaluatedJavascript());
        assertEquals("application/vnd.android.package-archive", shadowOf(page.get()).getNextStartedActivity().getType());

        server.apks.clear();
        // With no files on the server, the Other download fails and the failure toast names it.
        visit(page, download.replace("Game", "Other"));
        runDownload(service);
        await(() -> "Other download failed".equals(ShadowToast.getTextOfLatestToast()));

        PackageInfo game = new PackageInfo();
        game.packageName = "com.game";
        shadowOf(page.get().getPackageManager()).installPackage(game);
        ComponentName launcher = new ComponentName("com.game", "com.game.Main");
        shadowOf(page.get().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(page.get().getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // Once com.game is installed with a launcher activity, the same address launches the game
        // instead of downloading it.
        visit(page, download);
        assertEquals(launcher, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
    }
}
