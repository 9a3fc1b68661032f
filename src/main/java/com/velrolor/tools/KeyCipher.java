/*
 * AES encryption of strings with a caller-supplied key. encrypt returns the ciphertext of the
 * UTF-8 bytes as Base64 without line breaks, and decrypt reverses it. getKeyFile makes sure a file
 * holding a serialized generated key exists. Any failure is rethrown as IllegalStateException.
 */
package com.velrolor.tools;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * 用保存的密钥加解密字符串 (AES)
 */
public class KeyCipher {

	public static String encrypt(SecretKey key, String text) {
		try {
			// The bare "AES" name takes the provider's default mode and padding, so both
			// directions must resolve it the same way.
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decrypt(SecretKey key, String text) {
		try {
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** 密钥文件，不存在时生成新密钥写入 */
	public static File getKeyFile(Context context) {
		File file = new File(context.getFilesDir(), "secret.key");
		// An existing file is returned without being read. A new file holds the key in Java
		// serialization form, to be read back with ObjectInputStream.
		if (!file.exists()) {
			try {
				ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
				out.writeObject(KeyGenerator.getInstance("AES").generateKey());
				out.close();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return file;
	}
}
