/*
 * Backs an expandable list whose groups come from TreeNode entries, each holding a
 * PersonalCollection parent and its child objects. When the shop list is non-empty, one extra
 * trailing group holds the Car4sshop dealers. Each position-based accessor first tests whether the
 * position is that trailing group and otherwise reads treeNodes, so the dealer group comes after
 * all tree nodes. Group rows show the collection's package name or a fixed dealer title with an
 * arrow in the theme color, and child rows show the child text or shop name. UpdateTreeNode and
 * updateCarShop replace the node list and the shop list.
 */
package com.android.nmc.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.manager.CacheManager;
import com.android.model.Car4sshop;
import com.android.model.PersonalCollection;
import com.android.nmc.R;
import com.android.nmc.base.BaseApp;
import com.android.nmc.base.BaseConst;
import com.android.nmc.view.FavoriteStar;

import java.util.ArrayList;
import java.util.List;

public class CollectDetailAdapter extends BaseExpandableListAdapter {
    public static final int PaddingLeft = 0;

    Context parentContext;

    /**
     * Starts empty; UpdateTreeNode replaces the list object itself, and RemoveAll clears whichever
     * list is currently held.
     */
    List<TreeNode> treeNodes = new ArrayList<TreeNode>();

    /**
     * getGroupView casts the parent to PersonalCollection and getChildView casts each child to
     * PersonalCollection, so nodes must hold that type.
     */
    public static class TreeNode {
        Object parent;

        List<Object> childs = new ArrayList<Object>();

        public Object getParent() {
            return parent;
        }

        public void setParent(Object parent) {
            this.parent = parent;
        }

        public List<Object> getChilds() {
            return childs;
        }

        public void setChilds(List<Object> childs) {
            this.childs = childs;
        }
    }

    public CollectDetailAdapter(Context context) {
        parentContext = context;
    }

    /**
     * When null or empty, no dealer group is added and only treeNodes are shown.
     */
    private List<Car4sshop> shop_list;

    public CollectDetailAdapter(Context context, List<Car4sshop> shop_list) {
        parentContext = context;
        this.shop_list = shop_list;
    }

    @Override
    public int getGroupCount() {
        // Adds one group for the dealers, e.g. 3 tree nodes and 5 shops give 4 groups, with group
        // 3 holding the 5 shops.
        return (shop_list != null && shop_list.size() > 0) ? treeNodes.size() + 1 : treeNodes
                .size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The dealer group is recognised by being last, that is when groupPosition + 1 equals
        // getGroupCount().
        return (shop_list != null && shop_list.size() > 0 && getGroupCount() == (groupPosition + 1)) ? shop_list
                .size() : treeNodes.get(groupPosition).childs.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The dealer group has no backing object, so null is returned for it.
        return (shop_list != null && shop_list.size() > 0 && getGroupCount() == (groupPosition + 1)) ? null
                : treeNodes.get(groupPosition).getParent();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return (shop_list != null && shop_list.size() > 0 && getGroupCount() == (groupPosition + 1)) ? shop_list
                .get(childPosition) : treeNodes.get(groupPosition).childs.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        // Inflates a new row on every call; convertView is not reused for groups.
        View view = LayoutInflater.from(parentContext).inflate(R.layout.item_expand, null);
        TextView textView = (TextView) view.findViewById(R.id.expand_item_txt);
        ImageView imageView = (ImageView) view.findViewById(R.id.expand_item_image);
        // Read from the cache on every call, so a theme change shows on the next redraw.
        int color = CacheManager.getInstance().getShare("color", 0);
        if (shop_list != null && shop_list.size() > 0 && getGroupCount() == (groupPosition + 1)) {
            textView.setText("大众汽车经销商");
        } else {
            String pname = ((PersonalCollection) getGroup(groupPosition)).getPackgeName();
            textView.setText(pname);
        }
        // A group with no children is always drawn collapsed, whatever the list reports.
        boolean expanded = !GrouphasChild(groupPosition) ? false : isExpanded;
        view.setBackgroundColor(Color.TRANSPARENT);
        // Expanded groups get a downward arrow and others a right arrow, each in the theme color;
        // an unrecognised color leaves the layout's default image.
        if (expanded) {
            textView.setTextColor(Color.GRAY);
            if (color == BaseConst.COLOR_BLUE) { // 蓝色
                imageView.setImageResource(R.drawable.icon_down_blue_choose);
            } else if (color == BaseConst.COLOR_GOLD) {// 黄色
                imageView.setImageResource(R.drawable.icon_down_gold_choose);
            } else if (color == BaseConst.COLOR_RED) {// 红色
                imageView.setImageResource(R.drawable.icon_down_red_choose);
            }
        } else {
            if (color == BaseConst.COLOR_BLUE) { // 蓝色
                imageView.setImageResource(R.drawable.icon_right_blue);
            } else if (color == BaseConst.COLOR_GOLD) {// 黄色
                imageView.setImageResource(R.drawable.icon_right_gold);
            } else if (color == BaseConst.COLOR_RED) {// 红色
                imageView.setImageResource(R.drawable.icon_right_red);
            }
        }
        textView.setTextColor(Color.GRAY);
        return view;
    }

    class Holder {
        TextView tv_title;

        TextView tv_txt;

        FavoriteStar favoriteStar;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        Holder holder = null;
        // Child rows are reused when given, with the title lookup cached in the Holder tag.
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(BaseApp.getAppContext()).inflate(
                    R.layout.item_detail_collect, null);
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_detail_title);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // Children of the dealer group show the shop name; other children are cast to
        // PersonalCollection and show getChild().
        if (shop_list != null && shop_list.size() > 0 && getGroupCount() == (groupPosition + 1)) {
            holder.tv_title.setText(shop_list.get(childPosition).getName());
        } else {
            PersonalCollection mCollection = (PersonalCollection) getChild(groupPosition,
                    childPosition);
            holder.tv_title.setText(mCollection.getChild());
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public boolean GrouphasChild(int groupPosition) {
        // For the dealer group this is true whenever that group exists, since it only exists with
        // a non-empty shop list.
        return (shop_list != null && shop_list.size() > 0 && getGroupCount() == (groupPosition + 1)) ? shop_list
                .size() > 0 : treeNodes.get(groupPosition).childs.size() > 0;
    }

    public void RemoveAll() {
        treeNodes.clear();
    }

    /**
     * Returns the live list, so changes made by the caller affect the adapter directly.
     */
    public List<TreeNode> GetTreeNode() {
        return treeNodes;
    }

    /**
     * Only swaps the reference; the adapter does not notify the list view itself.
     */
    public void UpdateTreeNode(List<TreeNode> nodes) {
        treeNodes = nodes;
    }

    /**
     * Only swaps the reference; a null or empty list removes the dealer group from the next count.
     */
    public void updateCarShop(List<Car4sshop> shop_list) {
        this.shop_list = shop_list;
    }
}
