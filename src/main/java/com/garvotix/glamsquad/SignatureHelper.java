/*
 * Builds a string that identifies the app's signing certificates. It reads this package's
 * signatures through the package manager and joins the lowercase hex MD5 of each with commas.
 */
package com.garvotix.glamsquad;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureHelper {
	public static String md5(byte[] bytes) {
        MessageDigest algorithm;
		try {
			algorithm = MessageDigest.getInstance("MD5");
		} catch(NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
        algorithm.update(bytes);
        byte[] messageDigest = algorithm.digest();
        StringBuilder hexString = new StringBuilder();
        for (byte aMessageDigest : messageDigest) {
            // Adding 0x100 forces three hex digits, and dropping the first keeps a zero-padded
            // pair: byte 0x0A gives 266, then "10a", then "0a".
            hexString.append(Integer.toString((aMessageDigest & 0xFF) + 0x100, 16).substring(1));
        }
        return hexString.toString();
    }
	
	private static String getSignatureHash(Signature[] signatures) {
		StringBuilder sb = new StringBuilder();
		for(Signature s : signatures) {
			// Commas go only between entries, so one signature gives a bare 32-character hash and
			// an empty array gives "".
			if(sb.length() > 0)
				sb.append(",");
			sb.append(SignatureHelper.md5(s.toByteArray()));
		}
		return sb.toString();
	}
	
	public static String getSignatureHash(Context context) {
		PackageInfo pi = SignatureHelper.getPackageInfo(context, PackageManager.GET_SIGNATURES);
		// Null when the package manager reports this package name as not found.
		if(pi == null) return null;
		return SignatureHelper.getSignatureHash(pi.signatures);
	}
	
	public static PackageInfo getPackageInfo(Context context, int flags) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
		} catch(PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
