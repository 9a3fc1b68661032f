/*
 * Each time this application is created, its onCreate sets the app's static singletons to null by
 * reflection and resets the app's static state before super.onCreate runs, so the app's own
 * start-up begins from that reset state. Only then are the bound services built and their binders
 * registered with Robolectric, and their controllers are kept so onTerminate can destroy them
 * before the application ends. Tests use the static waitFor to let background threads and
 * main-looper work move forward together.
 */
package com.velrolor.ntls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.velrolor.ntls.service.FriendConnectService;
import com.velrolor.ntls.service.LocalConnectService;
import com.velrolor.ntls.service.RegisterService;
import com.velrolor.ntls.service.ResetPassService;
import com.velrolor.ntls.service.TuneConnectService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part (Android's, here Robolectric's): each run starts with a fresh process, so the app's singletons
 * are cleared; bound services are created and handed to bindService, as Android does.
 */
public class Host extends NtlsApplication {

	/**
	 * Every entry must be a Service subclass, because each one is cast to one when its controller
	 * is built.
	 */
	private static final Class<?>[] BOUND_SERVICES = { RegisterService.class, ResetPassService.class,
			LocalConnectService.class, TuneConnectService.class, FriendConnectService.class };
	/**
	 * Holds the controller of each service created in onCreate, so onTerminate can destroy every
	 * one of them.
	 */
	private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

	@Override
	public void onCreate() {
		// Each named class must declare a static field called instance. A missing class or field
		// becomes an IllegalStateException and fails the start. Passing null as the target object
		// works only because the field is static.
		for (String singleton : new String[] { "com.velrolor.SecurityEngine", "com.velrolor.VpnTunnelManager",
				"com.velrolor.ntls.service.SecurityEngineCaller", "com.velrolor.ntls.SessionManager",
				"unnamed.DbManager" }) {
			try {
				Field field = Class.forName(singleton).getDeclaredField("instance");
				field.setAccessible(true);
				field.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		// This runs before super.onCreate, so the app's start-up sees no state left over from an
		// earlier run.
		NtlsApplication.resetState();
		NtlsApplication.tuneConnectData = null;
		super.onCreate();
		for (Class<?> serviceClass : BOUND_SERVICES) {
			@SuppressWarnings("unchecked")
			ServiceController<?> controller = Robolectric.buildService((Class<? extends Service>) serviceClass).create();
			services.add(controller);
			Intent intent = new Intent(this, serviceClass);
			shadowOf((Application) this).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(this, serviceClass), controller.get().onBind(intent));
		}
	}

	@Override
	public void onTerminate() {
		for (ServiceController<?> controller : services) {
			controller.destroy();
		}
		super.onTerminate();
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline is wall-clock time. If the condition first holds on the third check, the
		// call returns after 60 ms of looper time and 40 ms of real sleep.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Advances the paused main looper by 20 ms and runs the tasks that fall due, so posted
			// and delayed work runs on the test thread.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			// The condition is checked before the deadline, so a condition that comes true at the
			// last turn still passes.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				// The real sleep gives socket and network threads time to move forward between
				// looper turns.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
