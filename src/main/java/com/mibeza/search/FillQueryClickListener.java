/*
 * Fills the search box from a suggestion row's up button, using the adapter's back-reference to
 * the activity.
 */
package com.mibeza.search;

import android.view.View;
import android.widget.TextView;

class FillQueryClickListener implements View.OnClickListener {

	final TextView textView;
	final SearchSuggestionAdapter adapter;

	FillQueryClickListener(SearchSuggestionAdapter adapter, TextView textView) {
		this.adapter = adapter;
		this.textView = textView;
	}

	@Override
	public void onClick(View v) {
		// The trailing space lets the user type the next word at once, and the caret is then moved
		// to the end of the new text.
		adapter.activity.searchBox.setText(textView.getText().toString() + " ");
		adapter.activity.searchBox.setSelection(adapter.activity.searchBox.getText().length());
	}
}
