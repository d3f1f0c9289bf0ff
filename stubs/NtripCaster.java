/*
 * NtripCaster: a plain stand-in for an outside NTRIP caster host, for trying the NTRIP Client window.
 *
 * Usage: java stubs/NtripCaster.java PORT USER PASSWORD CORRECTIONFILE MOUNTPOINT[:N|:B] ...
 *   e.g. java stubs/NtripCaster.java 2101 user pass corrections.rtcm3 RTCM3 OPEN:N
 *
 * GET / (or an unknown mountpoint) answers the sourcetable, one STR record per mountpoint (authentication
 * B unless :N is given). GET /MOUNTPOINT checks Basic authorisation for B mountpoints (401 otherwise),
 * answers 200 and streams the bytes of CORRECTIONFILE in order, repeated, 1000 bytes a second, printing the
 * GGA lines the client sends. NTRIP 2.0 answers when the request has an Ntrip-Version header, 1.0 otherwise.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class NtripCaster {

	static String authorisation;
	static byte[] corrections;
	static Map<String, Character> mountpoints = new LinkedHashMap<String, Character>();

	public static void main(String[] args) throws Exception {
		authorisation = "Basic " + Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes());
		corrections = Files.readAllBytes(Paths.get(args[3]));
		for (int i = 4; i < args.length; i++) {
			String[] m = args[i].split(":");
			mountpoints.put(m[0], m.length > 1 ? m[1].charAt(0) : 'B');
		}
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("NTRIP caster stand-in on port " + args[0] + ", mountpoints " + mountpoints);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static void serve(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = s.getOutputStream();
			String request = in.readLine();
			boolean version2 = false;
			String auth = "";
			String line;
			while ((line = in.readLine()) != null && !line.isEmpty()) {
				if (line.toLowerCase().startsWith("ntrip-version:")) {
					version2 = line.contains("Ntrip/2.0");
				} else if (line.toLowerCase().startsWith("authorization:")) {
					auth = line.substring(14).trim();
				}
			}
			String mountpoint = request.split(" ")[1].substring(1);
			System.out.println(s.getRemoteSocketAddress() + ": " + request + (version2 ? " (NTRIP 2.0)" : " (NTRIP 1.0)"));

			if (!mountpoints.containsKey(mountpoint)) {
				String table = "";
				for (Map.Entry<String, Character> m : mountpoints.entrySet()) {
					// All fields but name and authentication are fixed, so the record does not
					// describe the streamed bytes.
					table += "STR;" + m.getKey() + ";Localhost;RTCM 3.2;1004(1),1006(10);2;GPS+GLO;Stub;DNK;55.68;12.57;1;0;"
							+ "NtripCaster stand-in;none;" + m.getValue() + ";N;8000;none\r\n";
				}
				table += "ENDSOURCETABLE\r\n";
				out.write(((version2 ? "HTTP/1.1 200 OK\r\nNtrip-Version: Ntrip/2.0\r\nContent-Type: gnss/sourcetable\r\n"
						: "SOURCETABLE 200 OK\r\nContent-Type: text/plain\r\n")
						+ "Content-Length: " + table.length() + "\r\nConnection: close\r\n\r\n" + table).getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			if (mountpoints.get(mountpoint) == 'B' && !auth.equals(authorisation)) {
				out.write(((version2 ? "HTTP/1.1 401 Unauthorized\r\nNtrip-Version: Ntrip/2.0\r\n" : "HTTP/1.0 401 Unauthorized\r\n")
						+ "WWW-Authenticate: Basic realm=\"/" + mountpoint + "\"\r\nConnection: close\r\n\r\n").getBytes());
				System.out.println(s.getRemoteSocketAddress() + ": 401 Unauthorized");
				return;
			}
			out.write((version2 ? "HTTP/1.1 200 OK\r\nNtrip-Version: Ntrip/2.0\r\nContent-Type: gnss/data\r\nConnection: close\r\n\r\n"
					: "ICY 200 OK\r\n").getBytes());
			out.flush();

			// GGA lines (the one after the request and later "Ntrip-GGA:" ones) are read while streaming
			Thread gga = new Thread(() -> {
				try {
					String g;
					while ((g = in.readLine()) != null) {
						if (!g.isEmpty()) {
							System.out.println(s.getRemoteSocketAddress() + ": GGA " + g);
						}
					}
				} catch (Exception e) {
				}
			});
			gga.setDaemon(true);
			gga.start();

			int position = 0;
			long sent = 0;
			byte[] chunk = new byte[1000];
			// Every mountpoint streams the same file, looped at a fixed rate, unlike a real
			// caster, which relays each mountpoint's own live data.
			while (true) {
				for (int i = 0; i < chunk.length; i++) {
					chunk[i] = corrections[position];
					position = (position + 1) % corrections.length;
				}
				out.write(chunk);
				out.flush();
				sent += chunk.length;
				System.out.println(s.getRemoteSocketAddress() + ": " + sent + " bytes sent to " + mountpoint);
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			System.out.println(socket.getRemoteSocketAddress() + ": closed (" + e.getMessage() + ")");
		}
	}
}
