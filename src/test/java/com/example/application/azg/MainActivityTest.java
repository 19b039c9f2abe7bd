/*
 * Tests drive MainActivity through Robolectric by building view intents on the APKs from
 * target/apk or on a plain manifest file, then checking the shown label, the permission list,
 * toasts, launched intents and whether the activity finishes. Each test opens the activity through
 * open, which runs the whole lifecycle up to resume, so onCreate's parsing and toasts are done
 * before assertions run. Install tests then click the confirm button and feed back settings
 * results or wait for the root worker's toast.
 */
package com.example.application.azg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** Starts MainActivity with a view intent, as Android does, on the APKs that aapt makes from src/test/apk. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * Made absolute so FileProvider and Uri.fromFile get a full path rather than one relative to
     * the working directory.
     */
    private static final File PERMISSIONS_APK = new File("target/apk/permissions.apk").getAbsoluteFile();
    /**
     * A manifest source, not an archive, so every attempt to parse it as an APK fails.
     */
    private static final File NOT_APK = new File("src/test/apk/plain/AndroidManifest.xml").getAbsoluteFile();

    private static Uri contentUri(File file) {
        // The authority must match a FileProvider the app declares, and FileProvider rejects files
        // outside its configured roots with IllegalArgumentException.
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(),
                "com.example.application.azg.fileprovider", file);
    }

    private static MainActivity open(Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        // setup() runs create, start, resume and makes the activity visible before get() returns
        // it.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The root status toast still follows the error toast, as onCreate goes on after finish(). */
    private static void assertClosesWith(String toast, MainActivity activity) {
        assertTrue(toast, ShadowToast.showedToast(toast));
        assertTrue(activity.isFinishing());
    }

    /** Clicks Install on a rooted device and waits for the worker thread's toast. */
    private static void installAsRoot(MainActivity activity, String expectedToast) throws InterruptedException {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.findViewById(R.id.confirm_button).performClick();
        // Polls at most 200 times at 50 ms, about ten seconds, and stops as soon as the latest
        // toast matches; idling the main looper runs the toast posted from the worker thread.
        for (int i = 0; i < 200 && !expectedToast.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails with the last toast actually seen if the loop ran out.
        assertEquals(expectedToast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contentUriShowsLabelVersionAndPermissions() {
        MainActivity activity = open(contentUri(PERMISSIONS_APK), null);

        assertEquals("Demo (v2.5)", text(activity, R.id.app_name));
        // Permissions appear in manifest order, each on its own line with a trailing newline.
        assertEquals("应用所需权限:\n- android.permission.INTERNET\n- android.permission.CAMERA\n",
                text(activity, R.id.app_permissions));
        // With no type, a content URI is still accepted; the default build tags count as not
        // rooted.
        assertEquals("设备未Root，将使用系统安装", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void apkWithoutPermissionsShowsNone() {
        MainActivity activity = open(contentUri(new File("target/apk/plain.apk").getAbsoluteFile()), null);

        assertEquals("Plain (v1.0)", text(activity, R.id.app_name));
        // The empty case ends without a newline, unlike the listed case.
        assertEquals("应用所需权限:\n无特殊权限", text(activity, R.id.app_permissions));
    }

    @Test
    public void fileUriWithApkTypeShowsTheApk() {
        // A file URI is accepted here because it carries the APK MIME type.
        MainActivity activity = open(Uri.fromFile(PERMISSIONS_APK), APK_TYPE);

        assertEquals("Demo (v2.5)", text(activity, R.id.app_name));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rejectedIntentsToastAndClose() {
        // Each row pairs one kind of bad intent with its own toast, and the exact text tells which
        // check rejected it.
        assertClosesWith("未检测到 APK 文件", open(null, null));
        assertClosesWith("请选择有效的 APK 文件", open(contentUri(NOT_APK), null));
        assertClosesWith("解析APK失败", open(contentUri(NOT_APK), APK_TYPE));
        assertClosesWith("请选择有效的APK文件", open(Uri.fromFile(NOT_APK), APK_TYPE));
    }

    @Test
    public void cancelFinishes() {
        MainActivity activity = open(contentUri(PERMISSIONS_APK), null);
        activity.findViewById(R.id.cancel_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void systemInstallAsksForUnknownSourcesThenStartsInstaller() throws Exception {
        MainActivity activity = open(contentUri(PERMISSIONS_APK), null);
        ShadowActivity shadow = shadowOf(activity);
        // Robolectric keeps this setting from one test to the next.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);

        activity.findViewById(R.id.confirm_button).performClick();
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(Uri.parse("package:com.example.application.azg"), settings.intent.getData());
        // Request code 100 is what the activity later matches in its result handling.
        assertEquals(100, settings.requestCode);
        assertFalse(activity.isFinishing());

        // A cancelled result leaves the activity open with a toast, so the user can try again.
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("需要允许安装未知应用才能继续", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Installs are allowed before the OK result arrives, so the installer is started this
        // time.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent installer = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(APK_TYPE, installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The installer's URI must be readable through the content resolver and carry the same
        // bytes as the source APK.
        try (InputStream in = activity.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(Files.readAllBytes(PERMISSIONS_APK.toPath()), in.readAllBytes());
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rootedDeviceInstallsThroughSu() throws Exception {
        // A tag list containing test-keys is enough for RootUtil to report root.
        ShadowBuild.setTags("release-keys,test-keys");
        MainActivity activity = open(contentUri(PERMISSIONS_APK), null);
        assertEquals("设备已Root，支持静默安装", ShadowToast.getTextOfLatestToast());

        installAsRoot(activity, "Root安装成功");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rootInstallFailureShowsExitCodeAndStays() throws Exception {
        ShadowBuild.setTags("test-keys");
        MainActivity activity = open(contentUri(PERMISSIONS_APK), null);
        // Empties the cache directory after opening, so the root install finds none of the files
        // the activity cached there and fails with exit code 1.
        for (File copy : activity.getCacheDir().listFiles()) {
            copy.delete();
        }

        installAsRoot(activity, "Root安装失败，退出码：1");
        assertFalse(activity.isFinishing());
    }
}
