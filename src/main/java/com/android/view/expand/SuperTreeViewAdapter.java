/*
 * Two-level tree adapter in which each child row of the outer list is itself a one-group
 * ExpandableListView. Outer groups are SuperTreeNode entries whose parent is shown by its Category
 * name. Each child is a TreeNode given to a new TreeViewAdapter inside its own nested list. Nested
 * list heights are set by hand: expand and collapse listeners compute them from the measured
 * height of an item_expand row, using one row when collapsed and one row per child plus the header
 * when expanded. The outer OnChildClickListener is passed to every nested list, and each nested
 * list carries its outer group and child position as a tag.
 */
package com.android.view.expand;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.model.Category;
import com.android.nmc.R;
import com.android.view.expand.TreeViewAdapter.TreeNode;

import java.util.ArrayList;
import java.util.List;

public class SuperTreeViewAdapter extends BaseExpandableListAdapter
{
    /**
     * One entry per outer group; UpdateTreeNode replaces the whole list.
     */
    private List<SuperTreeNode> superTreeNodes = new ArrayList<SuperTreeNode>();
    private Context parentContext;
    /**
     * Shared by all nested lists; it learns the outer position from the view tag set in
     * getChildView.
     */
    private OnChildClickListener stvClickEvent;

    public SuperTreeViewAdapter(Context contxt, OnChildClickListener stvClickEvent)
    {
        parentContext = contxt;
        this.stvClickEvent = stvClickEvent;
    }

    public List<SuperTreeNode> GetTreeNode()
    {
        return superTreeNodes;
    }

    /**
     * Keeps the caller's list itself, so a later RemoveAll clears that same list.
     */
    public void UpdateTreeNode(List<SuperTreeNode> node)
    {
        superTreeNodes = node;
    }

    public void RemoveAll()
    {
        superTreeNodes.clear();
    }

    public Object getChild(int groupPosition, int childPosition)
    {
        return superTreeNodes.get(groupPosition).childs.get(childPosition);
    }

    public int getChildrenCount(int groupPosition)
    {
        return superTreeNodes.get(groupPosition).childs.size();
    }

    /**
     * 根据所要展示的 item 布局 ， 获取要返回的 view 的高度
     * <p>
     * 此时为 item_expand.xml 对应的高度
     * </p>
     * 
     * @return 以 px 为单位
     */
    private int getHeight()
    {
        // Measuring with UNSPECIFIED width and height gives the row's natural height from its
        // layout, independent of any parent; the inflated view is only measured and is not
        // attached.
        View view = LayoutInflater.from(parentContext).inflate(R.layout.item_expand, null);
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        Log.e("SuperTreeViewAdapter", "height: " + view.toString());
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredHeight();
    }

    /**
     * 创建一个不显示分组指示器、宽度充满的 ExpandableListView
     */
    public ExpandableListView getExpandableListView()
    {
        // AbsListView.LayoutParams is used because the list is returned as a row of the outer
        // list; the height starts as WRAP_CONTENT until an expand or collapse listener replaces
        // it.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        ExpandableListView superTreeView = new ExpandableListView(parentContext);
        superTreeView.setGroupIndicator(null);
        superTreeView.setLayoutParams(lp);
        return superTreeView;
    }

    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent)
    {
        getHeight();
        // A new nested list and adapter are created on every call; convertView is not reused.
        final ExpandableListView treeView = getExpandableListView();

        TreeViewAdapter treeViewAdapter = new TreeViewAdapter(parentContext, 0, true);
        List<TreeNode> nodes = treeViewAdapter.GetTreeNode();
        final TreeNode treeNode = (TreeNode) getChild(groupPosition, childPosition);
        // The TreeNode for this outer child is added as a group of the nested adapter and passed
        // back through UpdateTreeNode.
        nodes.add(treeNode);
        treeViewAdapter.UpdateTreeNode(nodes);
        // 此处需要处理添加适配（分为两种情况）
        treeView.setAdapter(treeViewAdapter);
        // The tag records the outer group and child positions, so the shared click listener can
        // tell which nested list was tapped.
        treeView.setTag(new int[] { groupPosition, childPosition });
        treeView.setOnChildClickListener(stvClickEvent);

        System.out.println("treeNode.childs.size()" + treeNode.childs.size());
        // 展开 列表的 展开与收缩的监听设置不同的
        if (treeNode.childs.size() > 0)
        {
            // Only nodes with children get resize listeners, because the nested list's height
            // comes from explicit layout params rather than from its content.
            treeView.setOnGroupExpandListener(new OnGroupExpandListener()
            {

                @Override
                public void onGroupExpand(int groupPosition)
                {
                    // With n children and row height h the expanded height is (n + 1) * h; for
                    // example, 3 children and 48 px rows give 192 px.
                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                            LayoutParams.MATCH_PARENT, (treeNode.childs.size() + 1) * getHeight());
                    treeView.setLayoutParams(lp);
                    System.out.println("onGroupExpand" + treeNode.childs.size());
                }
            });
            treeView.setOnGroupCollapseListener(new OnGroupCollapseListener()
            {

                @Override
                public void onGroupCollapse(int groupPosition)
                {
                    // The collapsed height is one measured row, which shows just the header.
                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                            LayoutParams.MATCH_PARENT, getHeight());
                    treeView.setLayoutParams(lp);
                }
            });
        }
        else
        {
            // 防止之前监听没有取消
            treeView.setOnGroupExpandListener(null);
            treeView.setOnGroupCollapseListener(null);
        }
        // 调整下距离。
        treeView.setPadding(0, 0, 0, 0);
        return treeView;

    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent)
    {
        View view = LayoutInflater.from(parentContext).inflate(R.layout.item_expand, null);
        TextView textView = (TextView) view.findViewById(R.id.expand_item_txt);
        ImageView imageView = (ImageView) view.findViewById(R.id.expand_item_image);
        Category categroy = (Category) getGroup(groupPosition);
        textView.setText(categroy.getName());
        // A group with no children always draws the collapsed icon, even if the list reports it as
        // expanded.
        if (!GrouphasChild(groupPosition))
        {
            isExpanded = false;
        }
        view.setBackgroundColor(parentContext.getResources().getColor(R.color.list_item));
        imageView.setImageResource(R.drawable.icon09);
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

    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    public Object getGroup(int groupPosition)
    {
        // The group object is the node's parent, which getGroupView casts to Category.
        return superTreeNodes.get(groupPosition).parent;
    }

    public boolean GrouphasChild(int groupPosition)
    {
        // True exactly when getChildrenCount for this group is above zero.
        return superTreeNodes.get(groupPosition).childs.size() > 0;
    }

    public int getGroupCount()
    {
        return superTreeNodes.size();
    }

    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    public boolean hasStableIds()
    {
        return true;
    }

    /*
     * 该类保留父子关系的树节点
     */
    public static class SuperTreeNode
    {
        Object parent;
        /**
         * Each TreeNode here is given to its own nested TreeViewAdapter in getChildView.
         */
        List<TreeNode> childs = new ArrayList<TreeNode>();

        public Object getParent()
        {
            return parent;
        }

        public void setParent(Object parent)
        {
            this.parent = parent;
        }

        public List<TreeNode> getChilds()
        {
            return childs;
        }

        public void setChilds(List<TreeNode> childs)
        {
            this.childs = childs;
        }
    }

}
