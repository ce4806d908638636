package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the vendor's config web service, which can't be had here: a small HTTP server on a
 * loopback port. It answers from stubs/service.properties and the request:
 * <ul>
 * <li>{@code <root>/config/active/<distribution point>/<number>}: the descriptor (LanguageID,
 * Version, and SubscriptionStatus "true" when the number is among the subscribers);</li>
 * <li>{@code <root>/config/active/Data/<distribution point>/<number>}: every {@code item.<key>}
 * as a KeyValuePairOfstringstring;</li>
 * <li>{@code <root>/sms/...}: the reply to a processed SMS from the {@code sms.*} values;</li>
 * <li>{@code /files/<name>}: a file of stubs/files (previews, ringtones).</li>
 * </ul>
 */
public class ConfigServiceStub {
	private static final String NS = "http://schemas.datacontract.org/2004/07/Zed";
	private static final Pattern DATA = Pattern.compile(".*/config/active/Data/[^/]+/([^/]*)");
	private static final Pattern DESCRIPTOR = Pattern.compile(".*/config/active/[^/]+/([^/]*)");

	private final HttpServer server;
	private final Properties data = new Properties();
	private final Path files;

	public ConfigServiceStub(Path stubsDir) throws IOException {
		try (Reader reader = Files.newBufferedReader(stubsDir.resolve("service.properties"), StandardCharsets.UTF_8)) {
			data.load(reader);
		}
		files = stubsDir.resolve("files").toAbsolutePath().normalize();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The server's root, e.g. http://127.0.0.1:40123 */
	public String root() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Matcher match;
		if ((match = DATA.matcher(path)).matches()) {
			StringBuilder xml = new StringBuilder("<ArrayOfKeyValuePairOfstringstring xmlns=\"" + NS + "\">");
			for (String name : data.stringPropertyNames()) {
				if (name.startsWith("item.")) {
					xml.append("<KeyValuePairOfstringstring><key>").append(escape(name.substring(5)))
						.append("</key><value>").append(escape(data.getProperty(name)))
						.append("</value></KeyValuePairOfstringstring>");
				}
			}
			send(exchange, 200, "text/xml; charset=utf-8", xml.append("</ArrayOfKeyValuePairOfstringstring>").toString().getBytes(StandardCharsets.UTF_8));
		} else if ((match = DESCRIPTOR.matcher(path)).matches()) {
			boolean subscribed = Arrays.asList(data.getProperty("subscribers", "").split(",")).contains(match.group(1));
			String xml = "<ConfigDescriptor xmlns=\"" + NS + "\"><LanguageID>" + escape(data.getProperty("LanguageID"))
				+ "</LanguageID><SubscriptionStatus>" + subscribed + "</SubscriptionStatus><Version>"
				+ escape(data.getProperty("Version")) + "</Version></ConfigDescriptor>";
			send(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
		} else if (path.contains("/sms/")) {
			StringBuilder xml = new StringBuilder("<SmsProcResponse xmlns=\"" + NS + "\">");
			for (String field : new String[] { "ActionURL", "Body", "ResponseCode", "Title" }) {
				xml.append('<').append(field).append('>').append(escape(data.getProperty("sms." + field, "")))
					.append("</").append(field).append('>');
			}
			send(exchange, 200, "text/xml; charset=utf-8", xml.append("</SmsProcResponse>").toString().getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/files/")) {
			Path file = files.resolve(path.substring(7)).normalize();
			if (file.startsWith(files) && Files.isRegularFile(file)) {
				send(exchange, 200, "audio/mpeg", Files.readAllBytes(file));
			} else {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} else {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
