/*
 * Checks a remote endpoint for a newer client build, offers it in a dialog, downloads the APK
 * through DownloadManager, checks its SHA-256 against the published digest and then offers to open
 * the Android installer. check() runs the lookup on the worker executor and posts results to a
 * main-looper handler, so the flags and dialogs are only touched on the main thread. The download
 * id, version and digest are stored in SharedPreferences, so a later check() resumes polling that
 * download instead of asking again. pause() cancels polling, and the posted callbacks test
 * visible() before acting.
 */
package pt.zennenia.remote;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

final class AppUpdate {
    /**
     * The same origin serves both the version metadata and the APK download.
     */
    private static final String ORIGIN = "https://updates.example";
    private static final String APK = "/download/aziru-client.apk";
    private static final String MIME = "application/vnd.android.package-archive";

    private final MainActivity activity;
    private final ExecutorService worker;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance is what lets removeCallbacks cancel a pending poll.
     */
    private final Runnable poll = this::pollDownload;
    private final DownloadManager downloads;
    private final SharedPreferences prefs;
    /**
     * Version code of the running package; if the lookup fails it is Long.MAX_VALUE, so no
     * published version can count as newer.
     */
    private final long installed;
    /**
     * checking blocks overlapping lookups, prompted marks that an update dialog was shown, and
     * validating stops polls while a hash is being computed.
     */
    private boolean active, checking, prompted, validating;

    AppUpdate(MainActivity activity, ExecutorService worker) {
        this.activity = activity;
        this.worker = worker;
        downloads = activity.getSystemService(DownloadManager.class);
        prefs = activity.getSharedPreferences("aziru_updates", Context.MODE_PRIVATE);

        long version;
        try {
            version = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            version = Long.MAX_VALUE;
        }
        installed = version;
    }

    /**
     * Clearing active makes visible() false, so in-flight callbacks stop once they run.
     */
    void pause() { active = false; handler.removeCallbacks(poll); }

    void check(boolean manual) {
        active = true;
        if (prefs.contains("download")) {
            // A stored download newer than the install is resumed; otherwise it is discarded, e.g.
            // stored version 12 with installed 12 means the update was already applied.
            if (prefs.getLong("version", 0) > installed) { pollDownload(); return; }
            clearDownload();
        }
        // Automatic checks only prompt once; manual checks always run.
        if (checking || (prompted && !manual)) return;
        checking = true;

        worker.execute(() -> {
            try {
                JSONObject latest = PairingApi.request(ORIGIN, "GET", "/api/client/latest", null);
                long latestVersion = latest.getLong("version_code");
                String versionName = latest.getString("version_name");
                String sha = latest.getString("sha256");
                // The digest must be 64 lowercase hex characters, the same form validateDownload
                // produces, and the version name is limited before it appears in the dialog title.
                if (!sha.matches("[a-f0-9]{64}") ||
                        !versionName.matches("[0-9A-Za-z.\\-]{1,32}")) {
                    throw new IllegalArgumentException();
                }
                handler.post(() -> offerUpdate(latestVersion, versionName, sha, manual));
            } catch (Exception e) {
                // Resetting checking here lets a later check run after a network or parse failure.
                handler.post(() -> { checking = false; if (manual && visible()) toast("Não foi possível verificar a versão."); });
            }
        });
    }

    private void offerUpdate(long latest, String versionName, String sha, boolean manual) {
        checking = false;
        if (!visible()) return;
        if (latest <= installed) {
            if (manual) toast("Já tens a versão mais recente.");
            return;
        }
        // Set even if the user picks "Mais tarde", so automatic checks stop prompting.
        prompted = true;
        new AlertDialog.Builder(activity)
                .setTitle("Atualizar AZIRU para " + versionName)
                .setMessage("Depois de transferires a APK, confirma a atualização no instalador do Android.")
                .setNegativeButton("Mais tarde", null)
                .setPositiveButton("Transferir", (dialog, which) -> download(latest, versionName, sha))
                .show();
    }

    private void download(long version, String versionName, String sha) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(ORIGIN + APK))
                    .setTitle("AZIRU " + versionName)
                    .setMimeType(MIME)
                    .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            long id = downloads.enqueue(request);
            // Id, version and digest are saved together so polling and checking can resume after
            // the activity is paused or recreated.
            prefs.edit().putLong("download", id)
                    .putLong("version", version)
                    .putString("digest", sha)
                    .apply();
            pollDownload();
        } catch (RuntimeException e) {
            toast("Não foi possível iniciar a transferência.");
        }
    }

    private void pollDownload() {
        // Removing any queued poll first keeps at most one pending at a time.
        handler.removeCallbacks(poll);
        if (!visible() || validating) return;
        long id = prefs.getLong("download", -1);
        if (id < 0) return;

        // Defaults to failed so a missing row, such as a download removed from the system list,
        // clears the saved state.
        int status = DownloadManager.STATUS_FAILED;
        try (Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor != null && cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            }
        }

        if (status == DownloadManager.STATUS_FAILED) {
            clearDownload();
            toast("A transferência da atualização falhou.");
        } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
            validateDownload(downloads.getUriForDownloadedFile(id), prefs.getString("digest", ""));
        } else {
            // Pending, running or paused downloads are queried again after one second.
            handler.postDelayed(poll, 1000);
        }
    }

    // Compares the SHA-256 of the downloaded APK with the published digest.
    private void validateDownload(Uri uri, String expected) {
        // Set before handing off so a concurrent pollDownload returns instead of starting a second
        // hash.
        validating = true;
        worker.execute(() -> {
            boolean identical = false;
            try (InputStream input = uri == null ? null
                    : activity.getContentResolver().openInputStream(uri)) {
                if (input != null) {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    byte[] buffer = new byte[64 * 1024];
                    // Reads in 64 KiB chunks so the whole APK is never held in memory.
                    for (int read; (read = input.read(buffer)) != -1;) {
                        digest.update(buffer, 0, read);
                    }
                    StringBuilder actual = new StringBuilder(64);
                    for (byte value : digest.digest()) {
                        // Masking gives two lowercase hex digits per byte, e.g. byte -1 becomes
                        // 255 and then "ff".
                        actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                    }
                    identical = expected.contentEquals(actual);
                }
            } catch (Exception ignored) { }

            // Any exception, or a null URI or stream, leaves this false and the file is treated as
            // a mismatch.
            boolean valid = identical;
            handler.post(() -> {
                // Cleared before the visibility test so later polls are not blocked even if the
                // activity went away meanwhile.
                validating = false;
                if (!visible()) return;
                if (valid) {
                    offerInstall(uri);
                } else {
                    clearDownload();
                    toast("O ficheiro transferido falhou a verificação de integridade.");
                }
            });
        });
    }

    private void offerInstall(Uri uri) {
        // Without install permission the dialog opens the settings screen instead; the saved
        // download stays, so the next check after returning finds it complete, hashes it again and
        // offers Install.
        boolean permitted = activity.getPackageManager().canRequestPackageInstalls();
        new AlertDialog.Builder(activity)
                .setTitle("Atualização transferida")
                .setMessage(permitted
                        ? "Abre o instalador do Android para aplicar a atualização."
                        : "Autoriza o AZIRU a instalar a atualização nas definições do Android. Ao regressares, escolhe Instalar.")
                .setNegativeButton("Mais tarde", null)
                .setPositiveButton(permitted ? "Instalar" : "Abrir definições", (dialog, which) -> {
                    try {
                        // The installer gets temporary read access to the downloaded file's
                        // content URI through the grant flag.
                        Intent intent = permitted
                                ? new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, MIME)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                : new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    } catch (RuntimeException e) {
                        toast("Não foi possível abrir o instalador do Android.");
                    }
                }).show();
    }

    private void clearDownload() {
        long id = prefs.getLong("download", -1);
        if (id >= 0) downloads.remove(id);
        // clear() wipes every key in this preferences file, not only the three download keys.
        prefs.edit().clear().apply();
    }

    private boolean visible() {
        // Requires an active state after check() and an activity that is neither finishing nor
        // destroyed.
        return active && !activity.isFinishing() && !activity.isDestroyed();
    }

    private void toast(String message) { Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }
}
