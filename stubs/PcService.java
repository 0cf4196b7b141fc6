/*
 * Stand-in for the service that runs on the PC (not the real one, which cannot be had here).
 * It keeps the PC's overclock settings, sensor readings and system information in the data files
 * beside it (ocov.txt, monitor.txt, allinfo.txt), applies the settings the app sends, and prints
 * what the PC would do for the power, media, keyboard and mouse commands.
 *
 *   java stubs/PcService.java PORT KEY [commandcenter|controlcenter]
 *
 * It listens on 127.0.0.1:PORT (HTTP) and 127.0.0.1:26820 (UDP mouse events). GET /detect needs no
 * key; every other request needs the key (HTTP Basic; the user name is not checked). With a third
 * argument the service starts as not running, of that kind: /ocov, /monitor and /allinfo answer
 * 503 until GET /startcchost starts it.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class PcService {
	static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	static final Path DIR = Path.of(System.getProperty("stubs.dir", "stubs"));

	final String key;
	String notRunning;
	boolean muted;
	final List<String[]> ocov = new ArrayList<>();
	final List<String[]> monitor = new ArrayList<>();
	final List<String[]> info = new ArrayList<>();
	final Random random = new Random();

	PcService(String key, String notRunning) throws IOException {
		this.key = key;
		this.notRunning = notRunning;
		for (String[] f : read("ocov.txt")) ocov.add(f);
		for (String[] f : read("monitor.txt")) monitor.add(f);
		for (String[] f : read("allinfo.txt")) info.add(f);
	}

	static List<String[]> read(String name) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(DIR.resolve(name), StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\\|", -1));
		}
		return rows;
	}

	public static void main(String[] args) throws IOException {
		PcService pc = new PcService(args[1], args.length > 2 ? args[2] : null);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", pc::handle);
		server.start();
		Thread udp = new Thread(pc::mouse);
		udp.setDaemon(true);
		udp.start();
		System.out.println("PC service stand-in on http://127.0.0.1:" + args[0] + (pc.notRunning == null ? "" : " (" + pc.notRunning + " not running)"));
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			if (!path.equals("/detect") && !authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"PC\"");
				send(ex, 401, "");
				return;
			}
			String command = URLDecoder.decode(path.substring(1), StandardCharsets.UTF_8);
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (notRunning != null && (command.equals("ocov") || command.equals("applyOCOV") || command.equals("monitor") || command.equals("allinfo"))) {
				send(ex, 503, "<error><message>" + notRunning + " is not running</message></error>");
				return;
			}
			switch (command) {
				case "detect": send(ex, 200, message("OK")); break;
				case "ocov": send(ex, 200, XML + "<ocov>" + ocovXml() + "</ocov>"); break;
				case "applyOCOV": send(ex, 200, message(apply(body))); break;
				case "monitor": send(ex, 200, XML + "<monitor>" + monitorXml() + "</monitor>"); break;
				case "allinfo": send(ex, 200, XML + "<allinfo>" + infoXml() + "</allinfo>"); break;
				case "startcchost":
					String started = notRunning == null ? "The service is already running" : notRunning + " started";
					notRunning = null;
					System.out.println("PC: " + started);
					send(ex, 200, message(started));
					break;
				default:
					String done = command(command);
					if (done == null) send(ex, 404, "<error><message>Unknown command " + escape(command) + "</message></error>");
					else send(ex, 200, message(done));
			}
		} catch (RuntimeException e) {
			send(ex, 500, "<error><message>" + escape(String.valueOf(e)) + "</message></error>");
		}
	}

	boolean authorized(String header) {
		if (header == null || !header.startsWith("Basic ")) return false;
		String user = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
		return user.substring(user.indexOf(':') + 1).equals(key);
	}

	String ocovXml() {
		StringBuilder sb = new StringBuilder();
		for (int id = 0; id < ocov.size(); id++) {
			String[] f = ocov.get(id);
			sb.append("<OCOVEntry>").append(tag("name", f[0])).append(tag("units", f[1])).append(tag("format", f[2]))
				.append(tag("data", f[3])).append(tag("currentData", f[3])).append(tag("minLimit", f[4])).append(tag("maxLimit", f[5]))
				.append(tag("allData", f[6])).append(tag("group", f[7])).append(tag("id", Integer.toString(id))).append(tag("default", f[8]))
				.append("</OCOVEntry>");
		}
		return sb.toString();
	}

	/** Applies the posted fields id<N>=<allData index>: all of them, or none when one is out of its limits. */
	synchronized String apply(String form) {
		Map<Integer, Integer> changes = new HashMap<>();
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length < 2 || !kv[0].startsWith("id") || kv[0].equals("id0601")) continue;
			int id = Integer.parseInt(kv[0].substring(2));
			int index = Integer.parseInt(URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			String[] f = id < ocov.size() ? ocov.get(id) : null;
			if (f == null || index < Integer.parseInt(f[4]) || index > Integer.parseInt(f[5])) return "Failed to apply new settings on host";
			changes.put(id, index);
		}
		for (Map.Entry<Integer, Integer> c : changes.entrySet()) {
			String[] f = ocov.get(c.getKey());
			f[3] = Integer.toString(c.getValue());
			System.out.println("PC: " + f[0] + " = " + f[6].split(";")[c.getValue()] + " " + f[1]);
		}
		return "Successfully applied new settings";
	}

	/** Sensor readings drift a little around the values in monitor.txt. */
	String monitorXml() {
		StringBuilder sb = new StringBuilder();
		for (int id = 0; id < monitor.size(); id++) {
			String[] f = monitor.get(id);
			float value = Float.parseFloat(f[3]) * (1 + (random.nextFloat() - 0.5f) / 100);
			sb.append("<MonitorEntry>").append(tag("name", f[0])).append(tag("units", f[1])).append(tag("format", f[2]))
				.append(tag("data", String.format(Locale.ROOT, f[2], value))).append(tag("group", f[4])).append(tag("id", Integer.toString(id)))
				.append("</MonitorEntry>");
		}
		return sb.toString();
	}

	String infoXml() {
		StringBuilder sb = new StringBuilder();
		for (String[] f : info) {
			if (f[0].equals("info")) {
				sb.append("<InfoEntry>").append(tag("name", f[1])).append(tag("info", f[2])).append(tag("group", f[3])).append("</InfoEntry>");
			} else {
				sb.append("<DRAMEntry>").append(tag("slot", f[1])).append(tag("type", f[2])).append(tag("size", f[3]))
					.append(tag("manufacturer", f[4])).append(tag("partNo", f[5])).append(tag("speed", f[6])).append("</DRAMEntry>");
			}
		}
		return sb.toString();
	}

	/** Carries out a remote or keyboard command; null for an unknown one. */
	synchronized String command(String command) {
		String done;
		if (command.equals("GETMUTESTATUS")) {
			return "Mute " + muted;
		} else if (command.equals("MUTE")) {
			muted = !muted;
			done = muted ? "sound muted" : "sound on";
		} else if (command.matches("SHUTDOWN|REBOOT|CLEARCMOS")) {
			done = command.equals("SHUTDOWN") ? "shutting down" : command.equals("REBOOT") ? "restarting" : "clearing CMOS at the next restart";
		} else if (command.matches("PLAY|STOP|PREV|NEXT|VOLUMEUP|VOLUMEDOWN|BACK|REPEAT")) {
			done = "media key " + command;
		} else if (command.matches("UP|DOWN|LEFT|RIGHT")) {
			done = "arrow key " + command;
		} else if (command.startsWith("@@STR@@")) {
			String text = command.substring(7);
			done = text.isEmpty() ? "key Enter" : "types \"" + text + "\"";
		} else if (command.startsWith("@@FNKEY@@") && command.length() > 14 && command.charAt(13) == '|') {
			String held = command.substring(9, 13);
			String[] names = {"Shift", "Ctrl", "Window", "Alt"};
			StringBuilder keys = new StringBuilder();
			for (int i = 0; i < 4; i++) {
				if (held.charAt(i) == '1') keys.append(names[i]).append('+');
			}
			done = "keys " + keys + command.substring(14);
		} else if (command.startsWith("@@SCROLL@@")) {
			done = "scrolls " + command.substring(10).toLowerCase(Locale.ROOT);
		} else if (command.equals("/CTRLALTDELETE")) {
			done = "keys Ctrl+Alt+Delete";
		} else {
			return null;
		}
		System.out.println("PC: " + done);
		return done;
	}

	/** UDP packets: the key, then 1001 click, 1002 double click, 1003 drag, 1004 release, 1005 hold, 1006dx,dy move. */
	void mouse() {
		try (DatagramSocket socket = new DatagramSocket(26820, InetAddress.getByName("127.0.0.1"))) {
			byte[] buffer = new byte[512];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				String data = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				if (!data.startsWith(key)) continue;
				String code = data.substring(key.length());
				String event = code.startsWith("1006") ? "mouse moves by " + code.substring(4)
					: code.equals("1001") ? "mouse click" : code.equals("1002") ? "mouse double click"
					: code.equals("1003") ? "mouse button down (drag)" : code.equals("1004") ? "mouse button up"
					: code.equals("1005") ? "mouse button held" : "unknown mouse event " + code;
				System.out.println("PC: " + event);
			}
		} catch (IOException e) {
			System.out.println("No UDP mouse events: " + e);
		}
	}

	static String tag(String name, String value) {
		return "<" + name + ">" + escape(value) + "</" + name + ">";
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String message(String text) {
		return XML + "<info><message>" + escape(text) + "</message></info>";
	}

	static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
