/*
 * Holds SDK_REWARD as the type under which this package's SDK works.
 */
package jp.valdelix.sdk.reward;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;

public class RewardNetworkConsts {

	public static final SdkType sdkType = SdkType.SDK_REWARD;
}
