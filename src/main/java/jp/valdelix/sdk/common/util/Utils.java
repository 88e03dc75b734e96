package jp.valdelix.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;

public class Utils {

	/**
	 * The SDK's caller sets this once before using the SDK. Until then there are no preferences.
	 */
	private static Context context;

	public static void setContext(Context appContext) {
		context = appContext.getApplicationContext();
	}

	/**
	 * An SdkType's name gives that type; null or an unknown name gives SDK_VALDELIX.
	 */
	public static SdkType getSdkType(String name) {
		for (SdkType type : SdkType.values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return SdkType.SDK_VALDELIX;
	}

	/**
	 * One preferences file per SDK type, or null while the SDK has no Context.
	 */
	public static SharedPreferences getSDKSharedPreferences(SdkType sdkType) {
		if (context == null) {
			return null;
		}
		return context.getSharedPreferences("valdelix_" + sdkType.name(), Context.MODE_PRIVATE);
	}

	public static boolean getSharedPreferenceDataBool(String key) {
		return getSDKSharedPreferences(SdkType.SDK_VALDELIX).getBoolean(key, false);
	}

	public static void setSharedPreferenceDataBool(String key, boolean value) {
		getSDKSharedPreferences(SdkType.SDK_VALDELIX).edit().putBoolean(key, value).apply();
	}

	public static void removeSharedPreferenceData(String key) {
		getSDKSharedPreferences(SdkType.SDK_VALDELIX).edit().remove(key).apply();
	}
}
