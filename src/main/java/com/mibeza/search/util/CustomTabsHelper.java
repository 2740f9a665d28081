/*
 * Chooses the browser that a custom tab opens in by asking PackageManager three things. First,
 * which activity resolves a plain web link by default. Second, which packages handle http and
 * https links. Third, which of those also answer the Custom Tabs connection action. A null return
 * is the case that the tests see end in a toast and a finished CustomTabActivity.
 */
package com.mibeza.search.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsService;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Picks the browser that CustomTabActivity binds to.
 */
public final class CustomTabsHelper {

  private CustomTabsHelper() {
  }

  /**
   * Returns the package of an installed browser (a handler of http and https links) that also
   * offers the Custom Tabs service. The default browser wins when it offers it; otherwise the
   * first one found. Null when no browser offers it.
   */
  public static String findCustomTabsPackage(Context context) {
    PackageManager pm = context.getPackageManager();
    Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
    ResolveInfo defaultInfo = pm.resolveActivity(web, 0);
    // Without any match there is no default package, and every qualifying browser then falls to
    // the first-found rule.
    String defaultPackage = defaultInfo == null ? null : defaultInfo.activityInfo.packageName;

    // The LinkedHashSet drops a browser listed for both schemes and keeps discovery order, which
    // decides the fallback when the default browser lacks the service.
    Set<String> browsers = new LinkedHashSet<>();
    for (String scheme : new String[] {"http", "https"}) {
      web.setData(Uri.parse(scheme + "://www.example.com"));
      for (ResolveInfo info : pm.queryIntentActivities(web, 0)) {
        browsers.add(info.activityInfo.packageName);
      }
    }

    String found = null;
    for (String browser : browsers) {
      Intent service = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(browser);
      if (pm.resolveService(service, 0) == null) continue;
      if (browser.equals(defaultPackage)) return browser;
      // Remembers the first browser that has the service but keeps scanning, because the default
      // browser may come later in the set.
      if (found == null) found = browser;
    }
    return found;
  }
}
