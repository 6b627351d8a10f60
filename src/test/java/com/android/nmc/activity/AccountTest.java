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
		final LoginActivity login = login(email, "secret1");
		waitTicking(() -> login.isFinishing());
		assertEquals(UserAccountActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		assertEquals(email, cm.getShare("username", null));
		assertEquals("secret1", cm.getShare("pasword", null));
		assertTrue(cm.getShare("userId", 0) > 0);
		assertEquals(32, cm.getShare("token", "").length());
		assertEquals(3, cm.queryByuserID(UserMSG.class).size());
	}

	@Test
	public void loginRefusesEmptyFieldsShowsMemoAndLinks() throws Exception {
		LoginActivity login = login("", "");
		assertEquals("请输入用户名!", ShadowToast.getTextOfLatestToast());
		type(login, R.id.email, "nobody@example.com");
		login.findViewById(R.id.login).performClick();
		assertEquals("请输入密码!", ShadowToast.getTextOfLatestToast());
		type(login, R.id.password, "wrong12");
		login.findViewById(R.id.login).performClick();
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, CacheManager.getInstance().getShare("userId", 0));
		login.findViewById(R.id.login_lostpwd).performClick();
		assertEquals(LostPwdActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		login.findViewById(R.id.register).performClick();
		assertEquals(RegisterActivity.class.getName(), nextStarted(login).getComponent().getClassName());
	}

	@Test
	public void registerFromDownloadLoginReturnsAndOpensDownloads() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent().putExtra("type", "download")).setup().get();
		assertEquals(android.view.View.VISIBLE, login.findViewById(R.id.login_pass).getVisibility());
		login.findViewById(R.id.register).performClick();
		Intent toRegister = nextStarted(login);
		final RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
		String email = "d" + System.nanoTime() + "@example.com";
		type(reg, R.id.register_email, email);
		type(reg, R.id.register_password, "secret1");
		type(reg, R.id.register_password_again, "secret1");
		reg.findViewById(R.id.register_now).performClick();
		waitTicking(() -> reg.isFinishing());
		assertEquals(email, CacheManager.getInstance().getShare("username", null));
		assertTrue(CacheManager.getInstance().getShare("userId", 0) > 0);
		Intent result = shadowOf(reg).getResultIntent();
		shadowOf(login).receiveResult(toRegister, shadowOf(reg).getResultCode(), result);
		assertEquals(DownLoadManagerActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void registerRefusesBadFormsAndTakenName() throws Exception {
		String taken = register();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		String[][] cases = { { "", "secret1", "secret1", "邮箱不能为空" }, { "a@b.cn", "", "", "密码不能为空" },
				{ "a@b.cn", "secret1", "secret2", "两次密码输入不一致" }, { "not-an-email", "secret1", "secret1", "用户邮箱不合法！ " },
				{ "a@b.cn", "abc", "abc", "密码不能少于6字符" } };
		for (String[] c : cases) {
			type(reg, R.id.register_email, c[0]);
			type(reg, R.id.register_password, c[1]);
			type(reg, R.id.register_password_again, c[2]);
			reg.findViewById(R.id.register_now).performClick();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		type(reg, R.id.register_email, taken);
		type(reg, R.id.register_password, "secret1");
		type(reg, R.id.register_password_again, "secret1");
		reg.findViewById(R.id.register_now).performClick();
		waitFor(() -> "该邮箱已注册".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!reg.isFinishing());
	}

	@Test
	public void lostPasswordSendsEmailAndShowsAnswer() throws Exception {
		String email = register();
		LostPwdActivity lost = Robolectric.buildActivity(LostPwdActivity.class).setup().get();
		lost.findViewById(R.id.lostpwd_submit).performClick();
		assertEquals("用户邮箱不能为空！", ShadowToast.getTextOfLatestToast());
		type(lost, R.id.lostpwd_email, "bad@");
		lost.findViewById(R.id.lostpwd_submit).performClick();
		assertEquals("用户邮箱格式不正确！", ShadowToast.getTextOfLatestToast());
		type(lost, R.id.lostpwd_email, "x" + email);
		lost.findViewById(R.id.lostpwd_submit).performClick();
		waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		type(lost, R.id.lostpwd_email, email);
		lost.findViewById(R.id.lostpwd_submit).performClick();
		waitFor(() -> "发送成功！".equals(ShadowToast.getTextOfLatestToast()));
	}
}
