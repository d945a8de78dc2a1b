/*
 * Drives the AppBadge plugin's setBadge call through WebPage under Robolectric and checks what the
 * app handed to Android: the notification with id 4101 in the shadow NotificationManager, and the
 * last broadcast recorded by the shadow application. A fresh page per test in start means
 * permissions and notifications begin empty. The tests cover a positive count with the grant
 * already held, counts that clear the badge, and a call that must first ask for
 * POST_NOTIFICATIONS.
 */
package asia.qiling.xingya2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import page.WebPage;

@RunWith(RobolectricTestRunner.class)
public class AppBadgePluginTest {
  private WebPage page;
  private Application app;

  @Before
  public void start() {
    page = new WebPage();
    app = page.activity.getApplication();
  }

  private void setBadge(String options) throws Exception {
    // Fails the test unless the bridge resolved the call; if no reply came, call returns null and
    // this line throws.
    assertTrue(page.call("AppBadge", "setBadge", options).getBoolean("success"));
  }

  private Notification shown() {
    // Null when no notification with id 4101 is active, which is how the clearing test sees a
    // removed badge.
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4101);
  }

  private Intent lastBroadcast() {
    List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
    return broadcasts.get(broadcasts.size() - 1);
  }

  @Test
  public void aCountShowsTheNotificationAndTheHuaweiBadge() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    setBadge("{\"count\": 3, \"role\": \"parent\"}");
    Notification notification = shown();
    assertEquals("xingya_family_updates", notification.getChannelId());
    assertEquals(3, notification.number);
    assertEquals("还有 3 项孩子打卡待审批", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
    assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    Intent badge = lastBroadcast();
    assertEquals("com.huawei.android.launcher.action.CHANGE_BADGE", badge.getAction());
    assertEquals("com.huawei.android.launcher", badge.getPackage());
    assertEquals(app.getPackageName(), badge.getStringExtra("package"));
    assertEquals(MainActivity.class.getName(), badge.getStringExtra("class"));
    assertEquals(3, badge.getIntExtra("badgenumber", -1));
    // The grant was given beforehand, so no permission request may be started.
    assertNull(shadowOf(page.activity).getLastRequestedPermission());

    // This call omits role and expects different wording, so role is taken from each call rather
    // than kept from the previous one.
    setBadge("{\"count\": 2}");
    assertEquals("家长已处理 2 项打卡", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(2, lastBroadcast().getIntExtra("badgenumber", -1));
  }

  @Test
  public void zeroMissingOrNegativeCountsClearTheBadgeWithoutAsking() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    setBadge("{\"count\": 5}");
    // Denying now shows that clearing neither needs the grant nor asks for it.
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    for (String options : new String[] {"{\"count\": 0}", "{}", "{\"count\": -4}"}) {
      setBadge(options);
      assertNull(shown());
      assertEquals(0, lastBroadcast().getIntExtra("badgenumber", -1));
    }
    assertNull(shadowOf(page.activity).getLastRequestedPermission());
  }

  @Test
  public void aMissingGrantIsAskedForFirstAndTheBadgeAppliedEitherWay() throws Exception {
    // Deny comes first on purpose: once granted, the permission stays granted for this page, so a
    // later round would not be asked and the askedPermissions check would fail.
    for (boolean grant : new boolean[] {false, true}) {
      String callbackId = page.post("AppBadge", "setBadge", new JSONObject("{\"count\": 4}"));
      assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, page.askedPermissions());
      // Until the question is answered, the call stays pending with no reply.
      assertNull(page.reply(callbackId));
      page.answer(grant);
      assertTrue(page.reply(callbackId).getBoolean("success"));
      assertEquals(4, lastBroadcast().getIntExtra("badgenumber", -1));
    }
    assertEquals(4, shown().number);
  }
}
