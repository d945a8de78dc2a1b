/*
 * Tests the SecureIdentity plugin through the WebPage bridge helper: a stable installation id,
 * child tokens and credentials stored per profile, rejection of bad input and recovery from
 * damaged files. data asserts a resolved reply and returns its data object, and errorCode reads
 * error.code from a rejected one. secureFile and tokenFile rebuild the paths under the no-backup
 * files directory where the plugin is expected to write, so tests can read and tamper with the
 * files. Each test builds a new WebPage, which also installs an empty key store.
 */
package asia.qiling.xingya2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import page.WebPage;

@RunWith(RobolectricTestRunner.class)
public class SecureIdentityPluginTest {
  private WebPage page;

  @Before
  public void start() {
    page = new WebPage();
  }

  private JSONObject call(String method, String options) throws Exception {
    return page.call("SecureIdentity", method, options);
  }

  private JSONObject data(String method, String options) throws Exception {
    JSONObject reply = call(method, options);
    // The reply is the assertion message, so a failure shows the error the plugin sent.
    assertTrue(reply.toString(), reply.getBoolean("success"));
    return reply.optJSONObject("data");
  }

  private String errorCode(String method, String options) throws Exception {
    return call(method, options).getJSONObject("error").getString("code");
  }

  private File secureFile(String name) {
    return new File(page.activity.getNoBackupFilesDir(), "xingya-secure/" + name);
  }

  private File tokenFile(String profileId) throws Exception {
    // Expected file name: SHA-256 of the UTF-8 profile id, URL-safe Base64 without padding, after
    // child-token-v1-. A 32-byte digest gives 43 characters, and the profile id itself never
    // appears in the name.
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(profileId.getBytes(StandardCharsets.UTF_8));
    return secureFile("child-token-v1-" + Base64.getUrlEncoder().withoutPadding().encodeToString(digest));
  }

  @Test
  public void installationIdStaysTheSameAndACorruptOneIsReplaced() throws Exception {
    String id = data("getInstallationId", "{}").getString("value");
    // Parsing and printing back through UUID proves the value is a UUID in canonical lower-case
    // form.
    assertEquals(id, UUID.fromString(id).toString());
    assertEquals(id, data("getInstallationId", "{}").getString("value"));

    // A stored value that is not a UUID must be replaced by a new id, not reported as an error.
    Files.writeString(secureFile("installation-id-v1").toPath(), "not-a-uuid");
    String replaced = data("getInstallationId", "{}").getString("value");
    assertNotEquals(id, replaced);
    assertEquals(replaced, UUID.fromString(replaced).toString());
  }

  @Test
  public void aTokenIsStoredEncryptedAndReadsBackWithoutRefreshToken() throws Exception {
    data("setChildToken", "{\"profileId\": \"child:1\", \"token\": \"token-1\"}");
    String stored = Files.readString(tokenFile("child:1").toPath());
    assertTrue(stored.startsWith("v1."));
    assertFalse(stored.contains("token-1"));

    assertEquals("token-1", data("getChildToken", "{\"profileId\": \"child:1\"}").getString("value"));
    JSONObject credentials = data("getChildCredentials", "{\"profileId\": \"child:1\"}");
    assertEquals("token-1", credentials.getString("accessToken"));
    // setChildToken keeps no refresh token, so it reads back as JSON null.
    assertTrue(credentials.isNull("refreshToken"));
  }

  @Test
  public void credentialsReadBackWithAnOptionalRefreshToken() throws Exception {
    data("setChildCredentials", "{\"profileId\": \"child:2\", \"accessToken\": \"a-2\", \"refreshToken\": \"r-2\"}");
    JSONObject credentials = data("getChildCredentials", "{\"profileId\": \"child:2\"}");
    assertEquals("a-2", credentials.getString("accessToken"));
    assertEquals("r-2", credentials.getString("refreshToken"));
    assertEquals("a-2", data("getChildToken", "{\"profileId\": \"child:2\"}").getString("value"));

    // Saving again without refreshToken drops the earlier r-2 rather than keeping it.
    data("setChildCredentials", "{\"profileId\": \"child:2\", \"accessToken\": \"a-3\"}");
    credentials = data("getChildCredentials", "{\"profileId\": \"child:2\"}");
    assertEquals("a-3", credentials.getString("accessToken"));
    assertTrue(credentials.isNull("refreshToken"));
  }

  @Test
  public void aRemovedChildReadsBackAsNulls() throws Exception {
    data("setChildToken", "{\"profileId\": \"child:4\", \"token\": \"token-4\"}");
    data("removeChildToken", "{\"profileId\": \"child:4\"}");
    assertFalse(tokenFile("child:4").exists());
    // After removal, the reads resolve with nulls instead of failing.
    assertTrue(data("getChildToken", "{\"profileId\": \"child:4\"}").isNull("value"));
    JSONObject credentials = data("getChildCredentials", "{\"profileId\": \"child:4\"}");
    assertTrue(credentials.isNull("accessToken"));
    assertTrue(credentials.isNull("refreshToken"));
  }

  @Test
  public void badProfilesAndTokensAreRejected() throws Exception {
    // A parent id and a child id of 257 characters are both refused.
    assertEquals("INVALID_CHILD_PROFILE", errorCode("getChildToken", "{\"profileId\": \"parent:1\"}"));
    assertEquals("INVALID_CHILD_PROFILE", errorCode("removeChildToken", "{\"profileId\": \"child:" + "x".repeat(251) + "\"}"));
    // Tokens that are blank or 16385 characters long are refused. So is a refresh token without an
    // access token, or an empty refresh token beside one.
    assertEquals("INVALID_CREDENTIAL", errorCode("setChildToken", "{\"profileId\": \"child:1\", \"token\": \"  \"}"));
    assertEquals("INVALID_CREDENTIAL", errorCode("setChildToken", "{\"profileId\": \"child:1\", \"token\": \"" + "x".repeat(16385) + "\"}"));
    assertEquals("INVALID_CREDENTIAL", errorCode("setChildCredentials", "{\"profileId\": \"child:1\", \"refreshToken\": \"r\"}"));
    assertEquals("INVALID_CREDENTIAL", errorCode("setChildCredentials", "{\"profileId\": \"child:1\", \"accessToken\": \"a\", \"refreshToken\": \"\"}"));
  }

  @Test
  public void anUnreadableFileIsRejectedAndRemoved() throws Exception {
    data("setChildToken", "{\"profileId\": \"child:5\", \"token\": \"token-5\"}");
    data("setChildToken", "{\"profileId\": \"child:6\", \"token\": \"token-6\"}");
    // Copied under another profile's name, the file fails the AAD check.
    Files.copy(tokenFile("child:5").toPath(), tokenFile("child:6").toPath(), StandardCopyOption.REPLACE_EXISTING);
    // The first read reports the failure and the next resolves with null, so that first read
    // removed the file.
    assertEquals("SECURE_READ_ERROR", errorCode("getChildToken", "{\"profileId\": \"child:6\"}"));
    assertTrue(data("getChildToken", "{\"profileId\": \"child:6\"}").isNull("value"));

    String stored = Files.readString(tokenFile("child:5").toPath());
    // Overwriting the last four characters damages the encrypted tail, so decryption fails and the
    // file is deleted as well.
    Files.writeString(tokenFile("child:5").toPath(), stored.substring(0, stored.length() - 4) + "AAAA");
    assertEquals("SECURE_READ_ERROR", errorCode("getChildCredentials", "{\"profileId\": \"child:5\"}"));
    assertFalse(tokenFile("child:5").exists());
  }
}
