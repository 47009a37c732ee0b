// Stand-in for the signature server used by SignType 1 (SERVER) and 2 (GASERVER), for local runs and tests.
//
// Start: java stubs/SignatureServer.java [port] [dataFile]   (defaults: 8090, stubs/signature-server.properties)
// Prints "READY <port>" once it listens on localhost. Any path works (/iSignatureServer, ...?ga=true, ...).
// Request: POST application/x-www-form-urlencoded (UTF-8), operation in COMMAND, else OPTION.
// Answer: text/plain UTF-8, KEY=value lines separated by CRLF; failures as ERROR=<reason>.
// Server RSA key + certificate: <dataFolder>/server-keystore.p12, created with keytool when missing.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.*;
import java.security.*;
import java.security.cert.*;
import java.time.LocalDateTime;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SignatureServer {
    static final String STD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
    static final String IMAGE_TABLE = "=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    static final Charset GBK = Charset.forName("GBK");
    static final char[] STOREPASS = "changeit".toCharArray();

    final Path dataFile, folder;
    final Properties data = new Properties();
    PrivateKey privateKey;
    X509Certificate cert;

    SignatureServer(Path dataFile) throws Exception {
        this.dataFile = dataFile.toAbsolutePath();
        this.folder = this.dataFile.getParent();
        try (Reader r = Files.newBufferedReader(this.dataFile, UTF_8)) { data.load(r); }
        loadKeystore(folder.resolve("server-keystore.p12"));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/signature-server.properties");
        SignatureServer server = new SignatureServer(file);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("READY " + http.getAddress().getPort());
        System.out.flush();
    }

    void loadKeystore(Path p12) throws Exception {
        if (!Files.exists(p12)) {
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                    "-keysize", "2048", "-sigalg", "SHA256withRSA", "-dname", "CN=Signature Server Stand-in",
                    "-validity", "3650", "-storetype", "PKCS12", "-keystore", p12.toString(),
                    "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p12)) { ks.load(in, STOREPASS); }
        privateKey = (PrivateKey) ks.getKey("server", STOREPASS);
        cert = (X509Certificate) ks.getCertificate("server");
    }

    // ---------------------------------------------------------------- HTTP

    synchronized void handle(HttpExchange ex) throws IOException {
        List<String> lines = new ArrayList<>();
        try {
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            parseForm(new String(ex.getRequestBody().readAllBytes(), UTF_8), params);
            String op = params.getOrDefault("COMMAND", params.getOrDefault("OPTION", "")).toUpperCase(Locale.ROOT);
            answer(op, params, lines);
        } catch (Exception e) {
            lines.clear();
            lines.add("ERROR=" + (e.getMessage() != null ? e.getMessage() : e.toString()));
        }
        lines.replaceAll(l -> l.replaceAll("[\r\n]+", " "));  // values never contain line breaks
        byte[] body = String.join("\r\n", lines).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
            into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    // ---------------------------------------------------------------- operations

    void answer(String op, Map<String, String> p, List<String> out) throws Exception {
        switch (op) {
            case "GETNETFILESIGNATURES": {
                String sn = p.getOrDefault("VIRTUALKEYNUMBER", "");
                if (!known(sn)) return;
                out.add("USERINFO=" + String.join(",", sn, key(sn, "user"), key(sn, "unit"), key(sn, "password")));
                List<String> seals = new ArrayList<>();
                for (int i = 0; i < sealCount(sn); i++) {
                    String table = seal(sn, i, "table");
                    seals.add(String.join(",", table, seal(sn, i, "name"), seal(sn, i, "ext"),
                            seal(sn, i, "width"), seal(sn, i, "height"), table + encode(image(sn, i), table)));
                }
                out.add("NETFILESIGNATURES=" + String.join(";", seals));
                out.add("ISV8=true");
                out.add("HAVEKEY=" + p.getOrDefault("haveKey", ""));
                return;
            }
            case "COMPAREPASSWORD": {
                String sn = requireKey(p.get("KEYSN"));
                String status = revoked(sn) ? "02"
                        : md5Hex(p.getOrDefault("PASSWORD", "").getBytes(GBK)).equalsIgnoreCase(key(sn, "password")) ? "01" : "00";
                out.add("KEYSTATUS=" + status);
                return;
            }
            case "MODIFYVIRTUALPASSWORD": {
                String sn = p.getOrDefault("VIRTUALKEYNUMBER", "");
                String pw = p.get("NEWPASSWORD");
                if (!known(sn) || pw == null || pw.isEmpty()) { out.add("RESULT=FALSE"); return; }
                data.setProperty("key." + sn + ".password", pw);
                save();
                out.add("RESULT=TRUE");
                return;
            }
            case "SAVELOG": {
                StringBuilder line = new StringBuilder(LocalDateTime.now().toString());
                p.forEach((k, v) -> line.append('\t').append(k).append('=').append(v.replaceAll("[\r\n]+", " ")));
                Files.writeString(folder.resolve("signature-server.log"), line.append(System.lineSeparator()),
                        UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                out.add("RESULT=TRUE");
                return;
            }
            case "GETKEYSIGNINFO": {
                String sn = p.getOrDefault("KEYSN", "");
                if (!known(sn)) return;
                List<String> seals = new ArrayList<>();
                for (int i = 0; i < sealCount(sn); i++) {
                    String table = seal(sn, i, "table");
                    byte[] img = image(sn, i);
                    seals.add(String.join(",", table, String.valueOf(i), b64Gbk(seal(sn, i, "name")), sn,
                            seal(sn, i, "ext"), seal(sn, i, "width"), seal(sn, i, "height"), String.valueOf(img.length),
                            "1", table + encode(img, IMAGE_TABLE), b64Gbk(key(sn, "unit")), "0", b64Gbk(key(sn, "user"))));
                }
                out.add("SIGNPOWER=" + String.join(";", seals));
                return;
            }
            case "SIGNCONTEXT": {
                requireKey(p.get("KEYSN"));
                String text = p.get("CERTTEXT");
                if (text == null) throw new IllegalArgumentException("missing CERTTEXT");
                Signature s = Signature.getInstance("SHA1withRSA");
                s.initSign(privateKey);
                s.update(Base64.getMimeDecoder().decode(text));
                out.add("SIGNRESULT=" + Base64.getEncoder().encodeToString(s.sign()));
                out.add("CERTCONTEXT=" + Base64.getEncoder().encodeToString(cert.getEncoded()));
                return;
            }
            case "VERIFYCERT": {
                out.add("ERRORROOTINFO=" + verifyCert(p.get("CERTCONTEXT")));
                String sn = p.getOrDefault("KEYSN", "");
                out.add("ERRORCRLINFO=" + (known(sn) && revoked(sn) ? "1" : "0"));
                return;
            }
            default:
                throw new IllegalArgumentException("unknown operation '" + op + "'");
        }
    }

    /** 0 = signed by the server key and valid now, 3 = signed but expired / not yet valid, 1 = otherwise. */
    String verifyCert(String b64) {
        try {
            X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64)));
            c.verify(cert.getPublicKey());
            try { c.checkValidity(); return "0"; }
            catch (CertificateExpiredException | CertificateNotYetValidException e) { return "3"; }
        } catch (Exception e) {
            return "1";
        }
    }

    // ---------------------------------------------------------------- data

    boolean known(String sn) { return sn != null && data.getProperty("key." + sn + ".user") != null; }

    String requireKey(String sn) {
        if (!known(sn)) throw new IllegalArgumentException("unknown key '" + sn + "'");
        return sn;
    }

    String key(String sn, String field) { return data.getProperty("key." + sn + "." + field, ""); }

    boolean revoked(String sn) { return Boolean.parseBoolean(key(sn, "revoked")); }

    int sealCount(String sn) { return Integer.parseInt(data.getProperty("key." + sn + ".seals", "0").trim()); }

    String seal(String sn, int i, String field) { return key(sn, "seal." + i + "." + field); }

    byte[] image(String sn, int i) throws IOException { return Files.readAllBytes(folder.resolve(seal(sn, i, "image"))); }

    void save() throws IOException {
        Properties sorted = new Properties() {  // store in key order, keeps the file readable
            @Override public Set<Map.Entry<Object, Object>> entrySet() {
                return Collections.synchronizedSet(new TreeMap<>(data).entrySet());
            }
        };
        try (Writer w = Files.newBufferedWriter(dataFile, UTF_8)) {
            sorted.store(w, "Data of the signature server stand-in (stubs/SignatureServer.java). UTF-8.");
        }
    }

    // ---------------------------------------------------------------- encoding

    /** Base64 with a 65-char table: table[i] replaces the standard char STD[i] (table[64] is the pad). */
    static String encode(byte[] bytes, String table) {
        return translate(Base64.getEncoder().encodeToString(bytes), STD, table);
    }

    static String translate(String s, String from, String to) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            int i = from.indexOf(c);
            if (i < 0) throw new IllegalArgumentException("character '" + c + "' not in table");
            sb.append(to.charAt(i));
        }
        return sb.toString();
    }

    static String b64Gbk(String s) { return Base64.getEncoder().encodeToString(s.getBytes(GBK)); }

    static String md5Hex(byte[] bytes) throws NoSuchAlgorithmException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
    }
}
