/*
 * Stand-in for the resource site's update API, which can't be reached here. On 127.0.0.1 it answers
 * GET /legacy/update.php?resource=N with the version of N that a file of lines N=VERSION holds, read
 * on each request; 404 for a resource the file lacks. Arguments: PORT FILE.
 */
package stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;

public class UpdateApi {
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	public static HttpServer start(int port, File versions) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/legacy/update.php", exchange -> {
			Properties latest = new Properties();
			try (Reader in = new InputStreamReader(new FileInputStream(versions), StandardCharsets.UTF_8)) {
				latest.load(in);
			}
			String version = latest.getProperty(String.valueOf(exchange.getRequestURI().getQuery()).replace("resource=", ""));
			byte[] body = (version == null ? "unknown resource" : version).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(version == null ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
