/*
 * Shows a confirmation screen for an APK opened through a view intent, then installs it with a
 * root shell or the system installer. onCreate wires the views, handleApkIntent turns the intent
 * data into a local path, and parseApkInfo loads label, version, icon and permissions into fields
 * that updateUI renders. The confirm button runs startInstall, which on Android O and later may
 * first detour through the unknown-sources settings screen and resume in onActivityResult. The
 * root route runs on a worker thread and posts its outcome back to the UI thread. apkPath is the
 * state shared by all these steps.
 */
package com.example.application.azg;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity { 
    private ImageView appIcon;
    private TextView appName;
    private TextView appPermissions;
    private Button cancelButton;
    private Button confirmButton;

    private String apkPath;
    private String appNameStr;
    private String versionName;
    private Drawable appIconDrawable;
    private List<String> permissionsList = new ArrayList<String>();

    /**
     * Queried at startup only to show a status toast, and again in startInstall where it picks the
     * install route at click time.
     */
    private RootUtil root = new RootUtil();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Views must be bound first because parseApkInfo ends in updateUI, which writes into them.
        initViews();
        handleApkIntent();
        // finish() does not return from onCreate, so this toast still appears after a failed
        // intent.
        checkRootStatus();
    }

    private void initViews() {
        appIcon = findViewById(R.id.app_icon);
        appName = findViewById(R.id.app_name);
        appPermissions = findViewById(R.id.app_permissions);
        cancelButton = findViewById(R.id.cancel_button);
        confirmButton = findViewById(R.id.confirm_button);

        cancelButton.setOnClickListener(new CancelClickListener());
        confirmButton.setOnClickListener(new InstallClickListener());
    }

    private void handleApkIntent() { 
        Intent intent = getIntent();
        if (intent != null && intent.getData() != null) {
            // resolveType returns the intent's explicit type or asks the content resolver; a file
            // URI without an explicit type yields null and is rejected.
            String mimeType = intent.resolveType(getContentResolver());
            if (mimeType != null && mimeType.equals("application/vnd.android.package-archive")) {
                apkPath = getPathFromUri(intent.getData());
                if (apkPath != null) {
                    parseApkInfo(apkPath);
                } else {
                    finish();
                }
            } else {
                Toast.makeText(this, "请选择有效的 APK 文件", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            Toast.makeText(this, "未检测到 APK 文件", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Returns a path ending in .apk, or null. A file URI gives its path directly; a content URI is
     * copied into a new cache file. Any other scheme leaves path null and returns null without a
     * toast. A failed copy toasts the error and also returns null.
     */
    private String getPathFromUri(Uri uri) {
        if (uri == null) return null;
        
        String path = null;
        
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            path = uri.getPath();
            Log.d("APK_INSTALL", "解析file类型Uri: " + path);
        } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try {
                // 创建临时文件
                File tempFile = File.createTempFile("apk_temp_", ".apk", getCacheDir());
                tempFile.deleteOnExit();
                
                // 从URI读取数据到临时文件
                try (InputStream input = getContentResolver().openInputStream(uri);
                     FileOutputStream output = new FileOutputStream(tempFile)) {
                    // Only length bytes are written each pass, so a short last chunk of, say, 300
                    // bytes adds no stale buffer data; read returns -1 at end of stream.
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = input.read(buffer)) != -1) {
                        output.write(buffer, 0, length);
                    }
                }
                
                // Both streams are already closed by try-with-resources, so the file is complete
                // before it is parsed.
                path = tempFile.getAbsolutePath();
                Log.d("APK_INSTALL", "解析content类型Uri到临时文件: " + path);
                
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "解析文件失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        
        // 确保最终返回的是APK文件
        if (path != null && !path.endsWith(".apk")) {
            Toast.makeText(this, "请选择有效的APK文件", Toast.LENGTH_SHORT).show();
            return null;
        }
        
        return path;
    }

    private void parseApkInfo(String apkPath) { 
        try {
            PackageManager pm = getPackageManager();
            // GET_PERMISSIONS fills requestedPermissions; a null result means the archive could
            // not be parsed.
            PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_PERMISSIONS);
            
            if (packageInfo == null) {
                Toast.makeText(this, "解析APK失败", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // 设置APK的源目录，这样才能正确获取图标
            packageInfo.applicationInfo.sourceDir = apkPath;
            packageInfo.applicationInfo.publicSourceDir = apkPath;

            // loadLabel falls back to the package name when the archive declares no label.
            appNameStr = packageInfo.applicationInfo.loadLabel(pm).toString();
            versionName = packageInfo.versionName;
            appIconDrawable = packageInfo.applicationInfo.loadIcon(pm);

            // Null when the APK requests no permissions; the list then stays empty and updateUI
            // shows the no-permissions text. clear() avoids duplicates if parsing runs again.
            if (packageInfo.requestedPermissions != null) {
                permissionsList.clear();
                for (String permission : packageInfo.requestedPermissions) {
                    permissionsList.add(permission);
                }
            }

            updateUI();
        } catch (Exception e) {
            Toast.makeText(this, "解析错误: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void updateUI() {
        appIcon.setImageDrawable(appIconDrawable);
        // Example: label Demo and version 2.1 display as "Demo (v2.1)"; a null version is
        // concatenated as the text null.
        appName.setText(appNameStr + " (v" + versionName + ")");
        
        // Each permission becomes one line prefixed with "- ", so two permissions give the header
        // plus two lines.
        StringBuilder permissions = new StringBuilder("应用所需权限:\n");
        if (!permissionsList.isEmpty()) {
            for (String perm : permissionsList) {
                permissions.append("- ").append(perm).append("\n");
            }
        } else {
            permissions.append("无特殊权限");
        }
        
        appPermissions.setText(permissions.toString());
    }
 
    
    private void checkRootStatus() {   
        if (root.isDeviceRooted()) {   
            Toast.makeText(this, "设备已Root，支持静默安装", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "设备未Root，将使用系统安装", Toast.LENGTH_SHORT).show();
        }
    }

    private void startInstall() {
        // Guards clicks after a failed parse, before the pending finish() takes effect.
        if (apkPath == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 检查是否允许安装未知应用
            if (!getPackageManager().canRequestPackageInstalls()) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName()));
                // Request code 100 is the only code onActivityResult acts on; returning here means
                // installation resumes only from that callback.
                startActivityForResult(intent, 100);
                return;
            }
        } 
        if (root.isDeviceRooted()) { 
             installWithRoot();
        } else { 
            installWithSystem();	
        }  
    }

    private void installWithRoot() { 
        // pm install blocks until the install completes, so it runs off the UI thread; the
        // activity stays open until the result arrives.
        new Thread(new RootInstallRunnable(apkPath)).start();
    }

    /**
     * Called from the worker thread: the toast is posted to the UI thread while the stack trace
     * prints here.
     */
    private void handleRootError(Exception error, String message) {
        runOnUiThread(new RootErrorRunnable(message,error));
        error.printStackTrace();
    }
 
    private void installWithSystem() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer run in its own task, independent of this activity, which
        // finishes right after launching it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // From Android N, passing file URIs to other apps is refused, so a FileProvider content
        // URI is used; the authority built here must match the provider declared for this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".fileprovider",
                new File(apkPath)
            );
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // Lets the installer read the content URI without holding storage permissions.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(new File(apkPath)),
                "application/vnd.android.package-archive");
        }

        try {
            startActivity(intent);
            // Closes only after a successful launch; on failure the screen stays so the user can
            // retry or cancel.
            finish();
        } catch (Exception e) {
            Toast.makeText(this, "系统安装失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Rechecked because the user may come back from settings without enabling the
            // permission; on success the whole install decision runs again.
            if (getPackageManager().canRequestPackageInstalls()) {
                startInstall();
            } else {
                Toast.makeText(this, "需要允许安装未知应用才能继续", Toast.LENGTH_SHORT).show();
            }
        } 
    }

    class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }

    class InstallClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startInstall();
        }
    }

    class RootInstallRunnable implements Runnable {
        /**
         * Captured at construction, so the worker uses the path as it was when the install began.
         */
        private final String installPath;

        RootInstallRunnable(String path) {
            this.installPath = path;
        }

        @Override
        public void run() {
            // 静默安装逻辑；路径加单引号，防止被 shell 解析
            String command = "pm install -r '" + installPath.replace("'", "'\\''") + "'";
            try {
                // The array form hands the whole command to su as one argument, so Runtime does
                // not split it on spaces.
                Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
                // Only the exit code is used; 0 counts as success.
                int exitCode = process.waitFor();
                process.destroy();

                // UI线程提示结果
                runOnUiThread(new RootInstallResultRunnable(exitCode));
            } catch (IOException e) {
                handleRootError(e, "Root安装异常");
            } catch (InterruptedException e) {
                handleRootError(e, "Root安装被中断");
            }
        }
        
        /**
         * Runs on the UI thread: success toasts and closes the activity, while any other exit code
         * is shown and the screen stays open for a retry.
         */
        class RootInstallResultRunnable implements Runnable {
            private final int exitCode;

            RootInstallResultRunnable(int code) {
                this.exitCode = code;
            }

            @Override
            public void run() {
                if (exitCode == 0) {
                    Toast.makeText(MainActivity.this, "Root安装成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(MainActivity.this, "Root安装失败，退出码：" + exitCode, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
 
    /**
     * Toasts the caller's label, then ": " and the exception message, on the UI thread.
     */
    class RootErrorRunnable implements Runnable {
        private final String message;
        private final Exception error;

        RootErrorRunnable(String msg, Exception e) {
            this.message = msg;
            this.error = e;
        }

        @Override
        public void run() {
            Toast.makeText(MainActivity.this, message + ": " + error.getMessage(), Toast.LENGTH_SHORT).show();
        }

        /**
         * Same outcome rule as RootInstallResultRunnable: exit code 0 toasts success and finishes,
         * any other code is shown.
         */
        class RootResultRunnable implements Runnable {
            private final int exitCode;

            RootResultRunnable(int code) {
                this.exitCode = code;
            }

            @Override
            public void run() {
                if (exitCode == 0) {
                    Toast.makeText(MainActivity.this, "Root 安装成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(MainActivity.this, "Root 安装失败，退出码：" + exitCode, Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Toasts a fixed root-install error prefix plus the exception message; it has to run on
         * the UI thread because it shows a Toast.
         */
        class RootExceptionRunnable implements Runnable {
            private final Exception error;

            RootExceptionRunnable(Exception e) {
                this.error = e;
            }

            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "Root 安装异常：" + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
