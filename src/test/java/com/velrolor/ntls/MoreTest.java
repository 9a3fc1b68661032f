/*
 * Tests the More tab against local HTTP and HTTPS servers that share one handler. Plain requests
 * go to the HTTP server through the JVM's http proxy properties. HTTPS requests go through a small
 * CONNECT relay to the HTTPS server, whose self-signed context becomes the default
 * HttpsURLConnection socket factory. The handler records each request and answers with
 * feedbackAnswer, or with versionAnswer when the body asks for the version. Opening the tab sends
 * one request, which setUp waits for, and stopPortal restores the JVM-wide settings.
 */
package com.velrolor.ntls;

import static com.velrolor.ntls.AccountTest.nextActivity;
import static com.velrolor.ntls.AccountTest.type;
import static com.velrolor.ntls.AccountTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import com.velrolor.ntls.service.SecurityEngineCaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The "更多" tab: change password, feedback, update check, log out (job 10). */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	HttpServer portal;
	HttpsServer securePortal;
	ServerSocket tunnel;
	/**
	 * Captured when the test is constructed, before setUp replaces it, so stopPortal can restore
	 * the JVM-wide default.
	 */
	SSLSocketFactory platformTls = HttpsURLConnection.getDefaultSSLSocketFactory();
	final List<String> requests = new ArrayList<String>();
	/**
	 * Tests change these answers before the action that sends the request.
	 */
	String feedbackAnswer = "1";
	/**
	 * A version number and a download link, separated by ';'. Raising the number to 2 brings up
	 * the new-version dialog.
	 */
	String versionAnswer = "1;http://127.0.0.1/ntls.apk";
	MainActivity main;

	/** The portal's certificate: made for its fixed host, and the only one the JVM trusts in these tests. */
	static SSLContext portalTls() throws Exception {
		// The keystore is kept under target, so keytool runs only when the file is missing. Its
		// exit status is not checked, so a failed run shows up when the file is loaded.
		File store = new File("target/portal.p12");
		if (!store.exists()) {
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
					"-dname", "CN=www.service-portal.example", "-ext", "SAN=dns:www.service-portal.example", "-validity", "3650",
					"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "portal1").inheritIO().start()
					.waitFor();
		}
		java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, "portal1".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "portal1".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The one keystore serves both to present the certificate and to verify it.
		trust.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
		return tls;
	}

	/** Lets each CONNECT through to the portal's TLS port, as a web proxy does. */
	void tunnelTo(int port) throws Exception {
		// Listens on loopback only, with a backlog of 50 connections.
		tunnel = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// Serves one client at a time. Once tunnel is closed, accept throws, the catch
			// swallows it, and the loop condition ends the thread.
			while (!tunnel.isClosed()) {
				try (Socket client = tunnel.accept(); Socket server = new Socket("127.0.0.1", port)) {
					InputStream in = client.getInputStream();
					// Skips the CONNECT header byte by byte and stops at the '\r' that follows a
					// '\n', which starts the blank line. For "...Host: h\r\n\r\n" it stops at the
					// third-from-last byte, and the next read consumes the final '\n'.
					for (int last = 0, c; (c = in.read()) >= 0 && !(last == '\n' && c == '\r'); last = c) {
					}
					in.read();
					// After this reply, bytes pass through unchanged, so TLS runs end to end
					// between the client and the HTTPS server.
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("UTF-8"));
					// Copies server-to-client on its own thread while this thread copies
					// client-to-server. join waits for the return direction before both sockets
					// close.
					Thread back = new Thread(() -> {
						try {
							server.getInputStream().transferTo(client.getOutputStream());
						} catch (java.io.IOException e) {
						}
					});
					back.start();
					in.transferTo(server.getOutputStream());
					back.join();
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/** The portal's fixed host is pointed at local servers through the JVM's proxy settings. */
	@Before
	public void startPortalAndOpenTheMoreTab() throws Exception {
		// Port 0 picks a free port on the loopback address.
		portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		HttpHandler handler = exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			// A plain request to /advisory.do with body a=b is recorded as "/advisory.do?a=b";
			// over TLS the same record starts with "https ".
			requests.add((exchange instanceof HttpsExchange ? "https " : "") + exchange.getRequestURI().getPath() + "?" + body);
			// Any body containing getVersion gets versionAnswer; every other request gets
			// feedbackAnswer.
			byte[] answer = (body.contains("getVersion") ? versionAnswer : feedbackAnswer).getBytes("UTF-8");
			// The length is sent before the body, and closing the stream ends the exchange.
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		};
		portal.createContext("/", handler);
		portal.start();
		SSLContext tls = portalTls();
		securePortal = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		securePortal.setHttpsConfigurator(new HttpsConfigurator(tls));
		securePortal.createContext("/", handler);
		securePortal.start();
		tunnelTo(securePortal.getAddress().getPort());
		// Sets the JVM-wide default, so HttpsURLConnection trusts the portal's certificate.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		System.setProperty("http.proxyHost", "127.0.0.1");
		// Plain HTTP requests go straight to the portal acting as the proxy, and it still reads
		// the path from the proxied request URI.
		System.setProperty("http.proxyPort", String.valueOf(portal.getAddress().getPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		// HTTPS requests are sent to the CONNECT relay, which forwards them to the secure portal.
		System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
		AccountTest.login("alice@example.com", "secret1");
		main = Robolectric.setupActivity(MainActivity.class);
		// Page index 3 is the More tab.
		MainActivity.pager.setCurrentItem(3);
		// Waits until the tab's views exist and the single request it sends on opening has
		// arrived, so later tests count from one.
		Host.waitFor(() -> main.findViewById(R.id.more_logout) != null && requests.size() == 1);
	}

	@After
	public void stopPortal() throws Exception {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		HttpsURLConnection.setDefaultSSLSocketFactory(platformTls);
		portal.stop(0);
		securePortal.stop(0);
		tunnel.close();
	}

	<T extends android.app.Activity> T open(int entry, Class<T> screen) {
		// Clicks an entry on the tab and builds the screen it started from that intent.
		main.findViewById(entry).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	@Test
	public void theChangedPasswordLogsInAndTheOldOneDoesNot() {
		ChangePassActivity change = open(R.id.more_change_pass, ChangePassActivity.class);
		type(change, R.id.old_password_edit, "secret1");
		type(change, R.id.new_password_edit, "secret9");
		type(change, R.id.comfirm_new_password_edit, "secret9");
		change.findViewById(R.id.btn_complete).performClick();
		waitForToast("修改成功，请重新登录");
		Intent next = shadowOf(change).getNextStartedActivity();
		LoginAcitivity login = Robolectric.buildActivity(LoginAcitivity.class, next).setup().get();
		// After the change, the old password must fail with the 密码错误 toast and the new one must
		// reach MainActivity.
		type(login, R.id.login_edit_pwd, "secret1");
		login.findViewById(R.id.login_btn).performClick();
		waitForToast("密码错误");
		type(login, R.id.login_edit_pwd, "secret9");
		login.findViewById(R.id.login_btn).performClick();
		Host.waitFor(() -> MainActivity.class.getName().equals(nextActivity(login)));
	}

	@Test
	public void feedbackReachesThePortal() {
		FeedBackActivity feedback = open(R.id.more_feedback, FeedBackActivity.class);
		// A click with empty input sends nothing; the later check that exactly two requests exist
		// shows this.
		feedback.findViewById(R.id.btn_complete).performClick();
		// The text holds '&', '+' and '%', so it only comes back unchanged if the app URL-encodes
		// the form.
		type(feedback, R.id.input_feedback, "速度 & 稳定性 +1, 好评 100%");
		feedback.findViewById(R.id.btn_complete).performClick();
		waitForToast("提交成功，感谢您的反馈");
		assertEquals(2, requests.size());
		assertTrue(requests.get(1).startsWith("/advisory.do?method=sendAdvisory&"));
		Map<String, String> form = new HashMap<String, String>();
		// Splits the record once at '?' into path and body, then splits fields on '&' and each
		// field at its first '=', decoding values as UTF-8.
		for (String field : requests.get(1).split("\\?", 2)[1].split("&")) {
			form.put(field.split("=", 2)[0], URLDecoder.decode(field.split("=", 2)[1], StandardCharsets.UTF_8));
		}
		assertEquals("alice@example.com", form.get("memberIdentity"));
		assertEquals("速度 & 稳定性 +1, 好评 100%", form.get("content"));
	}

	@Test
	public void feedbackTheServerRefusesIsToldAsFailed() {
		// An answer of "0" is taken as a refusal, so the failure toast is expected.
		feedbackAnswer = "0";
		FeedBackActivity feedback = open(R.id.more_feedback, FeedBackActivity.class);
		type(feedback, R.id.input_feedback, "works well");
		feedback.findViewById(R.id.btn_complete).performClick();
		waitForToast("提交失败，请稍后重试");
	}

	@Test
	public void theUpdateCheckOffersANewerVersionOrSaysItIsTheNewest() {
		main.findViewById(R.id.more_update).performClick();
		waitForToast("当前已是最新版本");
		versionAnswer = "2;http://127.0.0.1/ntls.apk";
		main.findViewById(R.id.more_update).performClick();
		Host.waitFor(() -> "发现新版本".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A condition that is already true runs exactly one 20 ms looper turn, so the click's
		// handling can finish.
		Host.waitFor(() -> true);
		assertEquals("http://127.0.0.1/ntls.apk", shadowOf(main).getNextStartedActivity().getDataString());
		// Every request, including the one sent when the tab opened, went over HTTPS to
		// version.do.
		assertTrue(requests.stream().allMatch(request -> request.startsWith("https /version.do?")));
	}

	@Test
	public void logOutReturnsToTheLoginScreen() {
		main.findViewById(R.id.more_logout).performClick();
		Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("LogoutDialogFragment") != null);
		com.velrolor.fragment.LogoutDialogFragment dialog = (com.velrolor.fragment.LogoutDialogFragment) main
				.getSupportFragmentManager().findFragmentByTag("LogoutDialogFragment");
		dialog.getView().findViewById(R.id.encryptBtnOK).performClick();
		Host.waitFor(() -> LoginAcitivity.class.getName().equals(nextActivity(main)));
		// After logging out, attribute 7 reads as an empty string.
		assertEquals("", SecurityEngineCaller.getInstance().getAttribute(7));
		assertTrue(main.isFinishing());
	}
}
