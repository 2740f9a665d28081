/*
 * Renders the merged suggestion list as rows and attaches click, long-click and fill-query
 * listeners to each row. Rows read their item from the activity's suggestions list by position, so
 * the adapter and the activity share one list.
 */
package com.mibeza.search;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.storage.AttrIds;
import app.storage.SearchItem;

class SearchSuggestionAdapter extends ArrayAdapter<SearchItem> {

	final MainActivity activity;

	SearchSuggestionAdapter(MainActivity activity, Context context, int resourceId, List<SearchItem> items) {
		super(context, resourceId, items);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reused row views keep their old children, so every field below is set again for the new
		// item.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.search_option, parent, false);
		}

		final SearchItem item = activity.suggestions.get(position);
		if (item == null) return convertView;
		final String text = item.title;
		LinearLayout layout = convertView.findViewById(R.id.option);
		ImageView icon = convertView.findViewById(R.id.icon);
		TextView tv = convertView.findViewById(R.id.title);
		ImageView up = convertView.findViewById(R.id.up);
		TypedArray ta;

		// Types 0 and 1 are history and keyword rows with themed icons; other types use the stored
		// image, or a themed contact icon when none is stored.
		if (item.type == 0) {
			ta = activity.obtainStyledAttributes(AttrIds.secondaryAttrs);
			icon.setImageResource(ta.getResourceId(6, R.drawable.ic_history));
			ta.recycle();
		} else if (item.type == 1) {
			ta = activity.obtainStyledAttributes(AttrIds.secondaryAttrs);
			icon.setImageResource(ta.getResourceId(7, R.drawable.ic_search));
			ta.recycle();
		} else {
			byte[] blob = item.icon;
			if (blob == null) {
				ta = activity.obtainStyledAttributes(AttrIds.secondaryAttrs);
				icon.setImageResource(ta.getResourceId(5, R.drawable.ic_contact));
				ta.recycle();
			} else {
				icon.setImageDrawable(new BitmapDrawable(activity.getResources(), BitmapFactory.decodeByteArray(blob, 0, blob.length)));
			}
		}

		tv.setText(text);
		// New listeners are made on every bind so each holds the item now shown in the reused row.
		layout.setOnClickListener(new SuggestionClickListener(this, item, text));
		layout.setOnLongClickListener(new SuggestionLongClickListener(this, item, text));
		up.setOnClickListener(new FillQueryClickListener(this, tv));

		return convertView;
	}
}
