// Stand-in for the company's server at https://boats.example, which can't be had here. It serves
// authenticate.php and mylocations_upload.php over TLS on 127.0.0.1:443, with the key that
// javax.net.ssl.keyStore names. Users come from stubs/users (name=password lines); sessions and
// stored entries are kept in memory, and each stored entry is printed.
package example.boats;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

public class BoatsServer implements Runnable {

	/** Open sessions: PHPSESSID to username. */
	public static final Map<String, String> sessions = new ConcurrentHashMap<>();
	public static final List<JsonObject> entries = new CopyOnWriteArrayList<>();
	private static BoatsServer running;

	private final Properties users = new Properties();
	private final ServerSocket server;

	private BoatsServer() throws Exception {
		try (FileReader reader = new FileReader("stubs/users")) {
			users.load(reader);
		}
		server = SSLContext.getDefault().getServerSocketFactory()
				.createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
	}

	/** Starts the server once, on a daemon thread, for the tests. */
	public static synchronized void start() throws Exception {
		if (running == null) {
			running = new BoatsServer();
			Thread thread = new Thread(running);
			thread.setDaemon(true);
			thread.start();
		}
	}

	public static void main(String[] args) throws Exception {
		System.out.println("boats.example stand-in on 127.0.0.1:443");
		new BoatsServer().run();
	}

	@Override
	public void run() {
		while (true) {
			try (Socket socket = server.accept()) {
				handle(socket);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void handle(Socket socket) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				socket.getInputStream(), StandardCharsets.ISO_8859_1));
		String path = in.readLine().split(" ")[1];
		int length = 0;
		String user = null;
		for (String line; !(line = in.readLine()).isEmpty();) {
			String[] header = line.split(":", 2);
			if (header[0].equalsIgnoreCase("Content-Length")) {
				length = Integer.parseInt(header[1].trim());
			} else if (header[0].equalsIgnoreCase("Cookie")) {
				for (String cookie : header[1].split(";")) {
					String[] pair = cookie.trim().split("=", 2);
					if (pair[0].equals("PHPSESSID") && pair.length == 2
							&& sessions.containsKey(pair[1])) {
						user = sessions.get(pair[1]);
					}
				}
			}
		}
		char[] body = new char[length];
		for (int n = 0, read; n < length
				&& (read = in.read(body, n, length - n)) > 0;) {
			n += read;
		}
		Map<String, String> form = new HashMap<>();
		for (String field : new String(body).split("&")) {
			String[] pair = field.split("=", 2);
			if (pair.length == 2) {
				form.put(URLDecoder.decode(pair[0], "UTF-8"),
						URLDecoder.decode(pair[1], "UTF-8"));
			}
		}
		OutputStream out = socket.getOutputStream();
		if (path.equals("/authenticate.php")) {
			String username = form.get("username");
			String password = form.get("password");
			if (password != null && password.equals(users.getProperty(username))) {
				String session = UUID.randomUUID().toString().replace("-", "");
				sessions.put(session, username);
				reply(out, "Set-Cookie: SMFCookie500=" + UUID.randomUUID()
						+ "; path=/\r\nSet-Cookie: PHPSESSID=" + session
						+ "; path=/\r\n", "Success", 0, "Welcome " + username);
			} else {
				// as with PHP sessions, a failed login gets a session too, tied to no user
				reply(out, "Set-Cookie: PHPSESSID=" + UUID.randomUUID().toString()
						.replace("-", "") + "; path=/\r\n", "Failure", 401,
						"Wrong username or password");
			}
		} else if (path.equals("/mylocations_upload.php")) {
			if (user == null) {
				// 200 tells the app that its session is over
				reply(out, "", "Failure", 200, "Session expired, log in again");
				return;
			}
			JsonObject data;
			try {
				data = JsonParser.parseString(form.get("data")).getAsJsonObject();
			} catch (RuntimeException e) {
				reply(out, "", "Failure", 400, "Data is not JSON");
				return;
			}
			int count = 0;
			for (; data.has((count + 1) + ""); count++) {
				JsonObject entry = data.getAsJsonObject((count + 1) + "");
				entries.add(entry);
				System.out.println("stored for " + user + ": " + entry);
			}
			if (count == 0) {
				reply(out, "", "Failure", 400, "No entry in data");
			} else {
				reply(out, "", "Success", 0, "Entries stored");
			}
		} else {
			reply(out, "", "Failure", 404, "No such page");
		}
	}

	private static void reply(OutputStream out, String cookies, String status,
			int code, String reason) throws Exception {
		JsonObject response = new JsonObject();
		response.addProperty("status", status);
		response.addProperty("code", code);
		response.addProperty("reason", reason);
		JsonObject json = new JsonObject();
		json.add("response", response);
		byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\n"
				+ "Content-Length: " + body.length + "\r\nConnection: close\r\n"
				+ cookies + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}
}
