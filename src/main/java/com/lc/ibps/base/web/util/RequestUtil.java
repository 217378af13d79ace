/*
 * Streams a server file to the response as an attachment and then flushes, which commits the
 * response.
 */
package com.lc.ibps.base.web.util;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 把服务器上的文件作为附件写到响应中。
 */
public class RequestUtil {

	public static void downLoadFile(HttpServletRequest request, HttpServletResponse response, String filePath, String fileName) throws IOException {
		response.setContentType("application/octet-stream");
		// URLEncoder uses form encoding, so "my report.xls" becomes "my+report.xls" in this
		// header.
		response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8.name()));
		// The headers are already set when Files.copy throws IOException for a missing file.
		Files.copy(Paths.get(filePath), response.getOutputStream());
		response.flushBuffer();
	}
}
