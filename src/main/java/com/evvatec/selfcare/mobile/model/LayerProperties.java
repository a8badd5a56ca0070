package com.evvatec.selfcare.mobile.model;

/**
 * One node of the menu tree as the layer service sends it; layoutId is its layoutThemeId.
 */
public class LayerProperties {

	private String id;
	private int layoutId;
	private int level;
	private String name;
	private String parentId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getLayoutId() {
		return layoutId;
	}

	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
}
