/*
 * Stand-in for the BukkitDev server-mods files API, on 127.0.0.1. Started with a port, a folder and
 * a game version, it answers /servermods/files with the folder's .jar files in version order (name:
 * the file name less .jar) and serves each file's bytes at its downloadUrl.
 */
package servermods;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FilesApi {

	private static final Pattern NUMBER = Pattern.compile("\\d+");

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		File folder = new File(args[1]);
		String gameVersion = args[2];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// Query parameters such as projectIds are ignored, so every jar is listed, unlike the real
		// API.
		server.createContext("/servermods/files", exchange -> {
			File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
			// Numbers are padded so that "v1.10" sorts after "v1.9".
			Arrays.sort(jars, Comparator.comparing((File jar) -> NUMBER.matcher(jar.getName()).replaceAll(number -> String.format("%012d", Long.parseLong(number.group())))));
			JsonArray files = new JsonArray();
			for (File jar : jars) {
				JsonObject file = new JsonObject();
				file.addProperty("name", jar.getName().substring(0, jar.getName().length() - 4));
				file.addProperty("downloadUrl", "http://127.0.0.1:" + port + "/files/" + URLEncoder.encode(jar.getName(), StandardCharsets.UTF_8).replace("+", "%20"));
				file.addProperty("gameVersion", gameVersion);
				files.add(file);
			}
			send(exchange, files.toString().getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/files/", exchange -> send(exchange, Files.readAllBytes(new File(folder, exchange.getRequestURI().getPath().substring(7)).toPath())));
		server.start();
		System.out.println("Files API on http://127.0.0.1:" + port + " serving " + folder);
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
