/*
 * Tests the main screen's local connection list end to end. Before each test, it opens a
 * ServerSocket on a free port to act as the peer, logs in, opens MainActivity and waits for the
 * LocalListFragment. Connections are added through the add menu and AddConnectActivity, and the
 * result is handed back to the main screen by hand. Row state is read from the connect button's
 * label: 断开 while connected, 连接 otherwise. After each test, closeServer shuts down
 * SecurityEngineCaller and only then closes the socket.
 */
package com.velrolor.ntls;

import static com.velrolor.ntls.AccountTest.type;
import static com.velrolor.ntls.AccountTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velrolor.data.LocalConnectData;
import com.velrolor.fragment.LocalListFragment;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The main screen and local connections (jobs 5 and 6). */
@RunWith(RobolectricTestRunner.class)
public class LocalConnectTest {

	/**
	 * Bound to port 0, so the OS picks a free port; tests read it back with getLocalPort.
	 */
	ServerSocket server;
	MainActivity main;
	LocalListFragment list;

	@Before
	public void loginAndOpenTheMainScreen() throws Exception {
		server = new ServerSocket(0);
		AccountTest.login("alice@example.com", "secret1");
		main = Robolectric.setupActivity(MainActivity.class);
		// The fragment is added after setup returns, so the test waits for it instead of looking
		// it up at once.
		Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("LocalListFragment") != null);
		list = (LocalListFragment) main.getSupportFragmentManager().findFragmentByTag("LocalListFragment");
	}

	@After
	public void closeServer() throws Exception {
		com.velrolor.ntls.service.SecurityEngineCaller.getInstance().shutdown();
		server.close();
	}

	/** Fills AddConnectActivity as it was opened (by the add menu or the edit item) and returns to the caller. */
	static void fillConnection(Activity caller, String name, int port, String identity, int... checks) {
		// Precondition: the caller has just started an activity for result. Otherwise request is
		// null and the next line throws.
		ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		AddConnectActivity add = Robolectric.buildActivity(AddConnectActivity.class, request.intent).setup().get();
		type(add, R.id.add_name, name);
		// A non-null identity picks the server-identity form, and port is then ignored; with null,
		// the IP and port form is filled.
		if (identity != null) {
			add.findViewById(R.id.add_use_identity).performClick();
			type(add, R.id.add_server, identity);
		} else {
			type(add, R.id.add_ip, "127.0.0.1");
			type(add, R.id.add_port, String.valueOf(port));
		}
		// Each check is a view id, such as R.id.add_reconnect or R.id.add_router, clicked in the
		// given order.
		for (int check : checks) {
			add.findViewById(check).performClick();
		}
		add.findViewById(R.id.btn_complete).performClick();
		assertTrue(add.isFinishing());
		// The add screen was built apart from the caller, so its RESULT_OK is delivered to the
		// caller here by hand.
		shadowOf(caller).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
	}

	void addConnection(String name, int port, String identity, int... checks) {
		shadowOf(main).clickMenuItem(R.id.menu_add);
		fillConnection(main, name, port, identity, checks);
		// This works only when the list was empty beforehand, because it waits for exactly one
		// row.
		Host.waitFor(() -> list.displayList.size() == 1);
	}

	Button rowButton() {
		ListView listView = list.getListView();
		// Rows are laid out after the adapter changes. Waiting until every entry has a child keeps
		// getChildAt(0) from being null.
		Host.waitFor(() -> listView.getChildCount() == list.displayList.size());
		return (Button) listView.getChildAt(0).findViewById(R.id.connect_btn);
	}

	void connectAndWait() {
		rowButton().performClick();
		Host.waitFor(() -> "断开".equals(rowButton().getText().toString()));
	}

	@Test
	public void theMainScreenShowsItsTabs() {
		TextView title = (TextView) main.getSupportActionBar().getCustomView();
		assertEquals("NTLS", title.getText().toString());
		assertEquals(4, main.pagerAdapter.getCount());
		assertEquals("本地", main.pagerAdapter.getPageTitle(0));
	}

	@Test
	public void anIpConnectionIsAddedConnectedAndDisconnected() throws Exception {
		addConnection("office", server.getLocalPort(), null);
		LocalConnectData data = list.displayList.get(0);
		assertEquals(null, data.getServer());
		connectAndWait();
		// accept blocks until the app has opened its connection. The next assertion checks that a
		// successful connect started AppActivity.
		Socket peer = server.accept();
		assertEquals(AppActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		rowButton().performClick();
		Host.waitFor(() -> "连接".equals(rowButton().getText().toString()));
		// Reading -1 shows that the app closed its end when the row was disconnected.
		assertEquals(-1, peer.getInputStream().read());
		peer.close();
	}

	@Test
	public void aRefusedConnectionShowsTheEngineText() throws Exception {
		int port = server.getLocalPort();
		// With the listener closed, the port refuses connections, so connecting fails and a toast
		// shows.
		server.close();
		addConnection("office", port, null);
		rowButton().performClick();
		waitForToast("连接服务器失败");
	}

	@Test
	public void aBrokenTunnelIsToldOnceAndItsRowCanConnectAgain() throws Exception {
		addConnection("office", server.getLocalPort(), null);
		connectAndWait();
		// The count is taken after connecting, so only toasts caused by the break are compared.
		int toasts = ShadowToast.shownToastCount();
		// Closing the accepted socket breaks the tunnel from the peer's side.
		server.accept().close();
		Host.waitFor(() -> "连接".equals(rowButton().getText().toString()));
		assertEquals("0", list.displayList.get(0).getHandle());
		// Exactly one new toast: the break is reported once, not once per listener.
		assertEquals(1, ShadowToast.shownToastCount() - toasts);
		assertEquals("连接已经断开", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aBrokenTunnelIsReportedAndReconnected() throws Exception {
		addConnection("office", server.getLocalPort(), null, R.id.add_reconnect);
		connectAndWait();
		// With add_reconnect set, a handle that differs from this one shows that a new tunnel was
		// made; the wait also needs the row connected again.
		String first = list.displayList.get(0).getHandle();
		server.accept().close();
		Host.waitFor(() -> !first.equals(list.displayList.get(0).getHandle())
				&& "断开".equals(rowButton().getText().toString()));
	}

	@Test
	public void aConnectionThatAsksForItConnectsOnLoad() {
		addConnection("office", server.getLocalPort(), null, R.id.add_auto);
		Host.waitFor(() -> "断开".equals(rowButton().getText().toString()));
	}

	@Test
	public void aServerIdentityConnectionConnects() throws Exception {
		// Registers the peer identity as a member, so the identity connection has someone to
		// reach.
		com.velrolor.ntls.service.SecurityEngineCaller.getInstance().registerMailId("bob@example.com", "secret2");
		addConnection("bob", 0, "bob@example.com");
		assertEquals("bob@example.com", list.displayList.get(0).getServer());
		connectAndWait();
	}

	@Test
	@Config(shadows = ShadowVpnBuilder.class)
	public void routerModeGivesTheBuilderTheTunnelRoutes() throws Exception {
		// routes is static and outlives tests, so it is cleared. A null prepare result makes
		// VpnService.prepare report that no user consent is needed.
		ShadowVpnBuilder.routes.clear();
		org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
		addConnection("vpn", server.getLocalPort(), null, R.id.add_router);
		connectAndWait();
		assertTrue(ShadowVpnBuilder.routes.contains("10.8.1.0/24"));
		assertTrue(ShadowVpnBuilder.routes.contains("1.0.0.0/8"));
		assertFalse(ShadowVpnBuilder.routes.contains("10.0.0.0/8"));
		assertFalse(ShadowVpnBuilder.routes.contains("127.0.0.0/8"));
	}

	@Test
	public void anOpenedConnectionPassesItsOwnRouterMode() {
		// The first row uses router mode. Opening the second, plain row must pass that row's own
		// mode, 0; the default of -1 catches a missing extra.
		addConnection("vpn", server.getLocalPort(), null, R.id.add_router);
		shadowOf(main).clickMenuItem(R.id.menu_add);
		fillConnection(main, "office", server.getLocalPort(), null);
		ListView listView = list.getListView();
		// The second fill has no wait of its own, so the test waits here for both rows.
		Host.waitFor(() -> listView.getChildCount() == 2);
		assertEquals("office", list.displayList.get(1).getConnectsName());
		listView.performItemClick(listView.getChildAt(1), 1, 0);
		assertEquals(0, shadowOf(main).getNextStartedActivity().getIntExtra("Router_Mode", -1));
	}

	@Test
	public void editKeepsTheIdAndDeleteRemovesTheConnection() {
		addConnection("office", server.getLocalPort(), null);
		int id = list.displayList.get(0).getId();
		ListView listView = list.getListView();
		// In the long-click dialog, item 0 opens the edit screen and item 1 deletes the row.
		listView.getOnItemLongClickListener().onItemLongClick(listView, rowButton(), 0, 0);
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		fillConnection(main, "home", server.getLocalPort(), null);
		Host.waitFor(() -> list.displayList.size() == 1 && "home".equals(list.displayList.get(0).getConnectsName()));
		// Editing replaces the row's fields but keeps its id.
		assertEquals(id, list.displayList.get(0).getId());
		listView.getOnItemLongClickListener().onItemLongClick(listView, rowButton(), 0, 0);
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitForToast("删除成功");
		Host.waitFor(() -> list.displayList.isEmpty());
	}
}
