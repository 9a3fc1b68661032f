/*
 * Stops each of the five listed service classes with an explicit intent. Stopping a service that
 * is not running has no effect, so clean can be called at any time.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.velrolor.ntls.service.FriendConnectService;
import com.velrolor.ntls.service.LocalConnectService;
import com.velrolor.ntls.service.RegisterService;
import com.velrolor.ntls.service.ResetPassService;
import com.velrolor.ntls.service.TuneConnectService;

/**
 * 退出程序时停止本程序的服务
 */
public class ExitCleaner {

	private static final Class<?>[] SERVICES = { LocalConnectService.class, TuneConnectService.class,
			FriendConnectService.class, RegisterService.class, ResetPassService.class };

	public static void clean(Context context) {
		for (Class<?> service : SERVICES) {
			context.stopService(new Intent(context, service));
		}
	}
}
