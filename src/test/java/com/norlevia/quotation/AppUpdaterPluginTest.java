/*
 * Exercises the AppUpdater plugin end to end. Page posts calls as the web page does and reads the
 * replies and events. UpdateServer serves, over HTTPS, a temporary releases folder that publish
 * fills. Every test starts from a versionCode 2 release whose APK is the APK array and whose
 * package-parser answer carries Page.SIGNER, so by default it checks out against installed
 * versionCode 1. Tests vary one field of latest.json, the parser answer or the cached files, then
 * assert the reply's success, error message or data, and what is left under apk-updates in the
 * activity's cache.
 */
package com.norlevia.quotation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;

import com.norlevia.quotation.stubs.UpdateServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterPluginTest {
  /**
   * 5000 zero bytes; the release's size and sha256 are derived from it, so serving it unchanged
   * passes verification while one changed or missing byte does not.
   */
  private static final byte[] APK = new byte[5000];
  private static Path releases;
  /**
   * Static, so the server started by the first setUp, with releases as its folder, serves every
   * later test; each test only rewrites files in that folder.
   */
  private static HttpsServer server;
  private Page page;
  private JSONObject release;

  @Before
  public void setUp() throws Exception {
    if (server == null) server = UpdateServer.start(releases = Files.createTempDirectory("releases"));
    // A fresh activity per test, whose parser answer for the download names this app at
    // versionCode 2 signed by SIGNER, matching the base release.
    page = new Page(false);
    page.archive(archive("com.norlevia.quotation", 2, Page.SIGNER));
    // The base release: sha256 is the digest as 64 lowercase hex digits, %064x zero-padding it
    // because BigInteger drops leading zeros, and apkPath names the versionCode 2 folder that
    // publish writes.
    release = new JSONObject().put("applicationId", "com.norlevia.quotation").put("versionCode", 2).put("versionName", "1.1")
        .put("minSdkVersion", 22).put("size", APK.length).put("sha256", String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(APK))))
        .put("apkPath", "/app-updates/android/2/app.apk").put("notes", "");
    // Serves the base release unchanged, so every test starts from a valid latest.json and
    // 2/app.apk.
    publish("{}");
  }

  /** Serves the release with the given fields changed, and its APK at its versionCode. */
  private void publish(String changes) throws Exception {
    // Copies release through its text so the changes never touch the field, which a later test
    // compares against release.json.
    JSONObject value = new JSONObject(release.toString()), change = new JSONObject(changes);
    for (Iterator<String> keys = change.keys(); keys.hasNext(); ) {
      String key = keys.next();
      value.put(key, change.get(key));
    }
    // The APK goes to the folder of the changed versionCode, so a change to versionCode 1 must
    // also set apkPath to /app-updates/android/1/app.apk for the file to be found.
    Files.createDirectories(releases.resolve(value.getLong("versionCode") + ""));
    Files.write(releases.resolve(value.getLong("versionCode") + "/app.apk"), APK);
    Files.writeString(releases.resolve("latest.json"), value.toString());
  }

  private static PackageInfo archive(String packageName, long versionCode, Signature signer) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.setLongVersionCode(versionCode);
    info.signingInfo = Page.signedBy(signer);
    return info;
  }

  /** Holds the transfer of what is served at the path after its headers until the latch is counted down. */
  private static CountDownLatch hold(String path, byte[] content) {
    // HttpServer picks the context with the longest matching prefix, so this one wins over the
    // server's "/" context. It removes itself on first use, so any later request is served from
    // the folder again. Headers go out with the full length before the body waits on the latch.
    CountDownLatch hold = new CountDownLatch(1);
    server.createContext("/app-updates/android/" + path, exchange -> {
      server.removeContext("/app-updates/android/" + path);
      exchange.sendResponseHeaders(200, content.length);
      try (OutputStream body = exchange.getResponseBody()) {
        hold.await();
        body.write(content);
      } catch (InterruptedException ignored) { }
    });
    return hold;
  }

  /**
   * The plugin's download folder, the same one whose paths Page.archive gives the parser answer
   * for.
   */
  private Path cached(String name) {
    return page.controller.get().getCacheDir().toPath().resolve("apk-updates/" + name);
  }

  /**
   * Asserts success, showing the whole reply on failure, and returns data, null where the reply
   * has none.
   */
  private static JSONObject ok(JSONObject reply) throws Exception {
    assertTrue(reply.toString(), reply.getBoolean("success"));
    return reply.optJSONObject("data");
  }

  private static String error(JSONObject reply) throws Exception {
    assertFalse(reply.toString(), reply.getBoolean("success"));
    return reply.getJSONObject("error").getString("message");
  }

  /**
   * Asserts no update.apk is kept, then polls getInfo every 10 ms, failing after 500 tries (about
   * 5 s), until downloading is false.
   */
  private void assertNothingDownloaded() throws Exception {
    assertFalse(Files.exists(cached("update.apk")));
    // The worker clears downloading in its finally block, which may run just after the reply.
    for (int tries = 0; ok(page.call("getInfo")).getBoolean("downloading"); Thread.sleep(10)) assertTrue(tries++ < 500);
  }

  @Test
  public void getInfoGivesTheInstalledVersion() throws Exception {
    JSONObject info = ok(page.call("getInfo"));
    // Installed version 1 / 1.0; canInstall is false because Page starts each test without the
    // install permission.
    assertEquals(1, info.getInt("versionCode"));
    assertEquals("1.0", info.getString("versionName"));
    assertFalse(info.getBoolean("canInstall"));
    assertFalse(info.getBoolean("downloading"));
  }

  @Test
  public void checkGivesTheReleaseAndWhetherItApplies() throws Exception {
    JSONObject found = ok(page.call("check"));
    assertEquals("1.1", found.getString("versionName"));
    assertEquals(APK.length, found.getInt("size"));
    assertTrue(found.getBoolean("available"));
    assertTrue(found.getBoolean("compatible"));
    assertFalse(found.getBoolean("downloaded"));
    // versionCode 1 equals the installed one, so the release is not available; minSdkVersion 36 is
    // above the SDK these tests run on, while 22 was within it.
    publish("{versionCode: 1, apkPath: '/app-updates/android/1/app.apk', minSdkVersion: 36}");
    found = ok(page.call("check"));
    assertFalse(found.getBoolean("available"));
    assertFalse(found.getBoolean("compatible"));
  }

  @Test
  public void checkRejectsInvalidOrMissingReleaseInformation() throws Exception {
    // Each entry pushes one field of the valid base release just past a bound the check keeps:
    // versionCode 0 or 2147483648, one past int range; size 0 or 134217729, one byte over 128 MiB;
    // minSdkVersion 21 or 101; another applicationId; a digest in uppercase hex; an apkPath other
    // than the versionCode's app.apk; an empty or 65-character versionName; or 8001 characters of
    // notes.
    String[] invalid = {"{versionCode: 0, apkPath: '/app-updates/android/0/app.apk'}",
        "{versionCode: 2147483648, apkPath: '/app-updates/android/2147483648/app.apk'}", "{size: 0}", "{size: 134217729}",
        "{minSdkVersion: 21}", "{minSdkVersion: 101}", "{applicationId: 'com.norlevia.other'}", "{sha256: '" + "A".repeat(64) + "'}",
        "{apkPath: '/app-updates/android/2/other.apk'}", "{versionName: ''}", "{versionName: '" + "1".repeat(65) + "'}",
        "{notes: '" + "n".repeat(8001) + "'}"};
    for (String changes : invalid) {
      publish(changes);
      assertEquals(changes, "检查更新失败：更新信息无效，请稍后重试", error(page.call("check")));
    }
    // 65536 characters of notes make latest.json itself too large to accept, which gives its own
    // message rather than the invalid one that 8001 characters gave.
    publish("{notes: '" + "n".repeat(64 * 1024) + "'}");
    assertEquals("检查更新失败：更新信息过大", error(page.call("check")));
    // With latest.json gone, UpdateServer answers 404, which is reported as no published update.
    Files.delete(releases.resolve("latest.json"));
    assertEquals("检查更新失败：服务器暂无已发布的更新，请稍后重试", error(page.call("check")));
  }

  @Test
  public void downloadSavesTheVerifiedArchive() throws Exception {
    // download replies only once the file is saved and verified; progress events run from 0 up to
    // all 5000 bytes.
    JSONObject done = ok(page.call("download"));
    assertEquals("ready", done.getString("status"));
    assertEquals("1.1", done.getString("versionName"));
    assertEquals("downloadProgress {\"received\":0,\"total\":5000,\"percent\":0}", page.events.get(0));
    assertEquals("downloadProgress {\"received\":5000,\"total\":5000,\"percent\":100}", page.events.get(page.events.size() - 1));
    assertArrayEquals(APK, Files.readAllBytes(cached("update.apk")));
    // release.json holds the served release text, here the base release unchanged.
    assertEquals(release.toString(), Files.readString(cached("release.json")));
  }

  @Test
  public void downloadRefusesWhatFailsACheck() throws Exception {
    // Release checks that refuse before any file is kept: the same version, too high a
    // minSdkVersion, a size one byte over the 5000 served, and a digest that does not match.
    String[][] refused = {{"{versionCode: 1, apkPath: '/app-updates/android/1/app.apk'}", "当前已是最新版本"},
        {"{minSdkVersion: 36}", "新版暂不支持当前 Android 系统"}, {"{size: 5001}", "安装包大小与版本信息不一致"},
        {"{sha256: '" + "0".repeat(64) + "'}", "安装包校验失败，请重新下载"}};
    for (String[] each : refused) {
      publish(each[0]);
      assertEquals("下载失败：" + each[1], error(page.call("download")));
      assertNothingDownloaded();
    }
    // Back to the base release, so only the parser answer differs: another package, versionCode 3
    // against the release's 2, or another signer.
    publish("{}");
    Object[][] archives = {{"com.norlevia.other", 2, Page.SIGNER, "安装包应用或版本不匹配"},
        {"com.norlevia.quotation", 3, Page.SIGNER, "安装包应用或版本不匹配"},
        {"com.norlevia.quotation", 2, new Signature("0badc0de"), "安装包签名不匹配，请联系管理员"}};
    for (Object[] each : archives) {
      page.archive(archive((String) each[0], (Integer) each[1], (Signature) each[2]));
      assertEquals("下载失败：" + each[3], error(page.call("download")));
      assertNothingDownloaded();
    }
  }

  @Test
  public void cancelStopsTheDownload() throws Exception {
    // Stalls the fetch of latest.json, so cancel arrives while download is still running; the held
    // transfer is then let go and the download still ends as cancelled.
    CountDownLatch hold = hold("latest.json", Files.readAllBytes(releases.resolve("latest.json")));
    // post does not run the main looper, so the download's reply is collected only later by
    // page.reply.
    String download = page.post("download", new JSONObject());
    ok(page.call("cancel"));
    hold.countDown();
    JSONObject failure = page.reply(download).getJSONObject("error");
    assertEquals("CANCELLED", failure.getString("code"));
    assertEquals("下载已取消", failure.getString("message"));
    assertNothingDownloaded();
  }

  @Test
  public void callsWaitForARunningDownload() throws Exception {
    // Holds every path under 2/, so the APK transfer stalls after its headers and the download
    // stays running while the other calls are refused.
    CountDownLatch hold = hold("2/", APK);
    String download = page.post("download", new JSONObject());
    assertEquals("正在下载更新，请稍候", error(page.call("check")));
    assertEquals("请等待下载完成", error(page.call("install")));
    assertEquals("正在下载更新，请勿重复操作", error(page.call("download")));
    hold.countDown();
    assertEquals("ready", ok(page.reply(download)).getString("status"));
  }

  @Test
  public void destroyingTheActivityStopsTheDownload() throws Exception {
    CountDownLatch hold = hold("2/", APK);
    page.post("download", new JSONObject());
    // update.part appears once the APK transfer has begun, so destroy hits a download in progress.
    page.until(() -> Files.exists(cached("update.part")));
    // On this host the JDK's HttpURLConnection.disconnect waits for the blocked read, so destroy
    // returns only at the plugin's 30 s read timeout; on a device it closes the socket at once.
    page.controller.pause().stop().destroy();
    hold.countDown();
    // The destroyed page hears no reply: the worker is done once it has removed update.part.
    page.until(() -> !Files.exists(cached("update.part")));
    // The interrupted download is never kept as update.apk.
    assertFalse(Files.exists(cached("update.apk")));
  }

  @Test
  public void installVerifiesTheCachedArchiveBeforeOpeningTheInstaller() throws Exception {
    assertEquals("无法安装：没有可安装的更新，请先下载", error(page.call("install")));
    ok(page.call("download"));
    // Downloaded but without the install permission, install asks for the permission instead of
    // opening the installer.
    assertEquals("permissionRequired", ok(page.call("install")).getString("status"));
    shadowOf(page.packages).setCanRequestPackageInstalls(true);
    assertEquals("installerOpened", ok(page.call("install")).getString("status"));
    Intent installer = shadowOf(page.controller.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    assertEquals("content", installer.getData().getScheme());
    assertEquals("com.norlevia.quotation.fileprovider", installer.getData().getAuthority());
    // Changing one byte keeps the size but breaks the digest, so install rechecks the cached file
    // rather than trusting the earlier download.
    byte[] changed = APK.clone();
    changed[0] = 1;
    Files.write(cached("update.apk"), changed);
    assertEquals("无法安装：安装包校验失败，请重新下载", error(page.call("install")));
    // One byte short, the cached file no longer counts as downloaded for check.
    Files.write(cached("update.apk"), Arrays.copyOf(APK, 4999));
    assertFalse(ok(page.call("check")).getBoolean("downloaded"));
  }

  @Test
  public void openInstallSettingsOpensOnlyWithoutThePermission() throws Exception {
    // Settings opens for this app's own package only while the permission is missing; with the
    // permission the call still succeeds but starts nothing.
    ok(page.call("openInstallSettings"));
    Intent settings = shadowOf(page.controller.get()).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.norlevia.quotation", settings.getDataString());
    shadowOf(page.packages).setCanRequestPackageInstalls(true);
    ok(page.call("openInstallSettings"));
    assertNull(shadowOf(page.controller.get()).getNextStartedActivity());
  }

  @Test
  public void resumingReportsTheInstallPermission() throws Exception {
    // Each resume reports the permission as it is then, false before it is granted and true after;
    // until is needed because events reach the page only as the main looper runs.
    page.controller.pause().resume();
    shadowOf(page.packages).setCanRequestPackageInstalls(true);
    page.controller.pause().resume();
    page.until(() -> page.events.size() == 2);
    assertEquals(List.of("installPermission {\"allowed\":false}", "installPermission {\"allowed\":true}"), page.events);
  }
}
