// Stand-in for ShareSDK: the name of the Email share target (see ShareSDK.getPlatform).
package cn.sharesdk.system.email;

public class Email {

	public static final String NAME = "Email";
}
