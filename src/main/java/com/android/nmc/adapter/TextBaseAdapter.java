/*
 * Shows provinces in a list with a letter header. Each row from item_city holds the province name
 * and a letter view, and the letter view is visible only on the first row of a run of equal
 * letters. The header depends on the letter at the previous position, so rows must be in letter
 * order for the groups to look right. updatelist swaps the provinces and letters together.
 */
package com.android.nmc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.model.Province;
import com.android.nmc.R;

import java.util.ArrayList;

/**
 * 省市级列表 适配器
 */
public class TextBaseAdapter extends BaseAdapter {
	
	

	private Context context;
	private ArrayList<Province> provinces;
	/**
	 * letters runs parallel to provinces: letters[i] is the index letter for provinces.get(i). Both
	 * need the same length and order.
	 */
	private String[] letters;
	private LayoutInflater layoutInflater;

	public TextBaseAdapter(Context context , ArrayList<Province> provinces , String[] letters ) {
		this.context = context;
		this.provinces = provinces;
		this.letters = letters;

		// The inflater is created once here and reused for every new row.
		layoutInflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {

		return provinces.size();
	}

	@Override
	public Object getItem(int position) {

		return provinces.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		MyTag mytag ;
		if(convertView==null){
			convertView = layoutInflater.inflate(R.layout.item_city, null);
			mytag= new MyTag();
			mytag.text_char = ((TextView) convertView.findViewById(R.id.text_char));
			mytag.text_text = ((TextView) convertView.findViewById(R.id.text_text));
			convertView.setTag(mytag);
			
		}else{
			mytag = (MyTag) convertView.getTag();
		}
		String text = provinces.get(position).getProvName();
		mytag.text_text.setText(text);
		String cha = letters[position];
		// Compares with the previous letter, ignoring case. For letters A, a, B, row 0 shows A,
		// row 1 hides its header and row 2 shows B.
		if (position>0) {
			String cha2 = letters[position-1];
			if (cha.equalsIgnoreCase(cha2)) {
				// Both branches set visibility because a recycled row may still show the header
				// from another position.
				mytag.text_char.setVisibility(View.GONE);
			}else {
				mytag.text_char.setText(cha);
				mytag.text_char.setVisibility(View.VISIBLE);
			}
		} else {
			mytag.text_char.setText(cha);
			mytag.text_char.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	/**
	 * Both arrays must be passed together, in step and of equal length. The list does not redraw
	 * until notifyDataSetChanged.
	 */
	public void updatelist (ArrayList<Province> provinces , String[] letters) {
		this.provinces = provinces;
		this.letters = letters;
	}
	
	public class MyTag{
		public TextView text_char;
		public TextView text_text;
	}

}
