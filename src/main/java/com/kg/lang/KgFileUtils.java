/*
 * Loads key files into memory and writes signature records back into a key file. The String
 * overload of readFileToByteArray checks that the file exists and passes it to the File overload.
 * That overload opens it through openInputStream and reads file.length() bytes through KgIOUtils;
 * the String overload then rejects an empty result. saveSignInfos builds one text block: a
 * UNITINFO header from the first SignInfo, then one Storage line per entry, with each field
 * encoded through Base64Util using that entry's sign serial. It then AES-encrypts the block and
 * writes it into the key file from offset zero, cutting the file to the new length.
 */
package com.kg.lang;

import com.kg.commons.AES;
import com.kg.commons.KgCommonsError;
import com.kg.commons.KgException;
import com.kg.commons.utils.Base64Util;
import com.kg.services.sign.impl.SignInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.Security;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KgFileUtils{
    /**
     * 读取keyurl到字节数组
     * 
     * @param url
     */
    public static byte[] readFileToByteArray(String url) {
        byte[] file = null;
        try {
            File files = new File(url);
            if (!files.exists()) {
                throw new KgException(KgCommonsError.KEYFILE_NOFOUND_ERROR, url);
            }
            file = KgFileUtils.readFileToByteArray(files);
            // A key file that exists but reads as zero bytes is reported as a format error, not as
            // a missing file.
            if (file == null || file.length == 0) {
                throw new KgException(new RuntimeException(url), KgCommonsError.KEYFILE_FORMART_ERROR, url);
            }
            return file;
        } catch (IOException e) {
            // Any IOException from the File overload is reported as KEYFILE_NOFOUND_ERROR with the
            // path. That covers a directory, an unreadable file and a failed read.
            throw new KgException(e, KgCommonsError.KEYFILE_NOFOUND_ERROR, url);
        }
    }

    public static byte[] readFileToByteArray(File file) throws IOException {
        InputStream in = null;
        try {
            in = openInputStream(file);
            // file.length() is passed as the expected size, so the whole file comes back as one
            // array.
            return KgIOUtils.toByteArray(in, file.length());
        } finally {
            // Runs even when openInputStream threw, in which case in is still null.
            KgIOUtils.closeQuietly(in);
        }
    }

    /**
     * Checks run before the stream is opened so that each case gets its own message: a missing
     * path gives FileNotFoundException, and a directory or an unreadable file gives IOException.
     */
    public static FileInputStream openInputStream(File file) throws IOException {
        if (file.exists()) {
            if (file.isDirectory()) {
                throw new IOException("File '" + file + "' exists but is a directory");
            }
            if (file.canRead() == false) {
                throw new IOException("File '" + file + "' cannot be read");
            }
        } else {
            throw new FileNotFoundException("File '" + file + "' does not exist");
        }
        return new FileInputStream(file);
    }
    
    
    /**
     * 保存签名信息到密钥下面(AES加密后写入)
     * 
     * @param sis
     */
    @SuppressWarnings("resource")
    public static void saveSignInfos(List<SignInfo> sis, String charset) {
        // Only the first entry supplies the unit name and the key path. An empty list makes get(0)
        // throw IndexOutOfBoundsException.
        SignInfo si = sis.get(0);
        String userinfo = null;
        //公共信息
        try {
            // The header holds the first entry's sign serial in plain text. It is followed by the
            // unit name's bytes in the given charset, passed through Base64Util.encode with that
            // same serial.
            userinfo = "UNITINFO=" + si.getSignSn() + Base64Util.encode(si.getUnitName().getBytes(charset), charset,si.getSignSn());
        } catch (UnsupportedEncodingException e) {
            throw new KgException(e, KgCommonsError.SYSTEM_ERROR);
        }
        RandomAccessFile ra = null;
		try {
			// The path comes from the first entry. Mode "rw" creates the file if it is absent, and
			// writing starts at offset zero.
			ra = new RandomAccessFile(si.getKeyUrl(), "rw");
		} catch (FileNotFoundException e1) {
			throw new KgException(e1, KgCommonsError.KEYFILE_NOFOUND_ERROR);
		}
        try {
        String s1=userinfo+"\r\n";
        //签章信息
        for (int i = 0; i < sis.size(); i++) {
            SignInfo signInfo = sis.get(i);
            String b64 = signInfo.getSignSn();
            try {
                String img=Base64Util.encode(signInfo.getSignData(), "GBK",b64);
                // A record is "Storage<i>=<i>;<serial>;", then user name, sign name, password,
                // extension, width and height, each through encode, then the GBK-encoded image.
                // For example, the second entry starts "Storage1=1;".
                String _s="Storage"+i+"="+i+";"+b64+";"+encode(signInfo.getUserName(),b64)+";"+encode(signInfo.getSignName(),b64)+";"+encode(signInfo.getSignPwd(),b64)+";"+encode(signInfo.getSignExt(),b64)+";"+encode(signInfo.getSignWidth(),b64)+";"+encode(signInfo.getSignHeight(),b64)+";"+img;
                // CRLF is put only between records, so the block does not end with a line break.
                if(i<sis.size()-1){
                    _s=_s+"\r\n";
                }
                s1+=_s;
            } catch (UnsupportedEncodingException e) {
                throw new KgException(e, KgCommonsError.SYSTEM_ERROR);
            }
        }
        try {
        	// BouncyCastle is registered before AES.encrypt runs. Security.addProvider returns -1
        	// and changes nothing if it is already present, so repeated calls add no duplicate.
        	Security.addProvider(new BouncyCastleProvider());
			byte[] buf = AES.encrypt(s1, AES.PATTERN);
			ra.write(buf);
			ra.setLength(buf.length);
		} catch (IOException e) {
			throw new KgException(e, KgCommonsError.KEYFILE_UPDATE_ERROR);
		} catch (Exception e) {
			throw new KgException(e, KgCommonsError.KEYFILE_FORMART_ERROR);
		}
        } finally {
        KgIOUtils.closeQuietly(ra);
        }
    }
    
    /**
     * Turns a text field into GBK bytes and passes them to Base64Util with the given serial. A
     * null str throws NullPointerException.
     */
    public static String encode(String str, String base64) throws UnsupportedEncodingException{
        return Base64Util.encode(str.getBytes("GBK"), "GBK",base64);
    }
}
