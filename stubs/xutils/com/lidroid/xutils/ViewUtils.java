// Stand-in for xUtils 2 (com.lidroid.xutils), written for this project: fills @ViewInject fields
// by id and binds @OnClick methods as click listeners.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewUtils {
	private ViewUtils() {
	}

	public static void inject(Activity activity) {
		inject(activity, activity.getWindow().getDecorView());
	}

	/** Views are looked up under root; the handler's class and its superclasses are scanned. */
	public static void inject(final Object handler, View root) {
		// Only @ViewInject fields and @OnClick methods are handled here; other xUtils annotations
		// such as @ContentView, @ResInject and @OnLongClick are ignored.
		for (Class<?> c = handler.getClass(); c != null && c != Object.class
				&& !c.getName().startsWith("android."); c = c.getSuperclass()) {
			try {
				for (Field f : c.getDeclaredFields()) {
					ViewInject vi = f.getAnnotation(ViewInject.class);
					if (vi != null) {
						f.setAccessible(true);
						f.set(handler, root.findViewById(vi.value()));
					}
				}
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			for (final Method m : c.getDeclaredMethods()) {
				OnClick oc = m.getAnnotation(OnClick.class);
				if (oc == null)
					continue;
				m.setAccessible(true);
				for (int id : oc.value()) {
					View v = root.findViewById(id);
					if (v != null) {
						v.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								try {
									m.invoke(handler, view);
								} catch (InvocationTargetException e) {
									Throwable t = e.getCause();
									throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
								} catch (IllegalAccessException e) {
									throw new RuntimeException(e);
								}
							}
						});
					}
				}
			}
		}
	}
}
