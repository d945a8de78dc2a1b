/*
 * Implements the "AppBadge" Capacitor plugin, which shows a pending-item count on the app icon. It
 * does this by posting or cancelling one status notification whose number launchers can show as a
 * badge, and by broadcasting the same count to a launcher package. On Android 13 and later, a
 * positive count without the notification permission first requests it, then resumes in the
 * permission callback. Every path ends in applyBadge, which rejects only when the notification
 * service is missing and otherwise resolves the call even if posting or broadcasting fails.
 */
package asia.qiling.xingya2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
  name = "AppBadge",
  permissions = @Permission(
    alias = "notifications",
    strings = { "android.permission.POST_NOTIFICATIONS" }
  )
)
public class AppBadgePlugin extends Plugin {
  // The same ID is used to create the channel and to build the notification, so the notification
  // lands in the channel that allows badges.
  private static final String CHANNEL_ID = "xingya_family_updates";
  // A fixed ID makes each call replace the one notification instead of stacking new ones, and lets
  // a zero count cancel it.
  private static final int NOTIFICATION_ID = 4101;

  @PluginMethod
  public void setBadge(PluginCall call) {
    // Missing or negative counts clamp to 0, so count -3 is handled as 0 and clears the badge.
    int count = Math.max(0, call.getInt("count", 0));
    // The permission is needed only to show something, so clearing the badge (count 0) and devices
    // below Android 13 skip the request.
    if (
      count > 0 &&
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      getPermissionState("notifications") != PermissionState.GRANTED
    ) {
      // Capacitor keeps the call and passes it to notificationPermissionResult after the user
      // answers; returning here keeps the call from being resolved twice.
      requestPermissionForAlias("notifications", call, "notificationPermissionResult");
      return;
    }
    applyBadge(call, count);
  }

  // Runs whether the permission was granted or denied, reading the count again from the call's
  // original arguments.
  @PermissionCallback
  private void notificationPermissionResult(PluginCall call) {
    applyBadge(call, Math.max(0, call.getInt("count", 0)));
  }

  private void applyBadge(PluginCall call, int count) {
    // Any role other than "parent", including a missing one, gets the child wording.
    String role = call.getString("role", "child");
    NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) {
      // The only outcome that rejects; every later path resolves.
      call.reject("Notification service is unavailable", "BADGE_UNAVAILABLE");
      return;
    }

    // Zero clears both badge sources: it cancels the notification and broadcasts a count of 0.
    if (count == 0) {
      manager.cancel(NOTIFICATION_ID);
      sendHuaweiBadge(0);
      call.resolve();
      return;
    }

    // Channels exist only on Android 8.0 and later; creating a channel whose ID already exists is
    // allowed, so this runs on every call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
        CHANNEL_ID,
        "家庭成长提醒",
        NotificationManager.IMPORTANCE_DEFAULT
      );
      channel.setDescription("打卡审批与孩子成长结果提醒");
      channel.setShowBadge(true);
      manager.createNotificationChannel(channel);
    }

    // Null when the package has no launchable activity; the notification is then posted without a
    // tap action.
    Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());
    PendingIntent pendingIntent = null;
    if (launchIntent != null) {
      // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent across calls, and
      // FLAG_IMMUTABLE stops its intent from being changed by receivers.
      pendingIntent = PendingIntent.getActivity(
        getContext(),
        0,
        launchIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );
    }

    // The count is embedded in the text: parents see pending approvals, anyone else sees items
    // already handled.
    String content = "parent".equals(role)
      ? "还有 " + count + " 项孩子打卡待审批"
      : "家长已处理 " + count + " 项打卡";

    // setNumber gives launchers the badge count; setOnlyAlertOnce keeps repeated updates to the
    // same ID silent, and setAutoCancel(false) keeps the notification after a tap.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), CHANNEL_ID)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle("星芽宠物")
      .setContentText(content)
      .setNumber(count)
      .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
      .setOnlyAlertOnce(true)
      .setAutoCancel(false)
      .setCategory(NotificationCompat.CATEGORY_STATUS)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

    if (pendingIntent != null) {
      builder.setContentIntent(pendingIntent);
    }

    // A SecurityException here is swallowed so the launcher broadcast is still sent and the call
    // still resolves.
    try {
      manager.notify(NOTIFICATION_ID, builder.build());
    } catch (SecurityException ignored) {
    }

    sendHuaweiBadge(count);
    call.resolve();
  }

  // Sends a broadcast limited to one launcher package, carrying this app's package name,
  // MainActivity's class name and the count; a SecurityException is swallowed so badge failures
  // never reject the call.
  private void sendHuaweiBadge(int count) {
    Intent intent = new Intent("com.huawei.android.launcher.action.CHANGE_BADGE");
    intent.setPackage("com.huawei.android.launcher");
    intent.putExtra("package", getContext().getPackageName());
    intent.putExtra("class", MainActivity.class.getName());
    intent.putExtra("badgenumber", count);
    try {
      getContext().sendBroadcast(intent);
    } catch (SecurityException ignored) {
    }
  }
}
