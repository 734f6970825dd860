/*
 * Holds one navigation entry: its label, normal and selected icons, a tag, a visibility flag set
 * once at construction, and a selection flag that starts false.
 */
package com.nornetro.android.app.model;

import android.graphics.drawable.Drawable;

import java.util.Locale;

public class NavItem {
	private String label;
	private Drawable icon;
	private String tag;
	private Drawable selectedIcon;
	private boolean selected;
	private boolean visible;

	
	/**
	 * Upper-casing uses the default locale and happens only here; setLabel stores its text
	 * unchanged. mLabel must be non-null when mIsUpperCase is true.
	 */
	public NavItem(String mLabel, Drawable mIcon, Drawable mSelectedIcon, String mTag, boolean visible, boolean mIsUpperCase) {
		label = mLabel;
		icon = mIcon;
		this.visible = visible;
		tag = mTag;
		selectedIcon = mSelectedIcon;
		selected = false;
		
		if (mIsUpperCase) {
			label = label.toUpperCase(Locale.getDefault());
		}
	}

	public String getLabel() {
		return label;
	}
	
	public void setLabel(String mLabel) {
		label = mLabel;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable mIcon) {
		this.icon = mIcon;
	}

	public Drawable getSelectedIcon()
	{
		return selectedIcon;
	}
	
	public String getTag() {
		return tag;
	}
	

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean isSelected) {
		this.selected = isSelected;
	}
	
	public boolean isVisible() {
		return visible;
	}
}
