/*
 * Answers every method other than HEAD with headers and the file body, and HEAD with headers
 * alone. A missing file, an empty Host or a path outside the host's folder gets 404 with no body.
 * Requests run on a cached thread pool until stop().
 */
package web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the release servers and image hosts: serves ROOT/HOST/PATH for each request by its
 * Host header, over HTTPS with a PKCS12 key store, or plain HTTP when no key store is given.
 */
public final class StaticHttpsServer
{
	private static final Map<String, String> TYPES = Map.of("json", "application/json", "png", "image/png",
			"jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif", "mp4", "video/mp4", "txt", "text/plain");

	/** Each request is printed when run from main. */
	private static boolean verbose;
	private final HttpServer server;

	/** Starts serving at once; keyStore null means plain HTTP. */
	public StaticHttpsServer(Path root, InetSocketAddress address, Path keyStore, char[] password) throws Exception
	{
		if (keyStore == null)
		{
			server = HttpServer.create(address, 0);
		}
		else
		{
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream input = Files.newInputStream(keyStore))
			{
				keys.load(input, password);
			}
			KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			managers.init(keys, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(managers.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(context));
			server = https;
		}
		Path base = root.toAbsolutePath().normalize();
		server.createContext("/", exchange -> serve(base, exchange));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private static void serve(Path base, HttpExchange exchange) throws IOException
	{
		try (exchange)
		{
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
			Path file = base.resolve(host + "/" + path).normalize();
			boolean head = exchange.getRequestMethod().equals("HEAD");
			if (!file.startsWith(base.resolve(host)) || host.isEmpty() || !Files.isRegularFile(file))
			{
				if (verbose) System.out.println("404 " + host + path);
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			String name = file.getFileName().toString();
			// A name without a dot, such as latest, gives lastIndexOf -1, so the whole name
			// becomes the extension and falls through to the name check below.
			String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
			exchange.getResponseHeaders().set("Content-Type", TYPES.getOrDefault(extension,
					name.equals("latest") || name.equals("json") ? "application/json" : "application/octet-stream"));
			long size = Files.size(file);
			if (verbose) System.out.println("200 " + host + path + " " + size);
			exchange.sendResponseHeaders(200, head ? -1 : size);
			if (!head)
			{
				try (OutputStream body = exchange.getResponseBody())
				{
					Files.copy(file, body);
				}
			}
		}
	}

	/** Arguments: ROOT PORT [KEYSTORE PASSWORD]; binds all addresses. */
	public static void main(String[] arguments) throws Exception
	{
		verbose = true;
		Path keyStore = arguments.length > 2 ? Path.of(arguments[2]) : null;
		char[] password = arguments.length > 3 ? arguments[3].toCharArray() : null;
		StaticHttpsServer started = new StaticHttpsServer(Path.of(arguments[0]),
				new InetSocketAddress(Integer.parseInt(arguments[1])), keyStore, password);
		System.out.println("Serving " + arguments[0] + " on port " + started.port());
	}
}
