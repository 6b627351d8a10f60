/*
 * Backs an ExpandableListView with a list of TreeNode entries, where each node's parent object is
 * shown as a group row (its Category name) and each child object as a child row (its Page resource
 * name). The list view calls the count and get*View methods, and all of them index into treeNodes,
 * which UpdateTreeNode replaces and RemoveAll empties. Both row kinds inflate item_expand and pick
 * an arrow icon from the color theme read once when the adapter is built. isThreeTree switches the
 * background colors used for the two row kinds.
 */
package com.android.view.expand;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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

public class TreeViewAdapter  extends BaseExpandableListAdapter{
	 Context parentContext;
	 
	 public static final int PaddingLeft = 0;
    
   /**
    * Each node is one group: its parent is the group object and its childs list holds that group's
    * child objects. Positions passed in by the list view index straight into this list and those
    * child lists.
    */
   List<TreeNode> treeNodes = new ArrayList<TreeViewAdapter.TreeNode>();
   
  
   
   private int myPaddingLeft = 10;
   
   private boolean isThreeTree = false;
   
   /**
    * Theme value read once when the adapter is constructed, defaulting to 0, so a later change to
    * the stored value is not seen by this instance. It is compared against the blue, gold and red
    * constants to choose the arrow drawable.
    */
   private int color = CacheManager.getInstance().getShare("color", 0);
   
   

   
   public TreeViewAdapter(Context context,int paddingLeft) {
       this.parentContext = context;
        
    	myPaddingLeft = paddingLeft; 
   }
   
   public TreeViewAdapter(Context context,int paddingLeft,boolean isThreeTree) {
       this.parentContext = context;
       myPaddingLeft = paddingLeft; 
       this.isThreeTree = isThreeTree;
   }
   

   public List<TreeNode> GetTreeNode(){
	   return treeNodes;
   }
   
   /**
    * Keeps the given list itself, so a later RemoveAll clears the caller's list. No
    * notifyDataSetChanged is called here, so the caller must refresh the list view.
    */
   public void UpdateTreeNode(List<TreeNode> nodes)
   {
	   treeNodes = nodes;
   }
   
   public void RemoveAll()
   {
	   treeNodes.clear();
   }
   
   public Object getChild(int groupPosition, int childPosition)
   {
       return treeNodes.get(groupPosition).childs.get(childPosition);
   }
   
   public int getChildrenCount(int groupPosition)
   {
       return treeNodes.get(groupPosition).childs.size();
   }
   
   
   
   

   /**
    * Builds a plain text row at full width and content height with size-20 text.
    */
   public static TextView getTextView(Context context) {
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
		ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		TextView textView = new TextView(context);
		textView.setLayoutParams(lp);
		// Center the text vertically
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		textView.setTextSize(20);
		return textView;
	}

   @Override
   public View getChildView(int groupPosition, int childPosition,
   boolean isLastChild, View convertView, ViewGroup parent)
   {
       // A new row is inflated on every call and convertView is not reused. The child object must
       // be a Page, or the cast throws ClassCastException.
       convertView  = LayoutInflater.from(parentContext).inflate(R.layout.item_expand, null);
       TextView tx = (TextView) convertView.findViewById(R.id.expand_item_txt);
       tx.setText(((Page)getChild(groupPosition, childPosition)).getResource_name());
       ImageView image = (ImageView) convertView.findViewById(R.id.expand_item_image);
       // When the color matches none of the three constants, the image keeps whatever the
       // item_expand layout supplies.
       if(color == BaseConst.COLOR_BLUE) {
			 image.setImageResource(R.drawable.icon_right_blue);
		} else if(color ==BaseConst.COLOR_GOLD) {
			image.setImageResource(R.drawable.icon_right_gold);
		} else if(color == BaseConst.COLOR_RED) {
			image.setImageResource(R.drawable.icon_right_red);
			
		}
       // In three-level mode, child rows get their own background, and group rows take the plain
       // child color instead.
       if(isThreeTree){
		   convertView.setBackgroundColor(parentContext.getResources().getColor(R.color.list_three_child_item));
	   }else{
		   convertView.setBackgroundColor(parentContext.getResources().getColor(R.color.List_child_item));
	   }
       
       return convertView;
   }

   public Object getGroup(int groupPosition)
   {
       return treeNodes.get(groupPosition).parent;
   }
   
   /**
    * True when the group has at least one child. getGroupView uses it so a childless group never
    * shows the expanded arrow.
    */
   public boolean GrouphasChild(int groupPosition){
       return treeNodes.get(groupPosition).childs.size() > 0;

   }
   public int getGroupCount()
   {
       return treeNodes.size();
   }
   /**
    * Ids are just positions and hasStableIds returns false, so ids do not follow items across data
    * changes.
    */
   public long getGroupId(int groupPosition)
   {
       return groupPosition;
   }
   public View getGroupView(int groupPosition, boolean isExpanded,
   View convertView, ViewGroup parent)
   {
	   convertView = LayoutInflater.from(parentContext).inflate(R.layout.item_expand, null);
	  TextView textGroup = (TextView) convertView.findViewById(R.id.expand_item_txt);
	  ImageView image = (ImageView) convertView.findViewById(R.id.expand_item_image);

      // The group object must be a Category for this cast to succeed.
      textGroup.setText(((Category)getGroup(groupPosition)).getName());
      
      // Forcing isExpanded off for an empty group keeps the right-pointing icon even if the list
      // view reports that group as expanded.
      if(!GrouphasChild(groupPosition)){
    	   isExpanded = false;
      }
      
      if(isThreeTree){
    	  convertView.setBackgroundColor(parentContext.getResources().getColor(R.color.List_child_item));
      }else{
    	  convertView.setBackgroundColor(Color.TRANSPARENT);
      }
      
  		if(color == BaseConst.COLOR_BLUE) {
   			 image.setImageResource(R.drawable.icon_right_blue);
   		} else if(color ==BaseConst.COLOR_GOLD) {
   			image.setImageResource(R.drawable.icon_right_gold);
   		} else if(color == BaseConst.COLOR_RED) {
   			image.setImageResource(R.drawable.icon_right_red);
   			
   		}
       // Expanded groups get the down arrow; otherwise the themed right arrow is set again.
       if(isExpanded){
    	   textGroup.setTextColor(Color.GRAY);
    	   image.setImageResource(R.drawable.norrow_down);
       }else{
			 if(color == BaseConst.COLOR_BLUE) {
				 image.setImageResource(R.drawable.icon_right_blue);
			} else if(color ==BaseConst.COLOR_GOLD) {
				image.setImageResource(R.drawable.icon_right_gold);
			} else if(color == BaseConst.COLOR_RED) {
				image.setImageResource(R.drawable.icon_right_red);
			}
			
       }
       textGroup.setTextColor(Color.GRAY);
       return convertView;
   }
   public long getChildId(int groupPosition, int childPosition)
   {
       return childPosition;
   }
   public boolean hasStableIds()
   {
       return false;
   }
   public boolean isChildSelectable(int groupPosition, int childPosition)
   {
       return true;
   }
   /**
    * Pairs one group object with its child list. The adapter reads both fields directly, and
    * setChilds replaces the list reference rather than filling the existing list.
    */
   public static class TreeNode
   {
		// 获取父类。
       Object parent;
       // 获取子类。
       List<Object> childs = new ArrayList<Object>();
       public Object getParent()
       {
           return parent;
       }
       public void setParent(Object parent )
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
