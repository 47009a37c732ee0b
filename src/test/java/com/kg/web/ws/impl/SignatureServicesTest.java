/*
 * Tests the SOAP-side SignatureServiceImpl and DocumentSignatureServerImpl against seals made
 * through the TestApp helpers, and tests key-file sealing through TestApp actions. The tests share
 * TestApp's static seal type, and only the key-file test switches it to KEY. Each signature is
 * checked twice: once with the protected data it was made over, and once with altered data.
 */
package com.kg.web.ws.impl;

import static com.kg.utils.TestApp.DATA;
import static com.kg.utils.TestApp.action;
import static com.kg.utils.TestApp.param;
import static com.kg.utils.TestApp.seal;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.kg.core.beans.KgProtectedData;
import com.kg.core.beans.KgSealInfo;
import com.kg.core.beans.KgSignatureInfo;
import com.kg.services.sign.ISignManager.SealType;
import com.kg.utils.TestApp;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import net.sf.json.JSONObject;

import org.junit.After;
import org.junit.Test;

/**
 * The SOAP implementations, and key-file seals (SignType 0) through the actions and changPwd.
 */
public class SignatureServicesTest {
	private final SignatureServiceImpl service = new SignatureServiceImpl();

	/**
	 * Runs after every test so that a test which switched TestApp to key-file seals does not leave
	 * later tests signing with KEY.
	 */
	@After
	public void serverSeals() {
		TestApp.sealType(SealType.SERVER);
	}

	/**
	 * Builds a single protected field named amount; changing only its value is how the assertions
	 * tell intact data from altered data.
	 */
	static List<KgProtectedData> data(String value) {
		return Arrays.asList(new KgProtectedData("amount", "金额", value));
	}

	@Test
	public void runSignatureSealsAndIsChecked() throws Exception {
		KgSignatureInfo where = new KgSignatureInfo();
		where.setElemId("div1");
		Properties prop = new Properties();
		prop.setProperty("documentId", "soap");
		String signature = service.runSignature(param("K001", "123456", "合同章"), data("100"), where, prop);
		assertTrue(service.verifySign(signature, data("100")));
		// The same signature checked against amount 900 instead of 100 must fail.
		assertFalse(service.verifySign(signature, data("900")));
		// checkSignature gives null when nothing changed, and a list with one entry when the
		// single amount field differs.
		assertNull(service.checkSignature(signature, data("100")));
		assertEquals(1, service.checkSignature(signature, data("900")).size());
		// The first four bytes, 0x89 'P' 'N' 'G', are the PNG file signature, so the seal image
		// comes back as PNG data.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(service.getSignImg(signature, 0), 4));
		assertEquals("K001", service.getKey(signature, "KeySN"));
		assertEquals("div1", service.getDivId(signature));
		assertFalse(service.verifyCert(service.runCert(signature)).isError());
	}

	@Test(expected = IllegalArgumentException.class)
	public void serverChangPwdRefusesAWrongPassword() throws Exception {
		// Changing the password while giving a wrong current password must throw
		// IllegalArgumentException.
		service.changPwd(param("K001", "000000", "公章"), "222222");
	}

	@Test
	public void getSignaturesListsTheStoredSeals() throws Exception {
		seal("soaplist", "elemId", "e9");
		List<KgSealInfo> seals = new DocumentSignatureServerImpl().getSignatures("soaplist");
		assertEquals(1, seals.size());
		assertEquals("e9", seals.get(0).getElemId());
	}

	@Test
	public void keyFileSealsCertifyAndChangePassword() throws Exception {
		TestApp.sealType(SealType.KEY);
		TestApp.issueKey("K100", "111111");
		JSONObject keys = action("GetSignatureByKey", "keySN", "K100");
		// The key K100 issued above must list two signatures.
		assertEquals(2, keys.getJSONObject("properties").getJSONArray("signatures").size());
		String id = seal("key", "keySN", "K100", "keyPassword", "111111", "autoCert", "true");
		assertFalse(action("VerifyCert", "documentId", "key", "signatureId", id).getBoolean("error"));
		assertFalse(action("VerifySign", "documentId", "key", "signatureId", id, "protectedData", DATA).getBoolean("error"));

		service.changPwd(param("K100", "111111", "公章"), "222222");
		// After the change, the old password 111111 must be refused, so RunSignature reports an
		// error.
		assertTrue(action("RunSignature", "documentId", "key2", "keySN", "K100", "keyPassword", "111111",
				"protectedData", DATA).getBoolean("error"));
		// Sealing again with 222222 then uses the new password.
		seal("key2", "keySN", "K100", "keyPassword", "222222");
	}
}
