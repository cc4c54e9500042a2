package com.lorvalio.poin.utils;

public class InputCheckUtil {

	/**
	 * A password is 6 to 16 letters or digits.
	 */
	public static boolean isPwd(String pwd) {
		return pwd != null && pwd.matches("[a-zA-Z0-9]{6,16}");
	}
}
