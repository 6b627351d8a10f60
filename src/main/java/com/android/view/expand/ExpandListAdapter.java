/*
 * Expandable list adapter over two collections: a list of group titles and a map from each title
 * to its child strings. Group rows are inflated from item_expand with a child-count badge and an
 * arrow that changes with expansion. Child rows are built in code as a padded RelativeLayout that
 * holds one TextView. Counts and child lookups all go through the title key, so groups with equal
 * titles share one child list, and a title missing from the map counts as having no children.
 */
package com.android.view.expand;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.nmc.R;
import com.android.nmc.base.BaseApp;

import java.util.List;
import java.util.Map;

public class ExpandListAdapter extends BaseExpandableListAdapter
{
    private List<String> firsttitle;
    /**
     * Keyed by group title, not by position.
     */
    private Map<String, List<String>> secondTitle;

    public ExpandListAdapter(List<String> firsttitle, Map<String, List<String>> secondTitle)
    {
        this.firsttitle = firsttitle;
        this.secondTitle = secondTitle;
    }

    @Override
    public int getGroupCount()
    {
        return firsttitle.size();
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // A title with no map entry counts as 0 children, so such a group expands to nothing.
        return secondTitle.get(firsttitle.get(groupPosition)) == null ? 0
                : secondTitle.get(firsttitle.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return firsttitle.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return secondTitle.get(firsttitle.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent)
    {
        // A new row is inflated on every call instead of reusing convertView, so each call
        // reflects the current data.
        View view = LayoutInflater.from(BaseApp.getAppContext()).inflate(R.layout.item_expand, null);
        TextView textView = (TextView) view.findViewById(R.id.expand_item_txt);
        TextView tv_number = (TextView) view.findViewById(R.id.tv_number);
        // The badge shows the same count that getChildrenCount reports, for example "3" for a
        // title mapped to three strings.
        tv_number.setText(getChildrenCount(groupPosition) + "");
        tv_number.setVisibility(View.VISIBLE);
        ImageView imageView = (ImageView) view.findViewById(R.id.expand_item_image);
        imageView.setImageResource(R.drawable.icon09);
        textView.setText(firsttitle.get(groupPosition));
        view.setBackgroundColor(BaseApp.getAppContext().getResources().getColor(R.color.list_item));
        if (isExpanded)
        {
            imageView.setImageResource(R.drawable.icon_red_15);
        }
        else
        {
            imageView.setImageResource(R.drawable.icon09);
        }

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent)
    {
        RelativeLayout layout = new RelativeLayout(BaseApp.getAppContext());
        layout.setBackgroundColor(BaseApp.getAppContext().getResources().getColor(
                R.color.List_child_item));
        // AbsListView.LayoutParams is used because the row is placed directly inside the list
        // view.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        // Horizontal padding uses actionbar_padding and vertical padding uses list_item_padding,
        // both read as pixel values.
        layout.setPadding(
                (int) BaseApp.getAppContext().getResources().getDimension(R.dimen.actionbar_padding),
                (int) BaseApp.getAppContext().getResources()
                        .getDimension(R.dimen.list_item_padding),
                (int) BaseApp.getAppContext().getResources().getDimension(R.dimen.actionbar_padding),
                (int) BaseApp.getAppContext().getResources()
                        .getDimension(R.dimen.list_item_padding));
        TextView textView = new TextView(BaseApp.getAppContext());
        // getDimension already returns pixels, so the size is applied in COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BaseApp.getAppContext()
                .getResources().getDimension(R.dimen.main_textsize));
        textView.setTextColor(BaseApp.getAppContext().getResources().getColor(R.color.main_textcolor));
        // When the title has no entry, the TextView stays empty instead of the lookup being
        // attempted.
        if (secondTitle.containsKey(firsttitle.get(groupPosition)))
        {
            textView.setText(secondTitle.get(firsttitle.get(groupPosition)).get(childPosition));
        }
        layout.addView(textView);
        return layout;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

}
