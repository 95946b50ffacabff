/*
 * Checks for, downloads, verifies and hands to the system installer a newer APK of the running
 * app, all fetched from one fixed HTTPS origin. The JavaScript side calls check to read and
 * validate latest.json, then download to stream the APK into the cache directory, then install to
 * verify the cached file again and open the installer. Progress and install-permission changes are
 * pushed to the JavaScript side as events. All network and file work runs on a single worker
 * thread, so tasks execute one at a time in the order they were submitted. The downloading flag
 * blocks overlapping downloads and makes check and install reject while a download runs, and
 * cancel and activity destruction use the cancelled flag and the active connection to stop a
 * transfer.
 */
package com.norlevia.quotation;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

@CapacitorPlugin(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {
  private static final String ORIGIN = "https://updates.example";
  private static final String PREFIX = "/app-updates/android/";
  /**
   * 128 MiB, which is 134,217,728 bytes; Release rejects any manifest whose declared size exceeds
   * this.
   */
  private static final long MAX_APK_SIZE = 128L * 1024L * 1024L;
  /**
   * With one thread, a check or install submitted during a download could only start after it,
   * which is why both reject while downloading is set; handleOnDestroy calls shutdownNow on it.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final AtomicBoolean downloading = new AtomicBoolean(false);
  /**
   * Volatile so that cancel, running on another thread, sees the connection the worker publishes;
   * disconnecting it makes a blocked read fail and ends the loop.
   */
  private volatile HttpsURLConnection activeDownload;
  private volatile boolean cancelled = false;

  /**
   * From API 28 (P) the long version code is read, which also includes the major version; older
   * systems only have the int versionCode.
   */
  private static long version(PackageInfo info) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
  }

  private PackageInfo installed() throws Exception {
    return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
  }

  /**
   * Before API 26 (O) there is no per-app permission to install packages, so the result is true
   * there.
   */
  private boolean canInstall() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getContext().getPackageManager().canRequestPackageInstalls();
  }

  private File directory() throws IOException {
    File directory = new File(getContext().getCacheDir(), "apk-updates");
    // An existing directory is reused; an IOException is thrown only if it is missing and mkdirs
    // fails.
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法创建更新缓存目录");
    return directory;
  }

  private HttpsURLConnection connect(String path) throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
    // Redirects are not followed, so any 3xx reply is a non-200 status and fails, and every
    // request stays on ORIGIN.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(30000);
    connection.setUseCaches(false);
    // Identity encoding keeps Content-Length equal to the APK's byte count, which download
    // compares with release.size.
    connection.setRequestProperty("Accept-Encoding", "identity");
    connection.setRequestProperty("Cache-Control", "no-cache");
    return connection;
  }

  private Release latest() throws Exception {
    HttpsURLConnection connection = connect(PREFIX + "latest.json");
    try {
      int status = connection.getResponseCode();
      if (status == 404) throw new IOException("服务器暂无已发布的更新，请稍后重试");
      if (status != 200) throw new IOException("检查更新失败（HTTP " + status + "）");
      try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        // The body is capped at 64 KiB before each write: with 60 KiB buffered, an 8 KiB chunk
        // would make 68 KiB, which is over 65,536 bytes, so it throws without writing.
        byte[] buffer = new byte[4096]; int count; while ((count = input.read(buffer)) != -1) { if (output.size() + count > 64 * 1024) throw new IOException("更新信息过大"); output.write(buffer, 0, count); }
        return new Release(new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8)), getContext().getPackageName());
      }
    } finally { connection.disconnect(); }
  }

  /**
   * Returns null when release.json is missing, larger than 64 KiB, unparsable or fails Release
   * validation, so callers treat all of these as "nothing cached".
   */
  private Release cachedRelease() {
    try (InputStream input = new FileInputStream(new File(directory(), "release.json")); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096]; int count; while ((count = input.read(buffer)) != -1) { if (output.size() + count > 64 * 1024) return null; output.write(buffer, 0, count); }
      return new Release(new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8)), getContext().getPackageName());
    } catch (Exception ignored) { return null; }
  }

  /**
   * Only compares metadata and file size without hashing the file; install relies on verifyAPK for
   * the full check.
   */
  private boolean cachedMatches(Release remote) throws Exception {
    Release cached = cachedRelease(); File apk = new File(directory(), "update.apk");
    return cached != null && cached.code == remote.code && cached.hash.equals(remote.hash) && apk.isFile() && apk.length() == remote.size;
  }

  @PluginMethod
  public void getInfo(PluginCall call) {
    try {
      PackageInfo info = installed(); JSObject result = new JSObject(); result.put("versionCode", version(info)); result.put("versionName", info.versionName);
      result.put("canInstall", canInstall()); result.put("downloading", downloading.get()); call.resolve(result);
    } catch (Exception error) { call.reject("无法读取应用版本", error); }
  }

  @PluginMethod
  public void check(PluginCall call) {
    if (downloading.get()) { call.reject("正在下载更新，请稍候"); return; }
    worker.execute(() -> {
      try {
        Release release = latest(); JSObject result = JSObject.fromJSONObject(release.json);
        // downloaded is evaluated only when a newer version exists, so an old cache never reports
        // ready.
        boolean available = release.code > version(installed()); result.put("available", available);
        result.put("compatible", Build.VERSION.SDK_INT >= release.minSDK); result.put("downloaded", available && cachedMatches(release));
        call.resolve(result);
      } catch (Exception error) { call.reject("检查更新失败：" + message(error), error); }
    });
  }

  private void progress(long received, long total) {
    JSObject value = new JSObject(); value.put("received", received); value.put("total", total);
    // Integer percent, for example 50,000,000 of 128,000,000 bytes gives 5,000,000,000 /
    // 128,000,000 = 39; a total of 0 gives 0, and min caps the value at 100.
    value.put("percent", total > 0 ? Math.min(100, received * 100L / total) : 0L); notifyListeners("downloadProgress", value);
  }

  @PluginMethod
  public void download(PluginCall call) {
    // compareAndSet checks and sets the flag in one atomic step, so two simultaneous calls cannot
    // both start a download.
    if (!downloading.compareAndSet(false, true)) { call.reject("正在下载更新，请勿重复操作"); return; }
    // Reset here because an earlier cancel leaves the flag true.
    cancelled = false;
    worker.execute(() -> {
      File partial = null; HttpsURLConnection connection = null;
      try {
        Release release = latest(); if (release.code <= version(installed())) throw new IOException("当前已是最新版本");
        if (Build.VERSION.SDK_INT < release.minSDK) throw new IOException("新版暂不支持当前 Android 系统");
        // Release has already required apkPath to equal PREFIX plus the version code plus
        // "/app.apk", so the download always targets that path.
        partial = new File(directory(), "update.part"); connection = connect(release.json.getString("apkPath"));
        // The connection is published before the flag is checked, so a cancel that arrives around
        // this point either finds the connection to disconnect or is seen by this check.
        activeDownload = connection; if (cancelled) throw new IOException("下载已取消");
        int status = connection.getResponseCode(); if (status != 200) throw new IOException("下载失败（HTTP " + status + "）");
        // A missing header gives -1, which skips the size comparison; a malformed value makes
        // parseLong throw, and the download fails.
        String length = connection.getHeaderField("Content-Length"); long advertised = length == null ? -1 : Long.parseLong(length);
        if (advertised >= 0 && advertised != release.size) throw new IOException("安装包大小与版本信息不一致");
        // The deadline of 300,000 ms (5 minutes) limits the whole transfer, separately from the
        // 30-second limit on each read.
        long received = 0, lastProgress = 0, deadline = System.currentTimeMillis() + 300000L; progress(0, release.size);
        try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
          byte[] buffer = new byte[32768]; int count;
          // Bytes beyond release.size abort the download before they are written, and progress
          // events are limited to one every 200 ms.
          while ((count = input.read(buffer)) != -1) { if (cancelled) throw new IOException("下载已取消"); if (System.currentTimeMillis() > deadline) throw new IOException("下载超时，请重试"); received += count; if (received > release.size) throw new IOException("安装包超出预期大小"); output.write(buffer, 0, count); long now = System.currentTimeMillis(); if (now - lastProgress >= 200) { progress(received, release.size); lastProgress = now; } }
          // Syncs to disk before the file is hashed and renamed.
          output.getFD().sync();
        }
        // Verification runs on update.part, so update.apk is only ever replaced by a file that
        // passed every check.
        if (cancelled) throw new IOException("下载已取消"); verifyAPK(partial, release); if (cancelled) throw new IOException("下载已取消"); File target = new File(directory(), "update.apk");
        // The old file is deleted first because renameTo may fail when the target exists.
        if (target.exists() && !target.delete()) throw new IOException("无法替换旧的更新缓存"); if (!partial.renameTo(target)) throw new IOException("无法保存安装包");
        // The manifest is written after the APK is in place, so cachedMatches and install pair the
        // file with the release it was checked against.
        try (FileOutputStream meta = new FileOutputStream(new File(directory(), "release.json"))) { meta.write(release.json.toString().getBytes(StandardCharsets.UTF_8)); meta.getFD().sync(); }
        // The flag is cleared before resolving so that an immediate install call is accepted.
        progress(received, release.size); JSObject result = new JSObject(); result.put("status", "ready"); result.put("versionName", release.json.getString("versionName")); downloading.set(false); call.resolve(result);
      } catch (Exception error) { call.reject(cancelled ? "下载已取消" : "下载失败：" + message(error), cancelled ? "CANCELLED" : "DOWNLOAD_FAILED", error); }
      finally { if (connection != null) connection.disconnect(); activeDownload = null; if (partial != null && partial.isFile()) partial.delete(); downloading.set(false); }
    });
  }

  /**
   * Resolves at once without waiting for the download to stop; the pending download call then
   * rejects with code CANCELLED.
   */
  @PluginMethod
  public void cancel(PluginCall call) { cancelled = true; HttpsURLConnection current = activeDownload; if (current != null) current.disconnect(); call.resolve(); }

  /**
   * Checks size, SHA-256 hash, package name, version code and signers, and also requires the
   * installed app to report at least one signer; both download and install call it.
   */
  private void verifyAPK(File apk, Release release) throws Exception {
    if (!apk.isFile() || apk.length() != release.size) throw new IOException("安装包不完整，请重新下载");
    MessageDigest digest = MessageDigest.getInstance("SHA-256"); try (InputStream input = new FileInputStream(apk)) { byte[] buffer = new byte[32768]; int count; while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count); }
    // item & 255 turns the signed byte into 0 to 255, so -1 becomes "ff"; lowercase output matches
    // the pattern Release enforces.
    StringBuilder hash = new StringBuilder(); for (byte item : digest.digest()) hash.append(String.format(Locale.ROOT, "%02x", item & 255));
    if (!release.hash.equals(hash.toString())) throw new IOException("安装包校验失败，请重新下载");
    PackageManager manager = getContext().getPackageManager(); int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    PackageInfo archive = manager.getPackageArchiveInfo(apk.getAbsolutePath(), flags); PackageInfo current = manager.getPackageInfo(getContext().getPackageName(), flags);
    // The archive must carry exactly the manifest's version code and that code must be above the
    // installed one.
    if (archive == null || !getContext().getPackageName().equals(archive.packageName) || version(archive) != release.code || version(archive) <= version(current)) throw new IOException("安装包应用或版本不匹配");
    // The update must be signed by exactly the same certificates as the installed app.
    if (!signers(archive).equals(signers(current)) || signers(current).isEmpty()) throw new IOException("安装包签名不匹配，请联系管理员");
  }

  /**
   * Builds a set of certificate strings, so order and duplicates don't affect the comparison; null
   * signing data gives an empty set.
   */
  private Set<String> signers(PackageInfo value) {
    Signature[] all = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (value.signingInfo == null ? new Signature[0] : value.signingInfo.getApkContentsSigners()) : value.signatures;
    Set<String> result = new HashSet<>(); if (all != null) for (Signature item : all) result.add(item.toCharsString()); return result;
  }


  @PluginMethod
  public void install(PluginCall call) {
    // While downloading, update.apk and release.json may be in the middle of being replaced.
    if (downloading.get()) { call.reject("请等待下载完成"); return; }
    worker.execute(() -> {
      try {
        Release release = cachedRelease(); if (release == null) throw new IOException("没有可安装的更新，请先下载");
        // Verified again because the cached file may have changed since it was downloaded.
        File apk = new File(directory(), "update.apk"); verifyAPK(apk, release);
        // Permission is checked only after verification; the JavaScript side can then call
        // openInstallSettings and learn the outcome from the installPermission event.
        if (!canInstall()) { JSObject result = new JSObject(); result.put("status", "permissionRequired"); call.resolve(result); return; }
        // FileProvider throws if no provider with this authority is configured for the cache path.
        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive"); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // startActivity runs on the UI thread; the call resolves once the installer is opened, not
        // when installation finishes.
        getActivity().runOnUiThread(() -> { try { getActivity().startActivity(intent); JSObject result = new JSObject(); result.put("status", "installerOpened"); call.resolve(result); } catch (Exception error) { call.reject("无法打开系统安装页：" + message(error), error); } });
      } catch (Exception error) { call.reject("无法安装：" + message(error), error); }
    });
  }

  @PluginMethod
  public void openInstallSettings(PluginCall call) {
    // Settings open only on API 26+ when installing is not yet allowed; otherwise the call
    // resolves immediately.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !canInstall()) getActivity().runOnUiThread(() -> {
      try { Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName())); getActivity().startActivity(intent); call.resolve(); }
      catch (Exception error) { call.reject("无法打开安装权限设置，请在系统设置中允许羽账通安装应用", error); }
    }); else call.resolve();
  }

  /**
   * Fires on every resume, so the JavaScript side learns the permission state after the user
   * returns from settings.
   */
  @Override protected void handleOnResume() { JSObject value = new JSObject(); value.put("allowed", canInstall()); notifyListeners("installPermission", value); }
  /**
   * Stops a running transfer the same way cancel does, then interrupts the worker and refuses
   * further tasks.
   */
  @Override protected void handleOnDestroy() { cancelled = true; HttpsURLConnection current = activeDownload; if (current != null) current.disconnect(); worker.shutdownNow(); }
  /**
   * Timeouts get a fixed network message, and exceptions without a message get a generic one.
   */
  private static String message(Exception error) { return error instanceof SocketTimeoutException ? "连接超时，请检查网络后重试" : error.getMessage() == null ? "网络或文件处理异常" : error.getMessage(); }

  /**
   * Parses a manifest and validates it; the constructor throws on any bad field, so a Release that
   * exists always holds checked values.
   */
  static class Release {
    final JSONObject json; final long size; final int minSDK; final String hash; final int code;
    Release(JSONObject value, String applicationID) throws Exception { json = value; long remote = value.getLong("versionCode"); size = value.getLong("size"); minSDK = value.getInt("minSdkVersion"); hash = value.getString("sha256");
      // For example, versionCode 42 requires apkPath "/app-updates/android/42/app.apk";
      // minSdkVersion must be between 22 and 100, notes are optional up to 8000 characters, and
      // the upper bound on versionCode lets the int cast keep its value.
      if (remote <= 0 || remote > Integer.MAX_VALUE || size <= 0 || size > MAX_APK_SIZE || minSDK < 22 || minSDK > 100 || !applicationID.equals(value.getString("applicationId")) || !hash.matches("[0-9a-f]{64}") || !value.getString("apkPath").equals(PREFIX + remote + "/app.apk") || value.getString("versionName").isEmpty() || value.getString("versionName").length() > 64 || value.optString("notes").length() > 8000) throw new IOException("更新信息无效，请稍后重试"); code = (int) remote; }
  }
}
