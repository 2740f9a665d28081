/*
 * A navigation drawer fragment that lists stored entries (search engines, apps, shortcuts, browser
 * links and actions) and runs the chosen entry's action, in a recycler view with drag-to-reorder.
 * Entries live in the repository the host MainActivity returns. Adding an entry goes through pick
 * dialogs or child activities whose results come back in onActivityResult, keyed by request code
 * (1024 editor, 1280 settings, 256 and 768 shortcut creation, 512 share target). A billing client
 * checks for a premium in-app purchase and sets the upgraded flag, which lifts the five-entry
 * limit on the add button. The selected position is saved to preferences when the view is
 * destroyed and restored in onCreate.
 */
package com.mibeza.search;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import billing.AcknowledgeListener;
import billing.AcknowledgeParams;
import io.realm.Case;
import io.realm.Realm;
import app.storage.AppUtils;
import app.storage.AttrIds;
import app.storage.DrawerItem;
import app.storage.DrawerItemRepository;
import app.storage.Favicon;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerFragment extends Fragment implements AppPickerDialog.AppSelectedListener {

	/**
	 * Array adapter for the option dialogs that puts each item's icon to the left of its label in
	 * the stock android.R.id.text1 view.
	 */
	public static class NavItemAdapter extends ArrayAdapter<NavItem> {

		/**
		 * The same list passed to super, kept so getView can reach each item's icon by position.
		 */
		private List<NavItem> items;

		public NavItemAdapter(Context context, int resource,
				int textViewResourceId, List<NavItem> objects) {
			super(context, resource, textViewResourceId, objects);
			items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			TextView tv = v.findViewById(android.R.id.text1);
			// The icon is set on every call, including recycled convert views, so a reused row
			// never keeps another item's icon.
			tv.setTextSize(18);
			tv.setCompoundDrawablesWithIntrinsicBounds(
					items.get(position).icon,
					null,
					null,
					null);
			tv.setCompoundDrawablePadding(AppUtils.dpToPx(getContext(), 16));
			return v;
		}
	}

	/**
	 * One dialog row: a label, an icon scaled to a 32dp square, and an optional url that the
	 * picker stores as the new entry's extra.
	 */
	public static class NavItem {

		public String title;
		public Drawable icon;
		public String url;

		/**
		 * Loads a resource as a bitmap and scales it to 32dp square; the cast requires the
		 * resource to be a bitmap drawable.
		 */
		public NavItem(Context context, int nameId, int drawableId) {

			int size = AppUtils.dpToPx(context, 32);
			Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(context, drawableId)).getBitmap();
			bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);

			icon = new BitmapDrawable(context.getResources(), bitmap);
			title = context.getResources().getString(nameId);
			this.url = null;
		}

		/**
		 * Same as the four-argument constructor with a null url.
		 */
		public NavItem(Context context, String title, Drawable icon) {
			this(context, title, icon, null);
		}

		/**
		 * Accepts any drawable type by rendering it through scaleDrawableToBitmap before wrapping
		 * it for display.
		 */
		public NavItem(Context context, String title, Drawable icon, String url) {
			Bitmap bitmap = scaleDrawableToBitmap(icon, AppUtils.dpToPx(context, 32));

			this.title = title;
			this.icon = new BitmapDrawable(context.getResources(), bitmap);
			this.url = url;
		}

		@Override
		public String toString() {
			return title;
		}
	}

	/**
	 * Implemented by the host activity, which onAttach checks. performItemAction is the main
	 * caller of onItemSelected and onItemOpened.
	 */
	public interface NavigationCallbacks {

		void onItemSelected(int position);

		void onItemOpened(String url);

		void onItemEdited(int position);

		void onCommandExecuted();
	}

	/**
	 * Built in onCreate and closed in onDestroy; shared by the purchase listener, the
	 * owned-purchase query and the upgrade dialog.
	 */
	private BillingClient billingClient;

	/**
	 * Startup settings and preferences.
	 */
	private SharedPreferences prefs;

	/**
	 * Navigation drawer callbacks.
	 */
	private NavigationCallbacks callbacks;

	/**
	 * Theme context for the navigation drawer.
	 */
	private Context themedContext;

	/**
	 * Recyclerview and adapter.
	 */
	private RecyclerView recyclerView;
	/**
	 * Wrapped by dragDropManager; the recycler view shows wrappedAdapter, not navAdapter directly.
	 * All four are created in onCreateView and released in onDestroyView.
	 */
	private RecyclerView.LayoutManager layoutManager;
	private RecyclerViewDragDropManager dragDropManager;
	private DrawerAdapter navAdapter;
	private RecyclerView.Adapter wrappedAdapter;
	/**
	 * Cleared when a search engine entry closes the drawer; read by the host through
	 * isSuppressDrawerClose.
	 */
	private boolean suppressDrawerClose;

	/**
	 * The currently selected navigation item.
	 */
	private int currentItem = 0;

	/**
	 * Reference to drawer view.
	 */
	private View drawerView;

	/**
	 * The drawer layout used to open and close navigation settings.
	 */
	private DrawerLayout drawerLayout;

	/**
	 * Flag used to indicate whether the app needs to be recreated.
	 */
	private boolean recreatePending;
	/**
	 * Set once a premium purchase is seen, by the owned-purchase query or by unlockPremium. While
	 * false, the add button stops at five entries.
	 */
	boolean upgraded = false;

	/**
	 * When initially launching an editor, it is done through this function.
	 */
	private void openEditor(int type, int position) {
		// Position -10 tells onActivityResult (request 1024) to insert a new entry rather than
		// update an existing one.
		Intent intent = new Intent(getActivity(), EditActivity.class);
		intent.putExtra("position", position);
		intent.putExtra("type", type);
		startActivityForResult(intent, 1024);
	}

	/**
	 * Size used for icons stored in the repository, larger than the 32dp used for dialog rows.
	 */
	private Bitmap toIconBitmap(Drawable icon) {
		final int size = AppUtils.dpToPx(getContext(), 48);
		return scaleDrawableToBitmap(icon, size);
	}

	/**
	 * Returns a square bitmap of size pixels. Bitmap drawables are used directly; any other
	 * drawable is drawn at its intrinsic size and then scaled. Aspect ratio is not kept, so a
	 * 96x48 icon with size 48 ends up 48x48.
	 */
	public static Bitmap scaleDrawableToBitmap(Drawable icon, int size) {

		// Render drawable as a bitmap.
		Bitmap bitmap;
		// getBitmap returns the drawable's own bitmap, so the scaling below is what gives a
		// separate result of the requested size.
		if (icon instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) icon).getBitmap();
		} else {
			int width = icon.getIntrinsicWidth();
			int height = icon.getIntrinsicHeight();
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			icon.setBounds(0, 0, width, height);
			icon.draw(canvas);
		}

		// Scale the drawable bitmap to the correct size.
		bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
		return bitmap;
	}

	/**
	 * The preference defaults to true, so the activity finishes unless the user has turned the
	 * option off.
	 */
	private void finishIfAutoClose() {
		// Finish activity if the autoclose option is set.
		if (prefs.getBoolean("pref_auto_close", true)) {
			getActivity().finish();
		}
	}

	/**
	 * Callback for acknowledgePurchase; premium is unlocked only after the acknowledgement
	 * succeeds.
	 */
	private void onAcknowledgeResult(BillingResult result) {
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			unlockPremium();
		}
	}

	/**
	 * Purchase-update listener given to the billing client in onCreate. Errors and a null list are
	 * ignored.
	 */
	private void handlePurchases(BillingResult queryResult, List<Purchase> purchases) {
		if (queryResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			// Only the first premium purchase is handled.
			for (Purchase purchase : purchases) {
				if (purchase.getSkus().contains("premium")) {
					// An already acknowledged purchase unlocks at once; otherwise it is
					// acknowledged first and unlocked from onAcknowledgeResult.
					if (purchase.isAcknowledged()) {
						unlockPremium();
					} else {
						// Now ACK the purchase.
						AcknowledgeParams acknowledgePurchaseParams =
								AcknowledgeParams.newBuilder()
										.setPurchaseToken(purchase.getPurchaseToken())
										.build();
						billingClient.acknowledgePurchase(
								acknowledgePurchaseParams,
								(BillingResult result) -> onAcknowledgeResult(result));
					}
					// Returning here means any later premium purchase in the list is never
					// examined.
					return;
				}
			}
		}
	}

	/**
	 * Must run on the UI thread because it shows a toast; unlockPremium posts it there.
	 */
	private void showUpgradeThanks() {
		Toast.makeText(getActivity(), R.string.thank_you_for_upgrade, Toast.LENGTH_LONG).show();

		upgraded = true;
	}

	private void unlockPremium() {

		// Billing callbacks can arrive after the fragment has detached, when getActivity returns
		// null; in that case nothing is shown or set.
		if (getActivity() != null) {
			getActivity().runOnUiThread(() -> showUpgradeThanks());
		}
	}

	/**
	 * Sets up the click and long-click listeners of the drawer adapter.
	 */
	private void setupAdapterListeners() {
		// Called again by setSearchBoxPressed(false) when leaving rearrange mode, so the listeners
		// are reinstalled after a drag session.
		navAdapter.setItemClickListener(new DrawerAdapter.ItemClickListener() {
			@Override
			public void onItemClick(int position) {
				// Callback for when an item is selected/deselected.
				selectItem(position, false);
			}
		});

		// Long-clicking an entry opens a dialog whose rows 0, 1 and 2 map to edit, delete and
		// rearrange in the switch below.
		navAdapter.setItemLongClickListener(new DrawerAdapter.ItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final int position) {
				// Show rearrange, edit and delete options
				List<NavItem> actions = new ArrayList<>();
				actions.add(new NavItem(getActivity(), R.string.action_edit, R.drawable.ic_edit));
				actions.add(new NavItem(getActivity(), R.string.action_delete, R.drawable.ic_delete));
				actions.add(new NavItem(getActivity(), R.string.action_rearrange, R.drawable.ic_rearrange));

				NavItemAdapter adapter = new NavItemAdapter(getActivity(),
						android.R.layout.select_dialog_item, android.R.id.text1,
						actions);

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// position is the long-clicked entry, captured by the enclosing listener.
						int item = position;
						switch (which) {

							case 0:
								// Edit
								openEditor(getItemStore().getItem(item).getType(), item);
								break;

							case 1:
								// Delete
								getItemStore().removeItem(item);
								// Removing the first entry refreshes the whole list and the search
								// widgets; any other removal animates only that row.
								if (item == 0) {
									navAdapter.notifyDataSetChanged();
									MainActivity.updateSearchWidgets(getActivity());

								} else {
									navAdapter.notifyItemRemoved(item);
									navAdapter.notifyItemChanged(item);
								}

								// Keeps currentItem on the same entry after the list shifts. With
								// currentItem 3, deleting entry 1 leaves it at 2.
								if (currentItem > item) {
									currentItem--;
								} else if (currentItem == item) {

									// Handle boundary case
									if (item >= getItemStore().getItemCount()) {
										// Deleting the selected last entry steps back one. With
										// five entries and entry 4 selected, deleting it leaves
										// four entries, so currentItem becomes 3.
										currentItem--;
									}

									// forceRefresh true leaves the drawer open. A selected entry
									// that is not a search engine reports -5 to the host instead
									// of running.
									selectItem(currentItem, true);
								}

								break;

							// Turns on drag mode. It is switched off again from the add button,
							// through setSearchBoxPressed(false).
							case 2:
								// Rearrange
								setSearchBoxPressed(true);
								break;

							default:
								break;
						}
					}
				});
				builder.show();

				return true;
			}
		});
	}

	/**
	 * Shows the dialog for adding a search engine: a custom search, the sample
	 * applications that are installed and the system search activities.
	 */
	private void showAppPicker() {

		// Row 0 is always the custom-search entry, which the click handler below treats
		// separately.
		final List<NavItem> icons = new ArrayList<>();

		// Insert custom entry in the list
		icons.add(new NavItem(getActivity(), R.string.dialog_add_custom_search, R.drawable.ic_add_search));

		// Insert application entries
		PackageManager pm = getActivity().getPackageManager();
		// Parallel arrays: apps[i] is the label and urls[i] is the package name looked up and
		// stored for the same row, so both arrays must be the same length.
		String[] apps = getResources().getStringArray(R.array.sample_app_name);
		String[] urls = getResources().getStringArray(R.array.sample_app_url);
		for (int i = 0; i < apps.length; i++) {
			Drawable icon = null;
			try {
				// A sample app that is not installed throws NameNotFoundException and gets no row,
				// so row indexes do not match array indexes.
				icon = pm.getPackageInfo(urls[i], PackageManager.GET_ACTIVITIES).applicationInfo.loadIcon(pm);
				icons.add(new NavItem(getActivity(), apps[i], icon, urls[i]));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		// Add system search applications
		Intent intent = new Intent(Intent.ACTION_SEARCH);
		// Lists every activity that handles the search action; the chain below drops some by
		// package name or class name, including this app's own MainActivity.
		List<ResolveInfo> appsList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo info : appsList) {

			ActivityInfo activity = info.activityInfo;
			String packageName = activity.packageName;
			String componentname = activity.name;

			// Skip the excluded search activities.
			if (packageName.equals("com.google.android.gm")) {
				continue;
			} else if (packageName.equals("com.android.vending")) {
				continue;
			} else if (packageName.equals("com.google.android.apps.books")) {
				continue;
			} else if (packageName.equals("com.google.android.keep")) {
				continue;
			} else if (packageName.startsWith("com.google.android.apps.docs.editors")) {
				continue;
			} else if (packageName.equals("com.devhd.feedly")) {
				continue;
			} else if (packageName.equals("com.sonyericsson.conversations")) {
				continue;
			} else if (componentname.equals("com.android.contacts.activities.PeopleActivity")) {
				continue;
			} else if (componentname.equals("com.android.browser.BookmarkSearch")) {
				continue;
			} else if (componentname.equals("com.mibeza.search.MainActivity")) {
				// This is us, so don't include it.
				continue;
			}

			// The stored extra joins package and class with "%%%" markers before each, so the
			// entry can name one exact search activity.
			icons.add(new NavItem(getActivity(),
					info.loadLabel(pm).toString(),
					info.loadIcon(pm),
					"%%%" + packageName + "%%%" + componentname));
		}

		// Generate dialog
		NavItemAdapter adapter = new NavItemAdapter(getActivity(),
				android.R.layout.select_dialog_item, android.R.id.text1,
				icons);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Custom search opens an empty editor for a type 0 entry. Any other row is stored
				// right away as a type 0 entry with a 48dp PNG icon.
				if (which == 0) {
					openEditor(0, -10);
				} else {

					// Saved the Bitmap as an array of bytes.
					ByteArrayOutputStream stream = new ByteArrayOutputStream();

					// Convert the drawable to a bitmap
					Bitmap bitmap = toIconBitmap(icons.get(which).icon);

					// Compress the bitmap into the stream.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

					// Add the data to the settings store
					addItem(icons.get(which).title, stream.toByteArray(), 0, icons.get(which).url);
				}
			}
		});

		builder.show();
	}

	/**
	 * Adds to the repository, then tells the adapter about one new row at the end. This assumes
	 * the repository appends new entries last.
	 */
	private void insertItem(String name, byte[] image, int type, String extra, String browser, String command) {
		getItemStore().addItem(name, image, type, extra, browser, command);

		// Add and notify the drawer adapter
		if (navAdapter != null) {
			// navAdapter is null before onCreateView and after onDestroyView; the store is still
			// updated then, and the list picks the entry up when it is next built.
			navAdapter.notifyItemInserted(getItemStore().getItemCount() - 1);
		}
	}

	/**
	 * Shortcut for entries with no browser and an empty command.
	 */
	private void addItem(String name, byte[] icon, int type, String url) {
		insertItem(name, icon, type, url, null, "");
	}

	@Override
	public void onResume() {
		super.onResume();

		// Set by onActivityResult when a theme change came back while the fragment was not added;
		// the recreate happens here instead.
		if (recreatePending) {

			// Remove the extra from the intent
			getActivity().getIntent().removeExtra("mode");

			// Recreate the activity
			getActivity().recreate();
		}

		// Reattaches the wrapped adapter each time the fragment resumes.
		recyclerView.setAdapter(wrappedAdapter);
	}

	/**
	 * Executes a search shortcut command.
	 *
	 * @param command Navigation command to execute.
	 */
	public void executeCommand(String command) {

		// Can be called while detached; it then does nothing.
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		// See if the command corresponds to a navigation item.
		Realm realm = AppUtils.getRealm(activity);
		// Matches the command against each entry's browser field, ignoring case, and takes the
		// first hit.
		final DrawerItem item = realm.where(DrawerItem.class)
				.equalTo("browser", command, Case.INSENSITIVE).findFirst();

		if (item != null && callbacks != null) {
			// The position is read into a local before realm.close below, because a managed Realm
			// object cannot be read after its Realm is closed.
			final int position = item.getPosition();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Open the result that is found.
					selectItem(position, false);
					callbacks.onCommandExecuted();
				}
			});
		}

		// Closed on every path, found or not.
		realm.close();
	}

	/**
	 * Returns the entry's subtitle, not its title.
	 */
	public String getItemName(int pos) {
		DrawerItem item = getItemStore().getItem(pos);
		return item.getSubtitle();
	}

	/**
	 * Returns null while detached. Callers that dereference the result at once assume an attached
	 * fragment.
	 */
	public DrawerItemRepository getItemStore() {

		// The cast requires the host to be MainActivity.
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null) {
			return null;
		}

		return activity.getSearchEngines();
	}

	/**
	 * Returns the icon for a particular position as a {@link Drawable}.
	 */
	public Drawable getItemIcon(int pos) {
		// Icons are stored as PNG bytes (see toIconBitmap callers), so they are decoded into a new
		// drawable on every call.
		DrawerItem item = getItemStore().getItem(pos);
		return new BitmapDrawable(getResources(),
				BitmapFactory.decodeByteArray(item.getIcon(), 0, item.getIcon().length));
	}

	public int getSelectedPosition() {
		return currentItem;
	}

	/**
	 * Returns the entry's title field. performItemAction uses that same field as the package,
	 * intent URI, URL or component name, depending on type.
	 */
	public String getItemUrl(int itemPos) {
		DrawerItem item = getItemStore().getItem(itemPos);
		return item.getTitle();
	}

	/**
	 * True while rearrange mode is on.
	 */
	public boolean isAdapterEditing() {
		return navAdapter != null && navAdapter.isDragEnabled();
	}

	/**
	 * Read by the host, presumably to decide whether the drawer should close.
	 */
	public boolean isSuppressDrawerClose() {
		return suppressDrawerClose;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs the saved entry once at startup without closing the drawer (forceRefresh true). A
		// saved non-search entry reports -5.
		selectItem(currentItem, true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
								 Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only successful results with data are handled.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}

		// Each case handles the request code passed to startActivityForResult elsewhere in this
		// class.
		switch (requestCode) {
			// Result of the settings screen. Recreating the activity applies a new theme, and the
			// "mode" extra is cleared so the recreated activity does not see it again.
			case 1280:
				boolean themeChanged = data.getBooleanExtra("themeChanged", false);
				if (themeChanged) {

					// The theme changes, so recreate the activity.
					if (isAdded()) {

						// Clear the extra.
						getActivity().getIntent().removeExtra("mode");

						// Recreate the activity.
						getActivity().recreate();
					} else {

						// Flag so the activity can be recreated when ready.
						recreatePending = true;
					}
				}

				break;
			// Result of EditActivity. Position -10 means a new entry; any other value updates that
			// entry in place.
			case 1024:
				int position = data.getIntExtra("position", 0);
				String name = data.getStringExtra("name");
				byte[] icon = data.getByteArrayExtra("icon");
				int type = data.getIntExtra("type", 0);
				String extra = data.getStringExtra("url");
				String pkg = data.getStringExtra("browser");
				String command = data.getStringExtra("command");

				// Update the existing item
				if (position == -10) {
					// Entry doesn't exist, so add a new item.
					insertItem(name, icon, type, extra, pkg, command);
				} else {
					// In-place edits refresh the one row and the home screen search widgets.
					getItemStore().updateItem(position, name, icon, type, extra, pkg, command);
					navAdapter.notifyItemChanged(position);
					MainActivity.updateSearchWidgets(getActivity());
				}

				// Called for inserts as well; for those, the position passed is -10.
				if (callbacks != null) {
					callbacks.onItemEdited(position);
				}

				break;
			// The picked activity's intent is started so that it builds the shortcut; its result
			// comes back as 768.
			case 256:
				// Let the picked activity create the shortcut.
				startActivityForResult(data, 768);
				break;
			// Shortcut creation result. The icon falls back in order: an inline bitmap, then a
			// named icon resource from the shortcut's package, then the default bookmark icon.
			case 768:
				// Add the custom search shortcut
				String shortcutName = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
				Bitmap bitmap = null;

				// The instanceof check also rejects null, so the separate null test adds nothing.
				Parcelable param = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
				if (param != null && param instanceof Bitmap) {
					bitmap = toIconBitmap(new BitmapDrawable(getResources(), (Bitmap) param));
				} else {
					// The resource name is resolved to an id inside the other package's Resources,
					// not this app's.
					param = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
					if (param != null && param instanceof Intent.ShortcutIconResource) {
						try {
							Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) param;
							Resources packageResources = getActivity().getPackageManager().getResourcesForApplication(iconResource.packageName);
							if (packageResources != null) {
								// getIdentifier is called with null type and package, so
								// resourceName must be fully qualified, for example
								// "pkg:drawable/name".
								int resourceId = packageResources.getIdentifier(iconResource.resourceName, null, null);
								bitmap = toIconBitmap(ResourcesCompat.getDrawable(packageResources, resourceId, null));
							}
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
				// Reached when neither icon extra is present or the resource lookup failed.
				if (bitmap == null) {
					bitmap = toIconBitmap(ContextCompat.getDrawable(getActivity(), R.drawable.ic_default_bookmark));
				}
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

				// The launch intent is stored as an intent URI; case 2 of performItemAction turns
				// it back into an Intent with parseUri and the same flag.
				Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
				addItem(shortcutName, stream.toByteArray(), 2, intent.toUri(Intent.URI_INTENT_SCHEME));
				break;
			// Result of the share-target picker. The entry always uses the built-in share icon and
			// stores "package/class" as its extra.
			case 512:
				Drawable shareIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_share);

				// Insert icon if it exists.
				ByteArrayOutputStream shareStream = new ByteArrayOutputStream();
				Bitmap shareBitmap = toIconBitmap(shareIcon);
				if (shareBitmap != null) {
					shareBitmap.compress(Bitmap.CompressFormat.PNG, 100, shareStream);
				}
				// The "/" in cmpName is what makes performItemAction finish the activity and pass
				// it on as a share target.
				String packageName = data.getComponent().getPackageName();
				String cmpName = packageName + "/" + data.getComponent().getClassName();
				PackageManager pm = getActivity().getPackageManager();
				String shareName;
				try {
					// Any failure to load the activity label falls back to the generic share
					// label.
					shareName = pm.getActivityInfo(data.getComponent(), PackageManager.GET_META_DATA).loadLabel(pm).toString();
				} catch (Exception e) {
					shareName = getResources().getString(R.string.dialog_add_action_share);
				}
				addItem(shareName, shareStream.toByteArray(), 4, cmpName);
				break;
		}
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		try {
			// The host must implement NavigationCallbacks. A mismatch is thrown again as
			// ClassCastException with a readable message.
			callbacks = (NavigationCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onAppSelected(Favicon favicon) {
		// Stored as type 1 with favicon.getUrl() as the name and favicon.getTitle() as the extra.
		addItem(favicon.getUrl(), favicon.getImage(), 1, favicon.getTitle());
	}

	/**
	 * Callback method for when a navigation item is selected.
	 */
	public void selectItem(int position, boolean forceRefresh) {

		// Retrieve the search item with that item position.
		DrawerItemRepository db = getItemStore();
		// Null while detached.
		if (db == null) {
			return;
		}

		// Clamps positions past the end, for example 7 with five entries becomes 4. It does not
		// guard against an empty store.
		if (position >= db.getItemCount()) {
			// Clamp to the last item.
			position = db.getItemCount() - 1;
		}

		// The action runs only when the repository returns a non-null entry.
		DrawerItem item = db.getItem(position);
		if (item != null) {
			performItemAction(item, forceRefresh, position);
		}
	}

	/**
	 * Performs the action that a navigation drawer item should take.
	 *
	 * @param item Drawer item to perform action.
	 */
	public void performItemAction(DrawerItem item, boolean forceRefresh, int position) {
		// A forced refresh, at startup or after deleting the selected entry, never runs a
		// non-search entry and reports -5 instead.
		if (forceRefresh && item.getType() != 0) {
			callbacks.onItemSelected(-5);
			return;
		}

		MainActivity activity = (MainActivity) getActivity();
		if (activity == null) {
			return;
		}

		// Type codes: 0 search engine, 1 app, 2 shortcut, 3 browser link, 4 action. Other values
		// do nothing.
		switch (item.getType()) {

			// Only search engines change currentItem, so it always names the last search engine
			// that was run.
			case 0:
				// Search engine
				currentItem = position;

				// Close the drawer
				if (!forceRefresh && drawerLayout != null) {
					// The close-press suppression is cleared only when a user click closes the
					// drawer.
					drawerLayout.closeDrawer(drawerView);
					setSuppressDrawerClose(false);
				}

				if (callbacks != null) {
					callbacks.onItemSelected(position);
				}
				break;

			// The title is used as a package name; a package that is not installed or has no
			// launcher activity gives a null intent.
			case 1:
				// Launch application
				Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(item.getTitle());
				if (launchIntent == null) {

					// If it can't be launched then it isn't a functional app...
					Toast.makeText(activity, R.string.error_failed_to_launch, Toast.LENGTH_SHORT).show();
				} else {
					startActivity(launchIntent);
					activity.hideKeyboard();
					finishIfAutoClose();
				}
				break;

			// The subtitle picks the browser before the title URL is opened.
			case 3:
				// Open search in browser
				activity.setBrowserChoice(item.getSubtitle());
				activity.openUrl(item.getTitle());
				break;

			case 2:
				// Launch shortcut
				try {
					// Parse errors and launch failures are caught together and shown as one
					// failure toast.
					startActivity(Intent.parseUri(item.getTitle(), Intent.URI_INTENT_SCHEME));
					activity.hideKeyboard();
					finishIfAutoClose();

				} catch (Exception e) {
					Toast.makeText(activity, R.string.error_failed_to_launch, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				break;

			// A "package/class" extra from case 512 counts as a share target and may finish the
			// activity. A keyword such as "copy" leaves the activity open and only closes the
			// drawer.
			case 4:
				// Action; a component name opens the share target
				String cmpName = item.getTitle();
				if (cmpName.contains("/")) {
					finishIfAutoClose();
				} else {
					drawerLayout.closeDrawer(drawerView);
				}

				if (callbacks != null)
					callbacks.onItemOpened(cmpName);
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load shared preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Select the correct item, if "Remember last selected item" is set.
		if (prefs.getBoolean("pref_startup_remember_last_selected_item", false)) {
			// Restores the position saved by onDestroyView; with the preference off, the first
			// entry is always selected.
			currentItem = prefs.getInt("last_opened", 0);
		} else {
			currentItem = 0;
		}

		// Initialize billing client
		billingClient = BillingClient.newBuilder(requireContext())
				.setListener((BillingResult queryResult, List<Purchase> purchases) -> handlePurchases(queryResult, purchases))
				.enablePendingPurchases().build();

		// Start connection and query owned products
		billingClient.startConnection(new AcknowledgeListener() {
			// After the connection is set up, owned in-app purchases are queried so an earlier
			// premium purchase sets upgraded without a new purchase.
			@Override
			public void onBillingSetupFinished(BillingResult result) {
				if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					billingClient.queryPurchasesAsync(
							BillingClient.SkuType.INAPP,
							(BillingResult queryResult, List<Purchase> purchases) -> queryPurchases(queryResult, purchases));
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
			}

			// Unlike handlePurchases, this only sets the flag: no toast and no acknowledgement.
			private void queryPurchases(BillingResult queryResult, List<Purchase> purchases) {
				if (queryResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					for (Purchase purchase : purchases) {
						if (purchase.getSkus().contains("premium")) {
							upgraded = true;
							break;
						}
					}
				}
			}
		});
	}

	/**
	 * Index 11 of secondaryAttrs is the pressed (rearrange) background and index 10 the normal one,
	 * with light colors as fallbacks. Leaving rearrange mode re-registers the click listeners and
	 * refreshes the widgets.
	 */
	public void setSearchBoxPressed(boolean active) {
		// themedContext and recyclerView come from onCreateView, so this must run only while the
		// view exists.
		if (active) {
			// Reorder is active.
			TypedArray ta = themedContext.obtainStyledAttributes(AttrIds.secondaryAttrs);
			recyclerView.setBackgroundResource(ta.getResourceId(11, R.color.search_box_background_pressed_light));
			ta.recycle();
			navAdapter.setDragEnabled(true);
		} else {
			TypedArray ta = themedContext.obtainStyledAttributes(AttrIds.secondaryAttrs);
			recyclerView.setBackgroundResource(ta.getResourceId(10, R.color.search_box_background_light));
			ta.recycle();
			navAdapter.setDragEnabled(false);

			// Restore the listeners and update the widgets
			setupAdapterListeners();
			MainActivity.updateSearchWidgets(getActivity());
		}
	}

	/**
	 * Cleared by performItemAction when a search engine entry closes the drawer.
	 */
	public void setSuppressDrawerClose(boolean closePressSuppressed) {
		suppressDrawerClose = closePressSuppressed;
	}

	/**
	 * Must be called after the activity's views exist. Until then drawerLayout is null, and search
	 * engine selection skips closing the drawer.
	 */
	public void attachDrawer(int fragmentId, DrawerLayout drawerLayout) {

		// fragmentId is looked up in the activity's view hierarchy; it is the view passed to
		// closeDrawer.
		this.drawerView = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Create a new ContextWrapper with the appropriate theme.
		int theme = prefs.getInt("pref_drawer_theme", 1);
		// Preference value 1 (the default) gives the dark theme, 2 gives black, and any other
		// value gives light.
		switch (theme) {
			case 1:
				themedContext = new ContextThemeWrapper(getActivity(), R.style.MainTheme_Dark);
				break;
			case 2:
				themedContext = new ContextThemeWrapper(getActivity(), R.style.MainTheme_Black);
				break;
			default:
				themedContext = new ContextThemeWrapper(getActivity(), R.style.MainTheme_Light);
				break;
		}

		// Clone the inflater using the ContextWrapper
		LayoutInflater themedInflater = inflater.cloneInContext(themedContext);
		// Inflating with the cloned inflater applies the chosen drawer theme to this layout only,
		// not to the activity.
		View view = themedInflater.inflate(
				R.layout.fragment_navigation_drawer, container, false);

		recyclerView = view.findViewById(R.id.recycler_view);

		// Add default search engine if one does not exist
		if (getItemStore().getItemCount() == 0) {
			// When the store is empty, one type 0 search entry is seeded so the drawer is never
			// empty on first run.
			Bitmap defaultSearch = toIconBitmap(ContextCompat.getDrawable(getActivity(), R.drawable.ic_launcher_google_search));
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			defaultSearch.compress(Bitmap.CompressFormat.PNG, 100, stream);
			// Set default URL of search engine
			String country = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? getResources().getConfiguration().locale.getCountry() :
					getResources().getConfiguration().getLocales().get(0).getCountry();
			// The region comes from the first configured locale, read through the API that fits
			// the running version. Only "JP" selects the regional domain.
			if (country.equals("JP")) {

				addItem("Google", stream.toByteArray(), 0,
						"https://www.google.co.jp/search?q=%s");
			} else {

				addItem("Google", stream.toByteArray(), 0,
						"https://www.google.com/search?q=%s");
			}
		}

		// The drag manager must wrap the adapter before the wrapper is set on the view, and it is
		// attached to the view afterwards.
		dragDropManager = new RecyclerViewDragDropManager();

		// Create adapter
		navAdapter = new DrawerAdapter(getItemStore(), getActivity());
		// The recycler view shows this wrapper; navAdapter stays the instance that gets listeners
		// and change notifications.
		wrappedAdapter = dragDropManager.createWrappedAdapter(navAdapter);
		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(wrappedAdapter);
		RefactoredDefaultItemAnimator animator = new RefactoredDefaultItemAnimator();
		recyclerView.setItemAnimator(animator);

		// Attaching enables dragging, but rows move only once navAdapter.setDragEnabled(true) is
		// called.
		dragDropManager.attachRecyclerView(recyclerView);

		// Listeners are set after the adapter is created, because they are stored on navAdapter.
		setupAdapterListeners();

		Button button = (Button) view.findViewById(R.id.addButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Without premium, the limit is five entries: with five already stored, the
				// upgrade dialog is shown instead of the add options.
				if (getItemStore().getItemCount() >= 5 && !upgraded) {

					// Prevent adding items to the drawer.
					new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
							.setTitle(R.string.pref_upgrade)
							.setMessage(R.string.premium_features)
							.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
								// Starts the purchase flow for the premium SKU once its details
								// load. Its result comes back through handlePurchases.
								private void onSkuDetailsLoaded(BillingResult queryResult, List<SkuDetails> details) {
									if (details != null) {
										for (SkuDetails sku : details) {
											// Only the "premium" SKU is used; other details in the
											// list are skipped.
											if (sku.getSku().equals("premium")) {
												FragmentActivity activity = getActivity();

												// Launch the billing flow
												if (activity != null) {
													BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
															.setSkuDetails(sku);
													// The activity is checked because the details
													// callback can arrive after the fragment has
													// detached.
													billingClient.launchBillingFlow(activity, builder.build());
												}
												break;
											}
										}
									}
								}

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Queries only the premium in-app product; onSkuDetailsLoaded
									// is called when the details arrive.
									List<String> skuList = new ArrayList<>();
									skuList.add("premium");

									SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
									paramsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

									billingClient.querySkuDetailsAsync(
											paramsBuilder.build(),
											(BillingResult queryResult, List<SkuDetails> details) -> onSkuDetailsLoaded(queryResult, details));
								}
							})
							.create()
							.show();
					return;
				}

				// Show options for adding a new search engine, application, shortcut or bookmark.
				List<NavItem> icons = new ArrayList<>();

				// The row order must match the cases in the click switch below: search, app,
				// shortcut, bookmark, action.
				icons.add(new NavItem(getActivity(), R.string.dialog_add_search, R.drawable.ic_add_search));
				icons.add(new NavItem(getActivity(), R.string.dialog_add_app, R.drawable.ic_add_apps));
				icons.add(new NavItem(getActivity(), R.string.dialog_add_shortcut, R.drawable.ic_add_shortcut));
				icons.add(new NavItem(getActivity(), R.string.dialog_add_bookmark, R.drawable.ic_add_bookmark));
				icons.add(new NavItem(getActivity(), R.string.dialog_add_action, R.drawable.ic_add_action));

				NavItemAdapter adapter = new NavItemAdapter(getActivity(),
						android.R.layout.select_dialog_item, android.R.id.text1,
						icons);

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Each choice leads on to another dialog or activity; the entry is stored
						// later, in showAppPicker, onAppSelected or onActivityResult.
						switch (which) {
							case 0:
								// Add search engine
								showAppPicker();
								break;

							case 1:
								// Add app
								new AppPickerDialog(getActivity(), NavigationDrawerFragment.this).show();
								break;

							case 2:
								// Add shortcut
								Intent intent = new Intent(Intent.ACTION_PICK_ACTIVITY);
								// The system activity picker lists activities that handle the
								// create-shortcut action; the chosen one comes back as request
								// 256.
								intent.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
								intent.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.choose_shortcut));
								// Bookmark entries go through the editor as a new type 3 entry.
								startActivityForResult(intent, 256);
								break;

							case 3:
								// Add bookmark
								openEditor(3, -10);
								break;

							case 4:
								// Add an action
								List<NavItem> icons = new ArrayList<>();
								icons.add(new NavItem(getActivity(), R.string.dialog_add_action_copy, R.drawable.ic_copy));
								icons.add(new NavItem(getActivity(), R.string.dialog_add_action_paste, R.drawable.ic_paste));
								icons.add(new NavItem(getActivity(), R.string.dialog_add_action_cut, R.drawable.ic_cut));
								icons.add(new NavItem(getActivity(), R.string.dialog_add_action_quotes, R.drawable.ic_quotes));
								icons.add(new NavItem(getActivity(), R.string.dialog_add_action_share, R.drawable.ic_share));
								icons.add(new NavItem(getActivity(), R.string.dialog_add_action_share_to, R.drawable.ic_share));
								icons.add(new NavItem(getActivity(), R.string.dialog_add_action_voice_search, R.drawable.ic_mic));
								icons.add(new NavItem(getActivity(), R.string.dialog_add_action_voice_input, R.drawable.ic_mic));

								NavItemAdapter adapter = new NavItemAdapter(getActivity(),
										android.R.layout.select_dialog_item, android.R.id.text1,
										icons);

								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Row 5 needs a target app, so it goes through the picker
										// (request 512). Every other row is stored at once as a
										// type 4 entry with a keyword extra.
										if (which == 5) {
											Intent shareIntent = new Intent();
											shareIntent.setType("text/plain");
											Intent intent = new Intent(Intent.ACTION_PICK_ACTIVITY);
											intent.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.dialog_add_action_share_to));
											intent.putExtra(Intent.EXTRA_INTENT, shareIntent);
											startActivityForResult(intent, 512);
										} else {

											Drawable icon = null;
											String extra = null;
											// Rows 0 to 4 and 6 have their own cases; the default
											// covers row 7.
											switch (which) {
												case 0:
													// Copy
													icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_copy);
													extra = "copy";
													break;

												case 1:
													// Paste
													icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_paste);
													extra = "paste";
													break;

												case 2:
													// Cut
													icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_cut);
													extra = "cut";
													break;

												case 3:
													icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_quotes);
													extra = "quotes";
													break;

												case 4:
													// Share
													icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_share);
													extra = "share";
													break;

												case 6:
													// Voice Search
													icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_mic);
													extra = "voice_search";
													break;

												default:
													// Voice input
													icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_mic);
													extra = "voice_input";
													break;
											}

											// Saved the Bitmap as an array of bytes.
											ByteArrayOutputStream stream = new ByteArrayOutputStream();

											// Convert the drawable to a bitmap
											Bitmap bitmap = toIconBitmap(icon);

											// Compress the bitmap into the stream.
											if (bitmap != null) {
												// The label comes from the clicked row, and the
												// keyword picked above becomes the entry's extra.
												bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
											}

											// Add the data to the settings store
											insertItem(icons.get(which).title, stream.toByteArray(), 4, extra, null, "");
										}
									}
								});
								builder.show();

								break;
						}
					}
				});
				builder.show();

				// Leave rearrange mode if it is active.
				if (isAdapterEditing()) {
					// Runs after the add dialog is shown, so pressing add also turns off drag mode
					// and restores the click listeners.
					setSearchBoxPressed(false);
				}
			}

		});

		Button settingsButton = view.findViewById(R.id.settingsButton);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Open settings and set a result in case the theme needs to be changed
				Intent intent = new Intent(getActivity(), SettingsActivity.class);
				// A theme change made in settings comes back as request 1280.
				startActivityForResult(intent, 1280);
			}
		});

		return view;
	}

	@Override
	public void onDestroy() {
		// Ends the connection opened in onCreate. This outlives the view, so billing callbacks can
		// still run without one.
		billingClient.endConnection();
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing callbacks stops performItemAction and executeCommand from calling the host
		// after the view is gone.
		callbacks = null;

		// Unregister the recyclerview.
		if (dragDropManager != null) {
			// Released in this order: the drag manager first, then the view is detached from its
			// adapter, then the wrapper chain is released.
			dragDropManager.release();
			dragDropManager = null;
		}

		if (recyclerView != null) {
			recyclerView.setItemAnimator(null);
			// Detaching the adapter lets the view drop its references to the wrapped adapter
			// before releaseAll.
			recyclerView.setAdapter(null);
			recyclerView = null;
		}

		if (wrappedAdapter != null) {
			// releaseAll releases every wrapper in the chain around navAdapter.
			WrapperAdapterUtils.releaseAll(wrappedAdapter);
			wrappedAdapter = null;
		}
		navAdapter = null;
		layoutManager = null;

		// Save the last opened item.
		prefs.edit()
				.putInt("last_opened", currentItem)
				.apply();

		// Update the search widget in case the current search item has changed.
		if (prefs.getBoolean("pref_startup_remember_last_selected_item", false)) {
			// The widgets are refreshed only when the remembered item is used at startup, since
			// only then does a changed selection change what they show.
			MainActivity.updateSearchWidgets(getActivity());
		}
	}
}
