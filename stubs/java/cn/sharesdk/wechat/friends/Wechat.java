// Stand-in for ShareSDK: the name of the Wechat share target (see ShareSDK.getPlatform).
package cn.sharesdk.wechat.friends;

public class Wechat {

	public static final String NAME = "Wechat";
}
