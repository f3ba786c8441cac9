// Stand-in for the Yixia camera SDK (com.yixia.camera.util): string checks.
package com.yixia.camera.util;

public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
