/*
 * Expandable list adapter for a manual whose groups are ManualTreeNode entries: each node's parent
 * is shown by its Category name and each child by its Page resource name. Callers fill or replace
 * the node list through GetTreeNode, UpdateTreeNode and RemoveAll, and the list view then reads it
 * through the standard adapter callbacks. Arrow images come from setColor, which picks a blue,
 * gold or red drawable from the theme colour read once from CacheManager when the adapter is
 * created. Groups without children are drawn as plain headers, and groups with children get an
 * arrow and grey text.
 */
package com.android.view.expand;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.manager.CacheManager;
import com.android.model.Category;
import com.android.model.Page;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;

import java.util.ArrayList;
import java.util.List;

public class ManualAdapter extends BaseExpandableListAdapter
{
    /**
     * Each node is one group; group positions index directly into this list.
     */
    List<ManualTreeNode> mtreeNodes = new ArrayList<ManualTreeNode>();
    private Context context;
    /**
     * Read once at construction with a default of 0; a later change to the stored colour is seen
     * only by a new adapter.
     */
    int colors = CacheManager.getInstance().getShare("color", 0);

    /* 设置颜色 , 默认为 红色 */

    public ManualAdapter(Context context)
    {
        this.context = context;
    }

    public List<ManualTreeNode> GetTreeNode()
    {
        return mtreeNodes;
    }

    /**
     * Stores the caller's list itself, so a later RemoveAll clears that same list object.
     */
    public void UpdateTreeNode(List<ManualTreeNode> nodes)
    {
        mtreeNodes = nodes;
    }

    public void RemoveAll()
    {
        mtreeNodes.clear();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return mtreeNodes.get(groupPosition).getChilds().get(childPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return mtreeNodes.get(groupPosition).getChilds().size();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent)
    {

        View view = LayoutInflater.from(context).inflate(R.layout.item_expand, null);
        TextView textView = (TextView) view.findViewById(R.id.expand_item_txt);

        // Child entries are stored as Object and must be Page instances for this cast.
        textView.setText(((Page) getChild(groupPosition, childPosition)).getResource_name());
        ImageView imageView = (ImageView) view.findViewById(R.id.expand_item_image);
        ImageView iv_red_dot = (ImageView) view.findViewById(R.id.iv_red_dot);
        // The red dot is shown on every child row.
        iv_red_dot.setVisibility(View.VISIBLE);

        // 子条目的小箭头
        setColor(colors, imageView);
        return view;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return mtreeNodes.get(groupPosition).getParent();
    }

    @Override
    public int getGroupCount()
    {
        return mtreeNodes.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {

        View view = LayoutInflater.from(context).inflate(R.layout.item_expand, null);
        TextView textView = (TextView) view.findViewById(R.id.expand_item_txt);
        ImageView imageView = (ImageView) view.findViewById(R.id.expand_item_image);
        // Group parents must be Category objects for this cast.
        Category mCategroy = (Category) getGroup(groupPosition);

        // 设置父条目文字
        textView.setText(mCategroy.getName());
        // Childless groups look like fixed section headers: their own background, no arrow, not
        // focusable and bold text.
        if (!GrouphasChild(groupPosition))
        {
            view.setBackgroundColor(context.getResources().getColor(R.color.item_enable_bg));
            imageView.setVisibility(View.INVISIBLE);
            view.setFocusable(false);
            textView.getPaint().setFakeBoldText(true);
        }
        else
        {
            view.setBackgroundColor(Color.TRANSPARENT);
            setColor(colors, imageView);

            // Expanded groups replace the coloured right arrow with norrow_down; collapsed groups
            // keep the arrow.
            if (isExpanded)
            {
                textView.setTextColor(Color.GRAY);
                imageView.setImageResource(R.drawable.norrow_down);
            }
            else
            {
                setColor(colors, imageView);
            }
            textView.setTextColor(Color.GRAY);

        }

        return view;
    }

    /**
     * A colour value other than BaseConst.COLOR_BLUE, COLOR_GOLD or COLOR_RED leaves the image set
     * by the item_expand layout.
     */
    private void setColor(int color, ImageView imageView)
    {
        if (color == BaseConst.COLOR_BLUE)
        {
            imageView.setImageResource(R.drawable.icon_right_blue);
        }
        else if (color == BaseConst.COLOR_GOLD)
        {
            imageView.setImageResource(R.drawable.icon_right_gold);
        }
        else if (color == BaseConst.COLOR_RED)
        {
            imageView.setImageResource(R.drawable.icon_right_red);
        }

    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    /**
     * Reads the childs field directly; returns true exactly when getChildrenCount would be above
     * zero.
     */
    public boolean GrouphasChild(int i)
    {
        return (mtreeNodes.get(i).childs.size() > 0);
    }

    /*
     * 该类保留父子关系的树节点
     */
    public static class ManualTreeNode
    {
        Object parent;
        /**
         * Starts as an empty list, so a node without a setChilds call counts as childless rather
         * than null.
         */
        List<Object> childs = new ArrayList<Object>();

        public Object getParent()
        {
            return parent;
        }

        public void setParent(Object parent)
        {
            this.parent = parent;
        }

        public List<Object> getChilds()
        {
            return childs;
        }

        public void setChilds(List<Object> childs)
        {
            this.childs = childs;
        }
    }

}
