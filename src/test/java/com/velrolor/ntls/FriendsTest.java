/*
 * Tests the friends tab of the main screen: the list, online status, connecting and disconnecting,
 * opening a friend's page, and dropping the fragment listener when the screen closes.
 * openTheFriendsTab prepares engine accounts, signs in, opens MainActivity, moves the static pager
 * to page 2 and waits until the list fragment shows the expected number of rows.
 */
package com.velrolor.ntls;

import static com.velrolor.ntls.AccountTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velrolor.fragment.FriendBrowserFragment;
import com.velrolor.fragment.FriendListFragment;
import com.velrolor.ntls.service.SecurityEngineCaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Friends (job 9). */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	ActivityController<MainActivity> controller;
	MainActivity main;
	FriendListFragment friends;

	/** Bob has a key on this device (online), carol only an account on the server (offline). */
	void openTheFriendsTab(boolean withCarol) throws Exception {
		// The first friend gets a full device account; the optional second one is only registered,
		// so per the comment above it shows offline.
		AccountTest.addAccount("bob@example.com", "secret2");
		if (withCarol) {
			SecurityEngineCaller.getInstance().registerMailId("carol@example.com", "secret3");
		}
		AccountTest.login("alice@example.com", "secret1");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		// Page 2 holds the friends list; the fragment is found by its tag once the pager has
		// created it.
		MainActivity.pager.setCurrentItem(2);
		Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("FriendListFragment") != null);
		friends = (FriendListFragment) main.getSupportFragmentManager().findFragmentByTag("FriendListFragment");
		int count = withCarol ? 2 : 1;
		// Waits for both the fragment's view and its rows, since the rows appear only after the
		// list has loaded.
		Host.waitFor(() -> friends.getView() != null && friends.getListView().getChildCount() == count);
	}

	Button button(int row) {
		return (Button) friends.getListView().getChildAt(row).findViewById(R.id.connect_btn);
	}

	@Test
	public void theFriendsAreListedAndTheOnlineOneConnects() throws Exception {
		openTheFriendsTab(true);
		ListView list = friends.getListView();
		assertEquals("bob@example.com", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
		// Status 1 for the first row and 0 for the second, matching the online and offline
		// friends.
		assertEquals(1, friends.displayedFriends.get(0).getFriendStatus());
		assertEquals(0, friends.displayedFriends.get(1).getFriendStatus());
		// The engine's friend list string is expected to end with the ";" separator.
		assertTrue(SecurityEngineCaller.getInstance().getFriendList().endsWith(";"));
		button(1).performClick();
		// An offline friend cannot be connected and gets a toast instead.
		waitForToast("好友不在线");
		button(0).performClick();
		// Connecting an online friend turns the button into 断开, and the list stays visible while
		// connected; pressing it again turns it back into 连接.
		Host.waitFor(() -> "断开".equals(button(0).getText().toString()));
		assertEquals(View.VISIBLE, main.findViewById(R.id.frag_friend_list).getVisibility());
		button(0).performClick();
		Host.waitFor(() -> "连接".equals(button(0).getText().toString()));
		// Tapping the row itself opens the built-in browser activity.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(org.zirco.ui.activities.MainActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aSingleFriendIsListed() throws Exception {
		openTheFriendsTab(false);
		assertEquals(1, friends.displayedFriends.size());
	}

	@Test
	public void aClosedFriendsTabIsNoLongerTold() throws Exception {
		openTheFriendsTab(false);
		controller.destroy();
		// Once the main screen is destroyed, no FriendBrowserFragment may remain among the
		// application's static fragment listeners.
		assertFalse(NtlsApplication.fragmentListeners.stream().anyMatch(l -> l instanceof FriendBrowserFragment));
	}
}
