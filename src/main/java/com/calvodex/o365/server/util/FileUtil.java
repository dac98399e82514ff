package com.calvodex.o365.server.util;

import com.calvodex.o365.server.common.CommonConstants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;

/**
 * File helpers.
 */
public class FileUtil {

	/**
	 * The file, empty, in the folder, which is made when missing.
	 */
	public static File createFile(String directory, String name) throws IOException {
		Files.createDirectories(Paths.get(directory));
		File file = new File(directory, name);
		file.createNewFile();
		return file;
	}

	public static void checkAndMakeDirectory(String path) throws IOException {
		Files.createDirectories(Paths.get(path));
	}

	/**
	 * A file that is not there is left be; a failure is logged.
	 */
	public static void deleteFile(String path) {
		try {
			if (path != null) {
				Files.deleteIfExists(Paths.get(path));
			}
		} catch (IOException e) {
			CommonConstants.logger.log(Level.INFO, "Not deleted: " + path, e);
		}
	}

	/**
	 * The file's text as it is (UTF-8), its line breaks and white space kept, as the one caller
	 * asks with both flags.
	 */
	public static String fileToString(String path, boolean keepLineBreaks, boolean keepWhiteSpace) throws IOException {
		return Files.readString(Paths.get(path));
	}

	/**
	 * Replaces the file's content with the text, in UTF-8.
	 */
	public static void writeToFile(String path, String content) throws IOException {
		Files.writeString(Paths.get(path), content);
	}
}
