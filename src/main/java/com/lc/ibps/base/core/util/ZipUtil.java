/*
 * Packs a directory's regular files into a sibling zip archive, and extracts an archive stream
 * into a directory while rejecting entries whose paths resolve outside it.
 */
package com.lc.ibps.base.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.lc.ibps.base.core.exception.BaseException;

/**
 * 压缩与解压目录。
 */
public class ZipUtil {

	/** 把目录压缩为 dirPath.zip；isDelete 为 true 时压缩后删除目录。 */
	public static void zip(String dirPath, boolean isDelete) throws IOException {
		Path dir = new File(dirPath).toPath();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(dir)) {
			// Only regular files are collected, so empty directories are not stored in the
			// archive.
			files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dirPath + ".zip"))) {
			for (Path file : files) {
				// Entry names are relative to the directory and use '/' separators on any
				// platform, e.g. sub\a.txt becomes sub/a.txt.
				out.putNextEntry(new ZipEntry(dir.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, out);
				out.closeEntry();
			}
		}
		// The directory is deleted only after the archive stream has been closed.
		if (isDelete) {
			FileUtil.deleteDir(dir.toFile());
		}
	}

	/** 把 zip 解压到目录 destDir。 */
	public static void unzip(InputStream in, String destDir) throws IOException {
		Path dest = new File(destDir).toPath().normalize();
		try (ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				// Normalizing removes .. segments, so a name such as ../x lands outside dest and
				// is rejected before anything is written for it.
				Path target = dest.resolve(entry.getName()).normalize();
				if (!target.startsWith(dest)) {
					throw new BaseException("压缩包中的文件路径不合法：" + entry.getName());
				}
				if (entry.isDirectory()) {
					Files.createDirectories(target);
				} else {
					Files.createDirectories(target.getParent());
					// Files.copy without options fails if the target already exists, and entries
					// extracted before any failure stay on disk.
					Files.copy(zip, target);
				}
			}
		}
	}
}
