// Stand-in for Google's licensing library (not served here): AES with a key derived from the
// salt, the package name and the device id; reads a stored value back, and writes none.
package com.google.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator {
	byte[] mSalt;
	char[] mPassword;

	public AESObfuscator(byte[] pSalt, String pApplicationId, String pDeviceId) {
		mSalt = pSalt;
		mPassword = (pApplicationId + pDeviceId).toCharArray();
	}

	// The plain text is "key|value": a value obfuscated otherwise is refused.
	public String unobfuscate(String pObfuscated, String pKey) throws GeneralSecurityException {
		byte[] vKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
				.generateSecret(new PBEKeySpec(mPassword, mSalt, 1024, 256)).getEncoded();
		Cipher vCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		vCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(vKey, "AES"), new IvParameterSpec(new byte[16]));
		String vPlain = new String(vCipher.doFinal(Base64.decode(pObfuscated, Base64.DEFAULT)), StandardCharsets.UTF_8);
		if (!vPlain.startsWith(pKey + "|")) {
			throw new GeneralSecurityException("Not " + pKey);
		}
		return vPlain.substring(pKey.length() + 1);
	}
}
