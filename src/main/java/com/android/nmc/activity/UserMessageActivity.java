/*
 * Shows the messages queried by user id in a list of SlideView rows that can be swiped or switched
 * into an edit state, and opens a message when it is tapped. The message list read in onCreate is
 * shared by the adapter and the click listener. The adapter reports back through mHandler so the
 * edit button follows the row count. Both the action-bar back button and the hardware back key
 * broadcast a notice before finishing.
 */
package com.android.nmc.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.manager.CacheManager;
import com.android.model.UserMSG;
import com.android.nmc.R;
import com.android.nmc.adapter.UserMsgAdpater;
import com.android.nmc.view.ActionbarDetail;
import com.android.nmc.view.SlideView;

import java.util.List;

//用户消息界面设计，有读和未读两种状态消息
 public class UserMessageActivity extends Activity {

	private CacheManager cm;
	private List<UserMSG> msg_list;
	private ListView mlist;
	private boolean isEdit = false;
	private Button btn_edit;
	private UserMsgAdpater adapter;
	/**
	 * Handed to the adapter, which posts to it; with rows left the edit button is enabled, and
	 * with none it is reset to its edit label and disabled.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			if (adapter.getCount()>0) {
				btn_edit.setEnabled(true);
			}else {
				btn_edit.setText("编辑");
				btn_edit.setEnabled(false);
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_message);
		cm = CacheManager.getInstance();
		msg_list = cm.queryByuserID(UserMSG.class);
		init();
	}
	private void init() {
		mlist = (ListView) findViewById(R.id.message_list);
		adapter = new UserMsgAdpater(this, msg_list,mHandler);
		mlist.setAdapter(adapter);
		ActionbarDetail mbar = (ActionbarDetail)findViewById(R.id.actionbarDetail1);
		mbar.setonBackClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
				finish();
			}
		});

		btn_edit = (Button) findViewById(R.id.message_btn_edit);
		btn_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Only rows on screen exist as children, so getChildAt returns null past them and
				// those are skipped. The loop slides each visible row in or out to match the new
				// mode, and the adapter is then told the mode for rows built later.
				for (int i = 0; i < adapter.getCount(); i++)
				{
					SlideView view = (SlideView) mlist.getChildAt(i);

					if (!isEdit)
					{
						if (view != null && view.getState() == SlideView.STATE_CLOSE)
						{
							view.slideIn(true);
						}
						btn_edit.setText("完成");
					} else
					{
						if (view != null && view.getState() == SlideView.STATE_OPEN)
						{
							view.slideOut(true);
						}
						btn_edit.setText("编辑");
					}
				}
				isEdit =!isEdit;
				adapter.setEditState(isEdit);
			}
		});

		mlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long arg3) {
				// An unread message (msgState false) is marked read, only its msgState column is
				// written back, and the row's text is greyed on the spot before the detail screen
				// opens.
				if (!msg_list.get(position).getMsgState()) {
					msg_list.get(position).setMsgState(true);
					cm.updataEntity(msg_list.get(position), "msgState");
					TextView tv_content = (TextView) view.findViewById(R.id.msg_item_content);
					tv_content.setTextColor(getResources().getColor(R.color.textview_color_grey));
				}
				Intent intent = new Intent(UserMessageActivity.this, MessageConection.class);
				intent.putExtra("message",msg_list.get(position));
				startActivity(intent);
			}
		});

		
		mlist.setOnTouchListener(new View.OnTouchListener()
		{
			// Coordinates of the last ACTION_DOWN, compared with the ACTION_UP point to detect a
			// horizontal swipe within one row.
			float x, y;
			float upx, upy;
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event)
			{

				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					x = event.getX();
					y = event.getY();
				}
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					upx = event.getX();
					upy = event.getY();
					int position1 = ((ListView) v).pointToPosition((int) x, (int) y);
					int position2 = ((ListView) v).pointToPosition((int) upx, (int) upy);
					// A swipe counts only if down and up fall on the same row and move more than
					// 10 px sideways: right-to-left opens a closed row, and left-to-right closes
					// an open one. Returning true consumes the UP so the item click does not also
					// fire.
					if (position1 == position2)
					{
						if (Math.abs(x - upx) > 10)
						{
							// pointToPosition gives an adapter position, and subtracting the first
							// visible position turns it into a child index; for example, row 12
							// with row 10 at the top is child 2.
							SlideView view = (SlideView) ((ListView) v).getChildAt(position1 - ((ListView) v).getFirstVisiblePosition());
							if (view == null)
							{
								return false;
							} else
							{
								if (view.getState() == SlideView.STATE_CLOSE && (x - upx) > 10)
								{
									view.slideIn(true);
								} else if (view.getState() == SlideView.STATE_OPEN && (x - upx) < -10)
								{
									view.slideOut(true);
								}
								return true;
							}
						}

					}
				}
				return false;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always sends the broadcast before finishing, and false is returned for every key,
		// back included.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			back();
			finish();
		}
		return false;
	}
	/**
	 * Broadcasts action com.mainActivity with type usermsg, the same notice sent from the
	 * action-bar back button.
	 */
	private void back() {
		Intent mintent = new Intent();
		mintent.putExtra("type", "usermsg");
		mintent.setAction("com.mainActivity");
		sendBroadcast(mintent);
	}

	private void msgRead() {
		for (int i = 0; i < msg_list.size(); i++) {
			msg_list.get(i).setMsgState(false);
		}
		cm.updataList(msg_list,"msgState");
	}

}
