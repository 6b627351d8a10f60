/*
 * A node of a data package's catalogue tree: a category has an id, a name, its pages and its
 * sub-categories, which are Categories in turn.
 */
package com.android.model;

import java.util.ArrayList;

/**
 *
 * 数据包目录中的分类
 *
 */
public class Category {

	// 分类id，不属于任何分类的资源为 ""
	private String id;
	// 分类名称
	private String name;
	// 分类下的页面
	private ArrayList<Page> page;
	// 子分类
	private ArrayList<Category> subcategory = new ArrayList<Category>();

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPage(ArrayList<Page> page) {
		this.page = page;
	}

	/**
	 * Can return null, unlike getSubcategory, which starts as an empty list.
	 */
	public ArrayList<Page> getPage() {
		return page;
	}

	public void setSubcategory(ArrayList<Category> subcategory) {
		this.subcategory = subcategory;
	}

	/**
	 * An empty list marks a leaf, unless null was passed to setSubcategory.
	 */
	public ArrayList<Category> getSubcategory() {
		return subcategory;
	}

}
