/*
 * Holds the analysis SDK's SdkType and a fixed preference key string, which its getter returns
 * unchanged.
 */
package jp.valdelix.sdk.analysis;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;

public class AnalysisNetworkConsts {

	public static final SdkType sdkType = SdkType.SDK_ANALYSIS;

	private static final String sharedPrefKeyFirstBoot = "AD43815D14E2C2A2601451B9A2509C5C";

	public static String getSharedPrefKeyFirstBoot() {
		return sharedPrefKeyFirstBoot;
	}
}
