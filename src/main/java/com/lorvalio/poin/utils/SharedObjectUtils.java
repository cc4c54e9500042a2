/*
 * Persists one UserInfo in the device_data preferences file. The object is Java-serialized, the
 * bytes are Base64-encoded, and the text is stored under userData. getDeviceData reverses those
 * steps, and clearSharePre removes the entry.
 */
package com.lorvalio.poin.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorvalio.poin.model.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.codec.binary.Base64;

public class SharedObjectUtils {
	
	private SharedPreferences shared;
	private Context context;
   public SharedObjectUtils (Context context){
	    this.context = context;
		shared = context.getSharedPreferences("device_data", Context.MODE_PRIVATE);
   }
   
	public void saveDeviceData(UserInfo userInfo) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos;
		try {
			oos = new ObjectOutputStream(baos);
			oos.writeObject(userInfo);
			String userBase64 = new String(Base64.encodeBase64(baos
					.toByteArray()));
			SharedPreferences.Editor editor = shared.edit();
			editor.putString("userData", userBase64);
			// Any failure while serializing is caught and printed before the editor is touched, so
			// the stored value stays as it was.
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public UserInfo getDeviceData() {
		UserInfo device = null;
		try {   // 加载用户信息
			String userBase64 = shared.getString("userData",
					null);
			// With no saved entry, getString returns null and getBytes throws
			// NullPointerException, which the catch absorbs, so the method returns null. A corrupt
			// or incompatible entry also yields null.
			byte[] base64 = Base64.decodeBase64(userBase64.getBytes());
			ByteArrayInputStream bais = new ByteArrayInputStream(base64);
			ObjectInputStream bis = new ObjectInputStream(bais);
			device = (UserInfo) bis.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return device;
	}

	public boolean clearSharePre() {
		SharedPreferences.Editor editor = shared.edit();
		editor.remove("userData");
		return editor.commit();
	}
}
