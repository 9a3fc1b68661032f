package com.velrolor.ntls;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's part of a VPN: Robolectric's establish() gives no tun descriptor, and the JVM lacks Android's
 * InetAddress.parseNumericAddress and the package service that the builder's string forms
 * and app checks use; this one gives a descriptor and keeps the routes.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

	/**
	 * Static, so tests can read it; it survives between tests, so each one clears it first.
	 */
	static final List<String> routes = new ArrayList<String>();

	@RealObject
	private VpnService.Builder builder;

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		routes.add(address + "/" + prefixLength);
		return builder;
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String address) {
		return builder;
	}

	@Implementation
	protected VpnService.Builder addDisallowedApplication(String packageName) {
		return builder;
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		// The read end of a fresh pipe serves as the tun descriptor.
		return ParcelFileDescriptor.createPipe()[0];
	}
}
