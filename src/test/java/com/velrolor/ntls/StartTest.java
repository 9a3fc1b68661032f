/*
 * Checks how the login screen starts. With no account on the device, it opens registration at
 * once. With an account that is registered and activated, that account's id is filled into the
 * account field.
 */
package com.velrolor.ntls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.velrolor.ntls.service.SecurityEngineCaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void withNoAccountTheLoginScreenOpensRegistration() {
		LoginAcitivity login = Robolectric.setupActivity(LoginAcitivity.class);
		assertEquals(RegisterActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anAccountOnTheDeviceStandsInTheAccountField() throws Exception {
		// The account is registered and then activated before the screen is built, so it is
		// already on the device when the screen loads.
		SecurityEngineCaller.getInstance().registerMailId("alice@example.com", "secret1");
		SecurityEngineCaller.getInstance().activateMember("alice@example.com", "secret1");
		LoginAcitivity login = Robolectric.setupActivity(LoginAcitivity.class);
		assertEquals("alice@example.com",
				((EditText) login.findViewById(R.id.login_edit_account)).getText().toString());
	}
}
