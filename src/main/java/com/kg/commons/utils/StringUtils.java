/*
 * Normalizes a path as text and never touches the file system.
 */
package com.kg.commons.utils;

import java.util.LinkedList;

/**
 * 路径处理
 */
public class StringUtils {

	/**
	 * 反斜杠换成/，并处理路径中的.与..
	 */
	public static String cleanPath(String path) {
		if (path == null) {
			return null;
		}
		String p = path.replace('\\', '/');
		String prefix = "";
		// A drive prefix such as C: and a leading slash are set aside here and put back in front
		// of the result.
		if (p.length() > 1 && p.charAt(1) == ':') {
			prefix = p.substring(0, 2);
			p = p.substring(2);
		}
		if (p.startsWith("/")) {
			prefix = prefix + "/";
			p = p.substring(1);
		}
		LinkedList<String> parts = new LinkedList<String>();
		int up = 0;
		String[] elements = p.split("/", -1);
		// Walking backwards lets each .. cancel the nearest real segment before it. For example,
		// a/b/../c gives a/c.
		for (int i = elements.length - 1; i >= 0; i--) {
			String e = elements[i];
			// Empty segments from doubled slashes are dropped, except a trailing one, which keeps
			// the final slash. For example, a//b/ gives a/b/.
			if (".".equals(e) || (e.length() == 0 && i != elements.length - 1)) {
				continue;
			}
			if ("..".equals(e)) {
				up++;
			} else if (up > 0) {
				up--;
			} else {
				parts.addFirst(e);
			}
		}
		// Any .. with nothing left to cancel stays at the front, so ../x stays ../x.
		for (int i = 0; i < up; i++) {
			parts.addFirst("..");
		}
		return prefix + String.join("/", parts);
	}
}
