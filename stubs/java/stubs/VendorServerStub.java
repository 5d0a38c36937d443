package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the vendor's web servers (update info, file server, test file), not the servers
 * themselves. One HTTP server on port 80 of a loopback address, and the same on HTTPS on port 443
 * with the certificate in stubs/vendor.p12 (password "stubpass", which the tests' JVM trusts),
 * serve a data folder to all three host names, which stubs/hosts points at:
 * /?p=<path> lists the folder files/<path> as {"reply":{},"path":..,"items":[{name, type, size}]}
 * or sends the file's bytes; any other path sends that file of the data folder
 * (fcd_remote2.json, the package it names, TestData.zip).
 *
 * Run on its own: java stubs/java/stubs/VendorServerStub.java [address] [data folder]
 */
public class VendorServerStub {
	private final File data;
	private final HttpServer http;
	private final HttpsServer https;

	public VendorServerStub(InetAddress address, File data) throws Exception {
		this.data = data;
		http = HttpServer.create(new InetSocketAddress(address, 80), 0);
		http.createContext("/", this::serve);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/vendor.p12")) {
			keys.load(in, "stubpass".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "stubpass".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", this::serve);
	}

	public static void main(String[] args) throws Exception {
		VendorServerStub stub = new VendorServerStub(InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.2"),
				new File(args.length > 1 ? args[1] : "stubs/vendor"));
		stub.start();
		System.out.println("vendor servers stand-in on ports 80 and 443");
		Thread.currentThread().join();
	}

	public void start() {
		http.start();
		https.start();
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	private void serve(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		System.out.println("vendor http: " + ex.getRequestURI());
		File root = new File(data, "files");
		File f;
		String path = null;
		if (query != null && query.startsWith("p=")) {
			path = URLDecoder.decode(query.substring(2), "UTF-8");
			f = new File(root, path);
		} else {
			root = data;
			f = new File(data, ex.getRequestURI().getPath());
		}
		if (!f.getCanonicalPath().startsWith(root.getCanonicalPath()) || !f.exists()) {
			reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else if (f.isDirectory() && path != null) {
			StringBuilder sb = new StringBuilder("{\"reply\":{\"status\":\"ok\"},\"path\":" + q(path) + ",\"items\":[");
			File[] all = f.listFiles();
			Arrays.sort(all);
			for (int i = 0; i < all.length; i++)
				sb.append(i > 0 ? "," : "").append("{\"name\":").append(q(all[i].getName()))
						.append(",\"type\":\"").append(all[i].isDirectory() ? "dir" : "file").append("\",\"size\":")
						.append(all[i].length()).append("}");
			reply(ex, 200, "application/json", sb.append("]}").toString().getBytes(StandardCharsets.UTF_8));
		} else if (f.isFile()) {
			reply(ex, 200, f.getName().endsWith(".json") ? "application/json" : "application/octet-stream", Files.readAllBytes(f.toPath()));
		} else {
			reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
