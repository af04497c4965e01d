package com.mivorio.dev483435.app835361;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * 	A local web server on 127.0.0.1 that the JVM's HTTP proxy setting points at, so the app's own
 * 	http URLs (feeds.example.com and the like) are answered here. Paths answer 404 until set;
 * 	the path "*.rss" answers every feed path not set on its own.
 */
class TestWeb implements AutoCloseable {
	static class Answer {
		int status = 200;
		String type = "text/plain";
		byte[] body = new byte[0];
		/** When set, the answer waits until it is counted down */
		CountDownLatch hold;
		final CountDownLatch asked = new CountDownLatch(1);
	}

	private final HttpServer server;
	private final Map<String, Answer> answers = new ConcurrentHashMap<>();

	TestWeb() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Answer answer = answers.get(exchange.getRequestURI().getPath());
			if (answer == null && exchange.getRequestURI().getPath().endsWith(".rss")) {
				answer = answers.get("*.rss");
			}
			if (answer == null) {
				answer = new Answer();
				answer.status = 404;
			}
			answer.asked.countDown();
			try {
				if (answer.hold != null) {
					answer.hold.await();
				}
				exchange.getResponseHeaders().set("Content-Type", answer.type);
				exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(answer.body);
				}
			} catch (InterruptedException | IOException e) {
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	Answer answer(String path, int status, String type, String body) {
		Answer answer = new Answer();
		answer.status = status;
		answer.type = type;
		answer.body = body.getBytes(StandardCharsets.UTF_8);
		answers.put(path, answer);
		return answer;
	}

	/** @return a URL on this server itself, not through the proxy */
	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}
}
