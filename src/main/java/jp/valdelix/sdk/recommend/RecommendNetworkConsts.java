/*
 * Holds SDK_RECOMMEND as the type under which this package's SDK works.
 */
package jp.valdelix.sdk.recommend;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;

public class RecommendNetworkConsts {

	public static final SdkType sdkType = SdkType.SDK_RECOMMEND;
}
