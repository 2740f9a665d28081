/*
 * Opens the long-press action for a suggestion by type: history and app rows get a menu, keyword
 * and contact rows go straight to the engine chooser.
 */
package com.mibeza.search;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.storage.SearchItem;

class SuggestionLongClickListener implements View.OnLongClickListener {

	final SearchItem item;
	final SearchSuggestionAdapter adapter;
	final String title;

	SuggestionLongClickListener(SearchSuggestionAdapter adapter, SearchItem item, String title) {
		this.adapter = adapter;
		this.item = item;
		this.title = title;
	}

	@Override
	public boolean onLongClick(View v) {
		AlertDialog.Builder dialog;
		// Any other type does nothing, but the press is still consumed because true is returned.
		switch (item.type) {
			case 0:
				dialog = new AlertDialog.Builder(adapter.activity)
					.setItems(adapter.activity.getResources().getStringArray(R.array.menu_history_suggestion_long_pressed),
					new HistoryDeleteDialogListener(this));

				dialog.show();
				break;
			case 1:
				adapter.activity.chooseSearchEngine(title);
				break;
			case 3:
				adapter.activity.chooseSearchEngine(title);
				break;
			case 2:
				dialog = new AlertDialog.Builder(adapter.activity)
					.setItems(adapter.activity.getResources().getStringArray(R.array.menu_apps_suggestion_long_pressed),
						new SuggestionMenuDialogListener(this));

				dialog.show();
				break;
		}

		return true;
	}
}
