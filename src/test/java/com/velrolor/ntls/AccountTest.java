/*
 * Robolectric tests for registration, login, password reset and engine encryption. They drive real
 * activities and services and wait on background work with Host.waitFor. The helpers build state
 * in order: addAccount registers, activates and logs out an account directly through
 * SecurityEngineCaller, login then signs in through the screen, and requestCode leaves a register
 * screen that has been sent a code. Outcomes are read from the latest toast, the next started
 * activity, saved preferences, SecurityEngine log lines and live thread stacks.
 */
package com.velrolor.ntls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.velrolor.ntls.service.ResetPassService;
import com.velrolor.ntls.service.SecurityEngineCaller;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Register, log in and the forgotten password (jobs 1 to 4). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Used wherever a test needs the phone-number path of registration rather than the email one.
	 */
	static final String MOBILE = "13800138000";

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * If the wait gives up, the assertEquals reports the expected and actual toast instead of a
	 * bare timeout.
	 */
	static void waitForToast(String text) {
		try {
			Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		} catch (AssertionError e) {
			assertEquals(text, ShadowToast.getTextOfLatestToast());
		}
	}

	static String nextActivity(Activity activity) {
		// getNextStartedActivity takes the intent out of the queue, so each started activity is
		// seen once; null means nothing more was started.
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/** An account registered on the device through the engine, as the register screen does it. */
	static void addAccount(String id, String password) throws Exception {
		// Registers, activates and logs out, so the account exists on the device but nobody is
		// signed in when the login screen opens.
		SecurityEngineCaller.getInstance().registerMailId(id, password);
		SecurityEngineCaller.getInstance().activateMember(id, password);
		SecurityEngineCaller.getInstance().logout();
	}

	static LoginAcitivity login(String id, String password) throws Exception {
		addAccount(id, password);
		LoginAcitivity login = Robolectric.setupActivity(LoginAcitivity.class);
		// Only the password is typed, so this relies on the login screen already showing the
		// account just added; emptyFieldsAndAWrongPasswordAreTold relies on the same thing.
		type(login, R.id.login_edit_pwd, password);
		login.findViewById(R.id.login_btn).performClick();
		Host.waitFor(() -> MainActivity.class.getName().equals(nextActivity(login)));
		return login;
	}

	/** A new mobile account asks for its code: the server does not know it, so it is registered and sent one. */
	static RegisterActivity requestCode() {
		RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
		type(register, R.id.register_edit_account, MOBILE);
		type(register, R.id.register_edit_pwd, "secret1");
		// An immediately satisfied wait that lets queued work run, so the service binding begun in
		// onCreate can connect before the click; without it the click could meet a null service.
		Host.waitFor(() -> true);
		register.findViewById(R.id.register_get_code).performClick();
		waitForToast("验证码已发送");
		return register;
	}

	@Test
	public void aMobileAccountRegistersWithItsCodeAndStandsOnTheLoginScreen() {
		RegisterActivity register = requestCode();
		// The engine logs the code it sent, and its last six characters are the code typed back
		// in.
		String log = ShadowLog.getLogsForTag("SecurityEngine").stream().filter(l -> l.msg.startsWith("verify code"))
				.findFirst().get().msg;
		type(register, R.id.register_edit_code, log.substring(log.length() - 6));
		register.findViewById(R.id.register_btn).performClick();
		waitForToast("注册成功，请登录");
		Intent next = shadowOf(register).getNextStartedActivity();
		// Builds the login screen from the exact intent registration started.
		LoginAcitivity login = Robolectric.buildActivity(LoginAcitivity.class, next).setup().get();
		assertEquals(MOBILE, ((EditText) login.findViewById(R.id.login_edit_account)).getText().toString());
	}

	@Test
	public void anAnswerThatComesAfterTheRegisterScreenClosedIsDropped() {
		// Passes if nothing fails after the screen is destroyed while its code request is still
		// running. onDestroy has already removed the listener, so the later answer has nowhere to
		// go.
		ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class).setup();
		type(controller.get(), R.id.register_edit_account, MOBILE);
		type(controller.get(), R.id.register_edit_pwd, "secret1");
		Host.waitFor(() -> true);
		controller.get().findViewById(R.id.register_get_code).performClick();
		controller.destroy();
		Host.waitFor(() -> ShadowLog.getLogsForTag("SecurityEngine").stream().anyMatch(l -> l.msg.startsWith("verify code")));
		// Gives any late callback another half second to arrive before the test ends.
		long end = System.currentTimeMillis() + 500;
		Host.waitFor(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void aWrongCodeIsRefused() {
		RegisterActivity register = requestCode();
		// Non-empty, so it passes the screen's empty-code check and reaches the service, which
		// refuses it.
		type(register, R.id.register_edit_code, "abcdef");
		register.findViewById(R.id.register_btn).performClick();
		waitForToast("验证码错误");
	}

	@Test
	public void loginSavesTheEncryptedPasswordAndOpensTheMainScreen() throws Exception {
		login("alice@example.com", "secret1");
		String saved = RuntimeEnvironment.getApplication().getSharedPreferences("prefrence_login_info", 0)
				.getString("prefrence_login_loginPass", null);
		// The saved login password must differ from the typed one.
		assertNotEquals("secret1", saved);
	}

	@Test
	public void emptyFieldsAndAWrongPasswordAreTold() throws Exception {
		addAccount("alice@example.com", "secret1");
		LoginAcitivity login = Robolectric.setupActivity(LoginAcitivity.class);
		// The account is prefilled, so the first click stops at the password check. Clearing the
		// account then triggers the account message, because that check comes first.
		login.findViewById(R.id.login_btn).performClick();
		waitForToast("请输入密码");
		type(login, R.id.login_edit_account, "");
		login.findViewById(R.id.login_btn).performClick();
		waitForToast("请输入账号");
		type(login, R.id.login_edit_account, "alice@example.com");
		type(login, R.id.login_edit_pwd, "wrong");
		login.findViewById(R.id.login_btn).performClick();
		waitForToast("密码错误");
		// A refused password must not open any screen.
		assertEquals(null, nextActivity(login));
	}

	/** 忘记密码 → 确定, then the reset page's request for the number: the service ends it once it is handled. */
	static void resetFor(LoginAcitivity login, String number) throws Exception {
		// Clicks forgot-password, confirms the dialog, then talks to the reset service's local
		// port like its page would.
		login.findViewById(R.id.goto_server_button).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> true);
		Socket socket = null;
		// Retries every 50 ms while the service opens its port, giving up with the last
		// IOException after about a hundred tries.
		for (int i = 0; socket == null; i++) {
			try {
				socket = new Socket("127.0.0.1", 32808);
			} catch (java.io.IOException e) {
				if (i > 100) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
		OutputStream out = socket.getOutputStream();
		out.write(("GET /reset?keyIdentity=" + number + " HTTP/1.1\r\n").getBytes("UTF-8"));
		out.flush();
		socket.setSoTimeout(10000);
		// -1 means the service closed the connection without writing a reply, within the 10 second
		// read timeout.
		assertEquals(-1, socket.getInputStream().read());
		socket.close();
		// Drops the activity the reset click started, so later nextActivity calls only see what
		// the reset itself leads to.
		shadowOf(login).getNextStartedActivity();
	}

	@Test
	public void aSecondResetTryDeletesTheKeyAndOpensRegistration() throws Exception {
		addAccount(MOBILE, "secret1");
		LoginAcitivity login = Robolectric.setupActivity(LoginAcitivity.class);
		Host.waitFor(() -> true);
		// A number without a key on the device changes nothing; only the second try, with the
		// registered number, deletes the key and opens registration.
		resetFor(login, "13900139000");
		Host.waitFor(() -> true);
		assertEquals(null, nextActivity(login));
		resetFor(login, MOBILE);
		Host.waitFor(() -> RegisterActivity.class.getName().equals(nextActivity(login)));
		assertFalse(SecurityEngineCaller.getInstance().getDevicePrivateInfo().contains(MOBILE));
	}

	static boolean resetWaitsForItsPage() {
		// True while some live thread has a ResetPassService frame and an accept frame on its
		// stack, that is, while the service is still waiting for its page to connect.
		return Thread.getAllStackTraces().values().stream()
				.anyMatch(stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().equals(ResetPassService.class.getName()))
						&& Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("accept")));
	}

	@Test
	public void aResetServiceThatIsDestroyedFreesItsPort() throws Exception {
		ServiceController<ResetPassService> reset = Robolectric.buildService(ResetPassService.class).create();
		reset.get().startReset();
		Host.waitFor(AccountTest::resetWaitsForItsPage);
		reset.destroy();
		Host.waitFor(() -> !resetWaitsForItsPage());
		// Binding the port again only succeeds if the destroyed service closed its server socket;
		// otherwise this throws.
		new ServerSocket(32808, 50, InetAddress.getLoopbackAddress()).close();
	}

	@Test
	public void engineEncryptionGivesBackWhatWentIn() throws Exception {
		byte[] password = "key".getBytes("UTF-8");
		byte[] salt = new byte[8];
		byte[] iv = new byte[16];
		byte[] plain = "hello ntls".getBytes("UTF-8");
		byte[] cipher = new byte[64];
		// Used as in-out lengths: they go in holding the buffer size, and afterwards index 0 is
		// read as the number of bytes written.
		int[] cipherLen = { cipher.length };
		SecurityEngineCaller.getInstance().encryptData(password, 3, salt, 8, 100, 0, iv, 16, cipher, cipherLen,
				plain, plain.length);
		byte[] back = new byte[64];
		int[] backLen = { back.length };
		// The same password, parameters, salt and IV as the encryption, so decryption must give
		// back exactly the plain bytes.
		SecurityEngineCaller.getInstance().decryptData(password, 3, salt, 8, 100, 0, iv, 16, back, backLen, cipher,
				cipherLen[0]);
		assertArrayEquals(plain, java.util.Arrays.copyOf(back, backLen[0]));
	}
}
