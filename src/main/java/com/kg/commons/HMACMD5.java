/*
 * Computes HMAC-MD5 over data with the given key and returns the raw 16-byte tag.
 */
package com.kg.commons;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-MD5摘要
 */
public class HMACMD5 {

	public static byte[] getHmacMd5Bytes(byte[] key, byte[] data) throws NoSuchAlgorithmException {
		Mac mac = Mac.getInstance("HmacMD5");
		try {
			mac.init(new SecretKeySpec(key, "HmacMD5"));
		} catch (InvalidKeyException e) {
			// A rejected key is rethrown as an unchecked KgException with the system error code,
			// so only an unknown algorithm stays a checked exception.
			throw new KgException(e, KgCommonsError.SYSTEM_ERROR);
		}
		return mac.doFinal(data);
	}
}
