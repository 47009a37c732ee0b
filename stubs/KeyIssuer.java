// Stand-in for the key-issuing tool that lives outside this app: issues a key for SignType 0 (KEY).
//
// Writes <folder>/<keySN>.key through the app's own KgFileUtils.saveSignInfos (one seal a name, all
// with the given image and password) and <folder>/<keySN>.pfx with the JDK's keytool under the
// password the app's KeyCertSignature uses. Run it on the app's classes (see the README):
//   java -cp target/classes:$(cat target/classpath.txt) stubs/KeyIssuer.java <folder> <keySN> <password> <unit> <user> <image> <sealName>...

import com.kg.lang.KgFileUtils;
import com.kg.services.sign.impl.SignInfo;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KeyIssuer {
    static final String STD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

    public static void main(String[] args) throws Exception {
        if (args.length < 7) {
            System.err.println("usage: KeyIssuer <folder> <keySN> <password> <unit> <user> <image> <sealName>...");
            System.exit(2);
        }
        File folder = new File(args[0]);
        folder.mkdirs();
        String keyUrl = new File(folder, args[1] + ".key").getPath();
        byte[] image = Files.readAllBytes(new File(args[5]).toPath());
        String name = args[5].toLowerCase();
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : ".png";
        List<SignInfo> seals = new ArrayList<>();
        for (int i = 6; i < args.length; i++) {
            SignInfo seal = new SignInfo();
            seal.setKeyUrl(keyUrl);
            seal.setSignSn(randomTable());
            seal.setUnitName(args[3]);
            seal.setUserName(args[4]);
            seal.setSignName(args[i]);
            seal.setSignPwd(args[2]);
            seal.setSignExt(ext);
            seal.setSignWidth("4.0");
            seal.setSignHeight("4.0");
            seal.setSignData(image);
            seals.add(seal);
        }
        KgFileUtils.saveSignInfos(seals, "GBK");
        File pfx = new File(folder, args[1] + ".pfx");
        pfx.delete();
        int rc = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", args[1],
                "-keyalg", "RSA", "-dname", "CN=" + args[4] + ",OU=" + args[1] + ",O=" + args[3], "-validity", "3650",
                "-storetype", "PKCS12", "-keystore", pfx.getPath(), "-storepass", "<CERT_PASSWORD>").inheritIO().start().waitFor();
        System.out.println(rc == 0 ? "issued " + keyUrl + " and " + pfx : "keytool failed: " + rc);
        System.exit(rc);
    }

    /** A 65-character Base64 table (the seal's serial): the standard characters in a random order. */
    static String randomTable() {
        List<Character> chars = new ArrayList<>();
        for (char c : STD.toCharArray()) {
            chars.add(c);
        }
        Collections.shuffle(chars, new SecureRandom());
        StringBuilder table = new StringBuilder();
        chars.forEach(table::append);
        return table.toString();
    }
}
