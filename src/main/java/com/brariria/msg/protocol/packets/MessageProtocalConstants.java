/*
 * Holds the byte codes, string keys and size limits of a message protocol, plus a static table
 * from each packet command byte to a packet class name. Only that table is built at run time: the
 * static initializer fills it once, when the class is first initialized, before any reader can see
 * it. Every byte constant lies between 0x00 and 0x10. The compression and encryption values are
 * bit flags, so ENABLE_COMPRESSION 0x01 combined with ENABLE_ENCRYPT 0x02 gives 0x03.
 */
package com.brariria.msg.protocol.packets;

import java.util.HashMap;
import java.util.Map;

public class MessageProtocalConstants {
	public static final byte KA_STATE_OK = 0;
	public static final byte KA_STATE_BUSY = 1;
	public static final byte KA_STATE_SERVER_ERR = 2;
	public static final byte KA_STATE_REG_ERR = 3;

	public static final byte RG_STAT_NEW = 0;
	public static final byte RG_STAT_UPDATE = 1;

	public static final byte Auth_STATE_OK = 0;
	public static final byte Auth_STATE_FAIL = 1;

	public static final byte CMP_APPREPLY = 1;
	public static final byte CMP_SDKUPDATE = 2;
	public static final byte CMP_EXT_DEVICE_INFO = 3;

	/**
	 * Shares the string "E1" with CMP_EXPIRED, and CMP_PUSHINFO shares "P1" with MP_PRIORITY, so a
	 * key string alone does not show which of these constants produced it.
	 */
	public static final String EXTDATA_KEY_DELAYSHOWTIME = "E1";

	public static final String CMP_APPUSAGE = "AU1";
	public static final String CMP_APPINFO = "A1";
	public static final String CMP_LOCATION = "L1";
	public static final String CMP_CONTACT = "C1";
	public static final String CMP_UID = "U1";
	public static final String CMP_PUSHINFO = "P1";
	public static final String CMP_UPDATE_URL = "U2";
	public static final String CMP_UPDATE_SDK_MD5 = "MD5";
	public static final String CMP_EXPIRED = "E1";
	public static final String MP_PRIORITY = "P1";
	public static final byte MP_PRIORITY_DEFAULT = 10;

	public static final String SET_RETRY_MSGAGENT = "s2";
	public static final String SET_RETRY_STATSRV = "SRS";

	public static final String MSG_LIGHT_UP_DISPLAY = "s1";
	public static final String MSG_FORCE_DISPLAY = "FD";

	public static final String AGENT_CONNECT_SECONDS_INTERVAL = "s4";
	public static final String STATSRV_CONNECT_SECONDS_INTERVAL = "s3";

	public static final String EXCEPTION_CODE_CATCH_SWITCH = "s5";

	public static final String APP_INFO_WEEK_INTERVAL = "u3";
	public static final String APP_USAGE_INFO_WEEK_INTERVAL = "u4";
	public static final String CONTACT_INFO_MONTH_INTERVAL = "u1";
	public static final String GEO_INFO_WEEK_INTERVAL = "u2";
	public static final String AUTHREPLY_DAY_INTERVAL = "D1";
	public static final String AUTHREPLY_RECEIVE_INTERVAL = "R1";
	public static final String AUTHREPLY_FIRST_RECEIVE = "F1";
	public static final String AUTHREPLY_MAX_RECEIVE = "M1";

	public static final byte MT_AIRPUSH = 0;
	public static final byte MT_IM = 1;
	public static final byte MT_MEDIA = 2;
	public static final byte MT_UNIPUSH = 3;

	public static final String APPINFO_APKID = "apkid";
	public static final String APPINFO_APPKEY = "appkey";
	public static final String APPINFO_VERNAME = "versionname";
	public static final String APPINFO_VERCODE = "versioncode";

	public static final String APPINFO_PUSHID = "pushid";
	public static final String APPINFO_SDKVERSION = "sdkversion";

	public static final byte PACKET_VERSION = 0x01;

	/**
	 * 压缩与解压
	 */
	public static final byte ENABLE_COMPRESSION = 0x01;
	/**
	 * 加密与解密
	 */
	public static final byte ENABLE_ENCRYPT = 0x02;
	/**
	 * 压缩、加密与解压、解密
	 */
	public static final byte ENABLE_ENCRYPT_COMPRESSION = (ENABLE_COMPRESSION | ENABLE_ENCRYPT);
	/**
	 * 不加密不压缩
	 */
	public static final byte DISABLE_ENCRYPT_COMPRESSION = 0x00;

	/**
	 * Network type codes run without gaps from 0x00 to 0x10, seventeen values, with WIFI as the
	 * highest.
	 */
	public static final byte NETWORK_TYPE_UNKNOW = 0x00;
	public static final byte NETWORK_TYPE_GPRS = 0x01;
	public static final byte NETWORK_TYPE_EDGE = 0x02;
	public static final byte NETWORK_TYPE_UMTS = 0x03;
	public static final byte NETWORK_TYPE_CDMA = 0x04;
	public static final byte NETWORK_TYPE_EVDO_0 = 0x05;
	public static final byte NETWORK_TYPE_EVDO_A = 0x06;
	public static final byte NETWORK_TYPE_1xRTT = 0x07;
	public static final byte NETWORK_TYPE_HSDPA = 0x08;
	public static final byte NETWORK_TYPE_HSUPA = 0x09;
	public static final byte NETWORK_TYPE_HSPA = 0x0a;
	public static final byte NETWORK_TYPE_IDEN = 0x0b;
	public static final byte NETWORK_TYPE_EVDO_B = 0x0c;
	public static final byte NETWORK_TYPE_LTE = 0X0d;
	public static final byte NETWORK_TYPE_EHRPD = 0X0e;
	public static final byte NETWORK_TYPE_HSPAP = 0X0f;
	public static final byte NETWORK_TYPE_WIFI = 0X10;

	public static final int USER_ID_LENGTH = 16;

	/**
	 * 0xff is 255, the largest value an unsigned byte can hold. MESSAGE_MAX_LEGHT works out to 40
	 * * 1024 = 40960.
	 */
	public static final int UDP_PACKET_MAX_LEGHT = 0xff;
	public static final int UNGZIP_DATA_LENGTH_MAX = 400;
	public static final int MESSAGE_MAX_LEGHT = 40 * 1024;

	/**
	 * Command bytes span 0x00 to 0x10. No constant uses 0x0A, and 0x0B is declared on its own
	 * after the table.
	 */
	public static final byte TCP_KEEPALIVE_COMMAND = (byte) 0x00;
	public static final byte REGISTER_COMMAND = (byte) 0x01;
	public static final byte REGISTER_REPLY_COMMAND = (byte) 0x02;
	public static final byte KEEPALIVE_COMMAND = (byte) 0x03;
	public static final byte KEEPALIVE_REPLY_COMMAND = (byte) 0x04;
	public static final byte ONLINE_COMMAND = (byte) 0x05;
	public static final byte ONLINE_REPLY_COMMAND = (byte) 0x06;
	public static final byte MESSAGE_COMMAND = (byte) 0x07;
	public static final byte MESSAGE_REPLY_COMMAND = (byte) 0x08;
	public static final byte CUSTOM_MESSAGE_COMMAND = (byte) 0x09;
	public static final byte AUTHCONN_COMMAND = (byte) 0x0C;
	public static final byte AUTHCONN_REPLY_COMMAND = (byte) 0x0D;
	/**
	 * The literals 0xe and 0xf need no (byte) cast because they are int constants within byte
	 * range, so Java narrows them implicitly.
	 */
	public static final byte SDK2_REGISTER_COMMAND = 0xe;
	public static final byte SDK2_REGISTER_REPLY_COMMAND = 0xf;

	/**
	 * 自定义加密包
	 */
	public static final byte CUSTOM_ENCRYPT_COMMAND = 0x10;

	/**
	 * Keys are autoboxed Byte values, so a lookup must pass a byte or Byte. An int key such as 7
	 * boxes to Integer, which is never equal to a Byte, so get returns null. The map is a plain
	 * mutable HashMap, filled only in the static block below.
	 */
	public static final Map<Byte, String> ORDER_PACKET_DICT = new HashMap<Byte, String>();
	static {
		// Fifteen entries, one for each command constant from 0x00 to 0x10 except 0x0A and 0x0B.
		// The values are class-name strings, two of them with a "sdk2." prefix.
		ORDER_PACKET_DICT.put(TCP_KEEPALIVE_COMMAND, "TCPKeepAlivePacket");
		ORDER_PACKET_DICT.put(REGISTER_COMMAND, "RegistPacket");
		ORDER_PACKET_DICT.put(REGISTER_REPLY_COMMAND, "RegistReplyPacket");
		ORDER_PACKET_DICT.put(KEEPALIVE_COMMAND, "KeepalivePacket");

		ORDER_PACKET_DICT.put(KEEPALIVE_REPLY_COMMAND, "KeepaliveReplyPacket");
		ORDER_PACKET_DICT.put(ONLINE_COMMAND, "OnlineCheckPacket");
		ORDER_PACKET_DICT.put(ONLINE_REPLY_COMMAND, "OnlineCheckReplyPacket");
		ORDER_PACKET_DICT.put(MESSAGE_COMMAND, "MessageSetPacket");
		ORDER_PACKET_DICT.put(MESSAGE_REPLY_COMMAND, "MessageReplyPacket");
		ORDER_PACKET_DICT.put(CUSTOM_MESSAGE_COMMAND, "CustomMessagePacket");

		ORDER_PACKET_DICT.put(AUTHCONN_COMMAND, "AuthConnPacket");
		ORDER_PACKET_DICT.put(AUTHCONN_REPLY_COMMAND, "AuthConnReplyPacket");

		ORDER_PACKET_DICT.put(SDK2_REGISTER_COMMAND, "sdk2.RegistPacket");
		ORDER_PACKET_DICT.put(SDK2_REGISTER_REPLY_COMMAND, "sdk2.RegistReplyPacket");
		ORDER_PACKET_DICT.put(CUSTOM_ENCRYPT_COMMAND, "CustomEncryptPacket");
	}

	/**
	 * Declared after the table and absent from it, so ORDER_PACKET_DICT.get((byte) 0x0B) returns
	 * null.
	 */
	public static final byte REQUEST_RESEND_COMMAND = (byte) 0x0B;

}
