/*
 * Checks that MainActivity starts the bridge and registers both plugins, by making one successful
 * call each to SecureIdentity and AppBadge.
 */
package asia.qiling.xingya2;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import page.WebPage;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsTheBridgeAndBothPluginsAnswerThePage() throws Exception {
    WebPage page = new WebPage();
    assertTrue(page.call("SecureIdentity", "getInstallationId", "{}").getBoolean("success"));
    assertTrue(page.call("AppBadge", "setBadge", "{\"count\": 0}").getBoolean("success"));
  }
}
