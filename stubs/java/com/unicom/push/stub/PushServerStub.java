package com.unicom.push.stub;

import com.brariria.msg.protocol.packets.AuthConnPacket;
import com.brariria.msg.protocol.packets.AuthConnReplyPacket;
import com.brariria.msg.protocol.packets.CustomMessagePacket;
import com.brariria.msg.protocol.packets.MessageProtocalConstants;
import com.brariria.msg.protocol.packets.MessageSetPacket;
import com.brariria.msg.protocol.packets.Packet;
import com.brariria.msg.protocol.packets.PacketCodec;
import com.brariria.msg.protocol.packets.PacketContent;
import com.brariria.msg.protocol.packets.TCPKeepAlivePacket;
import com.brariria.msg.protocol.packets.sdk2.RegistPacket;
import com.brariria.msg.protocol.packets.sdk2.RegistReplyPacket;
import com.unicom.msg.unipush.UnipushInfo;
import com.unicom.push.core.utils.Constant;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the statsrv and message agent servers, which this machine lacks. It speaks the
 * SDK's protocol with the SDK's own PacketCodec and TCPConnect's framing (4-byte length, then the
 * packet), on 127.0.0.1 only, with plain blocking sockets:
 * <ul>
 * <li>statsrv port: an sdk2 RegistPacket is answered with a RegistReplyPacket (same seq) naming
 * the agent at 127.0.0.1, plus an update url and md5 when set;</li>
 * <li>agent port: an AuthConnPacket is answered with an AuthConnReplyPacket (same seq), state 0
 * and the settings map (state 1 for an empty app key); a TCPKeepAlivePacket is echoed;</li>
 * <li>every packet a client sends is kept and printed;</li>
 * <li>{@link #push(String)} sends one JSON line to every agent link as a CustomMessagePacket, or a
 * JSON array as one MessageSetPacket; "encrypt":true sends it in a CustomEncryptPacket.</li>
 * </ul>
 * main() starts it ({@code [statsrvPort [agentPort]]}, defaults 9801 and 9802) and pushes each
 * line typed on stdin.
 */
public class PushServerStub {

	private final int statsrvPort;
	private final int agentPort;
	private final Map<String, String> settings = new ConcurrentHashMap<String, String>();
	private final List<Packet> received = new CopyOnWriteArrayList<Packet>();
	private final List<Socket> links = new CopyOnWriteArrayList<Socket>();
	private final List<Socket> agentLinks = new CopyOnWriteArrayList<Socket>();
	private final AtomicInteger seq = new AtomicInteger(1);
	private ServerSocket statsrv;
	private ServerSocket agent;
	private String updateUrl;
	private String updateMd5;

	public PushServerStub(int statsrvPort, int agentPort) {
		this.statsrvPort = statsrvPort;
		this.agentPort = agentPort;
		settings.put(MessageProtocalConstants.SET_RETRY_STATSRV, "60000");
		settings.put(MessageProtocalConstants.AUTHREPLY_FIRST_RECEIVE, "0");
		settings.put(MessageProtocalConstants.AUTHREPLY_RECEIVE_INTERVAL, "0");
		settings.put(MessageProtocalConstants.EXCEPTION_CODE_CATCH_SWITCH, "0");
		settings.put(MessageProtocalConstants.AGENT_CONNECT_SECONDS_INTERVAL, "240");
	}

	public void start() throws IOException {
		statsrv = listen(statsrvPort);
		agent = listen(agentPort);
		accept(statsrv, false);
		accept(agent, true);
		System.out.println("[stub] statsrv on 127.0.0.1:" + statsrv.getLocalPort() + ", agent on 127.0.0.1:"
				+ agent.getLocalPort());
	}

	/** Closes the ports and every link. */
	public void stop() {
		close(statsrv);
		close(agent);
		for (Socket s : links) {
			close(s);
		}
	}

	/** The settings sent in the auth reply's ext map; change them before a client authenticates. */
	public Map<String, String> getSettings() {
		return settings;
	}

	/** Update url and md5 for the register reply (CMP_UPDATE_URL, CMP_UPDATE_SDK_MD5); null for none. */
	public void setUpdate(String url, String md5) {
		updateUrl = url;
		updateMd5 = md5;
	}

	/** Every packet clients have sent, in order; safe to read while links add to it. */
	public List<Packet> getReceived() {
		return received;
	}

	/** The server side closes all agent links, as a lost connection. */
	public void closeAgentLinks() {
		for (Socket s : agentLinks) {
			close(s);
		}
	}

	public int getAgentConnections() {
		return agentLinks.size();
	}

	/**
	 * Pushes a JSON line to every agent link: an object {"appkey", "channelId", "ext":{..},
	 * "pushInfo":{"pushId","title","desc","iconUrl","ext":{..}}, "encrypt":true|false} as one
	 * CustomMessagePacket, an array of such objects as one MessageSetPacket (encrypted when its
	 * first one says so, with its appkey).
	 * 
	 * @return the number of links it went to
	 */
	public int push(String jsonLine) throws Exception {
		String text = jsonLine.trim();
		JSONObject first;
		PacketContent content;
		byte order;
		if (text.startsWith("[")) {
			JSONArray array = new JSONArray(text);
			List<CustomMessagePacket> messages = new ArrayList<CustomMessagePacket>();
			for (int i = 0; i < array.length(); i++) {
				messages.add(message(array.getJSONObject(i)));
			}
			MessageSetPacket set = new MessageSetPacket();
			set.setMessages(messages);
			content = set;
			order = MessageProtocalConstants.MESSAGE_COMMAND;
			first = array.length() > 0 ? array.getJSONObject(0) : new JSONObject();
		} else {
			first = new JSONObject(text);
			content = message(first);
			order = MessageProtocalConstants.CUSTOM_MESSAGE_COMMAND;
		}
		Packet packet = packet(order, seq.getAndIncrement(), content);
		if (first.optBoolean("encrypt")) {
			packet = PacketCodec.encrypt(packet, first.optString("appkey"));
		}
		int sent = 0;
		for (Socket s : agentLinks) {
			if (send(s, packet)) {
				sent++;
			}
		}
		System.out.println("[stub] pushed order " + packet.getHead().getOrder() + " to " + sent + " link(s)");
		return sent;
	}

	private static CustomMessagePacket message(JSONObject o) {
		CustomMessagePacket m = new CustomMessagePacket();
		m.setAppKey(o.optString("appkey", null));
		m.setChannelId(o.optString("channelId", null));
		m.setExtMap(map(o.optJSONObject("ext")));
		JSONObject p = o.optJSONObject("pushInfo");
		if (p != null) {
			m.setPushInfo(new UnipushInfo(p.optLong("pushId"), p.optString("title", null), p.optString("desc", null),
					p.optString("iconUrl", null), map(p.optJSONObject("ext"))));
		}
		return m;
	}

	private static Map<String, String> map(JSONObject o) {
		return o == null ? new HashMap<String, String>() : Constant.convertJSONObject2Map(o);
	}

	private static Packet packet(byte order, int seq, PacketContent content) {
		Packet packet = new Packet(MessageProtocalConstants.PACKET_VERSION, order, seq);
		packet.setContent(content);
		return packet;
	}

	private static ServerSocket listen(int port) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		return server;
	}

	private void accept(final ServerSocket server, final boolean isAgent) {
		Thread t = new Thread("stub-accept-" + server.getLocalPort()) {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						serve(server.accept(), isAgent);
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private void serve(final Socket s, final boolean isAgent) {
		links.add(s);
		if (isAgent) {
			agentLinks.add(s);
		}
		Thread t = new Thread("stub-link-" + s.getPort()) {
			@Override
			public void run() {
				try {
					DataInputStream in = new DataInputStream(s.getInputStream());
					while (true) {
						byte[] frame = new byte[in.readInt()];
						in.readFully(frame);
						Packet packet = PacketCodec.decode(ByteBuffer.wrap(frame));
						received.add(packet);
						System.out.println("[stub] " + s.getLocalPort() + " <- "
								+ packet.getContent().getClass().getSimpleName() + " seq " + packet.getHead().getSeq());
						answer(s, packet);
					}
				} catch (Exception e) {
					// link closed, or a frame the codec refuses: drop the link
				} finally {
					close(s);
					links.remove(s);
					agentLinks.remove(s);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private void answer(Socket s, Packet packet) {
		int seq = packet.getHead().getSeq();
		PacketContent content = packet.getContent();
		if (content instanceof RegistPacket) {
			RegistReplyPacket reply = new RegistReplyPacket();
			reply.setHost("127.0.0.1");
			reply.setPort(agent.getLocalPort());
			Map<String, String> ext = new HashMap<String, String>();
			if (updateUrl != null) {
				ext.put(MessageProtocalConstants.CMP_UPDATE_URL, updateUrl);
				ext.put(MessageProtocalConstants.CMP_UPDATE_SDK_MD5, updateMd5);
			}
			reply.setExtMap(ext);
			send(s, packet(MessageProtocalConstants.SDK2_REGISTER_REPLY_COMMAND, seq, reply));
		} else if (content instanceof AuthConnPacket) {
			String appKey = ((AuthConnPacket) content).getAppKey();
			AuthConnReplyPacket reply = new AuthConnReplyPacket();
			reply.setState(appKey == null || appKey.length() == 0 ? MessageProtocalConstants.Auth_STATE_FAIL
					: MessageProtocalConstants.Auth_STATE_OK);
			reply.setExtMap(new HashMap<String, String>(settings));
			send(s, packet(MessageProtocalConstants.AUTHCONN_REPLY_COMMAND, seq, reply));
		} else if (content instanceof TCPKeepAlivePacket) {
			send(s, packet(MessageProtocalConstants.TCP_KEEPALIVE_COMMAND, seq, new TCPKeepAlivePacket()));
		}
	}

	private static boolean send(Socket s, Packet packet) {
		try {
			ByteBuffer buffer = PacketCodec.encode(packet);
			synchronized (s) {
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				out.writeInt(buffer.limit());
				out.write(buffer.array(), 0, buffer.limit());
				out.flush();
			}
			return true;
		} catch (Exception e) {
			System.out.println("[stub] send failed: " + e);
			return false;
		}
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	public static void main(String[] args) throws Exception {
		PushServerStub stub = new PushServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 9801,
				args.length > 1 ? Integer.parseInt(args[1]) : 9802);
		stub.start();
		System.out.println("[stub] type one JSON message a line, e.g. {\"appkey\":\"unicom_push_test_key\","
				+ "\"pushInfo\":{\"pushId\":1,\"title\":\"Hi\",\"desc\":\"Hello\"},\"encrypt\":false}");
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = stdin.readLine()) != null;) {
			if (line.trim().length() == 0) {
				continue;
			}
			try {
				stub.push(line);
			} catch (Exception e) {
				System.out.println("[stub] bad message: " + e);
			}
		}
		stub.stop();
	}
}
