package page;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import asia.qiling.xingya2.MainActivity;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import device.AndroidKeyStore;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the app's web page, which is not in this repo: starts MainActivity under Robolectric as
 * Android starts it, on a device with a WebView and an AndroidKeyStore, posts each plugin call through the
 * bridge's androidBridge JavaScript interface as the page's JavaScript does, and reads the bridge's reply.
 */
public class WebPage {
  public final MainActivity activity;
  private final Bridge bridge;
  private final WebView webView;
  private int callbacks;

  public WebPage() {
    AndroidKeyStore.install();
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = activity.getBridge();
    webView = bridge.getWebView();
  }

  /** Posts one call and returns its callback id. */
  public String post(String pluginId, String methodName, JSONObject options) throws Exception {
    String callbackId = String.valueOf(++callbacks);
    JSONObject message = new JSONObject()
      .put("type", "message")
      .put("callbackId", callbackId)
      .put("pluginId", pluginId)
      .put("methodName", methodName)
      .put("options", options);
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    settle();
    return callbackId;
  }

  /** The bridge's answer to that call ({success, data} or {success: false, error}), or null while none came. */
  public JSONObject reply(String callbackId) throws Exception {
    // The bridge answers with window.Capacitor.fromNative({...}).
    String script = shadowOf(webView).getLastEvaluatedJavascript();
    if (script == null) return null;
    JSONObject reply = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    return callbackId.equals(reply.optString("callbackId")) ? reply : null;
  }

  public JSONObject call(String pluginId, String methodName, String options) throws Exception {
    return reply(post(pluginId, methodName, new JSONObject(options)));
  }

  /** The permissions that the app is asking the person for, or null when no question is open. */
  public String[] askedPermissions() {
    IntentForResult question = shadowOf(activity).peekNextStartedActivityForResult();
    return question == null ? null : question.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
  }

  /** Answers the open question as the person would, through the system's reply to the activity. */
  public void answer(boolean grant) throws Exception {
    Intent question = shadowOf(activity).getNextStartedActivityForResult().intent;
    String[] permissions = question.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    int[] results = new int[permissions.length];
    if (grant) shadowOf(activity.getApplication()).grantPermissions(permissions);
    else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
    Intent answer = new Intent()
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
    shadowOf(activity).receiveResult(question, Activity.RESULT_OK, answer);
    settle();
  }

  // Waits for the plugin thread, then runs what it handed to the main thread (the reply among it).
  private void settle() throws Exception {
    CountDownLatch done = new CountDownLatch(1);
    bridge.execute(done::countDown);
    done.await(10, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
  }
}
