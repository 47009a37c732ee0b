/*
 * Decides at class load whether the host is Windows, stores a licence directory in a system
 * property and fixes a trial deadline, which valid() then uses to accept a matching licence file,
 * reject a mismatched one, or fall back to the deadline. The licence content is the JVM's
 * sun.cpu.isalist property, encoded as UTF-8 and passed through Base64Util with the class's own
 * alphabet. main writes that content as iPdf.lic, and valid() recomputes it and compares.
 * Stream-copy helpers and MAC lookups that run ipconfig or ifconfig sit alongside.
 */
package com.kg.commons.utils;

import com.kg.commons.KgCommonsError;
import com.kg.services.base.beans.Result;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SystemUtils {
	
	/**
	 * Chunk size, 4 KiB, for each read in copyLarge.
	 */
	private final static int DEFAULT_BUFFER_SIZE = 1024 * 4;
	
	private static boolean isWin = true;
	
	/**
	 * Alphabet passed to Base64Util.encode when building licence content; generateLic and valid
	 * both go through getlicStr, so they stay consistent.
	 */
	private static String strTableBase64 = "ABCDEFgHIJKLMNOPQRSTUVWXYZabcdefGhijklmnopqrstuvwxyz"
			+ "0123456789+/=";
	
	/**
	 * Trial deadline in epoch milliseconds, set once in the static block; time_str holds the same
	 * instant formatted as a date for the trial message.
	 */
	private static Long validDate = null;
	
	private static String time_str = null;
	
	
	static {
		// The name is upper-cased, so any os.name containing "WINDOW" counts as Windows; isWin
		// starts true and is cleared otherwise.
		String name = System.getProperty("os.name").toUpperCase();
		if (name.indexOf("WINDOW") == -1) {
			isWin = false;
		}
		// setLicPath fills the property that getLicPath reads, and setValidDate fills validDate
		// before valid() compares against it.
		setLicPath();
		setValidDate();
	}
	
	private static void setValidDate() {
		// Finds this class's own .class resource to locate the jar or directory it was loaded
		// from.
		String classPath = SystemUtils.class.getName().replaceAll("\\.", "/");
		String path = SystemUtils.class.getResource("/" + classPath + ".class").getPath();
		// For a class inside a jar the path looks like "file:/dir/app.jar!/com/...", so cutting at
		// "!" and then dropping the five characters "file:" leaves "/dir/app.jar".
		int inx = path.indexOf("!");
		if (inx > -1) {
			path = path.substring(0, inx);
		}
		if (path.startsWith("file:/")) {
			path = path.substring(5);
		}
		File file = new File(path);
		Calendar cla = Calendar.getInstance();
		// The pattern ends with a space, so time_str carries a trailing space ahead of the text
		// valid() appends.
		SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd ");
		// If that file exists, the deadline is its modification time plus five calendar months, so
		// 10 January becomes 10 June. Otherwise a fixed end-of-day deadline is built field by
		// field.
		if(file.exists()) {
			cla.setTimeInMillis(file.lastModified());
			cla.add(Calendar.MONTH, 5);
		} else {
			cla.set(Calendar.SECOND, 0);
			cla.set(Calendar.HOUR_OF_DAY, 23);
			cla.set(Calendar.MINUTE, 59);
			cla.set(Calendar.DATE, 31);
			cla.set(Calendar.MONTH, Calendar.MAY);
			cla.set(Calendar.YEAR, 2013);
		}
		validDate = cla.getTimeInMillis();
		time_str = sim.format(validDate);
	}

	public static String getTime() {
		return time_str;
	}
	
	/**
	 * Reads the SystemRoot environment variable and stores it under isignature.lic.pdf, which
	 * getLicPath returns and which generateLic and valid use as the directory for iPdf.lic.
	 */
	private static void setLicPath() {
		String path = null;
		if (isWin) {
			path = System.getenv("SystemRoot");
		} else {
			path = System.getenv("SystemRoot");
		}
		System.setProperty("isignature.lic.pdf", path);
	}
	
	public static String getCPU() {
		return System.getProperty("sun.cpu.isalist");
	}
	
	public static String getLicPath() {
		return System.getProperty("isignature.lic.pdf");
	}
	
	public static boolean isWinDows() {
		return isWin;
	}
	
	/**
	 * The match on "Windows" is case-sensitive, unlike the upper-cased check in the static block.
	 */
	public String getMacfromOs() {
		String osName = System.getProperty("os.name");
		if (osName.indexOf("Windows") != -1) {
			return getMACfromWindows();
		} else {
			return getMACfromLinux();
		}
	}
	
	/**
	 * Runs "ipconfig -all" and, for each line containing "Physical Address", appends the line's
	 * last 18 characters. Several adapters therefore give their addresses joined end to end. An
	 * IOException is rethrown as a RuntimeException.
	 */
	public String getMACfromWindows() { 
		StringBuilder mac = new StringBuilder();
		BufferedReader bufferedReader = null; 
		try { 
			Process processn = Runtime.getRuntime().exec("ipconfig -all"); 
			bufferedReader = new BufferedReader(new InputStreamReader(processn 
				.getInputStream())); 
			String line = null; 
			while ((line = bufferedReader.readLine()) != null) { 
				if (line.indexOf("Physical Address") != -1) {
					mac.append(line.substring(line.length() - 18));
				}
			} 
		} catch (IOException e) { 
			throw new RuntimeException(e);
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
				}
			}
		}
		return mac.toString(); 
	}
	
	/**
	 * Same scan over the output of "ifconfig eth0", keying on lines containing "HWaddr".
	 */
	public String getMACfromLinux() { 
		StringBuilder mac = new StringBuilder();
		BufferedReader bufferedReader = null; 
		try { 
			Process processn = Runtime.getRuntime().exec("ifconfig eth0"); 
			bufferedReader = new BufferedReader(new InputStreamReader(processn 
				.getInputStream())); 
			String line = null; 
			while ((line = bufferedReader.readLine()) != null) { 
				if (line.indexOf("HWaddr") != -1) {
					mac.append(line.substring(line.length() - 18));
				}
			} 
		} catch (IOException e) { 
			throw new RuntimeException(e);
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
				}
			}
		}
		return mac.toString(); 
	}
	
	
	private static String getlicStr() throws UnsupportedEncodingException {
		String cpu = getCPU();
		
		cpu = Base64Util.encode(cpu.getBytes("UTF-8"), "UTF-8", strTableBase64);
		
		return cpu;
	}
	
	/**
	 * Overwrites iPdf.lic in the licence directory with the getlicStr result; valid() reads it
	 * back as UTF-8 and compares.
	 */
	private static void generateLic() throws IOException {
		String cpu = getlicStr();
		String licPath = getLicPath();
		FileOutputStream fos = new FileOutputStream(new File(licPath + File.separator + "iPdf.lic"));
		fos.write(cpu.getBytes());
		fos.close();
	}
	
	/**
	 * Reads until read returns -1, writes each chunk and adds its length to a long total. Neither
	 * stream is closed here.
	 */
	public static long copyLarge(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		long count = 0;
		int n = 0;
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}
	 
	/**
	 * Returns -1 when the total exceeds Integer.MAX_VALUE, because such a count does not fit in an
	 * int.
	 */
	public static int copy(InputStream input, OutputStream output) throws IOException {
		long count = copyLarge(input, output);
		if (count > Integer.MAX_VALUE) {
			return -1;
		}
		return (int) count;
	}
	
	/**
	 * The licence file decides first. If it is present, its content must equal getlicStr. Only
	 * when it is absent does the deadline apply, and within the deadline the initial Result(false)
	 * is returned after the trial message.
	 */
	public static Result valid() {
		Result result = new Result(false);
		// 验证是否为官方渠道：lic目录下存在iPdf.lic文件且内容与本机一致
		File file = new File(getLicPath() + File.separator + "iPdf.lic");
		if(file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				copy(fis, output);
				String test = new String(output.toByteArray(), "UTF-8");
				if (!test.equals(getlicStr())) {
					result = new Result(KgCommonsError.SYSTEM_USURPATION_ERROR);
				} else {
					// Set only on an exact match; a mismatch or read failure leaves OFFICIAL
					// unchanged.
					OFFICIAL = true;
				}
			} catch (IOException e) {
				result = new Result(KgCommonsError.SYSTEM_ERROR);
			}
		} else if (System.currentTimeMillis() > validDate) {
			result = new Result(KgCommonsError.SYSTEM_TIME_LIMIT_ERROR);
		} else {
			System.err.println("试用有效期至" + time_str + " 示例公司.");
		}
		return result;
	}

	
	/**
	 * Public flag that valid() raises after a successful licence match.
	 */
	public static boolean OFFICIAL = false;
	
	/**
	 * Run on the target machine to write the licence file built from that machine's CPU property.
	 */
	public static void main(String [] args) throws IOException{
		generateLic();
		System.out.println("生成lic成功");
	}
}
