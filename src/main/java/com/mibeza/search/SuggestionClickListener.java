/*
 * Acts on a tapped suggestion by its type: type 2 launches the app whose package is in data, type
 * 3 opens the contact, and any other type searches its text.
 */
package com.mibeza.search;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Toast;

import app.storage.SearchItem;

class SuggestionClickListener implements View.OnClickListener {

	final SearchItem item;
	final SearchSuggestionAdapter adapter;
	final String title;

	SuggestionClickListener(SearchSuggestionAdapter adapter, SearchItem item, String title) {
		this.adapter = adapter;
		this.item = item;
		this.title = title;
	}

	@Override
	public void onClick(View v) {
		if (item.type == 2) {
			// A null launch intent means the package has no launcher activity, and a toast is
			// shown instead.
			final Intent intent = adapter.activity.getPackageManager().getLaunchIntentForPackage(item.data);
			if (intent != null) {
				adapter.activity.startActivity(intent);
				adapter.activity.finishIfAutoClose();
			} else
				Toast.makeText(adapter.activity, R.string.error_failed_to_launch, Toast.LENGTH_SHORT).show();
		} else if (item.type == 3) {
			try {
				// Contact data has the form "contactId%%%lookupKey", e.g. "42%%%abc", and both
				// parts build the lookup URI.
				final String[] ids = item.data.split("%%%");
				final Uri lookupUri = ContactsContract.Contacts.getLookupUri(Long.valueOf(ids[0]), ids[1]);

				final Intent viewIntent = new Intent(Intent.ACTION_VIEW, lookupUri);

				viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				adapter.activity.startActivity(viewIntent);
				adapter.activity.finishIfAutoClose();
			} catch (final ActivityNotFoundException e) {
				Toast.makeText(adapter.activity, R.string.error, Toast.LENGTH_SHORT).show();
			}
		} else {
			adapter.activity.performSearch(title);
		}
	}
}
