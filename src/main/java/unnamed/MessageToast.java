/*
 * Shows a short toast as soon as the object is constructed.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

/**
 * 创建即显示的提示
 */
public class MessageToast {

	public MessageToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
