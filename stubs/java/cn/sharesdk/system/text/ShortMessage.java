// Stand-in for ShareSDK: the name of the SMS share target and its params (text plus an address).
package cn.sharesdk.system.text;

import cn.sharesdk.framework.Platform;

public class ShortMessage {

	public static final String NAME = "ShortMessage";

	public static class ShareParams extends Platform.ShareParams {
		public String address;
	}
}
