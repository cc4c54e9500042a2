// Stand-in for ShareSDK: the name of the QZone share target (see ShareSDK.getPlatform).
package cn.sharesdk.tencent.qzone;

public class QZone {

	public static final String NAME = "QZone";
}
