package com.android.nmc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.android.manager.CacheManager;
import com.android.model.UserMSG;
import com.android.nmc.AppTestBase;
import com.android.nmc.R;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

	/** As waitFor, while the main looper's clock runs on (delayed messages fire). */
	static void waitTicking(final Callable<Boolean> cond) throws Exception {
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return cond.call();
		});
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Registers a fresh user through RegisterActivity; returns its email. Password "secret1". */
	private static String register() throws Exception {
		final String email = "u" + System.nanoTime() + "@example.com";
		final RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(reg, R.id.register_email, email);
		type(reg, R.id.register_password, "secret1");
		type(reg, R.id.register_password_again, "secret1");
		reg.findViewById(R.id.register_now).performClick();
		waitTicking(() -> reg.isFinishing());
		return email;
	}

	private static LoginActivity login(String email, String password) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.email, email);
		type(login, R.id.password, password);
		login.findViewById(R.id.login).performClick();
		return login;
	}

	@Test
	public void loginStoresCredentialsPullsMessagesAndOpensAccount() throws Exception {
		String email = register();
		CacheManager cm = CacheManager.getInstance();
		cm.putShare("token", "null");
		final LoginActivity login = login(email, "secret1");
		waitTicking(() -> login.isFinishing());
		assertEquals(UserAccountActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		assertEquals(email, cm.getShare("username", null));
		assertEquals("secret1", cm.getShare("pasword", null));
		assertTrue(cm.getShare("userId", 0) > 0);
		assertEquals(32, cm.getShare("token", "").length());
		assertEquals(3, cm.queryByuserID(UserMSG.class).size());
	}
}
