/*
 * Builds paths under <tmpdir>/ibps and unzips uploads into a fresh directory there, named by
 * UniqueIdUtil.getId(). Nothing here deletes that directory.
 */
package com.lc.ibps.base.web.util;

import java.io.File;
import java.io.IOException;

import org.springframework.web.multipart.MultipartFile;

import com.lc.ibps.base.core.util.ZipUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;

/**
 * 服务器上的临时文件：放在系统临时目录的 ibps 目录下。
 */
public class AppFileUtil {

	public static final String TEMP_PATH = "temp";

	/**
	 * The path is appended directly, so it needs a leading separator: "/temp" gives
	 * <tmpdir>/ibps/temp, while "temp" would give <tmpdir>/ibpstemp.
	 */
	public static String getRealPath(String path) {
		return new File(System.getProperty("java.io.tmpdir"), "ibps" + path).getPath();
	}

	/** 把上传的 zip 解压到一个新的临时目录，返回目录路径。 */
	public static String unZipFile(MultipartFile file) throws IOException {
		String dir = getRealPath("/" + TEMP_PATH) + File.separator + UniqueIdUtil.getId();
		ZipUtil.unzip(file.getInputStream(), dir);
		return dir;
	}
}
