/*
 * Checks the one-time migration that runs when EncryptionUtils is first loaded. The test seeds the
 * four SDK preference files with old data and confirms that the new user id key is still empty. It
 * then forces the class to load. Afterwards the user id must be GCM-encrypted under its new key
 * and a version marker written. The analysis file must hold only a fresh first-boot mark, and the
 * reward and recommend files must be empty.
 */
package jp.valdelix.sdk.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import jp.valdelix.sdk.analysis.AnalysisNetworkConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The migration runs when EncryptionUtils is first loaded, so this class is alone in its JVM
 * (surefire's reuseForks is false) and touches EncryptionUtils only after the old data is there.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptionMigrationTest {

    /**
     * Preference key where the migration records its version; it must read "2" after loading.
     */
    private static final String CRYPT_VERSION_KEY = "49DBDDA1F6D2617B78C7F70DEF494BF6";
    /**
     * Key the user id was stored under before migration, ECB-encrypted.
     */
    private static final String OLD_USER_ID_KEY = "876293D0801C6FF99A4FC4A4F4C885CD";

    @Test
    public void firstLoadMovesTheUserIdToGcmAndResetsTheOtherSdks() throws Exception {
        Utils.setContext(RuntimeEnvironment.getApplication());
        SharedPreferences sdk = Utils.getSDKSharedPreferences(SdkType.SDK_VALDELIX);
        SharedPreferences analysis = Utils.getSDKSharedPreferences(SdkType.SDK_ANALYSIS);
        SharedPreferences reward = Utils.getSDKSharedPreferences(SdkType.SDK_REWARD);
        SharedPreferences recommend = Utils.getSDKSharedPreferences(SdkType.SDK_RECOMMEND);
        // Encrypted with the same key that decrypts the migrated id below, so a pass shows the
        // value was carried over.
        sdk.edit().putString(OLD_USER_ID_KEY, EncryptionUtilsTest.encryptEcb("userid0519", "user 42"))
                .putString("other", "x").commit();
        analysis.edit().putString("AnFirstBoot", "old mark").putString("other", "x").commit();
        reward.edit().putString("points", "10").commit();
        recommend.edit().putString("seen", "1").commit();

        String newUserId = sdk.getString(ValdelixSettings.getSharedPrefKeyIUserId(), null);
        assertNull(newUserId);
        // Called only to load the class and start the migration; the result is ignored.
        EncryptionUtils.rot13("load");

        newUserId = sdk.getString(ValdelixSettings.getSharedPrefKeyIUserId(), null);
        assertEquals("user 42", EncryptionUtils.decryptAES128("userid0519", newUserId));
        assertEquals("2", sdk.getString(CRYPT_VERSION_KEY, null));
        // Two entries mean the migrated id and the version marker remain, while the old key and
        // "other" were removed.
        assertEquals(2, sdk.getAll().size());
        String firstBoot = analysis.getString("AnFirstBoot", null);
        // The first-boot mark is decrypted with the key from AnalysisNetworkConsts, not with the
        // preference name "AnFirstBoot" that it is stored under.
        assertEquals("1", EncryptionUtils.decryptAES128(AnalysisNetworkConsts.getSharedPrefKeyFirstBoot(), firstBoot));
        assertEquals(1, analysis.getAll().size());
        assertTrue(reward.getAll().isEmpty());
        assertTrue(recommend.getAll().isEmpty());
    }
}
