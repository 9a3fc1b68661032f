/*
 * Tests the apps screen of one connection: adding web pages and installed apps, opening them,
 * editing and deleting. Before each test a connection row is inserted and AppActivity is opened
 * with its id. The helpers follow the user's path: open the add dialog or long-press menu, build
 * the screen it started, finish that screen, then pause and resume the apps screen so onResume
 * reloads the grid.
 */
package com.velrolor.ntls;

import static com.velrolor.ntls.AccountTest.type;
import static com.velrolor.ntls.AccountTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrolor.data.LocalConnectData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.DbManager;

/** The apps and web pages of a connection (job 7). */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {

	ActivityController<AppActivity> controller;
	AppActivity apps;
	GridView grid;

	@Before
	public void openTheAppsOfAConnection() {
		LocalConnectData data = new LocalConnectData();
		data.setConnectsName("office");
		// insertConnect returns a long row id, cast to match the int extra AppActivity reads.
		int id = (int) DbManager.getInstance(RuntimeEnvironment.getApplication()).insertConnect(data);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppActivity.class).putExtra("Parent_Id", id);
		controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
		apps = controller.get();
		grid = (GridView) apps.findViewById(R.id.app_grid);
	}

	/** Returns from the screen the apps screen opened, as the user does. */
	void backToApps(Activity opened) {
		// The opened screen must have finished itself after completing.
		assertEquals(true, opened.isFinishing());
		// Pausing and resuming reruns onResume, which reloads from the database; the wait holds
		// until every adapter row has a laid-out child, so name can read them.
		controller.pause().resume();
		Host.waitFor(() -> grid.getChildCount() == grid.getAdapter().getCount());
	}

	String name(int position) {
		// Reads the label of a laid-out child, which is only valid after backToApps has waited for
		// the layout.
		return ((TextView) grid.getChildAt(position).findViewById(R.id.gird_textview)).getText().toString();
	}

	ManageAppActivity openManage() {
		Intent next = shadowOf(apps).getNextStartedActivity();
		// Builds whatever the apps screen last started as a ManageAppActivity, consuming that
		// intent.
		return Robolectric.buildActivity(ManageAppActivity.class, next).setup().get();
	}

	void addWebPage(String name, String url) {
		apps.findViewById(R.id.btn_add).performClick();
		// Item 1 of the add dialog opens the web page form.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ManageAppActivity manage = openManage();
		type(manage, R.id.app_name_edit, name);
		type(manage, R.id.app_url_edit, url);
		manage.findViewById(R.id.btn_complete).performClick();
		Host.waitFor(() -> true);
		backToApps(manage);
	}

	/** A finger held on the icon: the menu opens and the app does not. */
	void longPress(int position) {
		View icon = grid.getChildAt(position).findViewById(R.id.gird_imageview);
		// Press, advance the main looper by one second so the long press fires while the finger is
		// still down, then release.
		icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		icon.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
		Host.waitFor(() -> true);
		// The long press must not also count as a tap that opens the entry.
		assertNull(shadowOf(apps).getNextStartedActivity());
	}

	@Test
	public void aWebPageIsAddedAndOpensInTheBrowser() {
		addWebPage("news", "http://127.0.0.1/news");
		assertEquals("news", name(0));
		grid.getChildAt(0).findViewById(R.id.gird_imageview).performClick();
		Host.waitFor(() -> true);
		Intent next = shadowOf(apps).getNextStartedActivity();
		// A web page is not type 1, so a tap opens the built-in browser with the stored URL as the
		// intent data.
		assertEquals(org.zirco.ui.activities.MainActivity.class.getName(), next.getComponent().getClassName());
		org.zirco.ui.activities.MainActivity browser = Robolectric
				.buildActivity(org.zirco.ui.activities.MainActivity.class, next).setup().get();
		android.view.ViewGroup content = (android.view.ViewGroup) browser.findViewById(android.R.id.content);
		// The browser's first content child is a WebView whose last loaded URL must be the stored
		// one.
		assertEquals("http://127.0.0.1/news", shadowOf((android.webkit.WebView) content.getChildAt(0)).getLastLoadedUrl());
	}

	@Test
	public void aWebPageNeedsAName() {
		apps.findViewById(R.id.btn_add).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ManageAppActivity manage = openManage();
		type(manage, R.id.app_url_edit, "http://127.0.0.1/");
		manage.findViewById(R.id.btn_complete).performClick();
		waitForToast("网页别名不能为空");
		// A refused save leaves the form open.
		assertEquals(false, manage.isFinishing());
	}

	@Test
	public void anInstalledAppIsChosenAndShown() {
		// Installs one package with the label "Mail" in the shadow package manager, so the chooser
		// lists exactly one app.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.mail";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.nonLocalizedLabel = "Mail";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		apps.findViewById(R.id.btn_add).performClick();
		// Item 0 opens the installed-app chooser.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent next = shadowOf(apps).getNextStartedActivity();
		GetApplicationActivity choose = Robolectric.buildActivity(GetApplicationActivity.class, next).setup().get();
		ListView list = (ListView) choose.findViewById(R.id.application_list);
		Host.waitFor(() -> list.getChildCount() == 1);
		list.getChildAt(0).findViewById(R.id.app_choice).performClick();
		choose.findViewById(R.id.btn_complete).performClick();
		backToApps(choose);
		assertEquals("Mail", name(0));
	}

	@Test
	public void editChangesTheRowAndDeleteRemovesIt() {
		addWebPage("news", "http://127.0.0.1/news");
		addWebPage("mail", "http://127.0.0.1/mail");
		// Long-presses the second entry and picks item 0; because it is a web page, the edit form
		// opens prefilled and only the name is changed.
		longPress(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ManageAppActivity manage = openManage();
		type(manage, R.id.app_name_edit, "webmail");
		manage.findViewById(R.id.btn_complete).performClick();
		backToApps(manage);
		// The edit updates the row in place: there are still two rows, in the same order.
		assertEquals(2, grid.getChildCount());
		assertEquals("news", name(0));
		assertEquals("webmail", name(1));
		longPress(0);
		// Item 1 deletes at once and AppActivity reloads without leaving the screen, so the grid
		// shrinks to one row.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Host.waitFor(() -> grid.getChildCount() == 1);
		assertEquals("webmail", name(0));
	}
}
