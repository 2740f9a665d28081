/*
 * Opens the URL from its launching intent in a Custom Tab and then finishes, showing no content of
 * its own. onCreate applies the chosen theme, keeps the URL and binds to the Custom Tabs provider
 * found by CustomTabsHelper. Once connected, onServiceConnected warms the provider up, creates a
 * session and launches the tab in a fresh task, with a toolbar colored from the theme. If no
 * provider is found or binding fails, a toast is shown and the activity finishes; onDestroy
 * unbinds any connection still held.
 */
package com.mibeza.search;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.mibeza.search.util.CustomTabsHelper;
import com.mibeza.search.util.ServiceConnection;
import com.mibeza.search.util.ServiceConnectionCallback;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import app.storage.AttrIds;

public class CustomTabActivity extends AppCompatActivity
  implements ServiceConnectionCallback {

  private CustomTabsSession session;
  private CustomTabsClient client;
  private CustomTabsServiceConnection connection;
  private String url;

  /**
   * A session is created only on first use and is dropped whenever no client is connected.
   */
  public void updateSession() {
    if (client == null) {
      session = null;
    } else if (session == null) {
      session = client.newSession(null);
    }
  }

  public void unbind() {
    // A null connection returns early, so a second call or a failed bind does nothing.
    if (connection == null) return;
    unbindService(connection);
    client = null;
    session = null;
    connection = null;
  }

  @Override
  public void onServiceConnected(CustomTabsClient client) {
    this.client = client;
    this.client.warmup(0L);

    if (url != null) {
      TypedArray array = obtainStyledAttributes(AttrIds.secondaryAttrs);
      // Index 10 of AttrIds.secondaryAttrs is read with 0xFFFFFF as the fallback; the array is
      // recycled right away because styled attribute arrays are pooled.
      int color = array.getColor(10, 0xFFFFFF);
      array.recycle();

      updateSession();

      CustomTabsIntent intent = new CustomTabsIntent.Builder(session)
        .setShowTitle(true)
        .setToolbarColor(color)
        .build();
      // NEW_TASK together with CLEAR_TASK opens the tab in a task with no other activities, and
      // finish then removes this activity.
      intent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
      intent.launchUrl(this, Uri.parse(url));
      finish();
    }
  }

  @Override
  public void onServiceDisconnected() {
    client = null;
    session = null;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // With no data URI there is no URL to open.
    if (getIntent() == null || getIntent().getData() == null) {
      finish();
      return;
    }

    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    int theme = sharedPrefs.getInt("pref_search_bar_theme", 0);
    // Theme values other than 0, 1 or 2 leave the theme from the manifest in place.
    switch (theme) {
      case 0:
        setTheme(R.style.MainTheme_Light);
        break;

      case 1:
        setTheme(R.style.MainTheme_Dark);
        break;

      case 2:
        setTheme(R.style.MainTheme_Black);
        break;
    }

    url = getIntent().getDataString();

    String packageName = CustomTabsHelper.findCustomTabsPackage(this);
    if (packageName == null) {
      Toast.makeText(this, R.string.error_chrome_custom_tabs, Toast.LENGTH_LONG)
        .show();
      finish();
      return;
    }

    connection = new ServiceConnection(CustomTabActivity.this);
    // When binding fails, onServiceConnected never runs, so without this branch the activity would
    // stay open and show nothing.
    if (!CustomTabsClient.bindCustomTabsService(this, packageName, connection)) {
      // Nothing was bound, so there is nothing to unbind.
      connection = null;
      Toast.makeText(this, R.string.error_chrome_custom_tabs, Toast.LENGTH_LONG)
        .show();
      finish();
    }
  }

  @Override
  protected void onDestroy() {
    unbind();
    super.onDestroy();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Turning off the enter animation keeps this short-lived activity from showing on screen.
    overridePendingTransition(R.anim.none, R.anim.none);
  }
}
