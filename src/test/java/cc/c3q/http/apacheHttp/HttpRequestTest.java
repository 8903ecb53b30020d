/*
 * Runs the JDK's built-in HTTP server on a free local port and checks HttpRequest against it. It
 * covers a GET with a query and headers, POST bodies including non-ASCII text, which status codes
 * count as OK, and how a refused connection is reported. The server starts once for the class and
 * stops after all tests.
 */
package cc.c3q.http.apacheHttp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpRequestTest {
	static HttpServer server;
	static String base;

	/**
	 * /echo answers with the method, query, the X-Token header and the body; /status/N answers
	 * with status N and no body.
	 */
	@BeforeAll
	static void start() throws IOException {
		// Port 0 lets the system choose a free port, and base is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String text = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
					+ exchange.getRequestHeaders().getFirst("X-Token") + " " + body;
			byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("X-Reply", "yes");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.createContext("/status/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// A response length of -1 sends the status with no body.
			exchange.sendResponseHeaders(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)), -1);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@Test
	void getSendsArgumentsAndHeaders() {
		// The null header entry causes no error, and b's space is form-encoded as + in the query.
		HttpRequestResult result = new HttpRequest().get(base + "/echo",
				new StrKV[] {StrKV.v("a", "1"), StrKV.v("b", "x y")}, new StrKV[] {StrKV.v("X-Token", "t0"), null});
		assertTrue(result.isOK());
		assertNull(result.exception);
		// toString gives the response body. The request body is empty, hence the trailing space
		// after t0.
		assertEquals("GET a=1&b=x+y t0 ", result.toString());
		// The header is looked up by its lower-case name.
		assertEquals("yes", result.response.headers.get("x-reply"));
		assertTrue(result.response.time >= 0);
		assertEquals(base + "/echo?a=1&b=x+y", result.request.fullurl);
	}

	@Test
	void postSendsTheBody() {
		// The trailing StrKV goes into the query as k=v, and no X-Token is sent, so the echo shows
		// null.
		HttpRequestResult result = new HttpRequest("c3q-test").post(base + "/echo", "hello", StrKV.v("k", "v"));
		assertEquals(200, result.response.state);
		assertEquals("POST k=v null hello", result.response.content);
		// The non-ASCII body comes back intact through the server's UTF-8 decoding.
		assertEquals("POST null null 齿轮 ü", new HttpRequest().post(base + "/echo", "齿轮 ü").response.content);
	}

	@Test
	void onlyStatus200And204And304AreOK() {
		// Of 204, 304, 201 and 404, only 204 and 304 count as OK, besides the 200 of the earlier
		// tests.
		HttpRequest http = new HttpRequest();
		assertTrue(http.get(base + "/status/204").isOK());
		assertTrue(http.get(base + "/status/304").isOK());
		HttpRequestResult created = http.get(base + "/status/201");
		assertEquals(201, created.response.state);
		assertFalse(created.isOK());
		assertFalse(http.get(base + "/status/404").isOK());
	}

	@Test
	void aClosedPortGivesStateMinusOneAndTheException() throws IOException {
		int port;
		// The port is bound and then released at once, so a request to it is most likely refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		HttpRequestResult result = new HttpRequest().get("http://127.0.0.1:" + port + "/");
		// On failure, state is -1 and the IOException is kept, and both toString and
		// throwException raise HttpRequestException.
		assertEquals(-1, result.response.state);
		assertTrue(result.exception instanceof IOException);
		assertFalse(result.isOK());
		assertThrows(HttpRequestException.class, result::toString);
		assertThrows(HttpRequestException.class, result::throwException);
	}
}
