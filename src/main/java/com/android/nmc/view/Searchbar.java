/*
 * A search box built on an AutoCompleteTextView whose drop-down is filled by an inner adapter and
 * filter. Each typed character runs the filter. It asks the PackageManager for pages matching the
 * text within the current range or, when range is "video-info", matches video names from the list
 * given to setList_Video. The range field is read by the filter, the adapter and the row click
 * handler, so it decides both what is searched and what a chosen row opens: a page starts
 * WebActivity with its resource id, and a video starts VideoPlayer. The layout, with or without a
 * delete icon, is chosen once in init.
 */
package com.android.nmc.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.manager.PackageManager;
import com.android.model.CarVideo;
import com.android.model.Page;
import com.android.nmc.R;
import com.android.nmc.activity.VideoPlayer;
import com.android.nmc.activity.WebActivity;

import java.util.ArrayList;
import java.util.List;

public class Searchbar extends RelativeLayout {
	
	
	/**
	 * Source list for video searches; serchVideo iterates it, so it must be set before anything is
	 * typed while range is "video-info".
	 */
	private List<CarVideo> list_Video;
	private Context context;
	private AutoCompleteTextView edit;
	/**
	 * Row height for drop-down items, taken from the height attribute; the one-argument
	 * constructor leaves it at 0.
	 */
	private int height;
	/**
	 * Scope passed to findPage; the value "video-info" switches the filter, adapter and click
	 * handler to the video list instead.
	 */
	private String range="all";
	/**
	 * Fixed id given to the text field so setDropDownAnchor can anchor the drop-down to the field
	 * itself.
	 */
	private static final int ID=16;
	private PackageManager pm;
	private AutoCompleteAdapter adapter;
	/**
	 * Read only inside init to pick the layout; the one-argument constructor leaves it false.
	 */
	private boolean support_del;

	public Searchbar(Context context) {
		super(context);
		init(context);
	}

	public Searchbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The attributes are read before init because init branches on support_del.
		TypedArray typedArray=context.obtainStyledAttributes(attrs, R.styleable.Searchbar);
		height=(int) typedArray.getDimension(R.styleable.Searchbar_height, context.getResources().getDimension(R.dimen.search_height));
		support_del=typedArray.getBoolean(R.styleable.Searchbar_support_delete, false);
		typedArray.recycle();
		init(context);
	}

	public Searchbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray=context.obtainStyledAttributes(attrs, R.styleable.Searchbar);
		height=(int) typedArray.getDimension(R.styleable.Searchbar_height, context.getResources().getDimension(R.dimen.search_height));
		support_del=typedArray.getBoolean(R.styleable.Searchbar_support_delete, false);
		typedArray.recycle();
		init(context);
	}
	
	
	private void init(final Context context){
		this.context=context;
		pm=PackageManager.getInstance();
		edit=new AutoCompleteTextView(context);
		edit.setId(ID);
		edit.setHint(R.string.input_keyword);
		edit.setBackgroundResource(R.drawable.search_bg);
		edit.setHintTextColor(context.getResources().getColor(R.color.search_textcolor));
		edit.setTextColor(context.getResources().getColor(R.color.main_textcolor));
		edit.setGravity(Gravity.CENTER);
		edit.setSingleLine(true);
		edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		
		// With delete support, the field and a delete icon share a horizontal row; the field's
		// weight of 1 with width 0 gives it all width the icon leaves.
		if(support_del){
			
			setBackgroundResource(R.drawable.bg_search);
			
			LinearLayout linear=new LinearLayout(context);
			linear.setGravity(Gravity.CENTER_VERTICAL);
			linear.setOrientation(LinearLayout.HORIZONTAL);
			LayoutParams linear_p=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			addView(linear, linear_p);
			
			LinearLayout.LayoutParams p1=new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
			p1.weight=1;
			p1.leftMargin=(int) context.getResources().getDimension(R.dimen.actionbar_padding);
			linear.addView(edit, p1);
			
			
			ImageView iv_del=new ImageView(context);
			iv_del.setImageResource(R.drawable.delete);
			LinearLayout.LayoutParams p2=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			p2.rightMargin=(int) context.getResources().getDimension(R.dimen.actionbar_padding);
			p2.leftMargin=(int) context.getResources().getDimension(R.dimen.actionbar_padding);
			
			// Tapping the icon empties the text, hides the keyboard and hides the whole bar, the
			// same steps finishSearchbar takes plus the clearing.
			iv_del.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					edit.setText("");
					InputMethodManager imm =(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
					setVisibility(View.GONE);
				}
			});
			
			
			linear.addView(iv_del, p2);
		}else {
			
			// Without delete support, the field alone is centred with side margins.
			setBackgroundColor(context.getResources().getColor(R.color.search_bg));
			
			LayoutParams p=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			p.addRule(CENTER_IN_PARENT);
			p.leftMargin=(int) context.getResources().getDimension(R.dimen.search_margin);
			p.rightMargin=(int) context.getResources().getDimension(R.dimen.search_margin);
			addView(edit, p);
		}
		
		
		adapter=new AutoCompleteAdapter();
		// A threshold of 1 makes filtering start from the first typed character.
		edit.setThreshold(1);
		edit.setAdapter(adapter);
		edit.setDropDownAnchor(ID);
		edit.setDropDownWidth(LayoutParams.WRAP_CONTENT);
		
		
		
		edit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The hint is cleared while the field has focus and restored when focus leaves.
				if(hasFocus){
					edit.setHint("");
				}else{
					edit.setHint(R.string.input_keyword);
				}
			}
		});
		
		// Default row handling: the item's type follows range, so the cast matches the list
		// getItem reads from.
		edit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!range.equals("video-info")) {
					Page mPage=(Page)adapter.getItem(position);
					Intent mIntent=new Intent(context,WebActivity.class);
					mIntent.putExtra("resId", mPage.getResource_id());
					context.startActivity(mIntent);
					edit.setText("");
				}else{
					edit.setText("");
					CarVideo mVideo= (CarVideo) adapter.getItem(position);
					playVideo(mVideo);
				}
				
			}
		});
	}
	
	
	/**
	 * Replaces the default handler entirely, so the page and video launching above no longer
	 * happen.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener myItemClicklistener){
		edit.setOnItemClickListener(myItemClicklistener);
	}
	
	
	public AutoCompleteTextView getEdit() {
		return edit;
	}
	
	/**
	 * Keeps two result lists and serves whichever the current range selects; count, items and row
	 * views all check range the same way, so they agree.
	 */
	class AutoCompleteAdapter extends BaseAdapter implements Filterable{
		private ArrayFilter mFilter;
		private ArrayList<Page> pagelist=new ArrayList<Page>();
		private ArrayList<CarVideo> videolist=new ArrayList<CarVideo>();
		
		@Override
		public int getCount() {
			if (!range.equals("video-info")) {
				return pagelist.size();
			}else{
				return videolist.size();
			}
		}
		@Override
		public Object getItem(int position) {
			if (!range.equals("video-info")) {
				return pagelist.get(position);
			}else{
				return videolist.get(position);
			}
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Filter getFilter() {
			// One filter is created lazily and reused for every query.
			if (mFilter == null) {
				mFilter = new ArrayFilter();
	        }
			return mFilter;
		}
		
		private class ArrayFilter extends Filter{
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Runs on a worker thread: the results are built here and handed to the adapter's
				// lists only in publishResults, on the main thread.
				FilterResults results = new FilterResults();
				// An empty constraint leaves values null and count 0.
				if (!TextUtils.isEmpty(constraint)) {
					if (!range.equals("video-info")) {
						ArrayList<Page> pages= pm.findPage(constraint.toString(),range);
						results.values=pages;
						results.count=pages.size();
					}else{
						ArrayList<CarVideo> videos=serchVideo(constraint.toString());
						results.values=videos;
						results.count=videos.size();
					}
				}
				return results;
			}
			
			
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// An empty constraint gives no values: the lists are then emptied.
				if (!range.equals("video-info")) {
					pagelist=results.values == null ? new ArrayList<Page>() : (ArrayList<Page>) results.values;
				}else{
					videolist=results.values == null ? new ArrayList<CarVideo>() : (ArrayList<CarVideo>) results.values;
				}
				
				// With results the drop-down is refreshed; with none, observers are told the data
				// is no longer valid.
				if (results.count > 0) {
					notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder=new Holder();
				// Inflated without a parent, so the row's layout params are set explicitly below.
				convertView =LayoutInflater.from(context).inflate(R.layout.item_search,null);
				holder.tv_title=(TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_des=(TextView) convertView.findViewById(R.id.tv_des);
				convertView.setTag(holder);
				// Each row gets the fixed height read from the attributes.
				convertView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, height));
			}else {
				holder=(Holder) convertView.getTag();
			}
			if (!range.equals("video-info")) {
				Page item=pagelist.get(position);
				holder.tv_title.setText(item.getResource_name());
				holder.tv_des.setText(item.getResource_desc());
			}else {
				CarVideo item=videolist.get(position);
				holder.tv_title.setText(item.getVideoName());
			}
			return convertView;
		}
		
		class Holder{
			TextView tv_title,tv_des;
		}
	}
	
	
	private void playVideo(CarVideo mVideo) {
		Intent intent=new Intent();  
		intent.putExtra("video", mVideo);
		intent.setClass(context, VideoPlayer.class);
		context.startActivity(intent);
	}
	
	
	
	
	public void setRange(String range) {
		this.range = range;
	}
	
	
	
	/**
	 * Removes in place every entry whose name equals the fixed string, then stores that same list,
	 * so the caller's list is changed too. The i-- keeps the index on the element that shifted
	 * into the freed slot; for example, matches at 2 and 3 are both removed.
	 */
	public void setList_Video(List<CarVideo> list_Video) {
		for (int i = 0; i < list_Video.size(); i++) {
			if ("更换车轮".equals(list_Video.get(i).getVideoName())) {
				list_Video.remove(i);
				i--;
			}
		}
		this.list_Video = list_Video;
	}

	/**
	 * Case-insensitive substring match over list_Video in list order; for example, the key "Tire"
	 * matches a video named "spare tire check".
	 */
	private ArrayList<CarVideo> serchVideo(String key_word){
		ArrayList<CarVideo> ml_CarVideos=new ArrayList<CarVideo>();
		for (int i = 0; i < list_Video.size(); i++) {
			key_word=key_word.toLowerCase();
			if (list_Video.get(i).getVideoName().toLowerCase().contains(key_word)) {
				ml_CarVideos.add(list_Video.get(i));
			}
		}
		return ml_CarVideos;
	}
	
	
	/**
	 * Only the text is cleared; range and the video list stay as they are.
	 */
	public void reset() {
		edit.setText("");
	}

	
	
	public void setSupport_del(boolean support_del) {
		this.support_del = support_del;
	}
	
	
	/**
	 * Hides the keyboard for the field, then hides the whole bar.
	 */
	public void finishSearchbar(){
		InputMethodManager imm =(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		setVisibility(View.GONE);
	}
	
}
