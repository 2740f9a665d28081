/*
 * Runs a search overlay that turns the text in one box into merged suggestions and then launches a
 * search. Each text change updates the shared query field and starts four sources: Realm queries
 * over search history and indexed launcher apps, a keyword fetch from a web completion endpoint
 * chosen by the current engine URL, and an optional contacts loader. Each source fills its own
 * list, and refreshSuggestionList merges them in the order set in preferences into the list the
 * adapter shows. performSearch stores history, then routes the text to an app, a package activity
 * or a URL template, and openUrl picks the browser. onStart opens the Realm and reads the limits
 * that the queries use, and onStop closes it, so the query methods check whether it is closed.
 */
package com.mibeza.search;

import android.app.Activity;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;

import app.storage.AppUtils;
import app.storage.DrawerItem;
import app.storage.DrawerItemRepository;
import app.storage.Favicon;
import app.storage.History;
import app.storage.SearchItem;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import permissions.Command;

public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationCallbacks {

	/**
	 * Request codes for the speech recognizer: the first searches the recognized text at once, the
	 * second only fills the box.
	 */
	private final static int REQUEST_VOICE_RECOGNITION = 1;
	private final static int REQUEST_VOICE_RECOGNITION_ONLY = 2;

	EditText searchBox;

	private SharedPreferences prefs;
	private View space;
	private QuickActionButton micButton;
	private DrawerLayout drawerLayout;

	private int maxKeywords, maxHistory, maxApps, maxContacts;
	private boolean linkHistoryToEngine, partialMatch;

	private DrawerItemRepository searchEngines;
	private ImageView menuButton;

	/**
	 * The UI-thread Realm, opened in onStart and closed in onStop; worker threads open their own
	 * instances instead.
	 */
	Realm realm;

	/**
	 * Either a URL template with %s, a package name handled in performSearch, or a
	 * "%%%package%%%class" target.
	 */
	private String engineUrl;
	/**
	 * Null means the default browser (or a custom tab if that preference is set), "ask" shows a
	 * chooser, "cct" forces a custom tab, and anything else is "package%%%class".
	 */
	private String browserChoice;

	/**
	 * Mirrors the search box text; afterTextChanged updates it before any query runs, and it is
	 * read by the fetchers, the listeners and the commands.
	 */
	private String query = "";
	private ArrayAdapter suggestionAdapter;
	/**
	 * The merged list the adapter shows; it is rebuilt from the four source lists by
	 * refreshSuggestionList and must not be replaced, because the adapter holds this instance.
	 */
	LinkedList<SearchItem> suggestions;
	private LinkedList<SearchItem> keywordSuggestions;
	private LinkedList<SearchItem> historySuggestions;
	private LinkedList<SearchItem> appSuggestions;
	private LinkedList<SearchItem> contactSuggestions;

	/**
	 * Kept so the listener of the previous query can be removed before a new async query is
	 * attached.
	 */
	private RealmResults<Favicon> appResults;
	private RealmResults<History> historyResults;

	private NavigationDrawerFragment drawerFragment;
	private LoaderManager.LoaderCallbacks<Cursor> contactsCallbacks;

	private RealmChangeListener<RealmResults<Favicon>> appResultsListener;
	private RealmChangeListener<RealmResults<History>> historyResultsListener;

	/**
	 * Set when the drawer was closed or opened by code, so that onDrawerClosed does not show the
	 * keyboard a second time and Back leaves the activity.
	 */
	private boolean suppressDrawerReopen;
	/**
	 * Forces onDrawerClosed to show the keyboard even when suppressDrawerReopen is set;
	 * handleIntent sets both flags when it opens the drawer.
	 */
	private boolean restoreKeyboardOnClose;

	private class SuggestionFetchAction implements Callable<Void> {

		SuggestionFetchAction() { }

		@Override
		public Void call() { 
			// Picks the completion endpoint by a substring of the engine URL; any engine that
			// matches none of the checks, including package engines, falls back to the last
			// fetcher.
			if (engineUrl.contains("com.google.android.apps.maps"))
				fetchGoogleMapsSuggestions();
			else if (engineUrl.contains("wikipedia.org"))
				fetchWikipediaSuggestions();
			else if (engineUrl.contains("www.amazon.com"))
				fetchAmazonSuggestions();
			else if (engineUrl.contains("www.amazon.co.jp") || engineUrl.contains("search.rakuten.co.jp"))
				fetchAmazonJpSuggestions();
			else
				fetchBingSuggestions();

			return null;
		}
	}

	private class SearchEngineCallback implements SearchEngineDialog.OnEngineSelectedListener {

		private final String text;

		SearchEngineCallback(final String text) {
			this.text = text;
		}

		@Override
		public void onEngineSelected(final DrawerItem engine) {
			// The selected engine becomes the current one, so later searches keep using it until
			// another is picked.
			engineUrl = engine.getTitle();
			setBrowserChoice(engine.getSubtitle());
			performSearch(text);
		}
	}

	private class AppResultsChangeListener implements RealmChangeListener<RealmResults<Favicon>> {

		AppResultsChangeListener() { }

		@Override
		public void onChange(final RealmResults<Favicon> results) {
			int count = results.size();
			// Only the first maxApps of the sorted results are turned into suggestions.
			if (count > maxApps) count = maxApps;

			appSuggestions.clear();
			// The list is cleared first, so an emptied box drops stale app rows without
			// refreshing; the empty-text path already updates the list through the history query.
			if (query.isEmpty()) return;

			for (int i = 0; i < count; i++) {
				final Favicon icon = results.get(i);
				appSuggestions.add(new SearchItem(icon.getUrl(), icon.getTitle(), icon.getImage(), 2));
			}

			refreshSuggestionList();
		}
	}

	private class HistoryResultsChangeListener implements RealmChangeListener<RealmResults<History>> {

		HistoryResultsChangeListener() { }

		@Override
		public void onChange(final RealmResults<History> results) {
			int count = results.size();
			if (count > maxHistory) count = maxHistory;

			historySuggestions.clear();
			// Type 0 marks a history row; there is no empty-text check, since history is also
			// shown for an empty box.
			for (int i = 0; i < count; i++)
				historySuggestions.add(new SearchItem(results.get(i).getTitle(), null, null, 0));

			refreshSuggestionList();
		}
	}

	private class ContactsLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

		public ContactsLoaderCallbacks() { }

		@Override
		public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
			// Single quotes are doubled because the text is pasted into quoted LIKE literals
			// below; e.g. O'Neil becomes O''Neil.
			final String query = args.getString("QUERY").replace("'", "''").trim();
			// Null when the text has no hiragana, in which case only the plain text is matched.
			final String katakanaQuery = toKatakana(query);

			final String[] projection = {"display_name", "phonetic_name", "photo_thumb_uri",
					"contact_id", "data2", "data3", "data7", "data9", "lookup"};
			String selection = "((display_name LIKE '" + query + "%')";
			selection += " OR (data2 LIKE '" + query + "%' )";
			selection += " OR (data3 LIKE '" + query + "%' )";
			selection += " OR (data7 LIKE '" + query + "%' )";
			selection += " OR (data9 LIKE '" + query + "%' )";

			// Each branch closes the opening parenthesis of the selection; with hiragana the name
			// fields and phonetic_name are also matched against the katakana form.
			if (katakanaQuery == null) {
				selection += " OR (phonetic_name LIKE '" + query + "%'))";
			} else {
				selection += " OR (data2 LIKE '" + katakanaQuery + "%' )";
				selection += " OR (data3 LIKE '" + katakanaQuery + "%' )";
				selection += " OR (data7 LIKE '" + katakanaQuery + "%' )";
				selection += " OR (data9 LIKE '" + katakanaQuery + "%' )";
				selection += " OR (phonetic_name LIKE '" + query + "%' )";
				selection += " OR (phonetic_name LIKE '" + katakanaQuery + "%'))";
			}

			// Sorting by display name makes the rows of one contact arrive in a predictable order
			// for the dedupe loop below.
			return new CursorLoader(MainActivity.this, ContactsContract.Data.CONTENT_URI, projection, selection, null, "display_name COLLATE LOCALIZED ASC");
		}

		@Override
		public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
			contactSuggestions.clear();
			if (cursor == null) return;

			// Stops once maxContacts distinct contacts are collected; with maxContacts 0 nothing
			// is added.
			while (cursor.moveToNext() && contactSuggestions.size() < maxContacts) {
				final long contactId = cursor.getLong(cursor.getColumnIndexOrThrow("contact_id"));
				final String lookup = cursor.getString(cursor.getColumnIndexOrThrow("lookup"));
				final String contactName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
				final byte[] blob = cursor.getBlob(cursor.getColumnIndexOrThrow("photo_thumb_uri"));

				// The Data table has several rows per contact, so a contact already added (its
				// data starts with "id%%%") is skipped; e.g. two rows for contact 42 give one
				// entry "42%%%lookup".
				boolean duplicate = false;
				for (final SearchItem item : contactSuggestions) {
					if (item.data.startsWith(contactId + "%%%")) {
						duplicate = true;
						break;
					}
				}

				if (!duplicate) contactSuggestions.add(new SearchItem(contactName, contactId + "%%%" + lookup, blob, 3));
			}

			refreshSuggestionList();
		}

		@Override
		public void onLoaderReset(final Loader<Cursor> loader) {
			contactSuggestions.clear();
		}
	}

	/**
	 * The keyboard is hidden whether or not the activity finishes; auto close is on unless the
	 * preference says otherwise.
	 */
	final void finishIfAutoClose() {
		hideKeyboard();
		if (prefs.getBoolean("pref_auto_close", true))
			finish();
	}

	/**
	 * Runs the drawer item stored in the given slot; only slot -1 falls back to voice search when
	 * the slot is empty, and other empty slots do nothing.
	 */
	private void openSearchEngine(int which) {
		final DrawerItem engine = searchEngines.getItem(which);
		if (engine != null) {
			drawerFragment.performItemAction(engine, false, which);
		} else if (which == -1) {
			startVoiceSearch(true);
		}
	}

	/**
	 * Reads a completion response of the form ["query", [s1, s2, ...], ...] into
	 * keywordSuggestions; any exception ends the fetch silently, and the connection is always
	 * disconnected.
	 */
	private void fetchJsonSuggestions(String query_url) {
		HttpURLConnection client = null;
		try {
			client = (HttpURLConnection) new URL(query_url).openConnection();
			client.setRequestMethod("GET");
			client.setUseCaches(false);
			client.setConnectTimeout(5000);
			client.setReadTimeout(5000);
			client.connect();

			final int status = client.getResponseCode();
			// Only 200 and 201 are read; any other status leaves the previous keyword list
			// untouched.
			if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED)
				return;

			// Takes the charset parameter of Content-Type, e.g. "application/json;
			// charset=ISO-8859-1" gives "ISO-8859-1", and falls back to UTF-8 when it is absent.
			String enc = null;
			for (String param : client.getContentType().split(";")) {
				param = param.trim();
				if (param.toLowerCase().startsWith("charset="))
					enc = param.substring("charset=".length());
			}

			if (enc == null) enc = "UTF-8";
			final JsonParser parser = new JsonFactory().createParser(new InputStreamReader(client.getInputStream(), enc));

			// [ "query", [ ... ] ]
			if (parser.nextToken() != JsonToken.START_ARRAY)    return;
			// Skips the first element, which echoes the query.
			parser.nextToken();

			// [ ... ]
			if (parser.nextToken() != JsonToken.START_ARRAY)    return;

			// The list is cleared only after the response has parsed this far, so a failed or
			// malformed response keeps the previous suggestions; an emptied box keeps the list
			// empty.
			keywordSuggestions.clear();
			if (query.isEmpty()) return;

			// Takes array items in order until the closing bracket or maxKeywords entries, e.g. 5
			// by default.
			while (parser.nextToken() != JsonToken.END_ARRAY && keywordSuggestions.size() < maxKeywords)
				keywordSuggestions.add(new SearchItem(parser.getText(), null, null, 1));
		} catch (final Exception e) {
			return;
		} finally {
			if (client != null) {
				try {
					client.disconnect();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void fetchAmazonSuggestions() {
		try {
			// The query is URL-encoded as UTF-8; the fixed mkt and alias parameters select the
			// market the endpoint completes for.
			final String queryUrl = "https://completion.amazon.com/search/complete?search-alias=aps&mkt=1&q=" + URLEncoder.encode(query, "UTF-8");
			fetchJsonSuggestions(queryUrl);
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private void fetchAmazonJpSuggestions() {
		try {
			final String queryUrl = "https://completion.amazon.co.jp/search/complete?search-alias=aps&mkt=6&q=" + URLEncoder.encode(query, "UTF-8");
			fetchJsonSuggestions(queryUrl);
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private void fetchBingSuggestions() {
		try {
			// The default locale is turned into a language tag, e.g. en_US becomes en-US.
			final String language = Locale.getDefault().toString().replace("_", "-");
			final String queryUrl = "https://api.bing.com/osjson.aspx?language=" + language + "&query=" + URLEncoder.encode(query, "UTF-8");
			fetchJsonSuggestions(queryUrl);
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private void fetchGoogleMapsSuggestions() {
		HttpURLConnection client = null;
		try {
			final String language = Locale.getDefault().toString().replace("_", "-");
			client = (HttpURLConnection) new URL("https://maps.googleapis.com/maps/api/place/autocomplete/json?input=" + URLEncoder.encode(query, "UTF-8") + "&language=" + language + "&key=YOUR_PLACES_API_KEY").openConnection();
			client.setRequestMethod("GET");
			client.setUseCaches(false);
			client.setConnectTimeout(5000);
			client.setReadTimeout(5000);
			client.connect();

			final int status = client.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED)
				return;

			String enc = null;
			for (String param : client.getContentType().split(";")) {
				param = param.trim();
				if (param.toLowerCase().startsWith("charset="))
					enc = param.substring("charset=".length());
			}

			if (enc == null) enc = "UTF-8";
			final JsonParser parser = new JsonFactory().createParser(new InputStreamReader(client.getInputStream(), enc));

			keywordSuggestions.clear();
			if (query.isEmpty()) return;

			// Scans the whole token stream for each "terms" field rather than walking the JSON
			// structure, stopping at the end of input or at maxKeywords entries.
			while (parser.nextToken() != null && keywordSuggestions.size() < maxKeywords) {
				if (parser.currentToken() == JsonToken.FIELD_NAME && parser.getText().equals("terms")) {
					// Moves six tokens past the field name and takes the text found there as one
					// suggestion.
					parser.nextToken(); parser.nextToken(); parser.nextToken(); parser.nextToken(); parser.nextToken(); parser.nextToken();
					keywordSuggestions.add(new SearchItem(parser.getText(), null, null, 1));
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (client != null) {
				try {
					client.disconnect();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void fetchWikipediaSuggestions() {
		try {
			final String subdomain = engineUrl.split("/")[2].split("\\.")[0];
			final String queryUrl = "https://" + subdomain + ".wikipedia.org/w/api.php?format=json&action=opensearch&search=" + URLEncoder.encode(query, "UTF-8") + "&limit=" + maxKeywords;
			fetchJsonSuggestions(queryUrl);
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes the launch intent on a worker thread; every view change is posted to the UI thread,
	 * and openDrawer posts itself.
	 */
	private void handleIntent(final Intent intent) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String action = intent.getAction();
				if (action == null) {
					// Without an action the "mode" extra decides: 1 opens the drawer, 2 runs slot
					// -1, 5 selects a drawer position, and the default 4 falls through to the
					// open-drawer preference.
					final int mode = intent.getIntExtra("mode", 4);
					if (mode == 1) {
						openDrawer();
					} else if (mode == 2) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								final DrawerItem engine = searchEngines.getItem(-1);
								if (engine != null) {
									drawerFragment.performItemAction(engine, false, -1);
									final int type = engine.getType();
									if (type == 1 || type == 2 || type == 3)
										finish();
								} else {
									startVoiceSearch(true);
								}
							}
						});
					} else if (mode == 5) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								drawerFragment.selectItem(intent.getIntExtra("position", 0), false);
							}
						});

						return;
					}

					// Modes 1 and 2 return here after their work; only mode 4 with the preference
					// set to 2 reaches the final openDrawer.
					final int openDrawer = prefs.getInt("pref_open_drawer", 0);
					if (mode != 4 || openDrawer != 2)
						return;
				} else {
					final int openDrawer = prefs.getInt("pref_open_drawer", 0);

					switch (action) {
						case Intent.ACTION_SEARCH: //web search
						case Intent.ACTION_WEB_SEARCH:
							final String term = intent.getStringExtra(SearchManager.QUERY);
							if (term != null) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										searchBox.setText(term);
										searchBox.setSelection(term.length());
										if (openDrawer > 0)
											openDrawer();
									}
								});
							}

							return;
						case Intent.ACTION_SEND: //sharing
							final Bundle extras = intent.getExtras();
							if (extras == null) return;
							final String text = extras.getString(Intent.EXTRA_TEXT);
							if (text != null) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										searchBox.setText(text);
										searchBox.setSelection(text.length());
										if (openDrawer > 0)
											openDrawer();
									}
								});
							}

							return;
						default: //main activity
							// A plain launch opens the drawer only when the preference is 2;
							// shared or searched text opens it for any value above 0.
							if (openDrawer != 2) return;
					}
				}

				// Both flags are set so that closing this drawer brings back the keyboard and Back
				// then leaves the activity.
				openDrawer();
				suppressDrawerReopen = true;
				restoreKeyboardOnClose = true;
			}
		}).start();
	}

	// Converts hiragana to katakana; returns null when the text has no hiragana
	public static String toKatakana(final String hiragana) {
		// Characters in the range are shifted by a fixed offset, e.g. 12353 becomes 12449; all
		// other characters are kept as they are.
		final StringBuilder sb = new StringBuilder(hiragana);
		boolean katakana = false;

		for (int i = 0; i < sb.length(); i++) {
			final char c = sb.charAt(i);
			// Only characters inside this closed range count, so text without any of them returns
			// null even though the builder was copied.
			if (c >= 12353 && c <= 12435) {
				sb.setCharAt(i, (char) (c - 12353 + 12449));
				katakana = true;
			}
		}

		return katakana ? sb.toString() : null;
	}

	/**
	 * Indexes launcher activities into Favicon rows once: the label is stored as url, which the
	 * app query matches, and a 48dp PNG icon as image.
	 */
	private void indexLaunchableApps() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Realm realm = AppUtils.getRealm(MainActivity.this);
				// Any existing row means indexing already ran, so the worker closes its Realm and
				// stops.
				final Favicon favicon = realm.where(Favicon.class).findFirst();
				if (favicon != null) {
					realm.close();
					return;
				}

				final Intent intent = new Intent(Intent.ACTION_MAIN, null);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);

				final PackageManager manager = getPackageManager();
				final List<ResolveInfo> apps = manager.queryIntentActivities(intent, 0);
				realm.beginTransaction();

				for (final ResolveInfo info : apps) {
					// Removes an earlier row for the same package before creating the new one, so
					// each package appears once.
					realm.where(Favicon.class)
						.equalTo("title", info.activityInfo.applicationInfo.packageName)
						.findAll().deleteFirstFromRealm();

					final Favicon app = realm.createObject(Favicon.class, info.activityInfo.applicationInfo.packageName);
					app.setUrl(info.loadLabel(manager).toString());
					final ByteArrayOutputStream baos = new ByteArrayOutputStream();
					NavigationDrawerFragment.scaleDrawableToBitmap(info.loadIcon(manager), AppUtils.dpToPx(MainActivity.this, 48)).compress(Bitmap.CompressFormat.PNG, 100, baos);
					app.setImage(baos.toByteArray());
				}

				realm.commitTransaction();
				realm.close();
			}
		}).start();
	}

	/**
	 * Opens the URL in the app's own custom tab activity and then applies auto close.
	 */
	private void openInCustomTab(final String search) {
		final Intent browserIntent = new Intent(MainActivity.this, CustomTabActivity.class)
			.setAction(Intent.ACTION_VIEW)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(Uri.parse(search));
		startActivity(browserIntent);
		finishIfAutoClose();
	}

	/**
	 * Opens the URL with the system default handler; if none exists a toast is shown and the
	 * activity stays open.
	 */
	private void openInBrowser(final String url) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			finishIfAutoClose();
		} catch (final ActivityNotFoundException e) {
			Toast.makeText(MainActivity.this, R.string.error_browser, Toast.LENGTH_LONG).show();
		}
	}

	private void pasteFromClipboard() {
		final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		CharSequence clipboardText = null;
		ClipData.Item item = null;

		final ClipData clip = clipboard.getPrimaryClip();
		if (clip != null) {
			item = clip.getItemAt(0);
			clipboardText = clip.getItemAt(0).getText();
		}

		// A read failure is only logged, and the box is left unchanged because the text stays
		// null.
		if (clipboardText == null && item != null) {
			final Uri contentUri = item.getUri();
			if (contentUri != null) {
				FileInputStream instream = null;
				try {
					instream = getContentResolver().openTypedAssetFileDescriptor(contentUri, "text/*", null).createInputStream();
					final InputStreamReader reader = new InputStreamReader(instream, "UTF-8");
					final StringBuilder builder = new StringBuilder(128);
					final char[] buffer = new char[8192];
					int read;

					while ((read = reader.read(buffer)) > 0)
						builder.append(buffer, 0, read);

					clipboardText = builder.toString();
				} catch (final Exception e) {
					e.printStackTrace();
				} finally {
					if (instream != null) {
						try {
							instream.close();
						} catch (final IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		// An empty clip leaves the box untouched, so no query update is triggered.
		if (clipboardText != null && clipboardText.length() != 0) {
			searchBox.setText(clipboardText);
			searchBox.setSelection(searchBox.getText().length());
		}
	}

	/**
	 * Starts an async search over the app labels stored in url, case-insensitive, sorted by label;
	 * results arrive through appResultsListener.
	 */
	private void updateAppQuery() {
		if (realm.isClosed()) return;

		RealmQuery<Favicon> appQuery = null;
		final String trimmed = this.query.trim();
		final String katakanaQuery = toKatakana(trimmed);

		if (katakanaQuery == null) {
			// partialMatch chooses substring matching over prefix matching; with hiragana the
			// katakana form is matched too.
			if (partialMatch) appQuery = realm.where(Favicon.class).contains("url", trimmed, Case.INSENSITIVE);
			else appQuery = realm.where(Favicon.class).beginsWith("url", trimmed, Case.INSENSITIVE);
		} else if (partialMatch) {
			appQuery = realm.where(Favicon.class).contains("url", trimmed, Case.INSENSITIVE).or().contains("url", katakanaQuery, Case.INSENSITIVE);
		} else {
			appQuery = realm.where(Favicon.class).beginsWith("url", trimmed, Case.INSENSITIVE).or().beginsWith("url", katakanaQuery, Case.INSENSITIVE);
		}

		// Results of the earlier text stop reporting.
		if (appResults != null && appResults.isValid())
			appResults.removeAllChangeListeners();
		appResults = appQuery.sort("url").findAllAsync();
		appResults.addChangeListener(appResultsListener);
	}

	private void requestContactsPermission() {
		if (maxContacts != 0 && contactsCallbacks != null)
			ContactsPermissionHelper.requestContactsPermission(this);
	}

	/**
	 * Starts an async history query, newest first, whose results arrive through
	 * historyResultsListener.
	 */
	private void updateHistoryQuery() {
		if (realm.isClosed()) return;

		RealmQuery<History> historyQuery = null;
		final String query = this.query.trim();
		final String katakanaQuery = toKatakana(query);

		// When history is linked to the engine, only entries stored with the current engineUrl
		// match, and the same title can appear once per stored search of that engine.
		if (linkHistoryToEngine) {
			if (query.isEmpty()) {
				historyQuery = realm.where(History.class).equalTo("url", engineUrl);
			} else if (katakanaQuery == null) {
				historyQuery = realm.where(History.class).equalTo("url", engineUrl).beginsWith("title", query, Case.INSENSITIVE);
			} else {
				// Each or-branch repeats the engine filter so both the plain and the katakana
				// prefix stay tied to the current engine.
				historyQuery = realm.where(History.class).beginsWith("title", query, Case.INSENSITIVE).equalTo("url", engineUrl)
					.or().beginsWith("title", katakanaQuery, Case.INSENSITIVE).equalTo("url", engineUrl);
			}

			historyQuery = historyQuery.sort("timeStamp", Sort.DESCENDING);
		} else {
			// Unlinked history collapses repeated titles with distinct, so each text appears once.
			if (query.isEmpty()) {
				historyQuery = realm.where(History.class).sort("timeStamp", Sort.DESCENDING).distinct("title");
			} else if (katakanaQuery == null) {
				historyQuery = realm.where(History.class).beginsWith("title", query, Case.INSENSITIVE).sort("timeStamp", Sort.DESCENDING).distinct("title");
			} else {
				historyQuery = realm.where(History.class).beginsWith("title", query, Case.INSENSITIVE).or().beginsWith("title", katakanaQuery, Case.INSENSITIVE).sort("timeStamp", Sort.DESCENDING).distinct("title");
			}
		}

		if (historyResults != null && historyResults.isValid())
			historyResults.removeAllChangeListeners();
		historyResults = historyQuery.findAllAsync();
		historyResults.addChangeListener(historyResultsListener);
	}

	/**
	 * Runs the fetch through a task runner and merges the list after it finishes, so the fetch
	 * results reach the adapter.
	 */
	private void loadKeywordSuggestions() {
		if (maxKeywords == 0) return; //don't execute if there's no point
		new tasks.TaskRunner().run(new SuggestionFetchAction())
			.then(new tasks.TaskCallback<Void>() {
				@Override
				public void onResult(final Void result) {
					refreshSuggestionList();
				}
			});
	}

	/**
	 * An empty box shows the icon of slot -1, and typed text shows the button's default icon.
	 */
	private void restoreMicIcon() {
		if (query.isEmpty()) {
			updateMicIcon(-1);
		} else {
			micButton.applyDefaultIcon();
		}
	}

	/**
	 * Routes the text in order: URLs go to openUrl when the address bar preference is on, then
	 * history is stored, then package engines, "%%%" targets and finally URL templates are tried.
	 */
	final void performSearch(final String text) {
		if (text.isEmpty()) return;

		if (prefs.getBoolean("pref_address_bar", true)) {
			if (URLUtil.isNetworkUrl(text)) {
				openUrl(text);
				return;
			}
		}

		// History is written on a worker thread with its own Realm, so it runs alongside the
		// launch below.
		if (prefs.getBoolean("pref_store_history", true)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Realm realm = AppUtils.getRealm(MainActivity.this);
					final RealmResults<History> duplicates = realm.where(History.class).equalTo("title", text).equalTo("url", engineUrl).findAll();

					realm.beginTransaction();

					// Removes one earlier row with the same text and engine, so a repeated search
					// moves to the top instead of adding a copy; the new row is keyed by the
					// current time.
					duplicates.deleteFirstFromRealm();
					final History history = realm.createObject(History.class, System.currentTimeMillis());
					history.setTitle(text);
					history.setUrl(engineUrl);

					final RealmResults<History> histories = realm.where(History.class).sort("timeStamp").findAll();
					// Sorted oldest first, so when the count exceeds 999 the oldest entry is
					// removed.
					if (histories.size() > 999) histories.deleteFirstFromRealm();

					realm.commitTransaction();
					realm.close();
				}
			}).start();
		}

		Intent intent;
		String packageName;
		// Known package names are launched directly with the text as query.
		switch (engineUrl) {
			case "com.google.android.apps.maps": //for google maps
				// For package engines the text is encoded into the geo: and market: URIs.
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(text)));
				intent.setClassName(engineUrl, "com.google.android.maps.MapsActivity");
				startActivity(intent);
				finishIfAutoClose();
				return;
			case "com.android.vending": //for google play
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + Uri.encode(text)));
				try {
					startActivity(intent);
					finishIfAutoClose();
				} catch (final ActivityNotFoundException e) {
					Toast.makeText(MainActivity.this, R.string.error_failed_to_launch, Toast.LENGTH_SHORT).show();
				}
				return;
			case "com.evernote": //for evernote
				intent = new Intent();
				intent.setAction("com.evernote.action.SEARCH_NOTES");
				intent.putExtra(SearchManager.QUERY, text);
				startActivity(intent);
				finishIfAutoClose();
				return;
			case "com.google.android.youtube": //for youtube
				intent = new Intent(Intent.ACTION_SEARCH);
				intent.setPackage(engineUrl);
				intent.putExtra(SearchManager.QUERY, text);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finishIfAutoClose();
				return;
		}

		// A "%%%package%%%class" engine splits to an empty first part, the package and the class,
		// e.g. "%%%com.a%%%com.a.Search".
		if (engineUrl.startsWith("%%%")) {
			Intent launchIntent = new Intent(Intent.ACTION_SEARCH);
			packageName = engineUrl.split("%%%")[1];
			String className = engineUrl.split("%%%")[2];
			launchIntent.setClassName(packageName, className);
			launchIntent.putExtra(SearchManager.QUERY, text);
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(launchIntent);
				finishIfAutoClose();
			} catch (final ActivityNotFoundException e) {
				Toast.makeText(MainActivity.this, R.string.error_failed_to_launch, Toast.LENGTH_SHORT).show();
			}
			return;
		}

		String queryUrl = engineUrl;
		String enc = "utf-8";

		// A search_encoding parameter is removed from the URL and sets the charset, e.g.
		// "...?q=%s&search_encoding=Shift_JIS" gives "...?q=%s" and Shift_JIS.
		for (final String param : engineUrl.split("&")) {
			if (param.startsWith("search_encoding")) {
				queryUrl = queryUrl.replace("&" + param, "");
				final int start = param.indexOf("=");
				if (start > 0 && param.length() > start + 1)
					enc = param.substring(start + 1);
			}
		}

		try {
			// An unknown charset throws here, so the search stops with an encoding toast.
			queryUrl = queryUrl.replace("%s", URLEncoder.encode(text, enc));
		} catch (final Exception e) {
			Toast.makeText(MainActivity.this, R.string.error_encoding, Toast.LENGTH_LONG).show();
			return;
		}

		if (!URLUtil.isNetworkUrl(queryUrl))
			queryUrl = "https://" + queryUrl + "/";
		openUrl(queryUrl);
	}

	/**
	 * Shows the icon of the drawer item in the given slot; an item without an icon is drawn by its
	 * command name, and an empty slot other than -1 leaves the button transparent.
	 */
	private void updateMicIcon(final int which) {
		final DrawerItem item = searchEngines.getItem(which);
		if (item != null) {
			final byte[] blob = item.getIcon();
			if (blob.length != 0) {
				micButton.setImageBitmap(BitmapFactory.decodeByteArray(blob, 0, blob.length));
			} else {
				switch (item.getTitle()) {
					case "paste":
						micButton.setThemeIcon(2, R.drawable.ic_action_paste);
						break;
					case "none":
						micButton.setImageResource(android.R.color.transparent);
						break;
					case "voice_input":
					case "voice_search":
						micButton.setIconToMic(prefs.getInt("pref_mic_style", 0));
						break;
				}
			}
		} else if (which == -1) {
			micButton.setIconToMic(prefs.getInt("pref_mic_style", 0));
		} else {
			micButton.setImageResource(android.R.color.transparent);
		}
	}

	private void showKeyboard() {
		if (searchBox != null && searchBox.requestFocus())
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Searches the text with an engine picked in a dialog; with no engines it falls back to the
	 * default web template and default browser.
	 */
	final void chooseSearchEngine(final String text) {
		final SearchEngineDialog dialog = new SearchEngineDialog(MainActivity.this, new SearchEngineCallback(text));
		if (dialog.hasNoEngines()) {
			engineUrl = "https://www.google.com/search?q=%s";
			setBrowserChoice(null);
			performSearch(text);
		} else {
			dialog.show();
		}
	}

	/**
	 * The request code tells onActivityResult whether to search the recognized text or only put it
	 * in the box.
	 */
	private void startVoiceSearch(final boolean performSearch) {
		try {
			final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_now));

			if (performSearch) startActivityForResult(intent, REQUEST_VOICE_RECOGNITION);
			else startActivityForResult(intent, REQUEST_VOICE_RECOGNITION_ONLY);
		} catch (final ActivityNotFoundException e) {
			// Without a speech recognizer, the first installed package of this list is launched
			// instead; if none is installed a toast is shown.
			final String[] voiceHackApps = {"com.microsoft.cortana", "com.hound.android.app"};

			for (final String app : voiceHackApps) {
				final Intent launch = getPackageManager().getLaunchIntentForPackage(app);
				if (launch != null) {
					startActivity(launch);
					finishIfAutoClose();
					return;
				}
			}

			Toast.makeText(MainActivity.this, R.string.error_voice_search, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The drawer item's name is used as the browser choice, and its icon replaces the menu
	 * button's.
	 */
	private void selectEngine(final int position) {
		engineUrl = drawerFragment.getItemUrl(position);
		setBrowserChoice(drawerFragment.getItemName(position));
		menuButton.setImageDrawable(drawerFragment.getItemIcon(position));
	}

	/**
	 * Rebuilds the shown list from the four source lists in preference order; by default the slots
	 * give history, keywords, apps and contacts.
	 */
	private void refreshSuggestionList() {
		suggestions.clear();

		try {
			for (int i = 0; i < 4; i++) {
				// Each of the four slots stores a source index; a repeated index adds that source
				// twice, and a value outside 0 to 3 adds nothing.
				switch (prefs.getInt("pref_suggestion_order" + i, i)) {
					case 0: suggestions.addAll(historySuggestions); break;
					case 1: suggestions.addAll(keywordSuggestions); break;
					case 2: suggestions.addAll(appSuggestions); break;
					case 3: suggestions.addAll(contactSuggestions); break;
				}
			}
		} catch (final ConcurrentModificationException e) {
			e.printStackTrace();
		}

		suggestionAdapter.notifyDataSetChanged();
	}

	/**
	 * Sends an update broadcast to each widget provider class with all of its widget ids.
	 */
	public static void updateSearchWidgets(final Activity activity) {
		final Class[] widgets = new Class[] {SearchWidgetProvider.class,
			SearchWidgetProvider3x1.class, SearchWidgetProvider4x1.class, SearchWidgetProvider5x1.class};

		for (final Class widget : widgets) {
			final int[] ids = AppWidgetManager.getInstance(activity.getApplication())
				.getAppWidgetIds(new ComponentName(activity.getApplication(), widget));
			final Intent intent = new Intent(activity, widget);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
			activity.sendBroadcast(intent);
		}
	}

	/**
	 * Closing by code shows the keyboard here and sets the flags so onDrawerClosed does not show
	 * it again.
	 */
	public void closeDrawer() {
		drawerLayout.closeDrawer(Gravity.START);
		drawerFragment.setSuppressDrawerClose(false);

		showKeyboard();
		suppressDrawerReopen = true;
		restoreKeyboardOnClose = false;
	}

	public DrawerItemRepository getSearchEngines() {
		return searchEngines;
	}

	public void hideKeyboard() {
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
	}

	/**
	 * Picks how to open the URL from browserChoice; "cct" and a null choice with custom tabs
	 * enabled end in openInCustomTab.
	 */
	public void openUrl(final String url) {
		if (browserChoice == null) {
			if (!prefs.getBoolean("pref_enable_chrome_custom_tabs", false)) {
				openInBrowser(url);
				return;
			}
		} else if (browserChoice.equals("ask")) {
			// Lists every activity that can view the URL and launches the picked one by component.
			final List<NavigationDrawerFragment.NavItem> items = new ArrayList<>();
			final PackageManager manager = getPackageManager();
			final List<ResolveInfo> resolved = manager.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 0);

			for (int i = 0; i < resolved.size(); i++) {
				final ResolveInfo app = resolved.get(i);
				items.add(new NavigationDrawerFragment.NavItem(MainActivity.this, app.loadLabel(manager).toString(), app.loadIcon(manager)));
			}

			final NavigationDrawerFragment.NavItemAdapter adapter = new NavigationDrawerFragment.NavItemAdapter(this, android.R.layout.select_dialog_item, android.R.id.text1, items);
			new AlertDialog.Builder(this).setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					try {
						final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						browserIntent.setComponent(new ComponentName(resolved.get(which).activityInfo.packageName, resolved.get(which).activityInfo.name));
						startActivity(browserIntent);
						finishIfAutoClose();
					} catch (final ActivityNotFoundException e) {
						Toast.makeText(MainActivity.this, R.string.error_browser, Toast.LENGTH_LONG).show();
					}

					dialog.dismiss();
				}
			}).show();
			return;
		} else if (!browserChoice.equals("cct")) {
			try {
				// The choice must hold a package and an activity class separated by "%%%".
				final String[] choices = browserChoice.split("%%%");
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.setComponent(new ComponentName(choices[0], choices[1])));
				finishIfAutoClose();
			} catch (final ActivityNotFoundException e) {
				Toast.makeText(MainActivity.this, R.string.error_browser, Toast.LENGTH_LONG).show();
			}

			return;
		}

		openInCustomTab(url);
	}

	/**
	 * With zero contacts the contacts permission is no longer requested and the loader adds
	 * nothing.
	 */
	void clearContactLimit() {
		maxContacts = 0;
	}

	void showContactsPermissionDenied() {
		Toast.makeText(MainActivity.this, R.string.contacts_permission_denied, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Posted to the UI thread because handleIntent calls it from a worker thread; the soft input
	 * is hidden while the drawer is open.
	 */
	public void openDrawer() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				drawerLayout.openDrawer(Gravity.START);
				drawerFragment.setSuppressDrawerClose(true);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		});
	}

	/**
	 * The current text is passed in the args, because onCreateLoader builds the selection from it.
	 */
	void restartContactsLoader() {
		final Bundle args = new Bundle();
		args.putString("QUERY", query);
		LoaderManager.getInstance(this).restartLoader(0, args, contactsCallbacks);
	}

	/**
	 * Runs a drawer command on the current text; names not listed here are "package/activity"
	 * share targets.
	 */
	@Override
	public void onItemOpened(final String command) {
		switch (command) {
			case "none":
				return;
			case "quotes":
				// An empty box gets a pair of quotes with the caret between them.
				if (query.isEmpty()) {
					searchBox.setText("\"\"");
					searchBox.setSelection(1);
				} else {
					// Each word is wrapped in quotes and doubled quotes collapse, e.g. a "b"
					// becomes "a" "b" rather than adding more quotes.
					final String quoted = query.replaceAll("(\\S+)", "\"$1\"").replaceAll("\"\"", "\"");
					searchBox.setText(quoted);
					searchBox.setSelection(quoted.length());
				}

				return;
			case "voice_input":
				startVoiceSearch(false);
				return;
			case "voice_search":
				startVoiceSearch(true);
				return;
			case "paste":
				pasteFromClipboard();
				return;
			case "copy":
				if (!query.isEmpty()) {
					final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					final ClipData clip = ClipData.newPlainText("query", query);
					clipboard.setPrimaryClip(clip);
					Toast.makeText(this, query, Toast.LENGTH_SHORT).show();
				}

				return;
			case "cut":
				if (!query.isEmpty()) {
					final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					final ClipData clip = ClipData.newPlainText("query", query);
					clipboard.setPrimaryClip(clip);
					Toast.makeText(this, query, Toast.LENGTH_SHORT).show();
					searchBox.setText("");
				}

				return;
			case "share":
				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, query);
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.dialog_add_action_share_to)));
				if (prefs.getBoolean("pref_auto_close", true))
					finish();
				return;
		}

		// The command must contain a slash, e.g. "com.a/com.a.Share"; the activity receives the
		// text as a send intent.
		final String[] packageAndActivity = command.split("/");
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setClassName(packageAndActivity[0], packageAndActivity[1]);
		intent.putExtra(Intent.EXTRA_TEXT, query);
		startActivity(intent);
		hideKeyboard();
	}

	/**
	 * Only an edit to the selected engine needs to reload its URL, browser choice and icon.
	 */
	@Override
	public void onItemEdited(final int position) {
		if (position == drawerFragment.getSelectedPosition()) {
			selectEngine(position);
		}
	}

	public void setBrowserChoice(final String browser) {
		browserChoice = browser;
	}

	@Override
	public void onCommandExecuted() {
		searchBox.setText("");
	}

	@Override
	public void onItemSelected(final int position) {
		// Position -5 resets to the default web template and default browser without starting a
		// search.
		if (position == -5) {
			menuButton.setImageResource(R.drawable.ic_launcher_google_search);
			engineUrl = "https://www.google.com/search?q=%s";
			setBrowserChoice(null);
			return;
		}

		selectEngine(position);
		// With instant search the text is searched at once with the new engine, and suggestions
		// are not reloaded.
		if (prefs.getBoolean("pref_instant_search", false)) {
			performSearch(query);
			return;
		}

		showKeyboard();

		// Suggestions are reloaded for the new engine because keywords and linked history depend
		// on engineUrl.
		if (query.isEmpty()) {
			keywordSuggestions.clear();
			appSuggestions.clear();
			historySuggestions.clear();
			contactSuggestions.clear();
			suggestions.clear();
			suggestionAdapter.notifyDataSetChanged();
		} else {
			loadKeywordSuggestions();
			updateAppQuery();
			updateHistoryQuery();
		}
	}

	void runCommand(final Command command) {
		command.retryPermissionRequest();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (resultCode != RESULT_OK) return;

		switch (requestCode) {
			case REQUEST_VOICE_RECOGNITION:
				final ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// Setting the box text runs afterTextChanged first, so query already holds the
				// recognized text when performSearch reads it.
				searchBox.setText(results.get(0));
				searchBox.setSelection(searchBox.getText().length());
				performSearch(query);
				break;
			case REQUEST_VOICE_RECOGNITION_ONLY:
				final ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				searchBox.setText(matches.get(0));
				searchBox.setSelection(searchBox.getText().length());
				showKeyboard();
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back first ends drawer editing, then leaves the activity after a code-driven drawer
		// change, then closes an open drawer; otherwise default handling applies.
		if (drawerFragment.isAdapterEditing()) {
			drawerFragment.setSearchBoxPressed(false);
			return;
		} else if (suppressDrawerReopen) {
			super.onBackPressed();
			return;
		} else if (drawerFragment.isSuppressDrawerClose()) {
			drawerLayout.closeDrawer(Gravity.START);
			showKeyboard();
			suppressDrawerReopen = true;
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The theme is set before setContentView so the inflated views use it; a theme value
		// outside 0 to 2 keeps the manifest theme.
		final int searchBarTheme = prefs.getInt("pref_search_bar_theme", 0);
		if (prefs.getBoolean("pref_transparent", true)) {
			switch (searchBarTheme) {
				case 0: setTheme(R.style.MainTheme_Light_Transparent); break;
				case 1: setTheme(R.style.MainTheme_Dark_Transparent); break;
				case 2: setTheme(R.style.MainTheme_Black_Transparent); break;
			}
		} else {
			switch (searchBarTheme) {
				case 0: setTheme(R.style.MainTheme_Light); break;
				case 1: setTheme(R.style.MainTheme_Dark); break;
				case 2: setTheme(R.style.MainTheme_Black); break;
			}
		}

		searchEngines = new DrawerItemRepository(this);
		setContentView(R.layout.activity_main);
		menuButton = findViewById(R.id.menu_button);
		searchBox = findViewById(R.id.search);
		final ListView resultsBox = findViewById(R.id.results);
		micButton = findViewById(R.id.mic);
		drawerLayout = findViewById(R.id.drawer_layout);
		
		drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		drawerFragment.attachDrawer(R.id.navigation_drawer, drawerLayout);
		engineUrl = "https://www.google.com/search?q=%s";

		suggestions = new LinkedList<>();
		keywordSuggestions = new LinkedList<>();
		historySuggestions = new LinkedList<>();
		appSuggestions = new LinkedList<>();
		contactSuggestions = new LinkedList<>();
		space = findViewById(R.id.space);

		space.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View view, final MotionEvent event) {
				// A press more than 20dp from the left edge of the empty area closes the activity;
				// other touches are consumed.
				if (event.getAction() == MotionEvent.ACTION_DOWN && event.getX() > AppUtils.dpToPx(MainActivity.this, 20)) {
					finish();
					return false;
				} else {
					return true;
				}
			}
		});

		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(final View drawerView, final float slideOffset) {
			}

			@Override
			public void onDrawerOpened(final View drawerView) {
				drawerFragment.setSuppressDrawerClose(true);
				hideKeyboard();
			}

			@Override
			public void onDrawerClosed(final View drawerView) {
				drawerFragment.setSuppressDrawerClose(false);
				// The keyboard is shown when the user closed the drawer, or when handleIntent
				// asked for it; both flags are then reset.
				if (!suppressDrawerReopen || restoreKeyboardOnClose) {
					showKeyboard();
					restoreKeyboardOnClose = false;
				}

				suppressDrawerReopen = false;
				if (drawerFragment.isAdapterEditing()) drawerFragment.setSearchBoxPressed(false);
			}

			@Override
			public void onDrawerStateChanged(final int newState) {
			}
		});

		// The button toggles the drawer; opening it this way clears suppressDrawerReopen so its
		// close brings back the keyboard.
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (drawerFragment.isSuppressDrawerClose()) {
					closeDrawer();
				} else {
					drawerLayout.openDrawer(Gravity.START);
					drawerFragment.setSuppressDrawerClose(true);
					hideKeyboard();
					suppressDrawerReopen = false;
				}
			}
		});

		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch(query);
					return true;
				} else {
					return false;
				}
			}
		});

		searchBox.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
				// Enter on an empty box is not consumed, so the key passes through. A press sends a
				// key-down and a key-up; both are consumed, and only the key-down searches.
				if (keyCode == KeyEvent.KEYCODE_ENTER && !query.isEmpty()) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						performSearch(query);
					}
					return true;
				} else {
					return false;
				}
			}
		});

		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
				if (s.length() == 0 && after > 0) {
					micButton.applyDefaultIcon();
				}
			}
			
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				final String newQuery = s.toString();
				// The watcher also fires when text is set to the same value, so unchanged text
				// starts no new queries.
				if (newQuery.equals(query)) return;
				query = newQuery;

				// An emptied box keeps only history, which the history query shows for empty text;
				// the other sources are cleared.
				if (s.length() == 0) {
					updateMicIcon(-1);
					keywordSuggestions.clear();
					appSuggestions.clear();
					contactSuggestions.clear();
					updateHistoryQuery();
				} else {
					updateAppQuery();
					updateHistoryQuery();
					requestContactsPermission();

					// The keyword fetch and the drawer command check run on a worker thread, off
					// the text-change callback.
					new Thread(new Runnable() {
						@Override
						public void run() {
							loadKeywordSuggestions();
							drawerFragment.executeCommand(query);
						}
					}).start();
					
					// Typing while the drawer is open closes it, so the suggestions under it can
					// be seen.
					if (drawerFragment.isSuppressDrawerClose()) closeDrawer();
				}
			}
		});

		// Posted so the keyboard is requested after the box has been laid out.
		searchBox.post(new Runnable() {
			@Override
			public void run() {
				showKeyboard();
			}
		});

		micButton.setActionListener(new QuickActionButton.ActionListener() {

			@Override
			public void onLongPressed() {
				openSearchEngine(-2);
			}

			@Override
			public void onStateChanged(int state) {
				// Preview states 1 and 2 show the icons of slots -4 and -3, and state 0 restores the
				// mic or clear icon.
				switch (state) {
					case 0: restoreMicIcon(); return;
					case 1: updateMicIcon(-4); return;
					case 2: updateMicIcon(-3); return;
				}
			}

			@Override
			public void onReleased(int state) {
				restoreMicIcon();
				switch (state) {
					case 1: openSearchEngine(-4); return;
					case 2: openSearchEngine(-3); return;
					// State 16 clears a non-empty box, or runs slot -1 when the box is empty.
					case 16:
						if (!query.isEmpty()) {
							searchBox.setText("");
						} else {
							openSearchEngine(-1);
						}
				}
			}
		});

		// The intent is handled before the adapter is created, but its view changes are posted to
		// the UI thread and run later.
		handleIntent(getIntent());

		suggestionAdapter = new SearchSuggestionAdapter(this, MainActivity.this, R.layout.search_option, suggestions);
		resultsBox.setAdapter(suggestionAdapter);
	}

	@Override
	public void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.none, R.anim.none);

		if (drawerFragment.isAdapterEditing()) {
			drawerFragment.setSearchBoxPressed(false);
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		ContactsPermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	@Override
	protected void onStart() {
		super.onStart();
		final boolean animate = prefs.getBoolean("pref_animation", true);
		overridePendingTransition(R.anim.none, R.anim.none);

		if (animate) {
			findViewById(R.id.search_layout).startAnimation(AnimationUtils.loadAnimation(this, R.anim.open));
			findViewById(R.id.results).startAnimation(AnimationUtils.loadAnimation(this, R.anim.open_results));

			final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.setCustomAnimations(R.anim.open_drawer, 0);
			transaction.hide(drawerFragment);
			transaction.show(drawerFragment);
			transaction.commit();
		}

		restoreMicIcon();

		if (prefs.getBoolean("pref_dim_background", true)) {
			final ColorDrawable[] colors = {new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(Color.parseColor("#44000000"))};
			final TransitionDrawable trans = new TransitionDrawable(colors);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) space.setBackgroundDrawable(trans);
			else space.setBackground(trans);

			if (animate) trans.startTransition(300);
			else trans.startTransition(0);
		} else {
			space.setBackgroundColor(Color.TRANSPARENT);
		}

		// Limits and match options are read on each start, so changed preferences apply on return;
		// they are used by the query methods and listeners.
		maxKeywords = prefs.getInt("pref_max_keywords_suggestions", 5);
		maxHistory = prefs.getInt("pref_max_search_history", 5);
		linkHistoryToEngine = prefs.getBoolean("pref_link_history_to_engine", true);
		partialMatch = prefs.getBoolean("pref_partial_match", false);

		maxApps = prefs.getInt("pref_max_apps", 3);
		// Reopens the Realm that onStop closed, before any query or history refresh uses it.
		realm = AppUtils.getRealm(this);
		indexLaunchableApps();

		appResultsListener = new AppResultsChangeListener();
		historyResultsListener = new HistoryResultsChangeListener();

		if (prefs.getBoolean("pref_startup_show_history", false)) refreshHistoryList();

		boolean contactsCompanionInstalled;
		try {
			// The contacts source is enabled only when the companion package is installed with a
			// version code above 4; otherwise no loader callbacks exist and
			// requestContactsPermission does nothing.
			contactsCompanionInstalled = getPackageManager().getPackageInfo("com.mibeza.search.contacts", 0).versionCode > 4;
		} catch (final PackageManager.NameNotFoundException e) {
			contactsCompanionInstalled = false;
		}

		if (contactsCompanionInstalled) {
			maxContacts = prefs.getInt("pref_max_contacts", 3);
			contactsCallbacks = new ContactsLoaderCallbacks();
		}
	}

	@Override
	public void onStop() {
		// Listeners are removed before the Realm is closed, so no change callback reaches a closed
		// instance.
		if (appResults != null && appResults.isValid())
			appResults.removeAllChangeListeners();
		if (historyResults != null && historyResults.isValid())
			historyResults.removeAllChangeListeners();

		if (realm != null && !realm.isClosed())
			realm.close();

		super.onStop();
	}

	/**
	 * Re-runs every source for the current text; with an empty box only history is queried and the
	 * other lists are cleared.
	 */
	public void refreshHistoryList() {
		if (query.isEmpty()) {
			keywordSuggestions.clear();
			appSuggestions.clear();
			contactSuggestions.clear();
		} else {
			loadKeywordSuggestions();
			updateAppQuery();
			requestContactsPermission();
		}

		updateHistoryQuery();
	}
}
