/*
 * Handles the long-press menu of a history suggestion: item 0 searches that text with another
 * engine, and item 1 deletes the history entry.
 */
package com.mibeza.search;

import android.content.DialogInterface;
import android.widget.Toast;

import app.storage.History;

class HistoryDeleteDialogListener implements DialogInterface.OnClickListener {

	final SuggestionLongClickListener listener;

	HistoryDeleteDialogListener(SuggestionLongClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case 0:
				listener.adapter.activity.chooseSearchEngine(listener.title);
				break;
			case 1:
				listener.adapter.activity.realm.beginTransaction();
				// Deletes every History row with this title, whatever engine it was saved for,
				// inside one write transaction; refreshHistoryList then re-runs the queries so the
				// list updates.
				listener.adapter.activity.realm.where(History.class).equalTo("title", listener.title).findAll().deleteAllFromRealm();
				listener.adapter.activity.realm.commitTransaction();
				listener.adapter.activity.refreshHistoryList();
				Toast.makeText(listener.adapter.activity, R.string.toast_history_deleted, Toast.LENGTH_SHORT).show();
				break;
		}
	}
}
