/*
 * Keeps a small file of single-byte error codes in the logs directory under MsgLogger.sRootDir on
 * external storage, meant to hold the newest ERROR_CODE_DEFAULT_LENGTH codes. Every read and every
 * append first reloads the whole file into one static 64-byte buffer, then works on a second
 * ByteBuffer view of that buffer's array. An append rewrites the whole file from that view.
 * getErrorCode and errorCode2Buffer are synchronized on the singleton. clearErrorCode truncates
 * the file to zero bytes.
 */
package com.unicom.android.msg.protocol.utils;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ErrorCodeLoger {
	private static final String TAG = ErrorCodeLoger.class.getSimpleName();
	private static final String ERROR_CODE_FILENAME = "p_exception_code.log";
	private static ErrorCodeLoger errorCodeLoger;
	public static long exception_code_catch_awailable_time = 0;

	public static int ERROR_CODE_DEFAULT_LENGTH = 10;
	public static byte STATSRV_CONN_IOE = 0x01;// 连接状态服务器IO异常
	public static byte MSGSRV_CONN_IOE = 0x02;// 消息服务器IO异常
	public static byte RECEIVE_DATA_IOE = 0x07;// 数据接收IO异常
	public static byte SRV_CLOSE_IOE = 0x0A;// 服务器关闭读、写、端口IO异常
	public static byte SRV_DIPOSE = 0x0B;// 释放服务器资源IO异常

	/**
	 * Shared between calls. After readLogFromFile, its position equals the number of bytes read
	 * from the file, and callers use that position as the code count.
	 */
	private static ByteBuffer buffer = ByteBuffer.allocate(64);

	public static synchronized ErrorCodeLoger getInstance() {
		if (errorCodeLoger == null) {
			errorCodeLoger = new ErrorCodeLoger();
		}
		return errorCodeLoger;
	}

	public synchronized byte[] getErrorCode() {
		this.readLogFromFile();
		// Wraps the same backing array with its limit set to the count read, so the copy below
		// holds exactly the stored codes, oldest first. A missing file gives an empty array.
		ByteBuffer buffer_temp = ByteBuffer.wrap(buffer.array());
		buffer_temp.limit(buffer.position());

		byte[] errorCodeBytes = new byte[buffer_temp.limit()];

		int index = buffer_temp.position();
		while (index < buffer_temp.limit()) {
			byte errorCodeTemp = buffer_temp.get();
			errorCodeBytes[index] = errorCodeTemp;
			index = buffer_temp.position();
		}
		return errorCodeBytes;
	}

	public String getErrorCodeText() {
		byte[] texts = getErrorCode();
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < texts.length; i++) {
			// Each byte is written in hex without zero padding, so the codes 0x01 and 0x0A give
			// "1a".
			String hex = Integer.toHexString(texts[i] & 0xFF);
			buff.append(hex);
		}
		return buff.toString();

	}

	private void readLogFromFile() {
		File sdcardDir = Environment.getExternalStorageDirectory();
		String msgPath = MsgLogger.sRootDir;
		File pushDir = new File(sdcardDir, msgPath);
		File logDir = new File(pushDir, "logs");
		File logFile = new File(logDir, ERROR_CODE_FILENAME);
		InputStream in = null;
		DataInputStream dataInput = null;
		try {
			// Cleared before the file is opened, so a missing or unreadable file leaves the count
			// at zero.
			buffer.clear();
			in = new FileInputStream(logFile);
			dataInput = new DataInputStream(in);
			while (dataInput.available() != 0) {
				byte b = dataInput.readByte();
				buffer.put(b);
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (dataInput != null) {
				try {
					dataInput.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 异常代码写入缓存
	 * 
	 * @param errorCode
	 */
	public synchronized void errorCode2Buffer(byte errorCode) {
		// Bytes 0x80 to 0xFF are negative in Java and are dropped here.
		if (errorCode < 0) {
			return;
		}
		MsgLogger.d(TAG, "AvailableExternalMemorySize:"
				+ FileOperation.getAvailableExternalMemorySize());
		if (FileOperation.getAvailableExternalMemorySize() < 0
				|| FileOperation.getAvailableExternalMemorySize() < ERROR_CODE_DEFAULT_LENGTH) {
			return;
		}

			this.readLogFromFile();
			ByteBuffer buffer_temp = ByteBuffer.wrap(buffer.array());
		
			buffer_temp.position(buffer.position());
			
			showExceptionCode(buffer_temp,"read log");
			
			int currentLength = buffer_temp.position();
			// With up to 10 codes stored, the new code is appended, and flip sets the limit to the
			// new count and the position to 0. Example: 10 stored codes make the limit 11. The
			// next step then moves the position to 1, so the oldest code is dropped and the newest
			// 10 are written.
			if (currentLength >= 0 && currentLength <= ERROR_CODE_DEFAULT_LENGTH) {
				buffer_temp.put(errorCode);
				currentLength++;
				buffer_temp.flip();
			}
			if (currentLength > ERROR_CODE_DEFAULT_LENGTH) {
				buffer_temp.position(buffer_temp.limit()
						- ERROR_CODE_DEFAULT_LENGTH);
				currentLength--;
			}
			if (currentLength >= 0){
				writeErrorCode2File(buffer_temp);
			}
	}

	private void writeErrorCode2File(ByteBuffer buffer_temp) {
		
		showExceptionCode(buffer_temp,"write log");
		
		File sdcardDir = Environment.getExternalStorageDirectory();
		String msgPath = MsgLogger.sRootDir;
		File pushDir = new File(sdcardDir, msgPath);
		File logDir = new File(pushDir, "logs");
		File logFile = new File(logDir, ERROR_CODE_FILENAME);

		OutputStream os = null;
		if (logDir.exists() || logDir.mkdirs()) {
			try {
				os = new FileOutputStream(logFile);
				// Writes only the bytes from position to limit. FileOutputStream replaces the
				// previous file contents, so the file becomes that slice.
				while (buffer_temp.position() < buffer_temp.limit()) {
					byte b = buffer_temp.get();
					os.write(b);
				}
				os.flush();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public void clearErrorCode() {
		// An empty buffer writes nothing, leaving an empty file once the directory exists.
		ByteBuffer buffer_temp = ByteBuffer.allocate(0);
		writeErrorCode2File(buffer_temp);
	}
	
	private void showExceptionCode(ByteBuffer buffer_temp,String message){
		ByteBuffer temp = ByteBuffer.wrap(buffer_temp.array());
		temp.limit(buffer_temp.position());
		// Logs the bytes before the given buffer's position, as signed decimals separated by
		// spaces. With position 0 there is nothing to log, and the trailing-space delete below
		// would throw on an empty builder.
		if(temp.limit()==0){
			return ;
		}
		
		StringBuffer sb = new StringBuffer();
		for(int i = temp.position();i<temp.limit();i++){
			byte b = temp.get();
			sb.append(b);
			sb.append(" ");
		}
		
		MsgLogger.d(TAG, message + " " + sb.delete(sb.length()-1, sb.length()).toString());
	}
}
