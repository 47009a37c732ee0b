/*
 * Stores signatures in one table through plain JDBC. Every call opens a new connection from the
 * store.jdbc.* properties and closes it with try-with-resources. init creates the HTML_SIGNATURE
 * table if it does not exist, and the save, update, get and remove methods map HtmlSignature
 * fields to its three columns by position. Certificate work is handed to an ICertSignature that
 * NoProxyKgFactory picks from the configured implementation name.
 */
package com.kg.service;

import com.kg.commons.factory.NoProxyKgFactory;
import com.kg.commons.KgXmlProperties;
import com.kg.lang.KgStringUtils;
import com.kg.services.cert.CertType;
import com.kg.services.cert.ICertSignature;
import com.kg.services.cert.beans.KgCertificate;
import com.kg.utils.KgWebProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 以JDBC保存签章(HtmlSignature)，连接由store.jdbc.url、store.jdbc.user、store.jdbc.password设置
 */
public class JdbcPhoneSignatureServer extends APhoneSignatureServer {
	/**
	 * The column order here must match the indexes read in query and the parameter order in save.
	 */
	private static final String COLUMNS = "SIGNATURE_ID, DOCUMENT_ID, SIGNATURE";

	@Override
	public void init(ServletContext context) {
		try (Connection conn = connect(); Statement st = conn.createStatement()) {
			// IF NOT EXISTS lets repeated startups run this without error, though the database
			// must accept that syntax. SIGNATURE_ID alone is the primary key, so an id is unique
			// across all documents.
			st.executeUpdate("CREATE TABLE IF NOT EXISTS HTML_SIGNATURE (SIGNATURE_ID VARCHAR(64) PRIMARY KEY, "
					+ "DOCUMENT_ID VARCHAR(255) NOT NULL, SIGNATURE CLOB NOT NULL)");
		} catch (SQLException e) {
			// Any SQL failure stops initialization with an unchecked exception.
			throw new IllegalStateException("signature store", e);
		}
	}

	/**
	 * A subclass can override this to supply connections another way. Each call reads the three
	 * properties again.
	 */
	protected Connection connect() throws SQLException {
		return DriverManager.getConnection(KgWebProperties.get("store.jdbc.url"),
				KgWebProperties.get("store.jdbc.user"), KgWebProperties.get("store.jdbc.password"));
	}

	@Override
	public ICertSignature getCertSignature(HttpServletRequest request, HttpServletResponse response) {
		// A blank setting means no signer is configured. Otherwise the trimmed value must exactly
		// match a CertType name such as KEY, or valueOf throws IllegalArgumentException.
		String type = KgWebProperties.get(KgWebProperties.CERTIFICATE_IMPLEMENT);
		if (KgStringUtils.isBlank(type)) {
			return null;
		}
		return NoProxyKgFactory.getManager(ICertSignature.class, CertType.valueOf(type.trim()));
	}

	@Override
	public boolean save(HtmlSignature htmlSignature, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// A single signature goes through the batch path as a one-element list.
		return save(Arrays.asList(htmlSignature), request, response);
	}

	@Override
	public boolean save(List<HtmlSignature> htmlSignatures, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		try (Connection conn = connect();
				PreparedStatement ps = conn.prepareStatement("INSERT INTO HTML_SIGNATURE (" + COLUMNS + ") VALUES (?, ?, ?)")) {
			// Autocommit is off so all rows of the batch become visible together at commit. A
			// duplicate SIGNATURE_ID violates the primary key, and the exception skips the commit.
			conn.setAutoCommit(false);
			for (HtmlSignature hs : htmlSignatures) {
				ps.setString(1, hs.getSignatureId());
				ps.setString(2, hs.getDocumentId());
				ps.setString(3, hs.getSignature());
				ps.addBatch();
			}
			ps.executeBatch();
			conn.commit();
			return true;
		}
	}

	@Override
	public boolean update(HtmlSignature htmlSignature, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// Only the signature text changes, and the row must match both the document id and the
		// signature id. The method returns true when at least one row was updated.
		return execute("UPDATE HTML_SIGNATURE SET SIGNATURE = ? WHERE DOCUMENT_ID = ? AND SIGNATURE_ID = ?",
				htmlSignature.getSignature(), htmlSignature.getDocumentId(), htmlSignature.getSignatureId()) > 0;
	}

	@Override
	public List<HtmlSignature> getSignatures(String documentId, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return query("SELECT " + COLUMNS + " FROM HTML_SIGNATURE WHERE DOCUMENT_ID = ?", documentId);
	}

	@Override
	public List<HtmlSignature> getSignatures(String documentId, String[] signatureIds, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Loads the document's signatures once and picks the requested ids from memory, in the
		// order of signatureIds. Unknown ids are skipped, and a repeated id appears twice.
		Map<String, HtmlSignature> byId = new HashMap<String, HtmlSignature>();
		for (HtmlSignature hs : getSignatures(documentId, request, response)) {
			byId.put(hs.getSignatureId(), hs);
		}
		List<HtmlSignature> list = new ArrayList<HtmlSignature>();
		for (String signatureId : signatureIds) {
			HtmlSignature hs = byId.get(signatureId);
			if (hs != null) {
				list.add(hs);
			}
		}
		return list;
	}

	@Override
	public HtmlSignature getSignature(String documentId, String signatureId, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		List<HtmlSignature> list = query("SELECT " + COLUMNS
				+ " FROM HTML_SIGNATURE WHERE DOCUMENT_ID = ? AND SIGNATURE_ID = ?", documentId, signatureId);
		// SIGNATURE_ID is the primary key, so at most one row can match; no match gives null.
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public boolean removeSignatureBySignatureId(String documentId, String signatureId, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return execute("DELETE FROM HTML_SIGNATURE WHERE DOCUMENT_ID = ? AND SIGNATURE_ID = ?", documentId,
				signatureId) > 0;
	}

	@Override
	public boolean removeSignatures(String documentId, String[] signatureIds, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		boolean removed = false;
		for (String signatureId : signatureIds) {
			// Each id is deleted in its own call and connection. Because |= does not
			// short-circuit, every id is still tried after a success, and the result is true if
			// any row was removed.
			removed |= removeSignatureBySignatureId(documentId, signatureId, request, response);
		}
		return removed;
	}

	@Override
	public boolean removeAllSignatureByDocumentId(String documentId, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Returns true if any row of the document was removed.
		return execute("DELETE FROM HTML_SIGNATURE WHERE DOCUMENT_ID = ?", documentId) > 0;
	}

	/**
	 * 用配置的证书签名方式(缺省为密钥证书)对印章名称签名，得到该密钥的证书
	 */
	@Override
	public KgCertificate getCertificate(String keyUrl, String keySn, String password, String signName,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		ICertSignature certSignature = getCertSignature(request, response);
		if (certSignature == null) {
			// Falls back to the KEY signer when no implementation is configured.
			certSignature = NoProxyKgFactory.getManager(ICertSignature.class, CertType.KEY);
		}
		Map<String, String> extParam = new HashMap<String, String>();
		extParam.put("KEYSN", keySn);
		extParam.put("URL", keyUrl);
		// The path is the key serial's certificate path from KgXmlProperties with .pfx appended.
		extParam.put("CERTPATH", KgXmlProperties.getCertPath(keySn) + ".pfx");
		extParam.put("CERTPWD", password);
		// The sign name is the data to sign, and these four entries are the signer's parameters.
		return certSignature.sign(signName, extParam);
	}

	/**
	 * Binds every value as a string, starting at parameter 1, and returns the update count.
	 */
	private int execute(String sql, String... values) throws SQLException {
		try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setString(i + 1, values[i]);
			}
			return ps.executeUpdate();
		}
	}

	/**
	 * Builds one HtmlSignature per row by column position, matching COLUMNS. No match gives an
	 * empty list, never null.
	 */
	private List<HtmlSignature> query(String sql, String... values) throws SQLException {
		List<HtmlSignature> list = new ArrayList<HtmlSignature>();
		try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setString(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					HtmlSignature hs = new HtmlSignature();
					hs.setSignatureId(rs.getString(1));
					hs.setDocumentId(rs.getString(2));
					hs.setSignature(rs.getString(3));
					list.add(hs);
				}
			}
		}
		return list;
	}
}
