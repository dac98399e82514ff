package com.calvodex.o365.server.export;

import java.io.File;
import java.nio.file.Paths;

/**
 * The look of exported reports.
 */
public class JRDesignUtil {

	/**
	 * conf/logo.png under server.home when it is there, else null (no logo).
	 */
	public static String getLogoPath(Long userId) {
		File logo = Paths.get(System.getProperty("server.home", ""), "conf", "logo.png").toFile();
		return logo.isFile() ? logo.getPath() : null;
	}
}
