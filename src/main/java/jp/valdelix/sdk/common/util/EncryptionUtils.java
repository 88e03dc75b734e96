/*
 * Encrypts and decrypts SDK strings with AES under a key built from padded text, hashes with
 * SHA-256, and on first class load moves stored SDK preferences to the current format.
 * encryptAES128GCM writes the hex IV, a dash, then the hex ciphertext, and decryptAES128GCM splits
 * that form back apart; encryptAES128 and decryptAES128 forward to this pair. The older ECB and
 * no-mode variants can only decrypt, because their encrypt methods throw. Cipher failures are
 * logged and returned as null.
 */
package jp.valdelix.sdk.common.util;

import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.valdelix.sdk.analysis.AnalysisNetworkConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.recommend.RecommendNetworkConsts;
import jp.valdelix.sdk.reward.RewardNetworkConsts;

public class EncryptionUtils {

	private static final String cryptAlgoFlgPrefKey = "49DBDDA1F6D2617B78C7F70DEF494BF6";
	private static final String currentCryptVer = "2";
	private static final String oldUserIdKeyECB = "876293D0801C6FF99A4FC4A4F4C885CD";
	private static final String oldUserIdKeyNoMode = "876293D0801C6FF99A4FC4A4F4C885CD";

	/**
	 * Set only when the preferences could be read, so a null preferences object at class load
	 * leaves it false.
	 */
	private static boolean hasCryptModeChecked = false;

	static {

		if (hasCryptModeChecked == false) {
			SharedPreferences pref = Utils.getSDKSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_VALDELIX);
			if (pref == null) {
				LogUtils.debug("####### Context is null.");
				new Exception().printStackTrace();
			} else {
				String cryptAlgoFlg = pref.getString(cryptAlgoFlgPrefKey, null);

				// Migration runs whenever the stored version flag differs from "2", including when
				// no flag has been written yet (null).
				if (!currentCryptVer.equals(cryptAlgoFlg)) {

					String ENCODE_KEY_USERID = "userid0519";

					String iUserId = null;
					String oldUserId = null;

					if ("2".equals(cryptAlgoFlg)) {
						oldUserId = pref.getString(ValdelixSettings.getSharedPrefKeyIUserId(), null);
						if (oldUserId != null) {
							iUserId = decryptAES128GCM(ENCODE_KEY_USERID, oldUserId);
						}
					} else {
						// Reads the user id stored under the legacy key and decrypts it with ECB;
						// a failed decryption gives null, and the id is then dropped.
						oldUserId = pref.getString(oldUserIdKeyECB, null);
						if (oldUserId != null) {
							iUserId = decryptAES128ECB(ENCODE_KEY_USERID, oldUserId);
						}
					}

					SharedPreferences.Editor editor = pref.edit();
					// Clearing removes every entry in this preferences file, so only the
					// re-encrypted user id and the version flag are kept.
					editor.clear();

					if (iUserId != null) {
						String newUserId = encryptAES128(ENCODE_KEY_USERID, iUserId);

						editor.putString(ValdelixSettings.getSharedPrefKeyIUserId(), newUserId);

						LogUtils.debug("####### encryption changed: " + oldUserId + " ==> " + newUserId);
					}

					// Storing the current version flag makes later loads skip the migration;
					// commit writes synchronously.
					editor.putString(cryptAlgoFlgPrefKey, currentCryptVer);
					editor.commit();

					// #### Analysis ####
					pref = Utils.getSDKSharedPreferences(AnalysisNetworkConsts.sdkType);
					if (pref != null) {
						// Only whether the old first-boot marker exists matters; its value is
						// discarded, and "1" is stored again, encrypted under the analysis key.
						String oldAnFirstBoot = pref.getString("AnFirstBoot", null);

						SharedPreferences.Editor anEditor = pref.edit();
						anEditor.clear();

						if (oldAnFirstBoot != null) {
							String newAnFirstBoot = encryptAES128(AnalysisNetworkConsts.getSharedPrefKeyFirstBoot(), "1");
							anEditor.putString("AnFirstBoot", newAnFirstBoot);
						}
						anEditor.commit();
					}

					// #### Reward / Recommend ####
					if (iUserId != null) {
						// reward
						Objects.requireNonNull(Utils.getSDKSharedPreferences(RewardNetworkConsts.sdkType)).edit().clear().commit();

						// recommend
						Objects.requireNonNull(Utils.getSDKSharedPreferences(RecommendNetworkConsts.sdkType)).edit().clear().commit();
					}
				}
				hasCryptModeChecked = true;
			}
		}
	}

	/**
	 * Moves ASCII letters 13 places within their case and leaves other characters as they are; for
	 * example "Abz!" becomes "Nom!", and applying it twice gives back the input.
	 */
	public static String rot13(String input) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			if ((c >= 'a' && c <= 'm') || (c >= 'A' && c <= 'M')) {
				c += 13;
			} else if ((c >= 'n' && c <= 'z') || (c >= 'N' && c <= 'Z')) {
				c -= 13;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public static String encryptAES128(String encodeKey, String baseStr) {
		return encryptAES128GCM(encodeKey, baseStr);
	}

	public static String decryptAES128(String encodeKey, String encryptText) {
		return decryptAES128GCM(encodeKey, encryptText);
	}

	@Deprecated
	public static String encryptAES128NoMode(String encodeKey, String baseStr) {
		LogUtils.debug("Deprecated Encryption Algorithms.");
		throw new RuntimeException();
	}

	private static String decryptAES128NoMode(String encodeKey, String encryptText) {
		try {
			byte[] rawKey = getRawKey(encodeKey.getBytes(StandardCharsets.UTF_8));
			// The text must be hex, and toByte reads two characters per byte.
			byte[] enc = toByte(encryptText);

			SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);

			byte[] result = cipher.doFinal(enc);
			return new String(result);
		} catch (Exception ex) {
			LogUtils.printStackTrace(ex);
			return null;
		}
	}

	@Deprecated
	public static String encryptAES128ECB(String encodeKey, String baseStr) {
		LogUtils.debug("Deprecated Encryption Algorithms.");
		throw new RuntimeException();
	}

	public static String decryptAES128ECB(String encodeKey, String encryptText) {

		try {
			byte[] rawKey = getRawKey(encodeKey.getBytes(StandardCharsets.UTF_8));
			byte[] enc = toByte(encryptText);

			SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);

			byte[] result = cipher.doFinal(enc);
			return new String(result);
		} catch (Exception ex) {
			LogUtils.printStackTrace(ex);
			return null;
		}
	}

	public static String encryptAES128GCM(String encodeKey, String baseStr) {

		// A null plaintext is encrypted as the empty string, so decrypting the result gives ""
		// rather than null.
		if (baseStr == null) {
			baseStr = "";
		}

		String ret = null;
		try {
			byte[] rawKey = getRawKey(encodeKey.getBytes(StandardCharsets.UTF_8));

			SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
			final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// No IV is passed, so the cipher generates a fresh one on each call; getIV reads it
			// back for the output, which makes two encryptions of the same text differ.
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

			byte[] result = cipher.doFinal(baseStr.getBytes(StandardCharsets.UTF_8));
			// toHex uses uppercase digits; for example, a 12-byte IV becomes 24 characters before
			// the dash.
			ret = toHex(cipher.getIV()) + "-" + toHex(result);
		} catch (Exception ex) {
			LogUtils.printStackTrace(ex);
		}

		return ret;
	}

	public static String decryptAES128GCM(String encodeKey, String encryptText) {

		String decryptedStr;
		try {
			// Only the first two parts split on the dash are used; text without a dash throws on
			// enc[1], and the method returns null.
			String[] enc = encryptText.split("-", 0);
			byte[] rawKey = getRawKey(encodeKey.getBytes(StandardCharsets.UTF_8));
			byte[] iv = toByte(enc[0]);
			byte[] encBytes = toByte(enc[1]);

			IvParameterSpec params = new IvParameterSpec(iv);

			SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
			final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

			// Decryption needs the IV taken from the text, and doFinal checks the GCM tag, so a
			// wrong key or altered text throws and the method returns null.
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, params);

			byte[] result = cipher.doFinal(encBytes);
			decryptedStr = new String(result);
		} catch (Exception ex) {
			LogUtils.printStackTrace(ex);
			decryptedStr = null;
		}
		return decryptedStr;
	}

	private static byte[] getRawKey(byte[] seed) {

		// Builds the 16-byte AES-128 key: the first 16 seed bytes are kept and a shorter seed is
		// padded with 0x30 bytes; for example, a 10-byte seed keeps its 10 bytes followed by six
		// 0x30 bytes.
		byte[] rawKey = new byte[16];
		for (int i = 0; i < 16; i++) {
			if (seed.length < (i + 1)) {
				rawKey[i] = 0x30;
			} else {
				rawKey[i] = seed[i];
			}
		}
		return rawKey;
	}

	/**
	 * 16進文字列->バイト
	 */
	private static byte[] toByte(String hex) {
		// Integer division drops an odd trailing character; for example, "ABC" gives one byte,
		// 0xAB.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// byteValue wraps values above 127, so "FF" becomes -1.
			bytes[i] = Integer.valueOf(hex.substring(2 * i, 2 * i + 2), 16).byteValue();
		}
		return bytes;
	}

	/**
	 * バイト->16進文字列
	 */
	private static String toHex(byte[] bytes) {
		if (bytes == null) {
			return "";
		} else {
			StringBuffer sb = new StringBuffer(bytes.length * 2);
			for (byte b : bytes) {
				appendHex(sb, b);
			}
			return sb.toString();
		}
	}

	private static final String HEX = "0123456789ABCDEF";

	private static void appendHex(StringBuffer sb, byte b) {
		// Masking after the shift removes sign extension: for byte -1, b >> 4 is -1, the mask
		// turns it into 15, and the output is "FF".
		int low = b & 0x0f;
		int high = (b >> 4) & 0x0f;
		sb.append(HEX.charAt(high)).append(HEX.charAt(low));
	}

	public static String sha256(String source) {
		String result;
		try {
			byte[] byteText = source.getBytes(StandardCharsets.UTF_8);
			// The 32-byte digest becomes 64 uppercase hex characters.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(byteText);
			result = toHex(hash);
		} catch (Exception ex) {
			LogUtils.printStackTrace(ex);
			result = null;
		}

		return result;
	}

}
