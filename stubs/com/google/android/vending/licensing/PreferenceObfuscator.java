// Stand-in for Google's licensing library (not served here): reads obfuscated preferences.
package com.google.android.vending.licensing;

import android.content.SharedPreferences;

public class PreferenceObfuscator {
	SharedPreferences mPreferences;
	AESObfuscator mObfuscator;

	public PreferenceObfuscator(SharedPreferences pPreferences, AESObfuscator pObfuscator) {
		mPreferences = pPreferences;
		mObfuscator = pObfuscator;
	}

	// The default when the key is missing or its value can't be read back with this obfuscator.
	public String getString(String pKey, String pDefValue) {
		String vValue = mPreferences.getString(pKey, null);
		if (vValue == null) {
			return pDefValue;
		}
		try {
			return mObfuscator.unobfuscate(vValue, pKey);
		} catch (Exception e) {
			return pDefValue;
		}
	}
}
