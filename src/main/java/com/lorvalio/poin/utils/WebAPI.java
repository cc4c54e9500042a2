/*
 * Endpoint URL constants, each built by joining a path to DOMAIN. DOMAIN is read once from the
 * "poin.domain" system property when the class loads, with a default host.
 */
package com.lorvalio.poin.utils;

public class WebAPI {
	/**
	 * The constants below are computed from DOMAIN when the class loads, so setting the property
	 * after that changes none of them.
	 */
	public static final String DOMAIN = System.getProperty("poin.domain", "https://app.host.example");
	public static final String SHARE_DOMAIN = "http://share.host.example";
	
	public static final String USER_VERIFY_URL = DOMAIN + "/user/verify";// 自动登录
	public static final String LOGIN_URL = DOMAIN + "/user/login";//登录
	public static final String LOGOUT_URL = DOMAIN + "/user/logout";// 注销
	public static final String FORGET_URL = DOMAIN + "/user/forgot";// 忘记密码
	public static final String RESET_URL = DOMAIN + "/user/reset";// 重置密码
	public static final String PASSWORD_URL = DOMAIN + "/user/password";// 修改密码
	public static final String REGISTER_URL = DOMAIN + "/user/register";// 注册
	public static final String SEND_CODE_URL = DOMAIN + "/user/send";
	//积分详情
	public static final String INTEGRAL_DETAIL_URL = DOMAIN + "/user/point";
	
	
	
}
