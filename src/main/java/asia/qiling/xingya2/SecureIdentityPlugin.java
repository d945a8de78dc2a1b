/*
 * Implements the "SecureIdentity" Capacitor plugin. It keeps a random installation UUID and
 * per-child credentials in files under the no-backup directory. Credentials are encrypted with an
 * AES-256-GCM key held in the Android Keystore, using the profile ID as associated data, and each
 * file is named from a SHA-256 hash of that ID. Writes go encrypt, then serialize as
 * "v1.iv.ciphertext", then write atomically; reads reverse this, and decodeCredentials accepts
 * both the prefixed JSON form and a bare legacy token. A read that fails deletes the file, forcing
 * a rebind. Every file access is serialized on fileLock.
 */
package asia.qiling.xingya2;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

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
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "SecureIdentity")
public class SecureIdentityPlugin extends Plugin {
  private static final String KEYSTORE = "AndroidKeyStore";
  /**
   * Changing this alias makes a new key get generated, so existing files would fail to decrypt and
   * be deleted on their next read.
   */
  private static final String KEY_ALIAS = "xingya_child_credentials_v1";
  private static final String CIPHER = "AES/GCM/NoPadding";
  private static final String INSTALLATION_FILE = "installation-id-v1";
  private static final String TOKEN_PREFIX = "child-token-v1-";
  /**
   * Marks plaintext holding a JSON credentials object; stored plaintext without it is read as a
   * bare access token.
   */
  private static final String CREDENTIAL_PREFIX = "credential-v2:";

  /**
   * Held across each existence check and the read, write or delete that follows, so concurrent
   * plugin calls cannot interleave on the same file.
   */
  private final Object fileLock = new Object();

  /**
   * Returns the same UUID on every call while the file survives; the file sits in the no-backup
   * directory, so automatic backup does not restore it.
   */
  @PluginMethod
  public void getInstallationId(PluginCall call) {
    try {
      JSObject result = new JSObject();
      result.put("value", readOrCreateInstallationId());
      call.resolve(result);
    } catch (Exception exc) {
      call.reject("Unable to access the installation identity", "INSTALLATION_ID_ERROR", exc);
    }
  }

  @PluginMethod
  public void setChildToken(PluginCall call) {
    String profileId = requireChildProfileId(call);
    // requireChildProfileId has already rejected the call when it returns null.
    if (profileId == null) return;
    String token = call.getString("token");
    // Uses the same limits as isValidToken: a token of only spaces, or one longer than 16384
    // characters, is rejected.
    if (token == null || token.isBlank() || token.length() > 16384) {
      call.reject("A valid child profile and token are required", "INVALID_CREDENTIAL");
      return;
    }
    try {
      writeEncryptedToken(profileId, token);
      call.resolve();
    } catch (Exception exc) {
      call.reject("Unable to secure the child credential", "SECURE_WRITE_ERROR", exc);
    }
  }

  @PluginMethod
  public void setChildCredentials(PluginCall call) {
    String profileId = requireChildProfileId(call);
    if (profileId == null) return;
    String accessToken = call.getString("accessToken");
    String refreshToken = call.getString("refreshToken");
    // The refresh token is optional, but one that is present and blank or too long is rejected.
    if (!isValidToken(accessToken) || (refreshToken != null && !isValidToken(refreshToken))) {
      call.reject("Valid child credentials are required", "INVALID_CREDENTIAL");
      return;
    }
    try {
      JSObject credentials = new JSObject();
      credentials.put("accessToken", accessToken);
      // Stores refreshToken as an explicit JSON null rather than leaving the key out.
      if (refreshToken == null) credentials.put("refreshToken", JSObject.NULL);
      else credentials.put("refreshToken", refreshToken);
      // The plaintext becomes, for example, credential-v2:{"accessToken":"a","refreshToken":null}
      // before encryption.
      writeEncryptedToken(profileId, CREDENTIAL_PREFIX + credentials.toString());
      call.resolve();
    } catch (Exception exc) {
      call.reject("Unable to secure the child credentials", "SECURE_WRITE_ERROR", exc);
    }
  }

  @PluginMethod
  public void getChildToken(PluginCall call) {
    String profileId = requireChildProfileId(call);
    if (profileId == null) return;
    try {
      JSObject result = new JSObject();
      // A missing file reads as null and resolves with value null rather than rejecting.
      JSObject credentials = decodeCredentials(readEncryptedToken(profileId));
      String accessToken = credentials == null ? null : credentials.getString("accessToken");
      if (accessToken == null) {
        result.put("value", JSObject.NULL);
      } else {
        result.put("value", accessToken);
      }
      call.resolve(result);
    } catch (Exception exc) {
      // Any failure (wrong or regenerated key, tampered or malformed file, invalid payload)
      // deletes the file, so the next read sees no credential and the child must be bound again.
      deleteTokenFile(profileId);
      call.reject("The child credential is unavailable and must be bound again", "SECURE_READ_ERROR", exc);
    }
  }

  @PluginMethod
  public void getChildCredentials(PluginCall call) {
    String profileId = requireChildProfileId(call);
    if (profileId == null) return;
    try {
      JSObject credentials = decodeCredentials(readEncryptedToken(profileId));
      // With no stored file, both fields resolve as null instead of rejecting.
      if (credentials == null) {
        credentials = new JSObject();
        credentials.put("accessToken", JSObject.NULL);
        credentials.put("refreshToken", JSObject.NULL);
      }
      call.resolve(credentials);
    } catch (Exception exc) {
      deleteTokenFile(profileId);
      call.reject("The child credentials are unavailable and the device must be bound again", "SECURE_READ_ERROR", exc);
    }
  }

  @PluginMethod
  public void removeChildToken(PluginCall call) {
    String profileId = requireChildProfileId(call);
    if (profileId == null) return;
    // A file that is already absent counts as a successful removal.
    if (deleteTokenFile(profileId)) {
      call.resolve();
    } else {
      call.reject("Unable to remove the child credential", "SECURE_DELETE_ERROR");
    }
  }

  private String requireChildProfileId(PluginCall call) {
    String profileId = call.getString("profileId");
    // The ID must start with "child:" and be at most 256 characters; "parent:1" is rejected, for
    // example.
    if (profileId == null || !profileId.startsWith("child:") || profileId.length() > 256) {
      call.reject("A valid child profile is required", "INVALID_CHILD_PROFILE");
      return null;
    }
    return profileId;
  }

  private static boolean isValidToken(String token) {
    // Accepts 1 to 16384 characters with at least one non-whitespace character.
    return token != null && !token.isBlank() && token.length() <= 16384;
  }

  /**
   * Returns null only for a missing file; an invalid payload throws IOException, so the callers'
   * catch blocks delete the file.
   */
  private static JSObject decodeCredentials(String stored) throws Exception {
    if (stored == null) return null;
    if (stored.startsWith(CREDENTIAL_PREFIX)) {
      JSObject credentials = new JSObject(stored.substring(CREDENTIAL_PREFIX.length()));
      String accessToken = credentials.getString("accessToken");
      String refreshToken = credentials.getString("refreshToken");
      if (!isValidToken(accessToken) || (refreshToken != null && !isValidToken(refreshToken))) {
        throw new IOException("Invalid credential payload");
      }
      return credentials;
    }
    if (!isValidToken(stored)) throw new IOException("Invalid legacy credential");
    JSObject credentials = new JSObject();
    credentials.put("accessToken", stored);
    credentials.put("refreshToken", JSObject.NULL);
    return credentials;
  }

  /**
   * Runs under fileLock, so two first calls cannot generate different IDs; content that does not
   * parse as a UUID falls through and is overwritten.
   */
  private String readOrCreateInstallationId() throws IOException {
    synchronized (fileLock) {
      File file = secureFile(INSTALLATION_FILE);
      if (file.exists()) {
        String existing = readUtf8(file).trim();
        try {
          // Parsing and re-printing normalizes the stored text, for example uppercase hex to
          // lowercase.
          return UUID.fromString(existing).toString();
        } catch (IllegalArgumentException ignored) {
          // Corrupt identity storage is replaced by a newly generated UUID.
        }
      }
      String generated = UUID.randomUUID().toString();
      writeUtf8(file, generated);
      return generated;
    }
  }

  private void writeEncryptedToken(String profileId, String token) throws Exception {
    Cipher cipher = Cipher.getInstance(CIPHER);
    // No IV is passed because the key requires randomized encryption: the keystore picks a fresh
    // IV, which getIV reads back below.
    cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey());
    // Binding the profile ID as associated data makes a file copied to another profile's name fail
    // authentication.
    cipher.updateAAD(profileId.getBytes(StandardCharsets.UTF_8));
    byte[] ciphertext = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
    // The standard Base64 alphabet has no '.', so the reader can split on dots unambiguously.
    String serialized =
      "v1." +
      Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) +
      "." +
      Base64.encodeToString(ciphertext, Base64.NO_WRAP);
    // Encryption happens outside the lock; only the file write is serialized.
    synchronized (fileLock) {
      writeUtf8(tokenFile(profileId), serialized);
    }
  }

  private String readEncryptedToken(String profileId) throws Exception {
    synchronized (fileLock) {
      File file = tokenFile(profileId);
      if (!file.exists()) return null;
      // The limit of 3 caps the split at three parts; anything without a "v1" prefix and three
      // parts is rejected.
      String[] parts = readUtf8(file).trim().split("\\.", 3);
      if (parts.length != 3 || !"v1".equals(parts[0])) {
        throw new IOException("Unsupported credential format");
      }
      byte[] iv = Base64.decode(parts[1], Base64.NO_WRAP);
      byte[] ciphertext = Base64.decode(parts[2], Base64.NO_WRAP);
      Cipher cipher = Cipher.getInstance(CIPHER);
      // Decryption must be given the stored IV explicitly, with a 128-bit authentication tag
      // length.
      cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), new GCMParameterSpec(128, iv));
      cipher.updateAAD(profileId.getBytes(StandardCharsets.UTF_8));
      // doFinal throws if the ciphertext, IV, key or profile ID differ from those used at
      // encryption.
      return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
    }
  }

  /**
   * Synchronized so two threads cannot both find no key and generate competing keys under the same
   * alias.
   */
  private synchronized SecretKey getOrCreateSecretKey() throws Exception {
    KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
    keyStore.load(null);
    KeyStore.Entry existing = keyStore.getEntry(KEY_ALIAS, null);
    if (existing instanceof KeyStore.SecretKeyEntry) {
      return ((KeyStore.SecretKeyEntry) existing).getSecretKey();
    }
    KeyGenerator generator = KeyGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_AES,
      KEYSTORE
    );
    // Restricts the key to GCM without padding, 256 bits, and keystore-chosen IVs for encryption.
    generator.init(new KeyGenParameterSpec.Builder(
      KEY_ALIAS,
      KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      .setRandomizedEncryptionRequired(true)
      .build());
    return generator.generateKey();
  }

  /**
   * Hashing maps any profile ID to a fixed, filename-safe name: 32 digest bytes become 43 URL-safe
   * Base64 characters with no padding or '/'.
   */
  private File tokenFile(String profileId) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    String fileName = TOKEN_PREFIX + Base64.encodeToString(
      digest.digest(profileId.getBytes(StandardCharsets.UTF_8)),
      Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP
    );
    return secureFile(fileName);
  }

  private File secureFile(String name) throws IOException {
    // The directory is created on demand; mkdirs failing is an error only when the directory still
    // does not exist.
    File directory = new File(getContext().getNoBackupFilesDir(), "xingya-secure");
    if (!directory.exists() && !directory.mkdirs()) {
      throw new IOException("Unable to create secure storage");
    }
    return new File(directory, name);
  }

  private boolean deleteTokenFile(String profileId) {
    try {
      synchronized (fileLock) {
        File file = tokenFile(profileId);
        // Returns true when the file is absent or deleted; any exception, including hashing
        // errors, returns false.
        return !file.exists() || file.delete();
      }
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Reads the whole file into memory in 4 KiB chunks and decodes it as UTF-8.
   */
  private static String readUtf8(File file) throws IOException {
    try (FileInputStream input = new FileInputStream(file);
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) != -1) {
        output.write(buffer, 0, read);
      }
      return output.toString(StandardCharsets.UTF_8.name());
    }
  }

  private static void writeUtf8(File file, String value) throws IOException {
    // finishWrite commits the new bytes and failWrite discards a partial write, so the target file
    // is replaced as a unit rather than half-written.
    AtomicFile atomicFile = new AtomicFile(file);
    FileOutputStream output = null;
    try {
      output = atomicFile.startWrite();
      output.write(value.getBytes(StandardCharsets.UTF_8));
      atomicFile.finishWrite(output);
    } catch (IOException exc) {
      if (output != null) atomicFile.failWrite(output);
      throw exc;
    }
  }
}
