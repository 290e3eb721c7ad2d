/*
 * Loads a properties file from a path, and deletes a file or a whole directory tree, removing the
 * children before their parent.
 */
package com.renrovio.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FileUtility {
	public static Properties LoadPropertiesFromPath(String path) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			properties.load(in);
		}
		return properties;
	}

	// 删除文件，或者删除目录及其中的全部内容
	public static boolean deleteFileOrDirectory(File file) {
		// listFiles returns null for a plain file, so only directories recurse; the result reports
		// only whether this path itself was removed.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFileOrDirectory(child);
			}
		}
		return file.delete();
	}
}
