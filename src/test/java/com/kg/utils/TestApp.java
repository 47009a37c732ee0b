/*
 * Shared set-up for the tests. Its static blocks run in textual order on first use: they make a
 * temporary folder, start the signature server from stubs/ as a separate Java process on a free
 * port, and write its address, an H2 store and the key folders into the app settings. Only then do
 * they initialise one ActionServlet with proxy servlet objects. Settings and seal type are static,
 * so every test in the JVM shares them.
 */
package com.kg.utils;

import static org.junit.Assert.assertFalse;

import com.kg.lang.KgFileUtils;
import com.kg.services.base.beans.KgSignParam;
import com.kg.services.sign.ISignManager;
import com.kg.services.sign.impl.SignInfo;
import com.kg.web.ActionServlet;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

/**
 * Test set-up: the app's settings pointed at a temporary folder (H2 store, key files) and at the
 * signature server stand-in from stubs/, started on a free port; requests run through ActionServlet.
 */
public class TestApp extends KgWebProperties {
	/**
	 * Temporary root holding keys/, server/ and the H2 store; KEY_DIR is where key files and .pfx
	 * certificates go.
	 */
	public static final File DIR;
	public static final String KEY_DIR;

	static {
		try {
			DIR = Files.createTempDirectory("security-test").toFile();
			KEY_DIR = new File(DIR, "keys").getAbsolutePath();
			new File(KEY_DIR).mkdirs();
			File server = new File(DIR, "server");
			server.mkdirs();
			for (String name : new String[] { "signature-server.properties", "seal.png" }) {
				Files.copy(Paths.get("stubs", name), new File(server, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			int port;
			// Port 0 lets the OS pick a free port; the socket is closed at once so the server
			// process can bind to it.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			// The java launcher runs the single source file directly, given the port and the path
			// of the settings file.
			Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SignatureServer.java",
					String.valueOf(port), new File(server, "signature-server.properties").getPath()).redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
			BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
			String line;
			// Blocks until the server prints a line starting with READY, echoing the output before
			// it; if the process ends first, readLine gives null and set-up continues.
			while ((line = out.readLine()) != null && !line.startsWith("READY")) {
				System.out.println(line);
			}
			// Written before SERVLET is built below, because BaseAction reads the server URL once
			// when it is loaded, which happens during init.
			properties.setProperty(SERVERURL, "http://localhost:" + port + "/iSignatureServer");
			// Key and certificate paths both point at KEY_DIR, so each .pfx lands beside its key
			// file.
			properties.setProperty("store.jdbc.url", "jdbc:h2:" + new File(DIR, "store").getAbsolutePath());
			properties.setProperty("keyfile.path", KEY_DIR);
			properties.setProperty("certfile.path", KEY_DIR);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Declared after the first static block, so its construction and init see the settings written
	 * there.
	 */
	private static final ActionServlet SERVLET = new ActionServlet();

	static {
		try {
			// Every ServletContext method answers null, and the config answers only
			// getServletContext. GenericServlet.init(ServletConfig) keeps the config and calls
			// init(), which creates the signature store.
			ServletContext context = (ServletContext) Proxy.newProxyInstance(TestApp.class.getClassLoader(),
					new Class<?>[] { ServletContext.class }, (proxy, method, args) -> null);
			SERVLET.init((ServletConfig) Proxy.newProxyInstance(TestApp.class.getClassLoader(),
					new Class<?>[] { ServletConfig.class }, (proxy, method, args) -> "getServletContext".equals(method.getName()) ? context : null));
		} catch (ServletException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Protected data as the page sends it */
	public static final String DATA = "[{\"fieldName\":\"amount\",\"fieldDesc\":\"金额\",\"encodeValue\":\"MTAw\"}]";

	public static void sealType(ISignManager.SealType type) {
		// Changes the seal source for every later action in this JVM; ActionServletTest resets it
		// to SERVER after each test.
		SEALTYPE = type;
	}

	public static void setting(String name, String value) {
		// Changes the shared settings, so callers restore the value themselves, as the UTF-8 test
		// does in finally.
		properties.setProperty(name, value);
	}

	/** The JSON answer of /action/&lt;name&gt; for parameters given as name, value, ... */
	public static JSONObject action(String name, String... params) throws Exception {
		return JSONObject.fromObject(new String(call(name, params), StandardCharsets.UTF_8));
	}

	/** The raw answer of /action/&lt;name&gt; */
	public static byte[] call(String name, String... params) throws Exception {
		Map<String, String> values = new HashMap<>();
		// Arguments must come in name, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException, and a repeated name keeps its last value.
		for (int i = 0; i < params.length; i += 2) {
			values.put(params[i], params[i + 1]);
		}
		Map<String, Object> attributes = new HashMap<>();
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(TestApp.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getParameter":
						return values.get(args[0]);
					case "getPathInfo":
						return "/" + name;
					case "getRemoteAddr":
						return "127.0.0.1";
					case "getAttribute":
						return attributes.get(args[0]);
					case "setAttribute":
						attributes.put((String) args[0], args[1]);
						return null;
					default:
						// Boolean methods answer false, because a proxy handler that returns null
						// for a primitive boolean result throws NullPointerException.
						return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				});
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ServletOutputStream stream = new ServletOutputStream() {
			public void write(int b) {
				body.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		};
		// The writer and the stream feed the same buffer, so the body holds whatever the action
		// wrote by either route.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(body, StandardCharsets.UTF_8));
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(TestApp.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getOutputStream":
						return stream;
					case "getWriter":
						return writer;
					default:
						return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				});
		SERVLET.service(request, response);
		// The writer buffers its output, so it is flushed before the body is read.
		writer.flush();
		return body.toByteArray();
	}

	/** RunSignature with seal 0 of K001 and DATA, the given parameters added or overriding; answers the new seal's id. */
	public static String seal(String documentId, String... params) throws Exception {
		// The ten default entries are padded with nulls up to 10 plus the number of extras, and
		// the extras are then copied in; because later pairs win in call, extras override
		// defaults. For example, seal("ga", "signindex", "1") gives 12 entries.
		String[] all = Arrays.copyOf(new String[] { "documentId", documentId, "keySN", "K001", "keyPassword", "123456",
				"elemId", "e1", "protectedData", DATA }, 10 + params.length);
		System.arraycopy(params, 0, all, 10, params.length);
		JSONObject answer = action("RunSignature", all);
		assertFalse(answer.toString(), answer.getBoolean("error"));
		JSONObject seals = answer.getJSONObject("properties");
		// The answer's properties map seal keys to objects; the signatureId of the first key is
		// returned.
		return seals.getJSONObject((String) seals.keys().next()).getString("signatureId");
	}

	/** The seal parameters of a SOAP call */
	public static KgSignParam param(String keySn, String password, String sealName) {
		KgSignParam param = new KgSignParam();
		param.setKeySn(keySn);
		param.setSignPwd(password);
		param.setSignVal(sealName);
		return param;
	}

	/**
	 * Issues key &lt;keySn&gt;.key with two seals under the password, written by KgFileUtils.saveSignInfos,
	 * and its certificate &lt;keySn&gt;.pfx made by keytool.
	 */
	public static void issueKey(String keySn, String password) throws Exception {
		String keyUrl = getKeyPath(keySn);
		byte[] image = Files.readAllBytes(Paths.get("stubs", "seal.png"));
		String[] tables = { "FxCzwibZtqH2U9TmBcfkerVI0NyO3onEh7XLAlWgPRJQ5Yja48vG6D1/p=sdMSKu+",
				"rNI4bg2tu7PdlQ6+p1Xkqs0YWhcnA8RZOo5VayHDeKxGCijwJUTBzmf/3SF9EM=vL" };
		SignInfo[] seals = new SignInfo[2];
		for (int i = 0; i < 2; i++) {
			seals[i] = new SignInfo();
			seals[i].setKeyUrl(keyUrl);
			seals[i].setSignSn(tables[i]);
			seals[i].setUnitName("测试单位");
			seals[i].setUserName("张三");
			// The two seals differ in name, which the tests use to tell them apart after rewrites
			// and by signindex.
			seals[i].setSignName(i == 0 ? "公章" : "合同章");
			seals[i].setSignPwd(password);
			seals[i].setSignExt(".png");
			seals[i].setSignWidth("4.0");
			seals[i].setSignHeight("4.0");
			seals[i].setSignData(image);
		}
		KgFileUtils.saveSignInfos(Arrays.asList(seals), "GBK");
		File pfx = new File(getCertPath(keySn) + ".pfx");
		// A certificate is generated only once per key serial, so issuing the same key again keeps
		// the existing one.
		if (!pfx.exists()) {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", keySn, "-keyalg", "RSA", "-dname", "CN=" + keySn, "-validity", "365", "-storetype",
					"PKCS12", "-keystore", pfx.getPath(), "-storepass", "<CERT_PASSWORD>").inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IllegalStateException("keytool");
			}
		}
	}
}
