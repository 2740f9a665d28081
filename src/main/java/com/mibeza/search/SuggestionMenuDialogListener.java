/*
 * Handles the long-press menu of an app suggestion, whose data holds the package name. Items open
 * the app details page, its store page, add a home-screen shortcut, uninstall it, or search its
 * label with a chosen engine; the actions read the package and icon from the same suggestion item.
 */
package com.mibeza.search;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import java.util.List;

class SuggestionMenuDialogListener implements DialogInterface.OnClickListener {

	final SuggestionLongClickListener listener;

	SuggestionMenuDialogListener(SuggestionLongClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent newIntent;

		switch (which) {
			case 0:
				try {
					// The package URI opens the system details page for that package, after which
					// auto close applies.
					final Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + listener.item.data));
					listener.adapter.activity.startActivity(settings);
					listener.adapter.activity.finishIfAutoClose();
				} catch (final ActivityNotFoundException activityNotFound) {
					Toast.makeText(listener.adapter.activity, R.string.error_failed_to_launch, Toast.LENGTH_SHORT).show();
				}

				break;
			case 1:
				try {
					// Without a store app the market URI fails, and the same page is opened as a
					// web URL instead; auto close is not applied on that path.
					final Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + listener.item.data));
					listener.adapter.activity.startActivity(market);
					listener.adapter.activity.finishIfAutoClose();
				} catch (final ActivityNotFoundException activityNotFound) {
					final Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + listener.item.data));
					listener.adapter.activity.startActivity(browser);
				}

				break;
			case 2:
				// Looks for an info-category activity in the package first, then a launcher
				// activity, and uses the first match found.
				newIntent = new Intent(Intent.ACTION_MAIN);
				newIntent.addCategory(Intent.CATEGORY_INFO);
				newIntent.setPackage(listener.item.data);
				List<ResolveInfo> apps = listener.adapter.activity.getPackageManager().queryIntentActivities(newIntent, 0);

				if (apps == null || apps.size() <= 0) {
					//try launcher category
					newIntent.removeCategory(Intent.CATEGORY_INFO);
					newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					newIntent.setPackage(listener.item.data);
					apps = listener.adapter.activity.getPackageManager().queryIntentActivities(newIntent, 0);
				}

				if (apps == null || apps.size() <= 0) {
					Toast.makeText(listener.adapter.activity, R.string.error, Toast.LENGTH_SHORT).show();
					return;
				}

				final Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				// The shortcut launches that activity with a launcher main intent in a new task.
				intent.setClassName(apps.get(0).activityInfo.packageName, apps.get(0).activityInfo.name);

				final Intent shortcutIntent = new Intent();
				shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
				shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, apps.get(0).getIconResource());
				// The icon comes from the image stored with the suggestion, so this expects the
				// item's icon bytes to be set.
				shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, BitmapFactory.decodeByteArray(listener.item.icon, 0, listener.item.icon.length));
				shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, apps.get(0).loadLabel(listener.adapter.activity.getPackageManager()));
				shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				// The install-shortcut broadcast is sent with duplicates disallowed, and the toast
				// is shown after sending.
				shortcutIntent.putExtra("duplicate", false);

				listener.adapter.activity.sendBroadcast(shortcutIntent);
				Toast.makeText(listener.adapter.activity, R.string.toast_shortcut_created, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				// Starts the system uninstall flow for the package; the activity is not closed.
				final Intent uninstall = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + listener.item.data));
				listener.adapter.activity.startActivity(uninstall);
				break;
			case 4:
				listener.adapter.activity.chooseSearchEngine(listener.title);
		}
	}
}
