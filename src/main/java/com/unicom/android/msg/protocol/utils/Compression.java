/*
 * Compresses and decompresses whole byte arrays in memory using the GZIP format. Each call stands
 * alone and shares no state. On any failure the stack trace is printed and null is returned
 * instead of a result.
 */
package com.unicom.android.msg.protocol.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Compression {
	/**
	 * gzip解压
	 * 
	 * @param data
	 *            被压缩的数据
	 * @return byte[] 解压后的数据
	 */
	public static byte[] unGZip(byte[] data) {
		// Stays null unless the whole stream decodes, so a malformed or truncated GZIP header or
		// body yields null. So does a null input, which makes the stream constructor throw.
		byte[] b = null;
		ByteArrayInputStream bis = null;
		ByteArrayOutputStream baos = null;
		GZIPInputStream gzipInputStream = null;
		try {
			bis = new ByteArrayInputStream(data);
			gzipInputStream = new GZIPInputStream(bis);
			byte[] buf = new byte[1024];
			int num = -1;
			baos = new ByteArrayOutputStream();
			// read returns -1 only at the end of the compressed data. Each chunk of up to 1024
			// bytes is appended, so the output size is not bounded by the input size.
			while ((num = gzipInputStream.read(buf, 0, buf.length)) != -1) {
				baos.write(buf, 0, num);
			}
			b = baos.toByteArray();
			baos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if (baos != null)
					baos.close();
				if (gzipInputStream != null)
					gzipInputStream.close();
				if (bis != null)
					bis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return b;
	}

	/**
	 * gzip压缩
	 * 
	 * @param data
	 *            待压缩的数据
	 * @return byte[] 压缩后的数据
	 */
	public static byte[] gZip(byte[] data) {
		// Stays null if writing throws, for example on a null input.
		byte[] b = null;
		ByteArrayOutputStream bos = null;
		GZIPOutputStream gzip = null;
		try {
			bos = new ByteArrayOutputStream();
			gzip = new GZIPOutputStream(bos);
			gzip.write(data);
			// the deflater and trailer must be flushed before the bytes are taken
			gzip.finish();
			b = bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if (gzip != null){
					gzip.finish();
					gzip.close();
				}
				if (bos != null)
					bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return b;
	}
}
