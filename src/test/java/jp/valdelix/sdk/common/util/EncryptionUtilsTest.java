/*
 * Unit tests for EncryptionUtils: GCM round trips and the rejection of bad input, reading old ECB
 * text, rot13 and SHA-256 output. encryptEcb rebuilds the old ECB format so that the migration
 * test in this package can seed old data.
 */
package jp.valdelix.sdk.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptionUtilsTest {

    /** What the SDK's old ECB encryption wrote: the key is padded with '0' to 16 bytes. */
    static String encryptEcb(String key, String text) throws Exception {
        // copyOf cuts or zero-fills to 16 bytes, then fill overwrites the tail with '0';
        // "userid0519" (10 chars) gets six '0' bytes. The fill counts chars, so it expects ASCII
        // keys of at most 16 characters; a longer key makes fill throw.
        byte[] rawKey = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
        Arrays.fill(rawKey, key.length(), 16, (byte) '0');
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(rawKey, "AES"));
        // Upper-case hex with no separators.
        return HexFormat.of().withUpperCase().formatHex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Before
    public void setUp() {
        Utils.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void gcmRoundTripsWithAFreshIvAndRejectsWrongKeyOrMalformedText() {
        String first = EncryptionUtils.encryptAES128("key0519", "user 42");
        String second = EncryptionUtils.encryptAES128("key0519", "user 42");
        // The same key and text give different output because each call uses a new IV.
        assertNotEquals(first, second);
        assertEquals("user 42", EncryptionUtils.decryptAES128("key0519", first));
        assertEquals("user 42", EncryptionUtils.decryptAES128("key0519", second));

        // A wrong key yields null rather than an exception.
        assertNull(EncryptionUtils.decryptAES128("other", first));
        // The dash is part of the text format; without it decryption returns null.
        assertNull(EncryptionUtils.decryptAES128("key0519", first.replace("-", "")));
        // Non-hex characters also give null.
        assertNull(EncryptionUtils.decryptAES128("key0519", "ZZ-ZZ"));
    }

    @Test
    public void oldEcbTextDecrypts() throws Exception {
        assertEquals("user 42", EncryptionUtils.decryptAES128ECB("userid0519", encryptEcb("userid0519", "user 42")));
    }

    @Test
    public void rot13TurnsLettersOnlyAndTwiceGivesTheInput() {
        assertEquals("Uryyb, Jbeyq! 123", EncryptionUtils.rot13("Hello, World! 123"));
        assertEquals("Hello, World! 123", EncryptionUtils.rot13(EncryptionUtils.rot13("Hello, World! 123")));
    }

    @Test
    public void sha256GivesUpperCaseHex() {
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", EncryptionUtils.sha256("abc"));
    }
}
