/*
 * Static helpers for the app: byte counts become short size strings, a package name is checked
 * against the installed apps through PackageManager, image ids and share ids become URLs under the
 * WebAPI domains, screen metrics are copied into Setting's static fields, and analytics events are
 * sent to MobclickAgent. The methods do not call each other; the only shared state is the
 * formatter and the Setting fields written by setBaseInfo.
 */
package com.lorvalio.poin.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Utils {
	public static final int KB_2_BYTE = 1024; //因为千字节在网络传输中一般被当作1000来算 需要的时候自行用1000来替换
	public static final int MB_2_BYTE = 1024 * 1024 ;
	
	/**
	 * Shared static formatter that keeps at most two decimals and drops trailing zeros, so 1.50
	 * prints as "1.5" and 2.00 as "2".
	 */
	static final DecimalFormat DOUBLE_DECIMAL_FORMAT=new DecimalFormat("0.##");

	/**
	 * 格式化资源大小
	 * @param size 
	 * @return
	 */
	public static  CharSequence getAppSize(long size){
		// Picks the largest unit the size reaches. For example, 1572864 becomes "1.5M", 1536
		// becomes "1.5K" and 500 becomes "500B"; zero or negative sizes become "0M".
		return	 size <= 0 ? "0M" :  size >= MB_2_BYTE ? new StringBuilder(16).append(DOUBLE_DECIMAL_FORMAT
				.format((double) size / MB_2_BYTE)).append("M") :
					size >= KB_2_BYTE ? new StringBuilder(16).append(DOUBLE_DECIMAL_FORMAT.format((double) size / KB_2_BYTE)).append("K") :
						new  StringBuilder(String.valueOf(size)).append("B").toString();
	}
	
	/** 
	 * 将Kb字节转换为M字节，保留小数点后一位 
	 *  
	 * @param kbSize 
	 * @return 
	 */  
	public static String getMB(long kbSize) {

		// Example: 1536 gives 1.5 and so "1.5MB", while 1000 gives 0.9765625, which rounds half up
		// to "1.0MB". The double goes through String.valueOf so that BigDecimal rounds its decimal
		// text and not its binary expansion.
		double dd = kbSize/1024.00;
		String ddString = String.valueOf(dd);
		BigDecimal b2 = new BigDecimal(ddString).setScale(1,BigDecimal.ROUND_HALF_UP);
		ddString = String.valueOf(b2.toString());
	
		StringBuilder stringBuilder = new StringBuilder(ddString);
		stringBuilder.append("MB");

		return stringBuilder.toString();
	}

	/**
	 * 检查是否安装某个包名的APK
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static boolean isInstallAPK(Context context, String packageName) {
		// Null or empty names return false without a lookup. For any other name, a single lookup
		// is done; NameNotFoundException means the app is not installed.
		boolean installed = false;
		if (packageName != null && !"".equals(packageName)) {
	    	try {
				ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES); 
				if(info.packageName.equals(packageName)){
					installed = true;
				}
			} catch (PackageManager.NameNotFoundException e) {
				installed = false;
			}
		}
		return installed;
    }
	/**
	 * 检查是否安装某个包名的APK
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static boolean isAvilible(Context context, String packageName){
		//获取packagemanager
		final PackageManager packageManager = context.getPackageManager();
		//获取所有已安装程序的包信息
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		//用于存储所有已安装程序的包名
		List<String> pName = new ArrayList<String>();
		//从pinfo中将包名字逐一取出，压入pName list中
		if(pinfo != null){
			// Unlike isInstallAPK, this copies every installed package name into a list and then
			// searches it, so the cost grows with the number of installed apps.
			for(int i = 0; i < pinfo.size(); i++){
				//QQ:com.tencent.mobileqq 
				//百度:com.baidu.BaiduMap
				String pn = pinfo.get(i).packageName;
				pName.add(pn);
			}
		}
		//判断pName中是否有目标程序的包名，有TRUE，没有FALSE
		return pName.contains(packageName);
	}
	
	/**
	 * 将图片文件ID转换为图片 URL
	 * @param _id
	 * @param width
	 * @param height
	 * @return
	 */
	public static String convertFileUrlById(String _id,int width,int height){
		// A null id maps to a fixed storage path. Only when both sizes are 0 is the size suffix
		// left off; ("abc", 200, 0) still gives "/storage/abc/200/0".
		if(_id == null)
			return WebAPI.DOMAIN + "/storage/111111";
		else{
			if(width == 0 && height == 0)
				return WebAPI.DOMAIN + "/storage/"+_id;
			else
				return WebAPI.DOMAIN + "/storage/"+_id+"/"+width+"/"+height;
		}
	}
	
	/**
	 * 得到分享链接
	 * @param c_id 分类ID，采风ID，
	 * @param u_id 用户ID
	 * @return
	 */
	public static String convertShareUrlById(String c_id,String u_id){
		// A null or empty u_id leaves off the "?id=" query. c_id is joined as it is, so a null
		// c_id appears as "null" in the URL.
		if(!TextUtils.isEmpty(u_id))
			return WebAPI.SHARE_DOMAIN + "/topic/"+c_id+"/?id="+u_id;
		else
			return WebAPI.SHARE_DOMAIN + "/topic/"+c_id;
	}
	
	/**
	 * Until this runs, Setting.disH, disW and disD do not reflect the screen. It needs an Activity
	 * whose window manager is available.
	 */
	public static void setBaseInfo(Activity m){
		DisplayMetrics displaysMetrics =	new DisplayMetrics();
		m.getWindowManager().getDefaultDisplay().getMetrics(displaysMetrics);
		Setting.disH = displaysMetrics.heightPixels;
		Setting.disW = displaysMetrics.widthPixels;
		Setting.disD = displaysMetrics.density;
	}
	
	/**
	 * Writes the "__ct__" entry into the caller's own map before sending it, so the map changes
	 * for the caller and a null map fails here.
	 */
	public static void onEvent(Context context, String id, HashMap<String,String> map,long ct){
		map.put("__ct__", String.valueOf(ct));
		MobclickAgent.onEvent(context, id, map);
	}
}
