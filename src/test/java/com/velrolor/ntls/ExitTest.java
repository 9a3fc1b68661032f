/*
 * Tests leaving the app: the double back press on the main screen, the proxy stop started when the
 * main screen is destroyed, the proxy start's setting checks, and the stored key's round trip.
 * Each test sets up only what it needs; the back-press test signs in first through
 * AccountTest.login.
 */
package com.velrolor.ntls;

import static com.velrolor.ntls.AccountTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import com.velrolor.ntls.service.ProxySettingExService;
import com.velrolor.ntls.service.ProxySettingTask;
import com.velrolor.ntls.service.SecurityEngineCaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Exit, shutdown, the proxy and the stored key (jobs 11 and 12). */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {

	@Test
	public void twoBackPressesLogOutAndCloseTheActivities() throws Exception {
		AccountTest.login("alice@example.com", "secret1");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first back press only shows a hint toast and leaves the screen open.
		waitForToast("再按一次返回退出程序");
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		// The second back press finishes the screen and logs out, which the test sees as an empty
		// engine attribute.
		assertEquals("", SecurityEngineCaller.getInstance().getAttribute(7));
	}

	@Test
	public void theShutdownBroadcastStartsTheProxyStop() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Host.waitFor(() -> true);
		// Clears the services started during setup, so the next started service is the one the
		// destroy starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		main.destroy();
		Host.waitFor(() -> true);
		assertEquals(ProxySettingExService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	String startProxy(String host, String port) {
		String[] result = new String[1];
		// The callback can come from another thread; the one-element array lets the lambda store
		// the message, and the wait holds until it is set. The ok flag is ignored.
		new ProxySettingTask().start(RuntimeEnvironment.getApplication(), ProxySettingTask.MODE_START, host, port,
				ProxySettingActivity.PROXY_TYPES[0], (ok, message) -> result[0] = message);
		Host.waitFor(() -> result[0] != null);
		return result[0];
	}

	@Test
	public void theProxyStartChecksItsSettings() {
		// Each call fails at a different check: a blank host counts as empty, then an empty port,
		// then a port that is not a plain number, then a name that cannot be resolved, since
		// .invalid names never resolve.
		assertEquals("Hostname/IP is empty", startProxy(" ", "8080"));
		assertEquals("Port is NULL", startProxy("127.0.0.1", ""));
		assertEquals("Port is invalid", startProxy("127.0.0.1", "80; reboot"));
		assertEquals("Cannot resolve hostname no-such-host.invalid", startProxy("no-such-host.invalid", "8080"));
	}

	@Test
	public void theStoredKeyDecryptsWhatItEncrypted() throws Exception {
		LoginAcitivity activity = Robolectric.setupActivity(LoginAcitivity.class);
		// The sealed text must not contain the plain password and must decrypt back to it.
		String sealed = activity.encryptWithKey(activity.loadSecretKey(), "secret1");
		assertFalse(sealed.contains("secret1"));
		assertEquals("secret1", activity.decryptWithStoredKey(sealed));
	}
}
