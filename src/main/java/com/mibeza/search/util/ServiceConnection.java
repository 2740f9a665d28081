/*
 * Adapts the Custom Tabs service binding to ServiceConnectionCallback. The framework calls this
 * connection when the browser's service binds or drops, and each event is passed on only while the
 * callback object is still reachable from elsewhere.
 */
package com.mibeza.search.util;

import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;

/**
 * Forwards the Custom Tabs service connection to a callback, held weakly so that the connection
 * does not keep a finished activity alive.
 */
public class ServiceConnection extends CustomTabsServiceConnection {

  private final WeakReference<ServiceConnectionCallback> callback;

  public ServiceConnection(ServiceConnectionCallback callback) {
    this.callback = new WeakReference<>(callback);
  }

  @Override
  public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
    // Once the callback has been collected, the event is dropped silently, so the client is
    // neither used nor kept.
    ServiceConnectionCallback target = callback.get();
    if (target != null) target.onServiceConnected(client);
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    ServiceConnectionCallback target = callback.get();
    if (target != null) target.onServiceDisconnected();
  }
}
