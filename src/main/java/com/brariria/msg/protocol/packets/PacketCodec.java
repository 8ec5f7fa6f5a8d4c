/*
 * Turns Packet objects into wire bytes and back, and wraps or unwraps packets in an encrypted
 * envelope. encode serialises the content, gzips it past a size threshold and prefixes the 7-byte
 * head. decode reverses this, picks the content class by reflection from the order byte and
 * rejects leftover bytes. encrypt encodes an inner packet and seals it into a CustomEncryptPacket;
 * doDecryptPacket needs setAppKey to have been called first, then opens the envelope and decodes
 * the plaintext as a full packet again.
 */
package com.brariria.msg.protocol.packets;

import com.unicom.android.msg.protocol.utils.Compression;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Packet to bytes and back: the head (version, order, seq, flag), then the content's body, gzip
 * compressed (flag ENABLE_COMPRESSION) when longer than UNGZIP_DATA_LENGTH_MAX. Nothing longer
 * than MESSAGE_MAX_LEGHT is encoded or decoded. CustomEncryptPacket holds an encoded inner packet
 * under AES/GCM, keyed with the SHA-256 of the app key.
 */
public class PacketCodec {

	private static final String CIPHER = "AES/GCM/NoPadding";
	/**
	 * The IV is stored in clear ahead of the cipher text, so decryption reads it back from the
	 * first 12 bytes of data.
	 */
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	/**
	 * Volatile so that a key set on one thread is seen by decrypting threads; while it is still
	 * null, doDecryptPacket fails.
	 */
	private static volatile String sAppKey;

	/** The app key that doDecryptPacket decrypts with. */
	public static void setAppKey(String appKey) {
		sAppKey = appKey;
	}

	/** @return the encoded packet, ready to read */
	public static ByteBuffer encode(Packet packet) throws PacketParseException {
		PacketHead head = packet.getHead();
		byte[] body;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			packet.getContent().write(new DataOutputStream(bos));
			body = bos.toByteArray();
		} catch (IOException e) {
			throw new PacketParseException("encode order " + head.order, e);
		}
		head.flag = MessageProtocalConstants.DISABLE_ENCRYPT_COMPRESSION;
		// Only bodies strictly longer than the threshold are compressed; a body of exactly that
		// length goes out plain with the flag left disabled.
		if (body.length > MessageProtocalConstants.UNGZIP_DATA_LENGTH_MAX) {
			body = Compression.gZip(body);
			head.flag = MessageProtocalConstants.ENABLE_COMPRESSION;
		}
		// The limit is checked after compression, so a large body that gzips small still passes;
		// only the final wire size counts.
		int length = PacketHead.LENGTH + body.length;
		if (length > MessageProtocalConstants.MESSAGE_MAX_LEGHT) {
			throw new PacketParseException("packet too long: " + length);
		}
		ByteBuffer buffer = ByteBuffer.allocate(length);
		// Wire layout: version byte, order byte, big-endian int seq, flag byte, then the body.
		// That makes PacketHead.LENGTH, 7, plus the body length.
		buffer.put(head.version).put(head.order).putInt(head.seq).put(head.flag).put(body);
		((Buffer) buffer).flip();
		return buffer;
	}

	/** Decodes the buffer's remaining bytes as one packet. */
	public static Packet decode(ByteBuffer buffer) throws PacketParseException {
		int length = buffer.remaining();
		if (length > MessageProtocalConstants.MESSAGE_MAX_LEGHT) {
			throw new PacketParseException("packet too long: " + length);
		}
		if (length < PacketHead.LENGTH) {
			throw new PacketParseException("buffer shorter than a head: " + length);
		}
		Packet packet = new Packet(buffer.get(), buffer.get(), buffer.getInt());
		PacketHead head = packet.getHead();
		head.flag = buffer.get();
		byte[] body = new byte[buffer.remaining()];
		buffer.get(body);
		if ((head.flag & MessageProtocalConstants.ENABLE_COMPRESSION) != 0) {
			body = Compression.unGZip(body);
			if (body == null) {
				throw new PacketParseException("bad compressed body, order " + head.order);
			}
		}
		PacketContent content = newContent(head.order);
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
			content.read(in);
			// Bytes left after the content class has read its fields mean the order and the body
			// disagree, so the packet is rejected rather than silently truncated.
			if (in.available() > 0) {
				throw new IOException(in.available() + " bytes left over");
			}
		} catch (IOException e) {
			throw new PacketParseException("decode order " + head.order, e);
		}
		packet.setContent(content);
		return packet;
	}

	private static PacketContent newContent(byte order) throws PacketParseException {
		// The dictionary gives a class name that is resolved relative to this class's package, so
		// a class in a subpackage needs that subpackage in its name.
		String name = MessageProtocalConstants.ORDER_PACKET_DICT.get(order);
		if (name == null) {
			throw new PacketParseException("unknown order " + order);
		}
		try {
			// Each decode creates a fresh instance through the no-argument constructor, so every
			// content class needs one. A class that is not a PacketContent fails with
			// ClassCastException and is reported here.
			return (PacketContent) Class.forName(PacketCodec.class.getPackage().getName() + "." + name)
					.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new PacketParseException("no packet class for order " + order, e);
		}
	}

	/**
	 * @return a packet of order CUSTOM_ENCRYPT_COMMAND, same version and seq, holding the inner
	 *         packet encrypted with the app key
	 */
	public static Packet encrypt(Packet inner, String appKey) throws PacketParseException {
		ByteBuffer plain = encode(inner);
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		byte[] data;
		try {
			byte[] sealed = cipher(Cipher.ENCRYPT_MODE, appKey, iv).doFinal(plain.array(), 0, plain.limit());
			// Output layout is the IV followed by the sealed bytes, which are the cipher text plus
			// a 16-byte tag. copyOf grows the IV array to the full size, and arraycopy fills in
			// the rest.
			data = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
			System.arraycopy(sealed, 0, data, IV_LENGTH, sealed.length);
		} catch (GeneralSecurityException e) {
			throw new PacketParseException("encrypt", e);
		}
		CustomEncryptPacket content = new CustomEncryptPacket();
		content.setData(data);
		PacketHead head = inner.getHead();
		Packet packet = new Packet(head.version, MessageProtocalConstants.CUSTOM_ENCRYPT_COMMAND, head.seq);
		packet.setContent(content);
		return packet;
	}

	/** @return the inner packet of a CustomEncryptPacket, decrypted with the key of setAppKey */
	public static Packet doDecryptPacket(Packet packet) throws PacketParseException {
		if (!(packet.getContent() instanceof CustomEncryptPacket)) {
			throw new PacketParseException("not an encrypted packet, order " + packet.getHead().order);
		}
		byte[] data = ((CustomEncryptPacket) packet.getContent()).getData();
		// Data of exactly 12 bytes passes this check but holds no tag, so the GCM tag check fails
		// below and is reported as a decrypt failure.
		if (sAppKey == null || data == null || data.length < IV_LENGTH) {
			throw new PacketParseException("no app key or no cipher text");
		}
		byte[] plain;
		try {
			plain = cipher(Cipher.DECRYPT_MODE, sAppKey, Arrays.copyOf(data, IV_LENGTH))
					.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			throw new PacketParseException("decrypt failed", e);
		}
		return decode(ByteBuffer.wrap(plain));
	}

	private static Cipher cipher(int mode, String appKey, byte[] iv) throws GeneralSecurityException {
		// The UTF-8 bytes of the app key are hashed to 32 bytes, which gives an AES-256 key; both
		// sides must hold the same key string.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(appKey.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
		return cipher;
	}
}
