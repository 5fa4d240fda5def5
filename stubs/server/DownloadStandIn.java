// Stand-in for the app's download and update servers (downloads.vendor.example: group and book
// lists, download.example: book details and files, updates.example: version, update text, APK).
// The real servers can't be reached here. This one serves the files kept under www/<host>/ beside
// it, by the request's Host header and path (the query is ignored), with Content-Length, and
// answers a Range request with 206 and that part. The stubs/server/hosts file, given to the JVM as
// -Djdk.net.hosts.file, points the three host names at 127.0.0.1.
// By hand, from the project root (port 80 needs root):  java stubs/server/DownloadStandIn.java
// Arguments: [port (80)] [root (stubs/server/www)] [slow: ms to wait after each 32 bytes (0)]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadStandIn {
	private final HttpServer server;
	private final File root;
	private final int slowMs;
	private final ExecutorService threads = Executors.newCachedThreadPool();
	/** One line per request: "host/path Range-header-or-dash status". */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	public DownloadStandIn(int port, File root, int slowMs) throws IOException {
		this.root = root.getCanonicalFile();
		this.slowMs = slowMs;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				serve(exchange);
			} catch (IOException e) {
				// the client went away (the app reads only the headers of its length request)
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(threads);
		server.start();
	}

	public void stop() {
		server.stop(0);
		threads.shutdownNow();
	}

	private void serve(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceFirst(":.*", "");
		String range = ex.getRequestHeaders().getFirst("Range");
		File file = new File(new File(root, host), ex.getRequestURI().getPath()).getCanonicalFile();
		if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
			answer(ex, host, range, 404, null, 0, 0);
			return;
		}
		long length = file.length(), first = 0, last = length - 1;
		int status = 200;
		if (range != null && range.matches("bytes=\\d+-\\d*")) {
			String[] p = range.substring(6).split("-", -1);
			first = Long.parseLong(p[0]);
			if (!p[1].isEmpty()) last = Math.min(last, Long.parseLong(p[1]));
			if (first >= length || first > last) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				answer(ex, host, range, 416, null, 0, 0);
				return;
			}
			status = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + length);
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String name = file.getName();
		ex.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "text/xml; charset=UTF-8"
				: name.endsWith(".txt") || name.endsWith(".php") ? "text/plain; charset=UTF-8" : "application/octet-stream");
		answer(ex, host, range, status, file, first, last - first + 1);
	}

	private void answer(HttpExchange ex, String host, String range, int status, File file, long first, long count)
			throws IOException {
		log.add(host + ex.getRequestURI().getPath() + " " + (range == null ? "-" : range) + " " + status);
		ex.sendResponseHeaders(status, count == 0 ? -1 : count);
		if (file == null) return;
		OutputStream out = ex.getResponseBody();
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			in.seek(first);
			byte[] buf = new byte[slowMs > 0 ? 32 : 8192];
			while (count > 0) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, count));
				if (n < 0) break;
				out.write(buf, 0, n);
				out.flush();
				count -= n;
				if (slowMs > 0) sleep(slowMs);
			}
		} finally {
			in.close();
		}
	}

	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		File root = new File(args.length > 1 ? args[1] : "stubs/server/www");
		DownloadStandIn s = new DownloadStandIn(port, root, args.length > 2 ? Integer.parseInt(args[2]) : 0);
		System.out.println("Download stand-in serving " + s.root + " on 127.0.0.1:" + port);
	}
}
