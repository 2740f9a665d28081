/*
 * Keeps a Realm store of Favicon records for launchable apps in step with package broadcasts: each
 * record takes the package name as its title, the app label as its url and a PNG of the icon
 * scaled to 48 dp as its image. An added package either triggers a full rescan of launcher
 * activities or stores only that package. A replacement of this app re-posts its notifications and
 * may rescan. A removal that is not part of a replace deletes the matching record.
 */
package com.mibeza.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import app.storage.AppUtils;
import app.storage.Favicon;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class AppInstallReceiver extends BroadcastReceiver {

    /**
     * Finds every activity that answers MAIN in the LAUNCHER category and writes one Favicon per
     * result inside a single transaction, so the rescan commits as a whole. copyToRealmOrUpdate
     * replaces a stored object with the same primary key instead of adding a second one.
     */
    private void saveLauncherApps(Realm realm, PackageManager pm, int size) {
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = pm.queryIntentActivities(launcherIntent, 0);

        realm.beginTransaction();

        for (ResolveInfo app : apps) {
            Favicon favicon = new Favicon();
            favicon.setTitle(app.activityInfo.applicationInfo.packageName);
            favicon.setUrl(app.loadLabel(pm).toString());

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect; size is the edge
            // length in pixels that the caller got from dpToPx.
            NavigationDrawerFragment.scaleDrawableToBitmap(app.loadIcon(pm), size).compress(Bitmap.CompressFormat.PNG, 100, stream);
            favicon.setImage(stream.toByteArray());
            realm.copyToRealmOrUpdate(favicon);
        }

        realm.commitTransaction();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A package broadcast carries a package:<name> URI, so the scheme-specific part is the
        // bare package name.
        final String packageName = intent.getData().getSchemeSpecificPart();
        PackageManager pm = context.getPackageManager();

        Realm realm;
        String action = intent.getAction();
        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                int iconSize = AppUtils.dpToPx(context, 48);
                realm = AppUtils.getRealm(context);

                // An empty store means no scan has run yet, so the first ADDED event fills in
                // every launcher app, the new one included.
                if (realm.where(Favicon.class).findFirst() == null) {
                    saveLauncherApps(realm, pm, iconSize);
                } else if (packageName.equals("com.mibeza.search")) {
                    try {
                        // When this app's own package is added, a rescan runs only if its
                        // installed version code is 17; otherwise nothing is written.
                        if (context.getPackageManager().getPackageInfo("com.mibeza.search", 0).versionCode == 17) {
                            saveLauncherApps(realm, pm, iconSize);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        realm.close();
                        e.printStackTrace();
                    }
                } else {
                    ApplicationInfo info = null;
                    try {
                        // This throws if the package is gone by the time the broadcast is handled;
                        // info then stays null and nothing is stored.
                        info = pm.getApplicationInfo(packageName, 0);
                    } catch (PackageManager.NameNotFoundException ignore) {}

                    if (info != null) {
                        Favicon favicon = new Favicon();
                        favicon.setTitle(packageName);
                        favicon.setUrl(info.loadLabel(pm).toString());

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        NavigationDrawerFragment.scaleDrawableToBitmap(info.loadIcon(pm), iconSize).compress(Bitmap.CompressFormat.PNG, 100, stream);
                        favicon.setImage(stream.toByteArray());

                        // The icon is encoded before the transaction opens, so the transaction
                        // covers only the single write.
                        realm.beginTransaction();
                        realm.copyToRealmOrUpdate(favicon);
                        realm.commitTransaction();
                    }
                }
                realm.close();
                break;

            case Intent.ACTION_PACKAGE_REPLACED:
                // This app itself was updated
                if (packageName.equals("com.mibeza.search")) {
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // The default of false means an unset preference keeps notifications off after
                    // an update.
                    if (sharedPrefs.getBoolean("pref_enable_notification", false)) {
                        BootReceiver.showNotifications(context);
                    }

                    try {
                        int version = context.getPackageManager().getPackageInfo("com.mibeza.search", 0).versionCode;
                        if (version == 17) {
                            realm = AppUtils.getRealm(context);
                            saveLauncherApps(realm, pm, AppUtils.dpToPx(context, 48));
                            realm.close();
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case Intent.ACTION_PACKAGE_REMOVED:
                // During an update Android sends REMOVED with EXTRA_REPLACING set before the
                // package comes back, so returning here keeps its record.
                if (intent.getExtras().getBoolean(Intent.EXTRA_REPLACING)) {
                    return;
                }

                realm = AppUtils.getRealm(context);

                realm.beginTransaction();
                // Only the first record with this title is deleted; with no match,
                // deleteFirstFromRealm changes nothing.
                realm.where(Favicon.class).equalTo("title", packageName).findAll().deleteFirstFromRealm();
                realm.commitTransaction();
                realm.close();
                break;
        }
    }
}
