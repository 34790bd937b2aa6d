/*
 * Drives MainActivity through Robolectric lifecycle steps and its menu while an UpdateServer
 * answers from a temporary APK file. Each test shapes what the server offers (versionCode,
 * versionName, a file that is present, deleted or rewritten), then checks dialogs, toasts,
 * DownloadManager requests and the "aziru_updates" preferences. Helpers wait for the single worker
 * thread and then idle the main looper, so a background check and the UI work it posts are both
 * done before any assertion. Download completion is played by the test itself: it fetches the
 * bytes, marks the request successful and exposes them through the content resolver.
 */
package pt.zennenia.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.Window;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowToast;

/** Runs each job from MainActivity against the update server's stand-in; the tests play the host. */
@RunWith(RobolectricTestRunner.class)
public final class AppUpdateTest {
    /**
     * Both the download request and the install intent must carry this type.
     */
    private static final String MIME = "application/vnd.android.package-archive";
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private final DownloadManager downloads = app.getSystemService(DownloadManager.class);
    /**
     * The "download" key holds the enqueued download id and "version" the version it was for.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("aziru_updates", Context.MODE_PRIVATE);
    private Path apk;
    private UpdateServer server;

    @Before
    public void startServer() throws Exception {
        // The server both serves and hashes this file, so deleting it makes the version endpoint
        // answer 404, and rewriting it after a check makes the download differ from the announced
        // digest.
        apk = Files.write(folder.newFile().toPath(), "build 2".getBytes());
        server = new UpdateServer(apk, 2, "2.0");
        // Each test starts without install permission, so a verified download first leads to the
        // settings dialog.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false); // Robolectric keeps it
    }

    @After
    public void stopServer() { server.stop(); }

    @Test
    public void startsFromTheLauncherAndDropsAnAnswerAfterPause() throws Exception {
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        CountDownLatch hold = new CountDownLatch(1); // the answer arrives after the pause
        // The single worker is blocked, so the check queued by resume runs only after pause and
        // its answer must be dropped.
        controller.get().worker.submit(() -> { hold.await(); return null; });
        controller.start().resume().pause();
        hold.countDown();
        settle(controller.get());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        resume(controller);
        assertEquals("Atualizar AZIRU para 2.0", title("Transferir"));
        controller.pause().stop().destroy();
        // onDestroy shuts the worker down.
        assertTrue(controller.get().worker.isShutdown());
    }

    @Test
    public void automaticCheckPromptsOncePerActivityAndIsSilentOtherwise() throws Exception {
        // Version 1 counts as not newer, so no prompt is due.
        server.versionCode = 1;
        ActivityController<MainActivity> controller = launch();
        // A missing file makes the check fail, and an automatic check must stay silent about it.
        Files.delete(apk);
        resume(controller);
        assertNull(ShadowToast.getLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Files.write(apk, "build 2".getBytes());
        server.versionCode = 2;
        resume(controller);
        resume(controller);
        // Two resumes with an update on offer still give one dialog: the automatic prompt appears
        // once per activity.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Mais tarde", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void manualCheckPromptsAgainOrSaysWhyNot() throws Exception {
        MainActivity activity = launch().get();
        // The launch already showed one prompt; a manual check shows another, so the
        // once-per-activity rule does not limit it.
        checkManually(activity, null);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        server.versionCode = 1;
        checkManually(activity, "Já tens a versão mais recente.");
        server.versionCode = 2;
        server.versionName = "2.0 beta";
        // This name makes the check report failure, the same toast as the 404 that follows.
        checkManually(activity, "Não foi possível verificar a versão.");
        Files.delete(apk);
        checkManually(activity, "Não foi possível verificar a versão.");
    }

    @Test
    public void aDownloadIsDiscardedWhenItFailsOrItsDigestDiffers() throws Exception {
        MainActivity activity = launch().get();
        ShadowRequest request = download();
        assertEquals("https://updates.example/download/aziru-client.apk", request.getUri().toString());
        assertEquals("AZIRU 2.0 " + MIME, request.getTitle() + " " + request.getMimeType());
        request.setStatus(DownloadManager.STATUS_FAILED);
        // Advancing the main-looper clock by a second lets delayed main-thread work see the new
        // status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("A transferência da atualização falhou.", ShadowToast.getTextOfLatestToast());
        assertCleared(request.getId());

        // The failed download cleared the stored state, so a fresh check is needed to get a new
        // prompt.
        checkManually(activity, null);
        request = download();
        // The check already received the digest of "build 2", so the bytes fetched next no longer
        // match it.
        Files.write(apk, "build 2, altered".getBytes()); // not the bytes that the server announced
        finish(activity, request);
        assertEquals("O ficheiro transferido falhou a verificação de integridade.", ShadowToast.getTextOfLatestToast());
        assertCleared(request.getId());
    }

    @Test
    public void aVerifiedFileIsInstalledOnceThePermissionIsGranted() throws Exception {
        ActivityController<MainActivity> controller = launch();
        Uri file = finish(controller.get(), download());
        title("Abrir definições");
        // Without the permission, the positive button opens this app's unknown-sources settings
        // screen.
        assertTrue(click().filterEquals(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:pt.zennenia.remote"))));

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // After permission is granted, resuming offers the stored, verified download for install.
        resume(controller);
        assertEquals("Atualização transferida", title("Instalar"));
        Intent install = click();
        assertTrue(install.filterEquals(new Intent(Intent.ACTION_VIEW).setDataAndType(file, MIME)));
        // The flags must be exactly the read grant, with nothing added.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
    }

    @Test
    public void aStoredDownloadThatIsNotNewerIsRemovedAndCheckedAgain() throws Exception {
        long id = downloads.enqueue(new DownloadManager.Request(Uri.parse("https://updates.example/old.apk")));
        // A stored download for version 1 is not newer, so launching must remove it and check
        // again, which prompts for 2.0.
        prefs.edit().putLong("download", id).putLong("version", 1).commit();
        launch();
        assertCleared(id);
        assertEquals("Atualizar AZIRU para 2.0", title("Transferir"));
    }

    private ActivityController<MainActivity> launch() throws Exception {
        // setup runs the lifecycle through resume, which starts the automatic check.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle(controller.get());
        return controller;
    }

    private void resume(ActivityController<MainActivity> controller) throws Exception {
        // Pausing first makes resume a real transition, so onResume checks again.
        controller.pause().resume();
        settle(controller.get());
    }

    private void checkManually(MainActivity activity, String toast) throws Exception {
        // Resetting means a toast left by an earlier step is not mistaken for this one; a null
        // toast argument expects none.
        ShadowToast.reset();
        // Menu item id 0 is the one item added without an id, and MainActivity treats any item as
        // a manual check.
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 0, 0);
        settle(activity);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    // Lets the worker finish what is queued, then runs what it posted.
    private static void settle(MainActivity activity) throws Exception {
        // The worker has one thread, so this empty task finishes only after everything queued
        // before it.
        activity.worker.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(String positiveButton) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Callers identify the dialog by its positive button and then check its title.
        assertEquals(positiveButton, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        return shadowOf(dialog).getTitle().toString();
    }

    // Returns the activity that the click started, if any.
    private static Intent click() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the click started nothing.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private ShadowRequest download() {
        title("Transferir");
        click();
        // The request is looked up by the id the update code stored under "download".
        return shadowOf(shadowOf(downloads).getRequest(prefs.getLong("download", -1)));
    }

    // The download service's part: fetch the file that the request names, mark it done, expose it.
    private Uri finish(MainActivity activity, ShadowRequest request) throws Exception {
        byte[] bytes;
        // Fetching from the server gives the exact bytes a real download would have written.
        try (InputStream input = new URL(request.getUri().toString()).openStream()) {
            bytes = input.readAllBytes();
        }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Uri file = downloads.getUriForDownloadedFile(request.getId());
        // The content resolver answers the download's URI with those bytes, so the digest check
        // reads them.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(file, () -> new ByteArrayInputStream(bytes));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle(activity);
        return file;
    }

    private void assertCleared(long id) {
        // Both the stored id and the DownloadManager entry must be gone.
        assertFalse(prefs.contains("download"));
        assertNull(shadowOf(downloads).getRequest(id));
    }
}
