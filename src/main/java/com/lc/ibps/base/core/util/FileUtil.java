/*
 * Deletes a directory tree recursively or a single file; deleteFile reports through its return
 * value whether the file was removed.
 */
package com.lc.ibps.base.core.util;

import java.io.File;

import org.springframework.util.FileSystemUtils;

/**
 * 删除文件与目录。
 */
public class FileUtil {

	public static void deleteDir(File dir) {
		FileSystemUtils.deleteRecursively(dir);
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}
}
