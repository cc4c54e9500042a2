/*
 * Holds app-wide constants and mutable statics: the preferences file name, request codes, screen
 * metrics, stored-image sizes and storage directory names. The non-final fields are plain statics,
 * so a write is seen by every reader in the process.
 */
package com.lorvalio.poin.utils;

public class Setting {

	public static final  String SHAREDPRE_FILENAME = "pointFile";

	public static final int SETTING_PIC_RESULT = 1001;
	public static final int SETTING_MSG_RESULT = 1002;
	public static int disH = 0;  // 屏幕的高
	public static int disW = 0;   // 屏幕的宽
	public static float disD = 0;  // 屏幕的大小
	public static int picWidth = 300; // 压缩图片后存储到本地的宽
	public static int picHeight = 300; // 压缩图片后存储到本地的高
	public static int largeWidth = 500; // 压缩图片后存储到本地的宽
	public static int largeHeight = 500; // 压缩图片后存储到本地的高
	public static int hopageWidth =  500;
	public static int hopageHeight = 500;
	public static int avatarWidth = 150;
	public static int avatarHeight = 150;
	public static int albumWidth =  0;
	public static int albumHeight = 0;
	/**
	 * BASE_DIR_NAME plus SHAREICONNAME gives /Point/icon.png, the same relative path SharePopWin
	 * builds for its share image.
	 */
	public static final String BASE_DIR_NAME = "/Point/";
	public static final String PIC_DIR_NAME = "/Point/PIC_FILE/";
	public static final String SHAREICONNAME = "icon.png";

}
