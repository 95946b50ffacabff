/*
 * System properties steer the run: updates.folder picks the served folder, updates.canInstall
 * grants the install permission only when set to true, and updates.calls lists the methods in
 * order, separated by commas. The server is stopped in finally, so port 443 is freed even when a
 * call throws.
 */
package com.norlevia.quotation;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.norlevia.quotation.stubs.UpdateServer;
import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, with Robolectric as its host: `mvn test -Dtest=Launch`. Serves a release
 * folder with the stub update server, launches MainActivity and plays the page's AppUpdater calls
 * one after another, printing each reply and event the page receives and each activity started.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void start() throws Exception {
    Path folder = Path.of(System.getProperty("updates.folder", "stubs/release"));
    HttpsServer server = UpdateServer.start(folder);
    try {
      Page page = new Page(true);
      shadowOf(page.packages).setCanRequestPackageInstalls(Boolean.getBoolean("updates.canInstall"));
      // The package parser's answer for the download: the served APK's own manifest, as Robolectric
      // reads it, signed like the installed app, since Robolectric cannot read APK signatures.
      int code = new JSONObject(Files.readString(folder.resolve("latest.json"))).getInt("versionCode");
      // Reads the APK of the versionCode named in latest.json, so the folder must hold
      // <versionCode>/app.apk.
      PackageInfo archive = page.packages.getPackageArchiveInfo(folder.resolve(code + "/app.apk").toString(), 0);
      archive.signingInfo = Page.signedBy(Page.SIGNER);
      page.archive(archive);
      for (String method : System.getProperty("updates.calls", "getInfo,check,download,check,install,openInstallSettings").split(",")) {
        System.out.println("page -> AppUpdater." + method + "()");
        page.call(method);
        // Drains every activity the call started, such as the installer or the settings screen, so
        // none is reported under the next call.
        for (Intent started; (started = shadowOf(page.controller.get()).getNextStartedActivity()) != null; ) {
          System.out.println("started: " + started + " " + started.getData());
        }
      }
    } finally {
      // stop(0) closes at once without waiting for open exchanges.
      server.stop(0);
    }
  }
}
