package com.melbetia.access.android.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.fragmenttest.BaseListFragment;

import java.util.ArrayList;

/**
 * Draws ListItem rows into the given row layout (fragment_list_item). In a list that keeps a
 * selection (two-pane), the row at BaseListFragment.choiceMode, the last selected position, is
 * drawn as selected. Disabled items cannot be clicked.
 */
public class StatusListAdapter extends ArrayAdapter<ListItem> {

	private final int layout;

	public StatusListAdapter(Context context, int layout, ArrayList<ListItem> items) {
		super(context, layout, items);
		this.layout = layout;
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}

	@Override
	public boolean isEnabled(int position) {
		return getItem(position).isEnabled();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		ListItem item = getItem(position);

		ImageView icon = (ImageView) row.findViewById(R.id.item_icon);
		icon.setImageResource(item.getIcon());
		icon.setVisibility(item.getIcon() == 0 ? View.GONE : View.VISIBLE);
		ImageView statusIcon = (ImageView) row.findViewById(R.id.item_status_icon);
		statusIcon.setImageResource(item.getStatusIcon());
		statusIcon.setVisibility(item.getStatusIcon() == 0 ? View.GONE : View.VISIBLE);

		TextView summary = (TextView) row.findViewById(R.id.item_summary);
		summary.setText(item.getSummary());
		TextView title = (TextView) row.findViewById(R.id.item_title);
		title.setText(item.getTitle());
		title.setVisibility(item.getTitle() == null ? View.GONE : View.VISIBLE);
		if (summary.getTag(R.id.item_summary) == null) {
			summary.setTag(R.id.item_summary, summary.getTextColors());
			title.setTag(R.id.item_title, title.getTextColors());
		}
		if (item.getTextColor() != 0) {
			summary.setTextColor(item.getTextColor());
			title.setTextColor(item.getTextColor());
		} else {
			summary.setTextColor((ColorStateList) summary.getTag(R.id.item_summary));
			title.setTextColor((ColorStateList) title.getTag(R.id.item_title));
		}
		row.setContentDescription(item.getTag());

		if (position == BaseListFragment.choiceMode
				&& ((ListView) parent).getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
			row.setBackgroundResource(R.color.marble_list_selector_background_color);
		} else {
			row.setBackgroundResource(item.getBackgroundRes());
		}
		return row;
	}
}
