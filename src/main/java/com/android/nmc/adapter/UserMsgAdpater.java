/*
 * Lists the user's messages as swipeable SlideView rows that can be deleted on the server. Each
 * bind wraps a newly inflated item_message in a fresh SlideView, fills in title, content and time,
 * and restores the slide state saved on the UserMSG. Deleting asks for confirmation, records the
 * row position and posts the user id and message id. On a success code it removes the message from
 * the CacheManager store and from mlist, refreshes the list and sends message 1 to the caller's
 * Handler. setEditState decides whether rows open or close on their next bind.
 */
package com.android.nmc.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.manager.CacheManager;
import com.android.manager.InteractionManager;
import com.android.model.UserMSG;
import com.android.nmc.R;
import com.android.nmc.utils.JsonUtil;
import com.android.nmc.utils.LogUtil;
import com.android.nmc.view.DialogImpl;
import com.android.nmc.view.MyDialog;
import com.android.nmc.view.RegistDialog;
import com.android.nmc.view.SlideView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户消息适配器
 * 
 */
@SuppressLint("InflateParams")
public class UserMsgAdpater extends BaseAdapter {
	private Context context;
	private List<UserMSG> mlist;
	private CacheManager cm;
	/**
	 * Read once from shared settings at construction, with 0 as the default, and sent with each
	 * delete request.
	 */
	private int userId;
	private MyDialog myDialog;
	private RegistDialog deletdialog;
	private android.widget.AbsListView.LayoutParams rowParams;
	private boolean isEdit = false;
	/**
	 * Set when a delete is confirmed and read later in the success callback, to find the entry to
	 * remove.
	 */
	private int choosePosition;
	/**
	 * Supplied by the owner; it gets what = 1 after each successful delete.
	 */
	Handler mHandler;

	public UserMsgAdpater(Context context, List<UserMSG> mlist, Handler mHandler) {

		this.mlist = mlist;
		this.context = context;
		cm = CacheManager.getInstance();
		userId = cm.getShare("userId", 0);

		myDialog = new MyDialog(context);
		deletdialog = new RegistDialog(context);

		// Measures one item_message row with unspecified specs to get its natural height. Every
		// row then gets these same fixed rowParams, with width from SlideView.getExactlyWidth.
		View view = LayoutInflater.from(context).inflate(R.layout.item_message,
				null);
		view.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

		view.measure(w, h);

		int height = view.getMeasuredHeight();
		rowParams = new AbsListView.LayoutParams(SlideView.getExactlyWidth(context),
				height);

		this.mHandler = mHandler;
	}

	/**
	 * Nothing is redrawn here. The flag takes effect when getView runs next, for example after
	 * notifyDataSetChanged.
	 */
	public void setEditState(boolean isEdit) {
		this.isEdit = isEdit;
	}

	@Override
	public int getCount() {

		return mlist.size();
	}

	@Override
	public Object getItem(int position) {

		return mlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "ViewHolder", "InflateParams" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// convertView is ignored, so every call builds a new SlideView and inflates a new row.
		SlideView mySlidView = new SlideView(context);

		View mview = LayoutInflater.from(context).inflate(R.layout.item_message,
				null);
		mySlidView.addMainView(mview);
		// Blocking focus on the children keeps buttons inside the row from taking focus away from
		// the row itself.
		mySlidView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		convertView = mySlidView;
		final UserMSG mMsg = mlist.get(position);// 获取当前消息

		TextView title = (TextView) convertView.findViewById(R.id.msg_item_title);
		TextView tv_content = (TextView) convertView.findViewById(R.id.msg_item_content);
		TextView msg_item_date = (TextView) convertView.findViewById(R.id.msg_item_date);
		// 初始化控件数据
		tv_content.setText(mMsg.getMessageContent());
		title.setText(mMsg.getMessageTitle());
		msg_item_date.setText(mMsg.getMessageTimeStr());
		// Messages whose state is true get grey content text. Others keep the layout's color,
		// since the view is always new.
		if (mMsg.getMsgState()) {
			tv_content.setTextColor(context.getResources().getColor(
					R.color.textview_color_grey));
		}

		((SlideView) convertView)
				.setonSlideListener(new SlideView.onSlideListener() {

					@Override
					public void onslide(int state) {
						// Slide state is kept on the message, because the view is rebuilt on every
						// call. slide(state) below restores it.
						mMsg.setSlideState(state);
					}
				});

		((SlideView) convertView).setonDelListener(new SlideView.onDelListener() {

			@Override
			public void ondel() {
				deletdialog.showSuredlg("是否确定删除？",
						new DialogImpl() {

							@Override
							public boolean determine(Object obj) {
								// The position comes from this row's closure, so it names the row
								// whose delete button was pressed.
								choosePosition = position;
								delMSG(mMsg);
								return true;
							}

							@Override
							public boolean cancel(Object obj) {
								return false;
							}
						}, "确定", "取消");
			}
		});
		// The state saved by onslide is applied again to the new view, so a row that was open
		// stays open after scrolling.
		int state = mMsg.getSlideState();
		((SlideView) convertView).slide(state);

		convertView.setLayoutParams(rowParams);
		// In edit mode a row in STATE_CLOSE gets slideIn(true), and outside it a row in STATE_OPEN
		// gets slideOut(true). The edit flag therefore overrides the restored slide state.
		if (isEdit) {
			if (((SlideView) convertView).getState() == SlideView.STATE_CLOSE) {

				((SlideView) convertView).slideIn(true);
			}
		} else {
			if (((SlideView) convertView).getState() == SlideView.STATE_OPEN) {

				((SlideView) convertView).slideOut(true);
			}
		}
		return convertView;
	}

	/**
	 * The loading dialog is shown before the request is built. Both network callbacks dismiss it.
	 */
	private void delMSG(UserMSG mMsg) {
		JSONObject json = new JSONObject();
		myDialog.showLoadingdlg("正在删除信息...");
		try {
			json.put("userId", userId);
			json.put("messageId", mMsg.getMsgId());
			InteractionManager im = InteractionManager.getInstance();
			im.request("http://203.0.113.5:8201/cms-web/api/caruser/message/del", json,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> response) {
							myDialog.dismissLoadingdlg();
							String result = response.result;
							String respCode = JsonUtil.getRespCode(result);
							// Success needs a non-empty response code equal to the success code
							// string.
							if (!TextUtils.isEmpty(respCode)
									&& respCode.equals("000000")) {

								// The cached entity is deleted before the mlist entry is removed,
								// because both steps look it up by choosePosition.
								cm.deleteEntity(mlist.get(choosePosition));
								mlist.remove(choosePosition);
								notifyDataSetChanged();
								mHandler.sendEmptyMessage(1);
								Toast.makeText(context, "删除成功", Toast.LENGTH_LONG)
										.show();

							} else {

								// On any other code, the code is logged and the server's memo text
								// is shown to the user.
								LogUtil.Log(context.getString(
										R.string.log_delmsg_error, respCode));
								Toast.makeText(context,
										JsonUtil.getMemo(result),
										Toast.LENGTH_LONG).show();
							}
						}

						@Override
						public void onFailure(HttpException arg0, String arg1) {
							// On a transport failure mlist is left unchanged; only a toast is
							// shown.
							Toast.makeText(context, "删除失败", Toast.LENGTH_LONG)
									.show();
							myDialog.dismissLoadingdlg();
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
