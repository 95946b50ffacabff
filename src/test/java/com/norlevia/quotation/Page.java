/*
 * Each Page sets up a fresh MainActivity and registers listeners for downloadProgress and
 * installPermission. It then sends calls as JSON to the androidBridge interface and learns the
 * plugin's answers from the JavaScript the WebView last evaluated. post only sends, while reply
 * and until run the main looper, so a test may post a call, act meanwhile and collect the reply
 * afterwards. Answers are sorted by callbackId: those sent to a listener's id become events, and
 * all others wait in replies.
 */
package com.norlevia.quotation;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web page that calls AppUpdater through Capacitor's androidBridge, and gives the
 * device's part that Robolectric lacks: a WebView package, the installed app's signer and the
 * package parser's answer for the files that the plugin checks.
 */
final class Page {
  /**
   * Put on the installed package here and, by the tests, on each parser answer, so the signature
   * check passes only while both carry it.
   */
  static final Signature SIGNER = new Signature("3082010a0282010100c0ffee");
  /**
   * until strips this prefix and the closing parenthesis to get the message JSON.
   */
  private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

  final ActivityController<MainActivity> controller;
  final PackageManager packages;
  /** Events as the page hears them: their listener's event name, then the data. */
  final List<String> events = new ArrayList<>();
  /**
   * Maps the callbackId of each addListener call to its event name.
   */
  private final Map<String, String> listeners = new HashMap<>();
  private final Map<String, JSONObject> replies = new HashMap<>();
  private final WebView webView;
  private final boolean print;
  /**
   * The script already read, compared by reference so the same evaluated string is not handled
   * twice.
   */
  private String last;
  private int callbackId;

  Page(boolean print) throws Exception {
    this.print = print;
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    packages = RuntimeEnvironment.getApplication().getPackageManager();
    // Every Page starts without the install permission and with the installed app signed by
    // SIGNER.
    shadowOf(packages).setCanRequestPackageInstalls(false);
    shadowOf(packages).getInternalMutablePackageInfo("com.norlevia.quotation").signingInfo = signedBy(SIGNER);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    webView = controller.get().getBridge().getWebView();
    for (String event : new String[] {"downloadProgress", "installPermission"}) {
      // The listener ids stay registered for the Page's life; messages sent to them are events,
      // not replies.
      listeners.put(post("addListener", new JSONObject().put("eventName", event)), event);
    }
  }

  static SigningInfo signedBy(Signature... signers) {
    SigningInfo info = new SigningInfo();
    ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(signers);
    return info;
  }

  /** The package parser's answer for the download and the file it is saved as. */
  void archive(PackageInfo info) {
    File folder = new File(controller.get().getCacheDir(), "apk-updates");
    // The same answer is given for update.part and update.apk, so whichever file the plugin parses
    // gets it.
    for (String name : new String[] {"update.part", "update.apk"}) shadowOf(packages).setPackageArchiveInfo(new File(folder, name).getPath(), info);
  }

  /** Posts a call as Capacitor's JavaScript does and returns its callbackId. */
  String post(String method, JSONObject options) throws Exception {
    // Ids count up from 1 within each Page.
    String id = String.valueOf(++callbackId);
    MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", "AppUpdater")
        .put("methodName", method).put("options", options).toString());
    return id;
  }

  /** Runs the main looper one task at a time until the reply to the call arrives. */
  JSONObject reply(String id) throws Exception {
    until(() -> replies.containsKey(id));
    // Removed, so each reply is read once.
    return replies.remove(id);
  }

  /** Runs the main looper one task at a time, reading what it hands the page, until done. */
  void until(BooleanSupplier done) throws Exception {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      // Only the last evaluated script is visible, so it is read after every single task, before a
      // later task can replace it.
      if (script != last && script.startsWith(FROM_NATIVE)) {
        last = script;
        JSONObject message = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
        if (print) System.out.println("page <- " + message);
        String event = listeners.get(message.getString("callbackId"));
        if (event != null) events.add(event + " " + message.getJSONObject("data"));
        else replies.put(message.getString("callbackId"), message);
      }
      if (done.getAsBoolean()) return;
      // When the looper is idle, waits 5 ms for worker threads to post more work; the loop gives
      // up after 60 s.
      if (main.isIdle()) Thread.sleep(5);
      else main.runOneTask();
    }
    throw new AssertionError("the page waited 60 s in vain");
  }

  JSONObject call(String method) throws Exception {
    return reply(post(method, new JSONObject()));
  }
}
