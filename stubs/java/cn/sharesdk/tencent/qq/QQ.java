// Stand-in for ShareSDK: the name of the QQ share target (see ShareSDK.getPlatform).
package cn.sharesdk.tencent.qq;

public class QQ {

	public static final String NAME = "QQ";
}
