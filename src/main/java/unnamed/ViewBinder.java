/*
 * Reflection-based binding for an activity. inject walks from the activity's class up to, but not
 * including, Activity, so annotations in base activities are bound too. It fills annotated view
 * and string fields and wires annotated methods as click listeners. It must run after
 * setContentView.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 通过反射为 Activity 绑定控件字段、字符串资源和点击方法
 */
public class ViewBinder {

	public static void inject(Context context) {
		Activity activity = (Activity) context;
		for (Class<?> c = activity.getClass(); c != null && c != Activity.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewId viewId = field.getAnnotation(ViewId.class);
				ResourceBinding resource = field.getAnnotation(ResourceBinding.class);
				// A field carrying both annotations is bound as a view.
				if (viewId != null) {
					setField(field, activity, activity.findViewById(viewId.id()));
				} else if (resource != null && resource.type() == ResourceBinding.ResourceType.STRING) {
					setField(field, activity, activity.getString(resource.id()));
				}
			}
			for (final Method method : c.getDeclaredMethods()) {
				ClickBinding click = method.getAnnotation(ClickBinding.class);
				if (click == null) {
					continue;
				}
				method.setAccessible(true);
				final Object target = activity;
				for (int id : click.ids()) {
					// If a listed id is missing from the layout, findViewById returns null and
					// this call throws.
					activity.findViewById(id).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// The method is called with the clicked view, so it must take a
								// single View parameter. Any failure is rethrown unchecked.
								method.invoke(target, v);
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						}
					});
				}
			}
		}
	}

	private static void setField(Field field, Object target, Object value) {
		try {
			field.setAccessible(true);
			field.set(target, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
