/*
 * Static helpers that read, write and remove single string, boolean and int values in a named
 * private preferences file. Each call opens the file by name, and each write is committed
 * synchronously before the method returns.
 */
package com.lorvalio.poin.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreUtils {

	/**
	 * @param cxt
	 *            上下文activity
	 * @param fileName
	 *            存贮的文件名称
	 * @param str
	 *            key
	 * @param code
	 *            字符串值
	 */
	@SuppressWarnings("deprecation")
	public static void setSharePre(Context cxt, String fileName, String str, String code) {
		// The setters discard commit's boolean result, so a failed write is not reported to the
		// caller.
		SharedPreferences sp = cxt.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(str, code);
		edit.commit();
	}
	
	@SuppressWarnings("deprecation")
	public static void setBooleanSharePre(Context cxt, String fileName, String str, boolean code) {
		SharedPreferences sp = cxt.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean(str, code);
		edit.commit();
	}
	
	@SuppressWarnings("deprecation")
	public static void setSharePre(Context cxt, String fileName, String str, int code) {
		SharedPreferences sp = cxt.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt(str, code);
		edit.commit();
	}
	/**
	 * 
	 * @param ctx  上下文
	 * @param fileName 文件
	 * @param key 键值
	 * @return 字符串内容
	 */
	@SuppressWarnings("deprecation")
	public static  String getStrSharePre(Context ctx,String fileName, String key) {
		SharedPreferences sp = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		// A missing key reads as an empty string, not null.
		String str = sp.getString(key, "");
		return str;	
	}
	
	
	/**
	 * 
	 * @param ctx  上下文
	 * @param fileName 文件
	 * @param key 键值
	 * @return 布尔值，默认为true
	 */
	@SuppressWarnings("deprecation")
	public static  boolean getBooleanSharePre(Context ctx,String fileName, String key) {
		SharedPreferences sp = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		// A missing key reads as true, so an unset flag looks the same as one stored as true.
		boolean str = sp.getBoolean(key, true);
		return str;	
	}
	
	@SuppressWarnings("deprecation")
	public static  int getIntSharePre(Context ctx,String fileName, String key) {
		SharedPreferences sp = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		// A missing key reads as 0.
		int code = sp.getInt(key, 0);
		return code;
	}
	
	// 删除某个key的数据
	@SuppressWarnings("deprecation")
	public static boolean clearSharePre(Context ctx,String fileName, String key) {
		SharedPreferences sp = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.remove(key);
		// Returns commit's result, which is true when the removal was written.
		return edit.commit();
	}
	
	// 删除某个文件的数据
	@SuppressWarnings("deprecation")
	public static boolean clearSharePre(Context ctx,String fileName) {
		SharedPreferences sp = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		// Removes every key in the named file, not just one.
		return edit.clear().commit();
	}
	
	/**
	 * 保存员工信息
	 * 
	 * @param content 上下文
	 * @param staff 员工信息
	 */
	public static void setStaffInfo(Context content,String staff) {
		// Staff data uses its own fixed file and key, separate from the fileName-based helpers
		// above.
		SharedPreferences cmdmodel = content.getSharedPreferences("kku_llq",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = cmdmodel.edit();
		edit.putString("staff",staff);
		edit.commit();
	}

	public static String getStaffInfo(Context cxt) {
		SharedPreferences share = cxt.getSharedPreferences("kku_llq",
				Context.MODE_PRIVATE);
		// Unlike getStrSharePre, this returns null for a missing entry.
		return share.getString("staff", null);
	}
}
