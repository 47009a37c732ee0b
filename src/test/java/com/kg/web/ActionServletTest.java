/*
 * Runs the page's actions end to end through TestApp. Each test seals under its own document id,
 * so stored records do not mix across tests, and reads results back through further actions or
 * straight from a new JdbcPhoneSignatureServer on the same H2 store. Settings and seal type are
 * shared statics, so tests that change them put them back.
 */
package com.kg.web;

import static com.kg.utils.TestApp.action;
import static com.kg.utils.TestApp.DATA;
import static com.kg.utils.TestApp.call;
import static com.kg.utils.TestApp.seal;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.kg.core.KgSignatureSpi;
import com.kg.core.beans.KgSignName;
import com.kg.service.JdbcPhoneSignatureServer;
import com.kg.services.sign.ISignManager.SealType;
import com.kg.utils.TestApp;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;

import net.sf.json.JSONObject;

import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Test;

/**
 * The page's actions through ActionServlet, the H2 store and the signature server stand-in.
 */
public class ActionServletTest {
	/**
	 * Same as DATA except for encodeValue, so verification against it must fail.
	 */
	static final String CHANGED = "[{\"fieldName\":\"amount\",\"fieldDesc\":\"金额\",\"encodeValue\":\"OTAw\"}]";

	@After
	public void serverSeals() {
		// gaserverSealsAreListedAndUsed switches to GASERVER; resetting after each test keeps the
		// others on SERVER.
		TestApp.sealType(SealType.SERVER);
	}

	/** What GetSignInfo shows of one seal: its "signatures" and "certificates" */
	static JSONObject info(String documentId, String signatureId) throws Exception {
		// GetSignInfo takes the seal as "document;<documentId>;<signatureId>", and its properties
		// hold both arrays.
		return action("GetSignInfo", "signatures", "document;" + documentId + ";" + signatureId).getJSONObject("properties");
	}

	static JSONObject certificate(String documentId, String signatureId) throws Exception {
		// Each helper takes element 0, since only one seal is asked for.
		return info(documentId, signatureId).getJSONArray("certificates").getJSONObject(0);
	}

	static JSONObject shown(String documentId, String signatureId) throws Exception {
		return info(documentId, signatureId).getJSONArray("signatures").getJSONObject(0);
	}

	@Test
	public void serverSealIsListedStoredAndCounted() throws Exception {
		// Seal 0 of K001 is the one named 公章.
		JSONObject keys = action("GetSignatureByKey", "keySN", "K001");
		assertEquals("公章", keys.getJSONObject("properties").getJSONArray("signatures").getJSONObject(0).get("signName"));
		String id = seal("list");
		JSONObject listed = action("GetSignaturesByDocument", "documentId", "list");
		assertTrue(listed.toString().contains(id));
		// Exactly one record exists for this document, so the listing and the count see only this
		// test's seal.
		assertEquals(1, action("GetCountByDocument", "documentId", "list").getJSONObject("properties").getInt("count"));
		// a store opened anew, as after a restart, still holds it
		assertEquals(id, new JdbcPhoneSignatureServer().getSignatures("list", null, null).get(0).getSignatureId());
	}

	@Test
	public void extensionValuesAreStoredAsSent() throws Exception {
		// A comma and non-ASCII text inside a value must come back unchanged; EXTPARAM1 is sent,
		// but only EXTPARAM and EXTPARAM2 are checked.
		String id = seal("ext", "EXTPARAM", "甲, 乙", "EXTPARAM1", "b", "EXTPARAM2", "c");
		JSONObject seal = shown("ext", id);
		assertEquals("甲, 乙", seal.getString("extParam"));
		assertEquals("c", seal.getString("extParam2"));
	}

	@Test
	public void utf8SettingIsKeptInTheSeal() throws Exception {
		// The setting is shared, so it is switched back in finally, even when an assertion fails.
		TestApp.setting("signature.UTF8", "true");
		try {
			String id = seal("utf8");
			String stored = new JdbcPhoneSignatureServer().getSignatures("utf8", null, null).get(0).getSignature();
			// The stored signature string itself records UTF8CODE 1, and the shown seal name still
			// reads correctly.
			assertEquals("1", KgSignatureSpi.create(stored).get(KgSignName.UTF8CODE));
			assertEquals("公章", shown("utf8", id).getString("signName"));
		} finally {
			TestApp.setting("signature.UTF8", "false");
		}
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		// 654321 is not the 123456 that seal uses for K001.
		JSONObject answer = action("RunSignature", "documentId", "pw", "keySN", "K001", "keyPassword", "654321",
				"protectedData", DATA);
		assertTrue(answer.getBoolean("error"));
		assertTrue(answer.getString("errorMsg").contains("密码错误"));
		// A refused seal leaves nothing stored.
		assertEquals(0, action("GetCountByDocument", "documentId", "pw").getJSONObject("properties").getInt("count"));
	}

	@Test
	public void certifiedSealVerifiesUntilDataChange() throws Exception {
		// autoCert makes the seal certified at once, shown as signed "true".
		String id = seal("cert", "autoCert", "true");
		assertEquals("true", certificate("cert", id).getString("signed"));
		assertFalse(action("VerifyCert", "documentId", "cert", "signatureId", id).getBoolean("error"));
		assertFalse(action("VerifySign", "documentId", "cert", "signatureId", id, "protectedData", DATA).getBoolean("error"));
		// CHANGED alters the protected value, so the check reports an error.
		assertTrue(action("VerifySign", "documentId", "cert", "signatureId", id, "protectedData", CHANGED).getBoolean("error"));
	}

	@Test
	public void runCertSignsAStoredSeal() throws Exception {
		String id = seal("runcert");
		// Without autoCert the stored seal starts unsigned; RunCert signs the stored record in
		// place.
		assertEquals("false", certificate("runcert", id).getString("signed"));
		assertFalse(action("RunCert", "documentId", "runcert", "signatureId", id).getBoolean("error"));
		assertEquals("true", certificate("runcert", id).getString("signed"));
		assertFalse(action("VerifyCert", "documentId", "runcert", "signatureId", id).getBoolean("error"));
	}

	@Test
	public void getSignImgAnswersPng() throws Exception {
		String id = seal("img");
		byte[] png = call("GetSignImg", "documentId", "img", "signatureId", id, "signatureTime", "MA==");
		// The first four bytes must be the PNG signature.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
		// a seal with text but no time, drawn the plain way at the lower left
		String prop = Base64.getEncoder().encodeToString("SignText=abc,IdeaPostion=1".getBytes(StandardCharsets.UTF_8));
		// prop carries Base64 of comma-separated name=value pairs, and removeprop lists the names
		// to drop.
		assertFalse(action("UpdateProp", "documentId", "img", "signatureId", id, "prop", prop, "removeprop",
				"enhance,NowTime,TimeFormat").getBoolean("error"));
		png = call("GetSignImg", "documentId", "img", "signatureId", id, "signatureTime", "MA==");
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
	}

	@Test
	public void updatePropChangesAndRemovesStoredProperties() throws Exception {
		String id = seal("prop", "EXTPARAM", "old");
		String prop = Base64.getEncoder().encodeToString("ExtParam=new,SignatureOrder=5".getBytes(StandardCharsets.UTF_8));
		assertFalse(action("UpdateProp", "documentId", "prop", "signatureId", id, "prop", prop, "removeprop", "ImgWidth")
				.getBoolean("error"));
		JSONObject seal = shown("prop", id);
		assertEquals("new", seal.getString("extParam"));
		assertEquals("5", seal.getString("signatureOrder"));
		// A removed property is shown as an empty string.
		assertEquals("", seal.getString("imgWidth"));
		// nothing to remove
		prop = Base64.getEncoder().encodeToString("ExtParam=newer".getBytes(StandardCharsets.UTF_8));
		// removeprop may be left out.
		assertFalse(action("UpdateProp", "documentId", "prop", "signatureId", id, "prop", prop).getBoolean("error"));
		assertEquals("newer", shown("prop", id).getString("extParam"));
	}

	@Test
	public void clientSignedDataKeepsItsCertificate() throws Exception {
		// issueKey writes T001.pfx into KEY_DIR. The alias is read as t001 because Java's PKCS12
		// keystore matches aliases regardless of case.
		TestApp.issueKey("T001", "111111");
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(TestApp.KEY_DIR, "T001.pfx"))) {
			store.load(in, "<CERT_PASSWORD>".toCharArray());
		}
		String cert = Hex.toHexString(store.getCertificate("t001").getEncoded());
		// The page supplies the certificate and the signed bytes as hex, and the seal must keep
		// that certificate as it was sent.
		String id = seal("third", "certdata", cert, "signdata", Hex.toHexString(new byte[] { 1, 2, 3 }));
		JSONObject shown = certificate("third", id);
		// CN=T001 comes from the -dname that keytool was given.
		assertEquals("CN=T001", shown.getString("subjectDN"));
		assertEquals(cert, shown.getString("certdata"));
	}

	@Test
	public void imgvalueSealsWithoutSealSource() throws Exception {
		// The imgvalue starts with its own 65-character table, followed by the picture encoded
		// with that table. The empty keySN and keyPassword override seal's defaults.
		String table = "=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		String image = com.kg.commons.utils.Base64Util.encode(Files.readAllBytes(Paths.get("stubs", "seal.png")), "GBK", table);
		String id = seal("imgvalue", "keySN", "", "keyPassword", "", "imgvalue", table + image, "signVal", "手签");
		byte[] png = call("GetSignImg", "documentId", "imgvalue", "signatureId", id, "signatureTime", "MA==");
		// Byte 1 of a PNG is 'P'.
		assertEquals('P', png[1]);
	}

	@Test
	public void gaserverSealsAreListedAndUsed() throws Exception {
		TestApp.sealType(SealType.GASERVER);
		JSONObject keys = action("GetSignatureByKey", "keySN", "K001");
		// In GASERVER mode K001 lists two seals, and signindex 1 picks the one named 合同章.
		assertEquals(2, keys.getJSONObject("properties").getJSONArray("signatures").size());
		String id = seal("ga", "signindex", "1", "autoCert", "true");
		assertTrue(action("GetSignaturesByDocument", "documentId", "ga").toString().contains("合同章"));
		assertFalse(action("VerifyCert", "documentId", "ga", "signatureId", id).getBoolean("error"));
	}

	@Test
	public void unknownActionAnswersError() throws Exception {
		// No class com.kg.web.action.NoSuchAction exists, so the servlet answers with an error.
		assertTrue(action("NoSuch").getBoolean("error"));
	}

	@Test
	public void licenceOfAnotherMachineIsRefused() throws Exception {
		String licPath = System.getProperty("isignature.lic.pdf");
		File dir = Files.createTempDirectory(TestApp.DIR.toPath(), "lic").toFile();
		// A licence file from another machine is put in a fresh folder, and the licence path is
		// pointed at it; the old value is restored in finally.
		Files.write(new File(dir, "iPdf.lic").toPath(), "another machine".getBytes(StandardCharsets.UTF_8));
		System.setProperty("isignature.lic.pdf", dir.getPath());
		try {
			JSONObject answer = action("GetCountByDocument", "documentId", "lic");
			// refused, and the action did not run (on Linux the check itself fails: no sun.cpu.isalist)
			assertTrue(answer.getBoolean("error"));
			// properties is JSONNull because an error answer carries no result map.
			assertTrue(answer.get("properties") instanceof net.sf.json.JSONNull);
		} finally {
			System.setProperty("isignature.lic.pdf", licPath);
		}
	}
}
