/*
 * Tests PacketCodec's encoding and decoding, and Porter's length-prefixed TCP framing against a
 * real loopback ServerSocket. The test plays the server on the accepted socket: it reads frames
 * with DataInputStream and writes frames back with DataOutputStream. The anonymous
 * PackageSendReceiveEvent copies each delivered frame and each dispose notice into blocking
 * queues, which the tests poll with 5-second timeouts. A lost frame therefore fails the test
 * instead of hanging it. Every opened socket is recorded so tearDown can close it.
 */
package com.brariria.msg.protocol.packets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brariria.msg.protocol.packets.sdk2.RegistPacket;
import com.brariria.msg.protocol.packets.sdk2.RegistReplyPacket;
import com.unicom.android.msg.protocol.event.PackageSendReceiveEvent;
import com.unicom.android.msg.protocol.net.Porter;
import com.unicom.msg.unipush.UnipushInfo;

import org.junit.After;
import org.junit.Test;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * PacketCodec through TCPConnect's framing on 127.0.0.1, the codec's rules, and the dispose notice.
 */
public class PacketCodecTest {

	/**
	 * Holds one byte array per frame that Porter delivers, without its length prefix.
	 */
	private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
	/**
	 * Holds the connection type passed to each onDispose; the tests expect "TCPConn".
	 */
	private final BlockingQueue<String> disposed = new LinkedBlockingQueue<String>();
	/**
	 * tearDown closes these sockets even when an assertion fails partway through a test.
	 */
	private final List<AutoCloseable> open = new ArrayList<AutoCloseable>();

	private final PackageSendReceiveEvent event = new PackageSendReceiveEvent() {
		@Override
		public void onReceive(SocketAddress remoteAddr, ByteBuffer buffer) {
			// Copies only the bytes from position to limit, so the queued array holds the frame's
			// data alone.
			received.add(bytes(buffer));
		}

		@Override
		public void onSendFinished(Packet packet) {
		}

		@Override
		public void onSendError(Packet packet) {
		}

		@Override
		public void onDispose(String connType) {
			disposed.add(connType);
		}
	};

	@After
	public void tearDown() throws Exception {
		for (AutoCloseable c : open) {
			c.close();
		}
	}

	@Test
	public void everyContentRoundTripsThroughTcpFraming() throws Exception {
		ServerSocket server = listen();
		// accept waits up to 5 s for this Porter's connection, and the Porter's thread starts only
		// after that.
		Porter porter = new Porter("127.0.0.1", server.getLocalPort(), (byte) 1, event);
		Socket link = accept(server);
		porter.start();
		DataInputStream in = new DataInputStream(link.getInputStream());
		DataOutputStream out = new DataOutputStream(link.getOutputStream());

		for (Packet p : everyContent()) {
			// The expected bytes come from the codec itself, so the framing checks do not depend
			// on the packet layout.
			byte[] expected = bytes(PacketCodec.encode(p));
			// client -> server: one 4-byte length, then the encoded packet
			porter.send(p);
			// readInt takes the 4-byte big-endian length that comes before each frame.
			byte[] frame = new byte[in.readInt()];
			in.readFully(frame);
			assertArrayEquals(expected, frame);
			// server -> client: the same frame comes back decoded to an equal packet
			out.writeInt(frame.length);
			out.write(frame);
			out.flush();
			// poll returns null after 5 s, and ByteBuffer.wrap then throws, so a frame that never
			// arrives fails the test.
			Packet back = PacketCodec.decode(ByteBuffer.wrap(received.poll(5, TimeUnit.SECONDS)));
			// Equality is checked through the content class and through re-encoding to identical
			// bytes.
			assertEquals(p.getContent().getClass(), back.getContent().getClass());
			assertArrayEquals(expected, bytes(PacketCodec.encode(back)));
		}
		porter.stopConnect();
	}

	@Test
	public void framesComeWholeWhenSplitOverAChunkOrBackedUpAndAResetLinkNotifies() throws Exception {
		ServerSocket server = listen();
		// Accepted sockets inherit this receive buffer size, so the backlog test below fills the
		// socket buffers sooner.
		server.setReceiveBufferSize(4096);
		final Porter porter = new Porter("127.0.0.1", server.getLocalPort(), (byte) 1, event);
		Socket link = accept(server);
		porter.start();
		DataOutputStream out = new DataOutputStream(link.getOutputStream());
		// a length that comes in two parts
		out.write(new byte[] {0, 0});
		out.flush();
		// The pause lets the two length bytes arrive alone, so the reader must hold a partial
		// length. The next write completes the length 0,0,0,3, which means three payload bytes
		// follow.
		Thread.sleep(200);
		out.write(new byte[] {0, 3, 1, 2, 3});
		out.flush();
		assertArrayEquals(new byte[] {1, 2, 3}, received.poll(5, TimeUnit.SECONDS));
		// a frame longer than one 65507-byte chunk
		byte[] big = new byte[70000];
		new Random(2).nextBytes(big);
		out.writeInt(big.length);
		out.write(big);
		out.flush();
		assertArrayEquals(big, received.poll(5, TimeUnit.SECONDS));

		// frames sent while the peer reads nothing go out whole once it reads
		byte[] noise = new byte[20000];
		new Random(3).nextBytes(noise);
		// ISO-8859-1 maps each byte to one char, so the 20000 random bytes become a
		// 20000-character value.
		final Packet p = message(9, Collections.singletonMap("k", new String(noise, "ISO-8859-1")));
		byte[] expected = bytes(PacketCodec.encode(p));
		// 16 << 20 is 16777216 bytes. With an encoded frame of about 20000 bytes, that comes to
		// roughly 800 sends.
		final int count = (16 << 20) / expected.length; // more than the socket buffers hold
		// The sends run on their own thread so that the test thread is free to read once the
		// buffers have filled.
		Thread sender = new Thread(() -> {
			for (int i = 0; i < count; i++) {
				porter.send(p);
			}
		});
		sender.start();
		// While the test thread sleeps, nothing reads the socket, so the pending frames back up
		// before reading starts.
		Thread.sleep(500);
		DataInputStream in = new DataInputStream(link.getInputStream());
		for (int i = 0; i < count; i++) {
			assertEquals(expected.length, in.readInt());
			byte[] frame = new byte[expected.length];
			in.readFully(frame);
			assertArrayEquals(expected, frame);
		}
		// Waits for the sender only after every frame has been read; if it joined first, both
		// sides could stall on full buffers.
		sender.join(5000);

		// With linger on and a timeout of 0, close sends a TCP reset instead of a normal shutdown,
		// and the Porter must report that reset through onDispose.
		link.setSoLinger(true, 0);
		link.close();
		assertEquals("TCPConn", disposed.poll(5, TimeUnit.SECONDS));
		porter.stopConnect();
	}

	@Test
	public void codecRules() throws Exception {
		// a body over UNGZIP_DATA_LENGTH_MAX travels compressed and comes back whole
		char[] chars = new char[3000];
		Arrays.fill(chars, 'a');
		String longText = new String(chars);
		Packet big = message(7, Collections.singletonMap("k", longText));
		ByteBuffer wire = PacketCodec.encode(big);
		// Byte 6 of the encoded header holds the compression flag. The small keepalive below
		// leaves it at DISABLE_ENCRYPT_COMPRESSION.
		assertEquals(MessageProtocalConstants.ENABLE_COMPRESSION, wire.get(6));
		assertTrue(wire.limit() < longText.length());
		assertEquals(longText, ((CustomMessagePacket) PacketCodec.decode(wire).getContent()).getExtMap().get("k"));
		assertEquals(MessageProtocalConstants.DISABLE_ENCRYPT_COMPRESSION, PacketCodec.encode(keepAlive(1)).get(6));

		// an encrypted packet decrypts with the right app key, fails with another or with none
		Packet sealed = PacketCodec.decode(PacketCodec.encode(PacketCodec.encrypt(big, "key-1")));
		assertEquals(MessageProtocalConstants.CUSTOM_ENCRYPT_COMMAND, sealed.getHead().getOrder());
		// The app key is static codec state. The test sets it three times and leaves it null at
		// the end.
		PacketCodec.setAppKey("key-1");
		Packet inner = PacketCodec.doDecryptPacket(sealed);
		// seq 7 is the one given to big, which shows that the inner packet's head is restored.
		assertEquals(7, inner.getHead().getSeq());
		assertArrayEquals(bytes(PacketCodec.encode(big)), bytes(PacketCodec.encode(inner)));
		PacketCodec.setAppKey("key-2");
		assertParseFails(sealed);
		PacketCodec.setAppKey(null);
		assertParseFails(sealed);

		// an unknown order, or one without a packet class, and a cut buffer give PacketParseException
		byte[] ka = bytes(PacketCodec.encode(keepAlive(2)));
		// Byte 1 of the header is the order; writing a different order into an otherwise valid
		// keepalive must make decoding fail.
		ka[1] = MessageProtocalConstants.REQUEST_RESEND_COMMAND;
		assertParseFails(ka);
		ka[1] = MessageProtocalConstants.REGISTER_COMMAND;
		assertParseFails(ka);
		byte[] reg = bytes(PacketCodec.encode(everyContent().get(1)));
		// Cuts the register packet three different ways: three bytes off its body, one byte short
		// of a full PacketHead, and ten bytes off a compressed body.
		assertParseFails(Arrays.copyOf(reg, reg.length - 3));
		assertParseFails(Arrays.copyOf(reg, PacketHead.LENGTH - 1));
		byte[] zipped = bytes(PacketCodec.encode(big));
		assertParseFails(Arrays.copyOf(zipped, zipped.length - 10));

		// a message over MESSAGE_MAX_LEGHT is refused on encode and on decode
		byte[] noise = new byte[MessageProtocalConstants.MESSAGE_MAX_LEGHT];
		new Random(1).nextBytes(noise);
		final Packet huge = message(8, Collections.singletonMap("k", new String(noise, "ISO-8859-1")));
		assertThrows(PacketParseException.class, () -> PacketCodec.encode(huge));
		// A buffer one byte over the limit is refused whatever its contents; here every byte is
		// zero.
		assertParseFails(new byte[MessageProtocalConstants.MESSAGE_MAX_LEGHT + 1]);
	}

	@Test
	public void lostLinkNotifiesAndDeliberateStopDoesNot() throws Exception {
		ServerSocket server = listen();
		Porter lost = new Porter("127.0.0.1", server.getLocalPort(), (byte) 1, event);
		// The server closes its side at once, so the Porter's thread meets a closed link as soon
		// as it starts.
		accept(server).close();
		lost.start();
		assertEquals("TCPConn", disposed.poll(5, TimeUnit.SECONDS));
		// join makes sure the thread has ended before stopConnect is called.
		lost.join(5000);
		lost.stopConnect();

		Porter stopped = new Porter("127.0.0.1", server.getLocalPort(), (byte) 1, event);
		accept(server);
		stopped.start();
		// stopConnect right after start is a deliberate stop, and it must not produce a dispose
		// notice.
		stopped.stopConnect();
		stopped.join(5000);
		// poll with no timeout returns at once; the join above has already let the thread finish.
		assertNull(disposed.poll());
	}

	/**
	 * Builds one packet for each content type, then an encrypted one. Index 1, the register
	 * packet, is the one codecRules truncates. The second AppInfo is left empty and the channel id
	 * is "", so empty fields also round-trip.
	 */
	private static List<Packet> everyContent() throws Exception {
		AppInfo app = new AppInfo();
		app.setSdkMap(map("appkey", "k1", "sdkversion", "3"));
		app.setUserMap(map("u", "v"));
		RegistPacket reg = new RegistPacket();
		reg.setUid("uid-1");
		reg.setAppInfos(Arrays.asList(app, new AppInfo()));
		reg.setDeviceMap(map("imei", "1234", "model", "x"));

		RegistReplyPacket regReply = new RegistReplyPacket();
		regReply.setHost("127.0.0.1");
		regReply.setPort(9802);
		regReply.setExtMap(map(MessageProtocalConstants.CMP_UPDATE_URL, "http://127.0.0.1/u",
				MessageProtocalConstants.CMP_UPDATE_SDK_MD5, "abc"));

		AuthConnPacket auth = new AuthConnPacket();
		auth.setUid("uid-1");
		auth.setAppKey("k1");
		auth.setChannelId("");

		AuthConnReplyPacket authReply = new AuthConnReplyPacket();
		authReply.setState(MessageProtocalConstants.Auth_STATE_OK);
		authReply.setExtMap(map("s4", "240", "SRS", "60000"));

		CustomMessagePacket extra = new CustomMessagePacket();
		extra.setCommand(MessageProtocalConstants.CMP_EXT_DEVICE_INFO);
		extra.setAppKey("k1");
		extra.setExtMap(map("P", "13800000000"));

		MessageSetPacket set = new MessageSetPacket();
		// The set holds two custom messages, so nested message lists are encoded too.
		set.setMessages(Arrays.asList((CustomMessagePacket) message(0, map("a", "b")).getContent(), extra));

		return Arrays.asList(keepAlive(1), packet(MessageProtocalConstants.SDK2_REGISTER_COMMAND, 2, reg),
				packet(MessageProtocalConstants.SDK2_REGISTER_REPLY_COMMAND, 2, regReply),
				packet(MessageProtocalConstants.AUTHCONN_COMMAND, 3, auth),
				packet(MessageProtocalConstants.AUTHCONN_REPLY_COMMAND, 3, authReply),
				message(4, map("E1", "0")), packet(MessageProtocalConstants.CUSTOM_MESSAGE_COMMAND, 5, extra),
				packet(MessageProtocalConstants.MESSAGE_COMMAND, 6, set),
				PacketCodec.encrypt(message(7, map()), "k1"));
	}

	/**
	 * The push id is 42 plus seq, so each message built here carries a different id.
	 */
	private static Packet message(int seq, Map<String, String> ext) {
		CustomMessagePacket m = new CustomMessagePacket();
		m.setAppKey("k1");
		m.setChannelId("ch");
		m.setExtMap(ext);
		m.setPushInfo(new UnipushInfo(42L + seq, "Title", "Desc", null, map("clickType", "1", "showStyle", "1")));
		return packet(MessageProtocalConstants.CUSTOM_MESSAGE_COMMAND, seq, m);
	}

	private static Packet keepAlive(int seq) {
		return packet(MessageProtocalConstants.TCP_KEEPALIVE_COMMAND, seq, new TCPKeepAlivePacket());
	}

	private static Packet packet(byte order, int seq, PacketContent content) {
		Packet p = new Packet(MessageProtocalConstants.PACKET_VERSION, order, seq);
		p.setContent(content);
		return p;
	}

	/**
	 * Takes alternating keys and values. An odd number of arguments throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	private static HashMap<String, String> map(String... kv) {
		HashMap<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	/**
	 * Needs an array-backed buffer, since array() throws for direct or read-only buffers.
	 */
	private static byte[] bytes(ByteBuffer b) {
		return Arrays.copyOfRange(b.array(), b.position(), b.limit());
	}

	private static void assertParseFails(final byte[] wire) {
		assertThrows(PacketParseException.class, () -> PacketCodec.decode(ByteBuffer.wrap(wire)));
	}

	private static void assertParseFails(final Packet sealed) {
		assertThrows(PacketParseException.class, () -> PacketCodec.doDecryptPacket(sealed));
	}

	private ServerSocket listen() throws Exception {
		// Port 0 lets the system pick a free port, which the test then reads with getLocalPort.
		// Binding to the loopback address keeps the test off outside interfaces.
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		open.add(server);
		return server;
	}

	private Socket accept(ServerSocket server) throws Exception {
		// Timeouts on accept and on reads make a stalled test fail after 5 s instead of hanging.
		server.setSoTimeout(5000);
		Socket s = server.accept();
		s.setSoTimeout(5000);
		open.add(s);
		return s;
	}
}
