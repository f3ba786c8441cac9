package cn.galdarix.main.utils;

public class Utils {

	/** Chinese mobile number: 11 digits starting with 13-19. */
	public static boolean isValidMobile(String mobile) {
		// This uses the same rule as CommonUtils.isMobile; null gives false.
		return CommonUtils.isMobile(mobile);
	}
}
