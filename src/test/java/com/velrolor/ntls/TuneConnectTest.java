/*
 * Tests VPN connections on the second tab, with ShadowVpnBuilder in place of the platform builder
 * and a local ServerSocket as the peer. Before each test, recorded routes are cleared,
 * VpnService.prepare is set to need no consent, a user logs in, and MainActivity is built with its
 * controller kept. Setup then waits until the tab's fragment has resumed. Rows are added through
 * AddTuneConnectActivity, followed by a pause and resume of the main screen, and row state is read
 * from the button label as in the local tests.
 */
package com.velrolor.ntls;

import static com.velrolor.ntls.AccountTest.type;
import static com.velrolor.ntls.AccountTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.velrolor.fragment.LocalTuneFragment;
import com.velrolor.ntls.service.SecurityEngineCaller;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

/** Tune (VPN) connections (job 8). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class TuneConnectTest {

	ServerSocket server;
	ActivityController<MainActivity> controller;
	MainActivity main;
	LocalTuneFragment tune;

	@Before
	public void openTheVpnTab() throws Exception {
		server = new ServerSocket(0);
		// A null prepare result means VpnService.prepare asks for no consent screen, so connect
		// goes straight on.
		ShadowVpnService.setPrepareResult(null);
		ShadowVpnBuilder.routes.clear();
		AccountTest.login("alice@example.com", "secret1");
		// The controller is kept so fill can pause and resume the main screen.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		MainActivity.pager.setCurrentItem(1);
		// The pager creates this fragment after setup, so the test waits until it exists and is
		// resumed before using it.
		Host.waitFor(() -> main.pagerAdapter.fragments[1] != null && main.pagerAdapter.fragments[1].isResumed());
		tune = (LocalTuneFragment) main.pagerAdapter.fragments[1];
	}

	@After
	public void closeServer() throws Exception {
		SecurityEngineCaller.getInstance().shutdown();
		server.close();
	}

	/** Fills AddTuneConnectActivity as it was opened and goes back to the main screen. */
	void fill(Intent opened, String name) {
		AddTuneConnectActivity add = Robolectric.buildActivity(AddTuneConnectActivity.class, opened).setup().get();
		type(add, R.id.add_name, name);
		type(add, R.id.add_ip, "127.0.0.1");
		type(add, R.id.add_port, String.valueOf(server.getLocalPort()));
		add.findViewById(R.id.btn_complete).performClick();
		assertTrue(add.isFinishing());
		// Runs the main screen's pause and resume, as returning from the add screen would; addTune
		// then waits for the row to appear.
		controller.pause().resume();
	}

	void addTune(String name) {
		shadowOf(main).clickMenuItem(R.id.menu_add);
		fill(shadowOf(main).getNextStartedActivity(), name);
		Host.waitFor(() -> tune.connectList.size() == 1);
	}

	Button rowButton() {
		ListView listView = tune.getListView();
		Host.waitFor(() -> listView.getChildCount() == tune.connectList.size());
		return (Button) listView.getChildAt(0).findViewById(R.id.connect_btn);
	}

	@Test
	public void aTuneConnectionIsAddedConnectedDisconnectedAndConnectedAgain() throws Exception {
		addTune("vpn");
		assertEquals("vpn", tune.connectList.get(0).getConnectsName());
		rowButton().performClick();
		Host.waitFor(() -> "断开".equals(rowButton().getText().toString()));
		assertTrue(ShadowVpnBuilder.routes.contains("0.0.0.0/0"));
		Socket first = server.accept();
		rowButton().performClick();
		Host.waitFor(() -> "连接".equals(rowButton().getText().toString()));
		// Reading -1 shows that disconnecting closed the first connection.
		assertEquals(-1, first.getInputStream().read());
		rowButton().performClick();
		Host.waitFor(() -> "断开".equals(rowButton().getText().toString()));
		// Accepting here shows that connecting again opened a new connection to the server.
		server.accept().close();
	}

	@Test
	public void aBrokenTuneTunnelCanBeConnectedAgain() throws Exception {
		addTune("vpn");
		rowButton().performClick();
		Host.waitFor(() -> "断开".equals(rowButton().getText().toString()));
		server.accept().close();
		waitForToast("连接已经断开");
		Host.waitFor(() -> "连接".equals(rowButton().getText().toString()));
		rowButton().performClick();
		Host.waitFor(() -> "断开".equals(rowButton().getText().toString()));
	}

	@Test
	public void withNobodyLoggedInConnectOpensTheLoginScreen() throws Exception {
		addTune("vpn");
		// Logs out through the caller without using the screens, so only the connect click can
		// notice.
		SecurityEngineCaller.getInstance().logout();
		rowButton().performClick();
		Host.waitFor(() -> LoginAcitivity.class.getName().equals(AccountTest.nextActivity(main)));
	}

	@Test
	public void editKeepsTheIdAndDeleteRemovesIt() {
		addTune("vpn");
		int id = tune.connectList.get(0).getId();
		ListView listView = tune.getListView();
		listView.getOnItemLongClickListener().onItemLongClick(listView, rowButton(), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The edit screen is started from the application context, so its intent is taken from the
		// application's shadow, not the activity's.
		fill(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), "office vpn");
		Host.waitFor(() -> "office vpn".equals(tune.connectList.get(0).getConnectsName()));
		// Still exactly one row, with the same id after the edit.
		assertEquals(1, tune.connectList.size());
		assertEquals(id, tune.connectList.get(0).getId());
		listView.getOnItemLongClickListener().onItemLongClick(listView, rowButton(), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitForToast("删除成功");
		Host.waitFor(() -> tune.connectList.isEmpty());
	}
}
