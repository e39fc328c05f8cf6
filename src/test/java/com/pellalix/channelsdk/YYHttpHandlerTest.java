/*
 * Tests YYHttpHandler under Robolectric against a local JDK HttpServer, recording each callback's
 * code, text and whether it ran on the main looper. Asynchronous results are collected by await,
 * which pumps the main looper; the empty-URL callback must arrive before GetMap returns.
 */
package com.pellalix.channelsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.pellalix.android.ActivityManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YYHttpHandlerTest {

	private String m_result;

	private final YYHttpHandler.HttpCallback m_callback = new YYHttpHandler.HttpCallback() {
		public void httpCallback(int resultCode, String resultStr) {
			// Encoded as code|text|onMain, e.g. 0|okyes|true.
			m_result = resultCode + "|" + resultStr + "|" + (Looper.myLooper() == Looper.getMainLooper());
		}
	};

	@Before
	public void setUp() {
		ActivityManager.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
	}

	private String await() throws InterruptedException {
		// Up to 1000 passes of 10 ms, about ten seconds, running queued main-looper tasks each
		// pass.
		for (int i = 0; i < 1000 && m_result == null; ++i) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return m_result;
	}

	@Test
	public void getMapSendsSignedQuery() throws Exception {
		final String[] query = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The longer /missing context takes precedence over / and answers 404 without a body.
		server.createContext("/missing", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.createContext("/", exchange -> {
			query[0] = exchange.getRequestURI().getRawQuery();
			byte[] body = "ok\nyes\n".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			TreeMap<String, String> map = new TreeMap<String, String>();
			map.put("b", "x y");
			map.put("a", "1");
			map.put("c", null);
			new YYHttpHandler().GetMap("http://127.0.0.1:" + server.getAddress().getPort() + "/", map, m_callback);
			// The two body lines arrive joined without newlines.
			assertEquals("0|okyes|true", await());
			// Null-valued c is dropped, keys stay sorted, the space becomes a plus, and sign comes
			// last.
			assertEquals("a=1&b=x+y&sign=00f6e470bc14d741cb620487c8fb1578", query[0]);
			// Cleared so await waits for the next callback.
			m_result = null;
			new YYHttpHandler().Get("http://127.0.0.1:" + server.getAddress().getPort() + "/missing", m_callback);
			assertEquals("-1|错误码：404|true", await());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void getMapWithEmptyUrlFails() {
		new YYHttpHandler().GetMap("", new TreeMap<String, String>(), m_callback);
		assertEquals("-1|url 为空|true", m_result);
	}

	@Test
	public void getWithNoServerFails() throws Exception {
		// Closing the socket frees the port so nothing listens there and the request fails; the
		// callback text is empty.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		new YYHttpHandler().Get("http://127.0.0.1:" + port + "/", m_callback);
		assertEquals("-1||true", await());
	}
}
