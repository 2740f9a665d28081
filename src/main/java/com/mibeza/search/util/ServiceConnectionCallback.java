/*
 * Receiver of ServiceConnection's two events, reached only while the implementer is still strongly
 * held.
 */
package com.mibeza.search.util;

import androidx.browser.customtabs.CustomTabsClient;

/**
 * Told by ServiceConnection when the Custom Tabs service connects or goes away.
 */
public interface ServiceConnectionCallback {

  void onServiceConnected(CustomTabsClient client);

  void onServiceDisconnected();
}
