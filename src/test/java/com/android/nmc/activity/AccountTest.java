/*
 * Robolectric tests of the account screens against the shared content server: login, registration,
 * lost password, the account page, feedback, password change and messages. register and login fill
 * the forms by view id and click the buttons, and loggedIn chains them to give a logged-in app
 * plus the intent that opens the account page. Server calls answer on worker threads, so tests
 * wait with waitFor, or with waitTicking when the flow needs delayed main-looper messages. They
 * then check CacheManager's preferences and tables, the toasts and the started intents.
 */
package com.android.nmc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.manager.CacheManager;
import com.android.manager.UpdataManager;
import com.android.model.Car4sshop;
import com.android.model.PersonalCollection;
import com.android.model.UserHistory;
import com.android.model.UserMSG;
import com.android.nmc.AppTestBase;
import com.android.nmc.R;
import com.android.nmc.view.SlideView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

	/** As waitFor, while the main looper's clock runs on (delayed messages fire). */
	static void waitTicking(final Callable<Boolean> cond) throws Exception {
		// Each poll advances the looper clock by 100 ms before testing cond, so postDelayed work
		// such as a delayed finish() runs; waitFor's own idle() would leave such work queued until
		// the timeout.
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
		// Every call makes a new, unique email, so tests never reuse an account on the shared
		// server.
		final String email = "u" + System.nanoTime() + "@example.com";
		final RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(reg, R.id.register_email, email);
		type(reg, R.id.register_password, "secret1");
		type(reg, R.id.register_password_again, "secret1");
		reg.findViewById(R.id.register_now).performClick();
		// The activity finishing is the only sign of success waited on; a refused form keeps it
		// open until waitFor times out after fifteen seconds.
		waitTicking(() -> reg.isFinishing());
		return email;
	}

	/**
	 * Only clicks login; callers wait for the outcome themselves, which lets the failure tests
	 * read the toast instead.
	 */
	private static LoginActivity login(String email, String password) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.email, email);
		type(login, R.id.password, password);
		login.findViewById(R.id.login).performClick();
		return login;
	}

	/** A fresh user logged in through LoginActivity; returns the intent it opened the account with. */
	static Intent loggedIn() throws Exception {
		final LoginActivity login = login(register(), "secret1");
		waitTicking(() -> login.isFinishing());
		settle(300);
		// settle lets trailing main-looper work run before the started intent is taken.
		return nextStarted(login);
	}

	/** What the user saved on another phone: a favourite, a download record and a followed dealer. */
	private static void saveOnServer() throws Exception {
		// Builds server-side state through the app's own upload paths, then wipes the local
		// tables, so a later login can only get these rows back by pulling them from the server.
		CacheManager cm = CacheManager.getInstance();
		cm.putShare("current_package", "星驰_2015");
		cm.saveEntity(new PersonalCollection("carclass", "发动机舱", "12"));
		UpdataManager um = new UpdataManager(RuntimeEnvironment.getApplication());
		// syncCollection and uploadHistory push the local favourite and history row to the server.
		um.syncCollection(null);
		UserHistory h = new UserHistory();
		h.setPackageName("星驰_2015_v");
		um.uploadHistory(h);
		// The dealer follow, with fourshopId 2, is posted directly with the stored token, and the
		// test requires the respCode 000000 answer.
		assertEquals("000000", post("/api/caruser/4sshop/collection/addOrDel",
				new JSONObject().put("fourshopId", 2).put("type", 0), cm.getShare("token", "")).getString("respCode"));
		// Waiting for the history row and settling lets the uploads finish before deleteAll
		// empties the tables.
		waitFor(() -> cm.queryList(UserHistory.class).size() == 1);
		settle(200);
		for (Class<?> t : new Class<?>[] { PersonalCollection.class, UserHistory.class, Car4sshop.class }) {
			cm.deleteAll(t);
		}
	}

	@Test
	public void loginStoresCredentialsPullsUserDataAndOpensAccount() throws Exception {
		String email = register();
		saveOnServer();
		CacheManager cm = CacheManager.getInstance();
		final LoginActivity login = login(email, "secret1");
		waitTicking(() -> login.isFinishing());
		assertEquals(UserAccountActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		assertEquals(email, cm.getShare("username", null));
		// Login keeps the user name, id and token but leaves the key pasword unset; the token is
		// checked to be exactly 32 characters.
		assertNull(cm.getShare("pasword", null));
		assertTrue(cm.getShare("userId", 0) > 0);
		assertEquals(32, cm.getShare("token", "").length());
		// The three messages are present as soon as the login screen finishes; the pulled
		// favourite, history and dealer rows are checked only after settle(300).
		assertEquals(3, cm.queryByuserID(UserMSG.class).size());
		settle(300);
		assertEquals("12", cm.queryList(PersonalCollection.class).get(0).getCollectId());
		assertEquals("星驰_2015_v", cm.queryList(UserHistory.class).get(0).getPackageName());
		assertEquals("北京海淀远景汽车服务中心", cm.queryList(Car4sshop.class).get(0).getName());
	}

	@Test
	public void loginRefusesEmptyFieldsShowsMemoAndLinks() throws Exception {
		// Empty fields are refused with a toast readable right after the click, so no wait is
		// needed; the wrong-password case needs waitFor because its answer comes from the server.
		LoginActivity login = login("", "");
		assertEquals("请输入用户名!", ShadowToast.getTextOfLatestToast());
		type(login, R.id.email, "nobody@example.com");
		login.findViewById(R.id.login).performClick();
		assertEquals("请输入密码!", ShadowToast.getTextOfLatestToast());
		type(login, R.id.password, "wrong12");
		login.findViewById(R.id.login).performClick();
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A failed login leaves userId at its default 0.
		assertEquals(0, CacheManager.getInstance().getShare("userId", 0));
		login.findViewById(R.id.login_lostpwd).performClick();
		// nextStarted consumes each intent, so the following check sees only the register screen's
		// intent.
		assertEquals(LostPwdActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		login.findViewById(R.id.register).performClick();
		assertEquals(RegisterActivity.class.getName(), nextStarted(login).getComponent().getClassName());
	}

	@Test
	public void registerFromDownloadLoginReturnsAndOpensDownloads() throws Exception {
		// The "type" extra "download" makes the login screen show the login_pass view, checked
		// next.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent().putExtra("type", "download")).setup().get();
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_pass).getVisibility());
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
		// Robolectric does not pass results between separately built activities, so the register
		// screen's result code and intent are handed to the login screen by hand.
		Intent result = shadowOf(reg).getResultIntent();
		shadowOf(login).receiveResult(toRegister, shadowOf(reg).getResultCode(), result);
		// Given that result, the login screen opens the download manager and finishes itself.
		assertEquals(DownLoadManagerActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void registerRefusesBadFormsAndTakenName() throws Exception {
		String taken = register();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Each row is email, password, repeat and expected toast; every case is refused with its
		// toast readable right after the click, and the same activity is reused with all three
		// fields overwritten each time.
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
		// A taken email is refused by the server, so the toast arrives later and the activity
		// stays open.
		waitFor(() -> "该邮箱已注册".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(reg.isFinishing());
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
		// Prefixing x keeps a valid address format while naming no registered user, which
		// exercises the server's not-found answer.
		type(lost, R.id.lostpwd_email, "x" + email);
		lost.findViewById(R.id.lostpwd_submit).performClick();
		waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		type(lost, R.id.lostpwd_email, email);
		lost.findViewById(R.id.lostpwd_submit).performClick();
		waitFor(() -> "发送成功！".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void accountShowsNameLinksAndLogoutWipesUserData() throws Exception {
		Intent toAccount = loggedIn();
		CacheManager cm = CacheManager.getInstance();
		String name = cm.getShare("username", null);
		// Local rows are added so logout is shown to clear every user table, not only the messages
		// pulled at login.
		PersonalCollection fav = new PersonalCollection();
		fav.setCollectId("7");
		cm.saveEntity(fav);
		UserHistory h = new UserHistory();
		h.setPackageName("星驰_2015");
		cm.saveEntity(h);
		assertEquals(1, cm.queryList(PersonalCollection.class).size());
		assertEquals(3, cm.queryList(UserMSG.class).size());
		final UserAccountActivity account = Robolectric.buildActivity(UserAccountActivity.class, toAccount).setup().get();
		assertTrue(visibleText(account.getWindow().getDecorView()).contains(name));
		account.findViewById(R.id.account_changpd).performClick();
		assertEquals(ChangPasswordActivity.class.getName(), nextStarted(account).getComponent().getClassName());
		account.findViewById(R.id.account_history).performClick();
		assertEquals(UserHistoryActivity.class.getName(), nextStarted(account).getComponent().getClassName());
		account.findViewById(R.id.account_exit).performClick();
		waitFor(() -> account.isFinishing());
		assertEquals(LoginActivity.class.getName(), nextStarted(account).getComponent().getClassName());
		// After logout the string preferences read as the text "null" and userId reads 0 despite
		// the -1 default, so logout writes these values instead of removing the keys.
		assertEquals("null", cm.getShare("username", null));
		assertEquals("null", cm.getShare("pasword", null));
		assertEquals("null", cm.getShare("token", null));
		assertEquals(0, cm.getShare("userId", -1));
		assertTrue(cm.queryList(PersonalCollection.class).isEmpty());
		assertTrue(cm.queryList(UserMSG.class).isEmpty());
		assertTrue(cm.queryList(UserHistory.class).isEmpty());
	}

	@Test
	public void expiredTokenLeadsToLogin() throws Exception {
		Intent toAccount = loggedIn();
		CacheManager cm = CacheManager.getInstance();
		// A token the server rejects acts as expired: the feedback submit must reset userId to 0,
		// show a toast and open the login screen.
		cm.putShare("token", "expired");
		final FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		type(feedback, R.id.feedback_message, "hello");
		feedback.findViewById(R.id.feedback_submit).performClick();
		waitFor(() -> cm.getShare("userId", 0) == 0);
		assertEquals("账号已失效，请重新登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), nextStarted(feedback).getComponent().getClassName());

		// The token is set again because the first rejection reset it; the account screen's logout
		// path has its own toast and leaves token as the text "null".
		cm.putShare("token", "expired");
		final UserAccountActivity account = Robolectric.buildActivity(UserAccountActivity.class, toAccount).setup().get();
		account.findViewById(R.id.account_exit).performClick();
		waitFor(() -> account.isFinishing());
		assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), nextStarted(account).getComponent().getClassName());
		assertEquals("null", cm.getShare("token", null));
	}

	@Test
	public void feedbackIsSentAndEmptyRefused() throws Exception {
		loggedIn();
		final FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		feedback.findViewById(R.id.feedback_submit).performClick();
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
		// The count is taken first because the emoji submit's rejection toast matches the previous
		// one, so only a rising count shows that it arrived.
		final int toasts = ShadowToast.shownToastCount();
		type(feedback, R.id.feedback_message, "\uD83D\uDE00"); // only an emoji, which the filter drops
		feedback.findViewById(R.id.feedback_submit).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
		// nanoTime makes the text unique, and server.feedback() lists everything received, so the
		// last entry must be this submission.
		String text = "按键音太响 " + System.nanoTime();
		type(feedback, R.id.feedback_message, text);
		feedback.findViewById(R.id.feedback_submit).performClick();
		waitTicking(() -> feedback.isFinishing());
		List<JSONObject> sent = server.feedback();
		assertEquals(text, sent.get(sent.size() - 1).getString("feedback"));
		assertEquals(CacheManager.getInstance().getShare("userId", 0), sent.get(sent.size() - 1).getInt("userId"));
	}

	@Test
	public void changePasswordChecksFormAndOldPassword() throws Exception {
		loggedIn();
		final ChangPasswordActivity change = Robolectric.buildActivity(ChangPasswordActivity.class).setup().get();
		// Rows are old password, new, repeat and expected toast; these checks answer at once,
		// while a wrong old password has to round-trip to the server.
		String[][] cases = { { "", "newpass1", "newpass1", "请填写完整信息！" }, { "secret1", "short", "short", "密码不能少于6位" },
				{ "secret1", "newpass1", "newpass2", "两次密码输入不一致！" } };
		for (String[] c : cases) {
			type(change, R.id.changpd_oldpd, c[0]);
			type(change, R.id.changpd_newpd, c[1]);
			type(change, R.id.changpd_newpd_ag, c[2]);
			change.findViewById(R.id.changpd_confirm).performClick();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		type(change, R.id.changpd_oldpd, "wrongold");
		type(change, R.id.changpd_newpd, "newpass1");
		type(change, R.id.changpd_newpd_ag, "newpass1");
		change.findViewById(R.id.changpd_confirm).performClick();
		waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// Only the old password changes; the new fields still hold newpass1 from the step before.
		type(change, R.id.changpd_oldpd, "secret1");
		change.findViewById(R.id.changpd_confirm).performClick();
		waitTicking(() -> change.isFinishing());
		assertNull(CacheManager.getInstance().getShare("pasword", null));
		// Logging in with newpass1 shows the server stored the change; if the login were refused,
		// waitTicking would time out.
		final LoginActivity login = login(CacheManager.getInstance().getShare("username", ""), "newpass1");
		waitTicking(() -> login.isFinishing());
	}

	@Test
	public void messagesAreReadAndDeletedAndHomeBadgeFollows() throws Exception {
		loggedIn();
		// A current package is applied before MainActivity is built; its tv_update view then shows
		// the message count, 3 here.
		applyPackage("星驰_2015");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView badge = (TextView) main.findViewById(R.id.tv_update);
		assertEquals("3", badge.getText().toString());
		final UserMessageActivity messages = Robolectric.buildActivity(UserMessageActivity.class).setup().get();
		final ListView list = (ListView) messages.findViewById(R.id.message_list);
		assertEquals(3, list.getChildCount());
		assertTrue(visibleText(list).contains("夏季保养提醒"));

		// Opening the first message marks it read, so queryNewMsg drops from 3 to 2.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent detail = nextStarted(messages);
		MessageConection shown = Robolectric.buildActivity(MessageConection.class, detail).setup().get();
		assertEquals("欢迎使用车主手册", ((TextView) shown.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(2, CacheManager.getInstance().queryNewMsg());

		Button edit = (Button) messages.findViewById(R.id.message_btn_edit);
		// Edit mode opens every row's slide and switches the button label; pressing it again
		// closes them.
		edit.performClick();
		assertEquals("完成", edit.getText().toString());
		assertEquals(SlideView.STATE_OPEN, ((SlideView) list.getChildAt(1)).getState());
		edit.performClick();
		assertEquals("编辑", edit.getText().toString());
		SlideView row = (SlideView) list.getChildAt(1);
		assertEquals(SlideView.STATE_CLOSE, row.getState());
		int y = row.getTop() + row.getHeight() / 2;
		// A leftward drag of 50 pixels, from x 200 to 150 within 50 ms, is enough to open the row
		// under the finger.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 150, y, 0));
		assertEquals(SlideView.STATE_OPEN, row.getState());
		// Clicking child 1 of the opened row asks for confirmation in a dialog, and its
		// dlg_regist_know button confirms the delete.
		row.getChildAt(1).performClick();
		((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.dlg_regist_know).performClick();
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2, CacheManager.getInstance().queryList(UserMSG.class).size());
		assertFalse(visibleText(list).contains("夏季保养提醒"));
		// Asking the server for messages again must not bring the deleted one back, which shows
		// the delete reached the server too.
		new UpdataManager(messages).requestMsg();
		settle(500);
		assertEquals(2, CacheManager.getInstance().queryList(UserMSG.class).size());

		// Going back updates the home badge: with one message read and one deleted, 3 becomes 1.
		messages.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle(100);
		assertEquals("1", badge.getText().toString());
	}

	@Test
	public void messageListShowsOwnMessagesAndSwipesScrolledRow() throws Exception {
		CacheManager cm = CacheManager.getInstance();
		// userId 5 is the current user; the row with userId 6 must be left out, so 20 saved rows
		// show as 19.
		cm.putShare("userId", 5);
		for (int i = 0; i < 20; i++) {
			UserMSG m = new UserMSG();
			m.setMsgId(i);
			m.setMessageTitle("消息" + i);
			m.setUserId(i == 0 ? 6 : 5); // the first belongs to another user
			cm.saveEntity(m);
		}
		UserMessageActivity messages = Robolectric.buildActivity(UserMessageActivity.class).setup().get();
		ListView list = (ListView) messages.findViewById(R.id.message_list);
		assertEquals(19, list.getAdapter().getCount());
		// After scrolling to position 10, child 0 of the list is that row, so the swipe must open
		// the row under the finger, not the first adapter row.
		list.setSelection(10);
		settle(100);
		assertEquals(10, list.getFirstVisiblePosition());
		SlideView row = (SlideView) list.getChildAt(0);
		int y = row.getTop() + row.getHeight() / 2;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 150, y, 0));
		assertEquals(SlideView.STATE_OPEN, row.getState());
	}
}
