/*
 * Checks the building blocks of a seal: encoding with a custom table, AES, a signature made
 * through SignatureServiceImpl from the server seal source and read back with KgSignatureSpi, its
 * summary, and a key file rewritten and read with KeySignManager.
 */
package com.kg.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.kg.commons.AES;
import com.kg.commons.KgCommonsError;
import com.kg.commons.KgException;
import com.kg.commons.utils.Base64Util;
import com.kg.core.beans.KgProtectedData;
import com.kg.core.beans.KgSignName;
import com.kg.core.beans.KgSignatureInfo;
import com.kg.lang.KgFileUtils;
import com.kg.services.base.beans.KgSignParam;
import com.kg.services.sign.ISignManager.SealType;
import com.kg.services.sign.impl.KeySignManager;
import com.kg.services.sign.impl.SignInfo;
import com.kg.utils.TestApp;
import com.kg.utils.KgWebProperties;
import com.kg.web.ws.impl.SignatureServiceImpl;

import java.security.Security;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the seals rest on: table Base64, AES, the signature string, its summary, key files and passwords.
 */
public class SignatureRulesTest {
	/**
	 * Used both as the Base64 alphabet and as summary input; the same text is the first table
	 * issueKey writes.
	 */
	static final String TABLE = "FxCzwibZtqH2U9TmBcfkerVI0NyO3onEh7XLAlWgPRJQ5Yja48vG6D1/p=sdMSKu+";

	@BeforeClass
	public static void serverSeals() {
		// Runs first; loading TestApp here starts the server process and points the settings at
		// the temporary folder.
		TestApp.sealType(SealType.SERVER);
	}

	@Test
	public void base64TableAndAesRoundTrip() throws Exception {
		byte[] data = "印章 seal?".getBytes("GBK");
		String encoded = Base64Util.encode(data, "GBK", TABLE);
		// The table must give a text different from standard Base64, yet decode back to the same
		// GBK bytes.
		assertNotEquals(java.util.Base64.getEncoder().encodeToString(data), encoded);
		assertArrayEquals(data, Base64Util.decode(encoded, "GBK", TABLE));

		// BouncyCastle is registered before AES is used; decrypt returns bytes, which are read
		// back as GBK.
		Security.addProvider(new BouncyCastleProvider());
		String text = "UNITINFO=单位\r\nStorage0=0;";
		assertEquals(text, new String(AES.decrypt(AES.encrypt(text, AES.PATTERN), AES.PATTERN), "GBK"));
	}

	@Test
	public void signatureStringReadsBackAndSummaryFollowsData() throws Exception {
		List<KgProtectedData> data = Arrays.asList(new KgProtectedData("amount", "金额", "100"));
		String signature = new SignatureServiceImpl().runSignature(TestApp.param("K001", "123456", "公章"), data, new KgSignatureInfo(), null);

		KgSignatureSpi spi = KgSignatureSpi.create(signature);
		// A property added after signing must survive complete() and a fresh parse, while the key
		// serial from the signing call is still read back.
		spi.SetProp(KgSignName.EXTPARAM, "added");
		KgSignatureSpi read = KgSignatureSpi.create(spi.complete());
		assertEquals("added", read.get(KgSignName.EXTPARAM));
		assertEquals("K001", read.get(KgSignName.KEYSN));
		assertTrue(read.verifySign(data, null));
		// Changing the value from 100 to 101 must fail verification.
		assertFalse(read.verifySign(Arrays.asList(new KgProtectedData("amount", "金额", "101")), null));

		String summary = AKgSignature.getSummary(TABLE, "100", "GBK");
		// The summary is the same for equal input and changes with the value.
		assertEquals(summary, AKgSignature.getSummary(TABLE, "100", "GBK"));
		assertNotEquals(summary, AKgSignature.getSummary(TABLE, "101", "GBK"));
	}

	@Test
	public void keyFileReadsAfterRewriteAndRefusesBadPasswords() throws Exception {
		TestApp.issueKey("K200", "abcdef");
		String keyUrl = KgWebProperties.getKeyPath("K200");
		KeySignManager manager = new KeySignManager();
		KgSignParam param = new KgSignParam().setWithIndexByKey(keyUrl, "abcdef", 1);
		// Index 1 is the second seal that issueKey wrote.
		SignInfo second = manager.loadSignInfo(param);
		// rewritten shorter, with one seal only: no old bytes may remain behind
		second.setSignPwd("abcdef");
		KgFileUtils.saveSignInfos(Arrays.asList(second), "GBK");
		assertEquals(1, manager.getSignInfos(param).size());
		// With one seal left, index 0 now holds the former second seal.
		assertEquals("合同章", manager.loadSignInfo(new KgSignParam().setWithIndexByKey(keyUrl, "abcdef", 0)).getSignName());

		for (String wrong : new String[] { "", "abcdeg" }) {
			try {
				// An empty password, and one that differs only in its last character, must both be
				// refused with SYSTEM_PWD_ERROR.
				manager.validatePwd(new KgSignParam().setWithIndexByKey(keyUrl, wrong, 0));
				fail("password [" + wrong + "] accepted");
			} catch (KgException e) {
				assertTrue(e.getErrors().contains(KgCommonsError.SYSTEM_PWD_ERROR));
			}
		}
	}
}
