/*
 * Resolves the configuration directory, always ending in the platform separator: with the property
 * unset and user.home /home/u it returns /home/u/.quararix/.
 */
package quararix.util;

import java.io.File;

public class ServerUtil {
	// 配置目录：系统属性 quararix.config.dir，默认为 用户目录/.quararix
	public static final String CONFIG_DIR_PROPERTY = "quararix.config.dir";

	public static String getConfigFileDir() {
		String dir = System.getProperty(CONFIG_DIR_PROPERTY,
		        System.getProperty("user.home") + File.separator + ".quararix");
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}
}
