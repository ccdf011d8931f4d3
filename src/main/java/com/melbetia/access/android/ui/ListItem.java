package com.melbetia.access.android.ui;

/**
 * One row of a StatusListAdapter list: a summary (the row heading), a title (the line under it),
 * a tag (the long name of the row), a left icon and a right status icon (0 = none), and the look
 * of a disabled row.
 */
public class ListItem {

	private int id;
	private String summary;
	private String title;
	private String tag;
	private int icon = 0;
	private int statusIcon = 0;
	private boolean enabled = true;
	private int backgroundRes = 0;
	private int textColor = 0;

	public ListItem(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public int getStatusIcon() {
		return statusIcon;
	}

	public void setStatusIcon(int statusIcon) {
		this.statusIcon = statusIcon;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getBackgroundRes() {
		return backgroundRes;
	}

	/**
	 * 0 keeps the list's own background.
	 */
	public void setBackgroundRes(int backgroundRes) {
		this.backgroundRes = backgroundRes;
	}

	public int getTextColor() {
		return textColor;
	}

	/**
	 * A colour value, not a resource id; 0 keeps the layout's colours.
	 */
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}
}
