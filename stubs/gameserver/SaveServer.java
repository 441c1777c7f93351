package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the game's save server, which can't be had: a small HTTP server on this machine
 * that answers the protocol SaveTransferForm speaks, for real.
 * Upload: POST .../save.php?uid=U&ver=V&file=F&index=N&date=(D); the body is the chunk followed by
 * the 4-byte trailer that HttpFetcher appends (the int 1234567890); the reply starts with the status
 * header "OK\n". Chunks are kept per user, upload date and file.
 * Download: GET ...&load=save.bin&size=1 answers the size of the user's newest uploaded save (its
 * "save" chunks joined in order), GET ...&load=save.bin&pos=P&len=L its bytes from P.
 * Start: java -cp target/classes gameserver.SaveServer [port] (8080 by default, as ServerUrls).
 * Each request is logged on standard output.
 */
public final class SaveServer {
	private static final byte[] TRAILER = { 0x49, (byte) 0x96, 0x02, (byte) 0xD2 };
	private final HttpServer server;
	/** user -> upload date -> file -> index -> bytes */
	private final Map<String, TreeMap<String, Map<String, TreeMap<Integer, byte[]>>>> uploads = new HashMap<>();
	/** Requests still to refuse with an "NG" reply (a server error), set by a test. */
	public int failures;

	private SaveServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/save.php", this::handle);
		server.start();
	}

	public static SaveServer start(int port) throws IOException {
		return new SaveServer(port);
	}

	public static void main(String[] args) throws IOException {
		SaveServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("save server on port " + s.port());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The chunks of the user's newest upload of the file, joined in order; null if none. */
	public synchronized byte[] upload(String user, String file) {
		TreeMap<String, Map<String, TreeMap<Integer, byte[]>>> dates = uploads.get(user);
		if (dates == null || dates.isEmpty() || !dates.lastEntry().getValue().containsKey(file))
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] chunk : dates.lastEntry().getValue().get(file).values())
			out.write(chunk, 0, chunk.length);
		return out.toByteArray();
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		for (String p : ex.getRequestURI().getRawQuery().split("&")) {
			int eq = p.indexOf('=');
			q.put(eq < 0 ? p : p.substring(0, eq), eq < 0 ? "" : p.substring(eq + 1));
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] reply;
		if (failures > 0) {
			failures--;
			reply = "NG\n1\nserver busy".getBytes("Shift_JIS");
		} else if ("POST".equals(ex.getRequestMethod())) {
			int n = body.length;
			if (n >= 4 && Arrays.equals(Arrays.copyOfRange(body, n - 4, n), TRAILER))
				n -= 4;
			uploads.computeIfAbsent(q.get("uid"), k -> new TreeMap<>()).computeIfAbsent(q.get("date"), k -> new HashMap<>())
					.computeIfAbsent(q.get("file"), k -> new TreeMap<>()).put(Integer.valueOf(q.get("index")), Arrays.copyOf(body, n));
			reply = "OK\n".getBytes();
		} else {
			byte[] save = upload(q.get("uid"), "save");
			if (save == null)
				save = new byte[0];
			if (q.containsKey("size")) {
				reply = String.valueOf(save.length).getBytes();
			} else {
				int pos = Math.min(Integer.parseInt(q.get("pos")), save.length);
				reply = Arrays.copyOfRange(save, pos, Math.min(save.length, pos + Integer.parseInt(q.get("len"))));
			}
		}
		System.out.println("save server: " + ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + ", " + body.length + " bytes in, " + reply.length + " out");
		ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply);
		}
	}
}
