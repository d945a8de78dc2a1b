package page;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): runs MainActivity under Robolectric and plays the web page. Each line of the file
 * named by -Dcalls is one call {pluginId, methodName, options}, posted through the bridge; its reply is
 * printed. A permission question is answered as -Dgrant says (granted unless false). After an AppBadge
 * call it prints what the launcher would show.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void run() throws Exception {
    WebPage page = new WebPage();
    boolean grant = !"false".equals(System.getProperty("grant"));
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example-calls.jsonl")))) {
      if (line.isBlank()) continue;
      JSONObject call = new JSONObject(line);
      String pluginId = call.getString("pluginId");
      JSONObject options = call.optJSONObject("options");
      System.out.println("> " + pluginId + "." + call.getString("methodName") + " " + options);
      String callbackId = page.post(pluginId, call.getString("methodName"), options == null ? new JSONObject() : options);
      String[] asked = page.askedPermissions();
      if (asked != null) {
        System.out.println("  the app asks for " + String.join(", ", asked) + ": " + (grant ? "granted" : "denied"));
        page.answer(grant);
      }
      JSONObject reply = page.reply(callbackId);
      System.out.println("< " + (reply == null ? "no reply" : reply.optBoolean("success") ? "resolved " + reply.opt("data") : "rejected " + reply.opt("error")));
      if ("AppBadge".equals(pluginId)) printLauncher(page);
    }
  }

  private static void printLauncher(WebPage page) {
    NotificationManager manager = page.activity.getSystemService(NotificationManager.class);
    Notification shown = shadowOf(manager).getNotification(4101);
    // Robolectric keeps a notification that a device drops without the grant.
    boolean permitted = page.activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    List<Intent> broadcasts = shadowOf(page.activity.getApplication()).getBroadcastIntents();
    Intent badge = broadcasts.get(broadcasts.size() - 1);
    System.out.println("  launcher: "
      + (shown == null || !permitted ? "no notification" : "notification \"" + shown.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" number " + shown.number)
      + "; " + badge.getAction() + " badgenumber " + badge.getIntExtra("badgenumber", -1));
  }
}
