/*
 * Hosts the app's settings: a header list opens one of seven preference fragments, which read and
 * write the default shared preferences or the Realm database and report back to the launching
 * screen through setResult extras such as themeChanged and purchased. The activity owns a billing
 * client that checks on creation whether the premium in-app item is owned, shows a banner ad only
 * when it is not, and runs the purchase and acknowledgement flow the About screen starts. The
 * widgetChanged flag is shared state: fragments and the preference listener set it, and onPause
 * refreshes the home-screen widgets from it.
 */
package com.mibeza.search;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

import billing.AcknowledgeListener;
import billing.AcknowledgeParams;

import app.storage.AppUtils;
import app.storage.DelegatePreferenceActivity;
import app.storage.DrawerItem;
import app.storage.Favicon;
import app.storage.History;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens to the default shared preferences only between onResume and onPause, so changes made
 * while the screen is paused never reach onSharedPreferenceChanged.
 */
public class SettingsActivity extends DelegatePreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Built in onCreate and ended in onDestroy; every purchase query, launch and acknowledgement
     * goes through this one client, so it must not be used before onCreate or after onDestroy.
     */
    private BillingClient billingClient;
    /**
     * upgraded starts false and becomes true only when a premium purchase is found or completed;
     * AboutSettingsFragment reads it directly. widgetChanged is set by fragments and the
     * preference listener and read in onPause to refresh widgets.
     */
    private boolean upgraded = false, widgetChanged;
    /**
     * Stays null until the first time the banner is shown; a null value means no ad view has been
     * added to the layout yet.
     */
    private AdView adView;

    /**
     * Connects the billing client, lists owned in-app purchases, sets upgraded if the premium item
     * is among them and then posts the ad visibility once. The result arrives asynchronously, so
     * the banner appears or stays away only after the query completes.
     */
    private void checkExistingPurchases() {
        billingClient.startConnection(new AcknowledgeListener() {
            private void onPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                // Only a zero response code counts as success; any other code skips the scan and
                // leaves upgraded as it was. A purchase matches when its SKU list contains
                // premium, so a purchase covering several SKUs still counts.
                if (result.getResponseCode() == 0) {
                    // Search for the one-time in-app purchase of the premium SKU of the app
                    for (Purchase purchase : purchases) {
                        if (purchase.getSkus().contains("premium")) {
                            upgraded = true;
                            break;
                        }
                    }
                }

                // Runs on success and failure alike, passing upgraded as the gone flag: false
                // builds and shows the banner, true hides it. The call is posted to the UI thread
                // because view work must not run on the thread that delivers the billing callback.
                postAdVisibility(upgraded);
            }

            // Connection set up; look up the owned in-app purchases
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // A failed setup never queries purchases, so upgraded keeps its current value and
                // an unupgraded user still gets the banner.
                if (result.getResponseCode() == 0) {
                    billingClient.queryPurchasesAsync("inapp", (result1, purchases) -> onPurchasesResponse(result1, purchases));
                } else {
                    postAdVisibility(upgraded);
                }
            }

            // Nothing happens on disconnect; the connection is not re-established here, so later
            // billing calls rely on the connection made in checkExistingPurchases.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Called from AboutSettingsFragment when the upgrade row is tapped. It only asks for the
     * product details of the premium in-app item; the purchase screen is opened later in
     * onSkuDetailsResponse, and its outcome reaches onPurchasesUpdated through the listener given
     * to the builder in onCreate.
     */
    public void launchUpgradeFlow() {
        final List<String> skuList = new ArrayList<>();
        skuList.add("premium");

        SkuDetailsParams.Builder params =
                SkuDetailsParams.newBuilder();
        params.setSkusList(skuList)
                .setType("inapp");
        billingClient.querySkuDetailsAsync(params.build(),
                (result, skuDetailsList) -> onSkuDetailsResponse(result, skuDetailsList));
    }

    /**
     * The response code is not checked; a null list, or a list without the premium entry, ends
     * here with no purchase screen and no message. The first matching entry launches the billing
     * flow and the method returns so only one flow starts.
     */
    private void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
        if (skuDetailsList != null) {
            for (SkuDetails sku : skuDetailsList) {
                if (sku.getSku().equals("premium")) {
                    BillingFlowParams.Builder builder =
                            BillingFlowParams.newBuilder();
                    builder.setSkuDetails(sku);

                    billingClient.launchBillingFlow(SettingsActivity.this, builder.build());
                    return;
                }
            }
        }
    }

    /**
     * Billing callbacks may arrive off the main thread, and showUpgradeThanks shows a toast,
     * changes views and leaves the screen, so it is posted with runOnUiThread.
     */
    private void notifyPurchased() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showUpgradeThanks();
            }
        });
    }

    /**
     * Receives the result of acknowledging a new purchase; only a zero code leads to the thanks
     * message, so a failed acknowledgement shows nothing and leaves the banner in place.
     */
    private void onBillingSetup(BillingResult result) {
        if (result.getResponseCode() == 0) {
            notifyPurchased();
        }
    }

    /**
     * Handles every purchase update from the billing flow. A null list, as when the flow ends
     * without purchases, or a non-zero code is ignored. The first premium purchase is acknowledged
     * if it has not been yet, with thanks shown after the acknowledgement succeeds; an already
     * acknowledged one goes straight to the thanks. Later purchases in the list are not looked at.
     */
    private void onPurchasesUpdated(BillingResult result, final List<Purchase> purchases) {
        if (result.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getSkus().contains("premium")) {
                    if (!purchase.isAcknowledged()) {
                        AcknowledgeParams params =
                                AcknowledgeParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        billingClient.acknowledgePurchase(params, result1 -> onBillingSetup(result1)
                        );
                    } else {
                        notifyPurchased();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Posts updateAdVisibility to the UI thread so it can be called from billing callbacks; gone
     * true hides the banner, false creates it if needed.
     */
    public void postAdVisibility(final boolean gone) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateAdVisibility(gone);
            }
        });
    }

    /**
     * The header list can only open fragments whose class names pass this check; a new settings
     * fragment must be added here as well as to the header XML, or opening it throws.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return SuggestionSettingsFragment.class.getName().equals(fragmentName)
                || NotificationSettingsFragment.class.getName().equals(fragmentName)
                || StartupSettingsFragment.class.getName().equals(fragmentName)
                || ActionSettingsFragment.class.getName().equals(fragmentName)
                || DisplaySettingsFragment.class.getName().equals(fragmentName)
                || DataSettingsFragment.class.getName().equals(fragmentName)
                || AboutSettingsFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // Each header in this resource names a fragment class that must also be accepted by
        // isValidFragment.
        loadHeadersFromResource(R.xml.preference_headers, target);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener given here receives every purchase update for this client, including those
        // from launchUpgradeFlow, and forwards them to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
                .setListener(
                        (result, list) -> onPurchasesUpdated(result, list)
                ).enablePendingPurchases().build();
        // Must follow the client's construction; the owned-purchase check completes later, so the
        // banner appears only after it.
        checkExistingPurchases();
    }

    /**
     * The initialization status is not inspected; the ad request in updateAdVisibility is sent
     * right after initialize is called without waiting for this callback.
     */
    private static void onAdsInitialized(InitializationStatus initializationStatus) {
    }

    @SuppressWarnings("deprecation")
    private void updateAdVisibility(final boolean gone) {
        if (gone) {
            if (adView != null) adView.setVisibility(View.GONE);
        } else if (adView == null) {
            // Initializes the mobile ads library before the first ad view is built; its completion
            // is not awaited.
            MobileAds.initialize(this, initializationStatus -> onAdsInitialized(initializationStatus));

            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;

            // The adaptive banner size is asked for in dp, so the pixel width is divided by the
            // density; for example 1080 pixels at density 2.75 gives 392 dp after the int cast
            // drops the fraction.
            int adWidth = (int) (widthPixels / density);
            // Get the adaptive ad size for the current width.
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);

            adView.setAdSize(adSize);
            // Full width and wrapped height as LinearLayout params, because the banner is added to
            // the view three levels above the preference list; that ancestor must be a
            // LinearLayout or the cast in the next statement throws a ClassCastException.
            adView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Find the list container of the preference view
            ((LinearLayout) findViewById(android.R.id.list)
                    .getParent().getParent().getParent()).addView(adView);

            // Create an ad request.
            AdRequest.Builder builder = new AdRequest.Builder();
            // A default request with no extra targeting; loading runs asynchronously and the
            // banner stays empty until an ad arrives.
            AdRequest adRequest = builder.build();

            // Start loading the ad in the background.
            adView.loadAd(adRequest);
        }
    }

    /**
     * Releases the banner and closes the billing connection before the activity is torn down; any
     * billing result that would arrive afterwards has no connection to use.
     */
    @Override
    public void onDestroy() {
        if (adView != null)
            adView.destroy();
        billingClient.endConnection();
        super.onDestroy();
    }

    /**
     * Unregistering here pairs with the registration in onResume. When widgetChanged has been set
     * the widgets are refreshed; the flag is not cleared, so every later pause on this screen
     * refreshes them again.
     */
    @Override
    public void onPause() {
        PreferenceManager.getDefaultSharedPreferences(
                this).unregisterOnSharedPreferenceChangeListener(this);

        if (widgetChanged) {
            MainActivity.updateSearchWidgets(this);
        }

        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Registers after super.onResume so preference changes made while this screen is visible
        // mark themes or widgets as changed.
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(
                this).registerOnSharedPreferenceChangeListener(this);

        if (adView != null) adView.resume();
    }

    /**
     * Theme-related keys set a result the main screen can read; widget-related keys set
     * widgetChanged for onPause. Because pref_widget_style is among them, saving a widget style in
     * DisplaySettingsFragment marks the widgets this way. setResult replaces any earlier result
     * intent, so a later call drops extras an earlier one added.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals("pref_search_bar_theme")
                || key.equals("pref_drawer_theme")
                || key.equals("pref_transparent")
                || key.equals("pref_enable_chrome_custom_tabs")) {
            // Notify the main activity that the theme has been changed.
            setResult(Activity.RESULT_OK, new Intent()
                    .putExtra("themeChanged", true));
        } else if (key.equals("pref_widget_theme")
                || key.equals("pref_widget_style")
                || key.equals("pref_startup_remember_last_selected_item")) {
            widgetChanged = true;
        }
    }

    /**
     * Runs on the UI thread through notifyPurchased. It marks the user as upgraded, hides the
     * banner, returns themeChanged and purchased to the caller and then goes back, which leaves
     * the current fragment or the activity.
     */
    private void showUpgradeThanks() {
        Toast.makeText(this, R.string.thank_you_for_upgrade, Toast.LENGTH_LONG).show();

        upgraded = true;
        // Posted again rather than called directly; on the UI thread this only queues the hide
        // after the current work.
        postAdVisibility(true);

        setResult(Activity.RESULT_OK, new Intent()
                .putExtra("themeChanged", true)
                .putExtra("purchased", true));

        onBackPressed();
    }

    /**
     * Shows the suggestion preferences; one row opens a separate activity instead of changing a
     * value.
     */
    public static class SuggestionSettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_suggest);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Returning true marks the click as handled so the base class does not act on this
            // row.
            if (preference.getKey().equals("pref_suggest_item")) {
                getActivity().startActivity(new Intent(getActivity(), SuggestionSettingsActivity.class));
                return true;
            }

            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

    }

    /**
     * Keeps the notification preferences in step with the shown notifications: toggles and pickers
     * save a value and then post or cancel notifications through BootReceiver.
     */
    public static class NotificationSettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notification);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
            switch (preference.getKey()) {
                // By the time this click handler runs the checkbox has already saved its new
                // state, so reading the preference gives the value just chosen, with false as the
                // default.
                case "pref_enable_notification":
                    boolean enabled = PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .getBoolean("pref_enable_notification", false);

                    if (enabled) {
                        Toast.makeText(getActivity(), R.string.toast_notification_enabled, Toast.LENGTH_SHORT).show();
                        BootReceiver.showNotifications(getActivity());
                    } else {
                        BootReceiver.cancelNotifications(getActivity());
                    }
                    break;
                // Changing the pin option only re-posts the notifications when they are enabled;
                // when disabled there is nothing on screen to update.
                case "pref_notification_pin":
                    boolean notificationsEnabled = PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .getBoolean("pref_enable_notification", false);

                    if (notificationsEnabled) {
                        BootReceiver.showNotifications(getActivity());
                    }
                    break;
                // Lets the user choose how many items to show, from 1 to 50, starting at the
                // stored value or 5 when none is stored.
                case "pref_notification_max":
                    final NumberPicker items = new NumberPicker(getActivity());
                    items.setMinValue(1);
                    items.setMaxValue(50);
                    items.setValue(PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .getInt("pref_notification_max", 5));
                    // Without wrapping, scrolling stops at 1 and 50 instead of jumping from one
                    // end to the other.
                    items.setWrapSelectorWheel(false);
                    items.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    // Keeps the picker's inner text field from taking focus, so the value is
                    // chosen by scrolling rather than by typing.
                    items.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

                    // Set number picker theme
                    for (Field field : NumberPicker.class.getDeclaredFields()) {
                        // Looks up the picker's private divider drawable by name through
                        // reflection; if the field is missing the loop ends with no change, and if
                        // setting it fails the exception is only printed and the default divider
                        // stays.
                        if (field.getName().equals("mSelectionDivider")) {
                            field.setAccessible(true);
                            try {
                                // Color the selection divider
                                field.set(items, new ColorDrawable(0xFF3F51B5));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }

                    LinearLayout itemsLayout = new LinearLayout(getActivity());
                    itemsLayout.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    itemsLayout.setGravity(Gravity.CENTER);
                    itemsLayout.addView(items);

                    // Only the OK button saves; closing the dialog any other way leaves the stored
                    // value and the summary as they were.
                    new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                            .setTitle(R.string.pref_notification_items)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The summary is updated at once, the count is saved
                                            // with apply, and shown notifications are re-posted
                                            // only when notifications are enabled so the new count
                                            // takes effect immediately.
                                            preference.setSummary(items.getValue() + "");
                                            SharedPreferences.Editor editor = PreferenceManager
                                                    .getDefaultSharedPreferences(getActivity()).edit();
                                            editor.putInt("pref_notification_max", items.getValue());
                                            editor.apply();

                                            if (PreferenceManager.getDefaultSharedPreferences(getActivity())
                                                    .getBoolean("pref_enable_notification", false)) {
                                                BootReceiver.showNotifications(getActivity());
                                            }
                                        }
                                    })
                            .setView(itemsLayout)
                            .create().show();
                    break;
                // Same dialog as the item count but for rows, limited to 1 through 5 and
                // defaulting to 1.
                case "pref_notification_rows":
                    final NumberPicker rows = new NumberPicker(getActivity());
                    rows.setMinValue(1);
                    rows.setMaxValue(5);
                    rows.setValue(PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .getInt("pref_notification_rows", 1));
                    rows.setWrapSelectorWheel(false);
                    rows.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    rows.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

                    // Set number picker theme
                    for (Field field : NumberPicker.class.getDeclaredFields()) {
                        if (field.getName().equals("mSelectionDivider")) {
                            field.setAccessible(true);
                            try {
                                // Color the selection divider
                                field.set(rows, new ColorDrawable(0xFF3F51B5));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }

                    LinearLayout rowsLayout = new LinearLayout(getActivity());
                    rowsLayout.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    rowsLayout.setGravity(Gravity.CENTER);
                    rowsLayout.addView(rows);

                    new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                            .setTitle(R.string.pref_notification_rows)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Shows and stores the chosen row count, then re-posts
                                            // enabled notifications so the new layout is visible.
                                            preference.setSummary(rows.getValue() + "");
                                            SharedPreferences.Editor editor = PreferenceManager
                                                    .getDefaultSharedPreferences(getActivity()).edit();
                                            editor.putInt("pref_notification_rows", rows.getValue());
                                            editor.apply();

                                            if (PreferenceManager.getDefaultSharedPreferences(getActivity())
                                                    .getBoolean("pref_enable_notification", false)) {
                                                BootReceiver.showNotifications(getActivity());
                                            }
                                        }
                                    })
                            .setView(rowsLayout)
                            .create().show();
                    break;
            }

            // Runs for every key, including the ones handled above, and returns the base class
            // result.
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        /**
         * Refreshes the two number summaries on every resume; the defaults 5 and 1 match the
         * defaults the pickers start from.
         */
        @Override
        public void onResume() {
            super.onResume();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            findPreference("pref_notification_max").setSummary(prefs.getInt(
                    "pref_notification_max", 5) + "");
            findPreference("pref_notification_rows").setSummary(prefs.getInt(
                    "pref_notification_rows", 1) + "");
        }

    }

    /**
     * Lets the user pick what the drawer does on startup; the choice is stored as an index into
     * the pref_open_drawer_entries array.
     */
    public static class StartupSettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_startup);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
            switch (preference.getKey()) {
                case "pref_open_drawer":
                    final SharedPreferences prefs = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    // The stored value is the position in the entries array, 0 when nothing is
                    // stored, and marks the initially checked row.
                    final int checkedItem = prefs.getInt("pref_open_drawer", 0);
                    final CharSequence[] entries = getResources().getStringArray(R.array.pref_open_drawer_entries);

                    // A single-choice list with no OK button: tapping a row saves it at once,
                    // updates the summary and closes the dialog.
                    new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                            .setTitle(R.string.pref_startup_open_drawer)
                            .setSingleChoiceItems(entries, checkedItem,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putInt("pref_open_drawer", which);
                                            editor.apply();
                                            preference.setSummary(entries[which]);
                                            dialog.dismiss();
                                        }
                                    }
                            )
                            .create().show();
                    break;
            }

            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public void onResume() {
            super.onResume();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The stored index is used directly into this array, so it must stay within the
            // array's length or the summary lookup throws.
            String[] openDrawerOptions = getResources().getStringArray(R.array.pref_open_drawer_entries);
            findPreference("pref_open_drawer").setSummary(openDrawerOptions[prefs.getInt(
                    "pref_open_drawer", 0)]);
        }
    }

    /**
     * Edits the four quick-action slots stored as DrawerItem rows with positions -1 for tap, -2
     * long tap, -3 swipe down and -4 swipe left. Menus, child activities and the app picker dialog
     * all end in saveQuickAction for the slot kept in pendingPosition.
     */
    public static class ActionSettingsFragment extends PreferenceFragment implements
            AppPickerDialog.AppSelectedListener {
        /**
         * Slot being edited, set when a menu opens; results that arrive later through
         * onActivityResult and onAppSelected are saved to this slot.
         */
        private int pendingPosition;

        /**
         * Opens EditActivity with the chosen values, which may all be null for a blank entry.
         * Request code 3 brings the edited values back to onActivityResult, which saves them to
         * pendingPosition.
         */
        private void openEditor(String title, byte[] icon, int type, String url, int position) {
            Intent editor = new Intent(getActivity(), EditActivity.class);
            editor.putExtra("position", position);
            editor.putExtra("name", title);
            editor.putExtra("icon", icon);
            editor.putExtra("type", type);
            editor.putExtra("url", url);
            // Edit search, app, and action by returning the result
            startActivityForResult(editor, 3);
        }

        /**
         * Menu for the long-tap and swipe slots. Dialog positions must match the order items are
         * added: search, app, shortcut, bookmark, action and none.
         */
        private void showActionTypeMenu(final int position) {
            pendingPosition = position;

            // Show action type dialog.
            final List<NavigationDrawerFragment.NavItem> items = new ArrayList<NavigationDrawerFragment.NavItem>();
            items.add(new NavigationDrawerFragment.NavItem(getActivity(),
                    R.string.dialog_add_search, R.drawable.ic_add_search));
            items.add(new NavigationDrawerFragment.NavItem(getActivity(),
                    R.string.dialog_add_app, R.drawable.ic_add_apps));
            items.add(new NavigationDrawerFragment.NavItem(getActivity(),
                    R.string.dialog_add_shortcut, R.drawable.ic_add_shortcut));
            items.add(new NavigationDrawerFragment.NavItem(getActivity(),
                    R.string.dialog_add_bookmark, R.drawable.ic_add_bookmark));
            items.add(new NavigationDrawerFragment.NavItem(getActivity(),
                    R.string.dialog_add_action, R.drawable.ic_add_action));
            items.add(new NavigationDrawerFragment.NavItem(getActivity(),
                    R.string.dialog_add_action_none, R.drawable.ic_delete));
            NavigationDrawerFragment.NavItemAdapter adapter =
                    new NavigationDrawerFragment.NavItemAdapter(getActivity(), android.R.layout.select_dialog_item,
                            android.R.id.text1, items);
            new AlertDialog.Builder(getActivity())
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            switch (which) {
                                case 0: // Search
                                    // Web search goes to the list of search apps, which ends in
                                    // the editor with type 0.
                                    showAppPicker(position);
                                    break;
                                case 1: // App
                                    // The app picker reports through onAppSelected, which uses
                                    // pendingPosition set at the start of this method.
                                    new AppPickerDialog(getActivity(), ActionSettingsFragment.this).show();
                                    break;
                                case 2: // Shortcut
                                    // Two steps: request 1 lets the user choose an activity that
                                    // can create a shortcut, and onActivityResult then starts that
                                    // activity with request 2 to receive the shortcut itself.
                                    Intent shortcut = new Intent(Intent.ACTION_PICK_ACTIVITY);
                                    shortcut.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
                                    shortcut.putExtra(Intent.EXTRA_TITLE, getResources().getString(
                                            R.string.choose_shortcut));
                                    startActivityForResult(shortcut, 1);
                                    break;
                                case 3: // Bookmark
                                    // A bookmark starts in the editor with no name, icon or URL
                                    // and type 3.
                                    openEditor(null, null, 3, null, position);
                                    break;
                                case 4: // Action
                                    // Sub-menu of built-in actions; positions are copy, paste,
                                    // cut, quotes, share, share to, voice search and voice input,
                                    // and the switch below relies on that order.
                                    final List<NavigationDrawerFragment.NavItem> actions = new ArrayList<NavigationDrawerFragment.NavItem>();
                                    actions.add(new NavigationDrawerFragment.NavItem(getActivity(),
                                            R.string.dialog_add_action_copy, R.drawable.ic_copy));
                                    actions.add(new NavigationDrawerFragment.NavItem(getActivity(),
                                            R.string.dialog_add_action_paste, R.drawable.ic_paste));
                                    actions.add(new NavigationDrawerFragment.NavItem(getActivity(),
                                            R.string.dialog_add_action_cut, R.drawable.ic_cut));
                                    actions.add(new NavigationDrawerFragment.NavItem(getActivity(),
                                            R.string.dialog_add_action_quotes, R.drawable.ic_quotes));
                                    actions.add(new NavigationDrawerFragment.NavItem(getActivity(),
                                            R.string.dialog_add_action_share, R.drawable.ic_share));
                                    actions.add(new NavigationDrawerFragment.NavItem(getActivity(),
                                            R.string.dialog_add_action_share_to, R.drawable.ic_share));
                                    actions.add(new NavigationDrawerFragment.NavItem(getActivity(),
                                            R.string.dialog_add_action_voice_search, R.drawable.ic_mic));
                                    actions.add(new NavigationDrawerFragment.NavItem(getActivity(),
                                            R.string.dialog_add_action_voice_input, R.drawable.ic_mic));
                                    NavigationDrawerFragment.NavItemAdapter adapter =
                                            new NavigationDrawerFragment.NavItemAdapter(getActivity(), android.R.layout.select_dialog_item,
                                                    android.R.id.text1, actions);
                                    new AlertDialog.Builder(getActivity())
                                            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Bitmap bmp = null;
                                                    String url = "";

                                                    // Share to needs the user to choose a target
                                                    // activity first, so it starts a picker with request
                                                    // 4 and returns; the slot is saved in
                                                    // onActivityResult once the target is known.
                                                    if (which == 5) {
                                                        Intent shareIntent = new Intent();
                                                        // The share intent only carries a text type, so the
                                                        // picker lists activities that accept plain text.
                                                        shareIntent.setType("text/plain");

                                                        // Add a share item
                                                        Intent share = new Intent(Intent.ACTION_PICK_ACTIVITY);
                                                        share.putExtra(Intent.EXTRA_TITLE, getResources().getString(
                                                                R.string.dialog_add_action_share_to));
                                                        share.putExtra(Intent.EXTRA_INTENT,
                                                                shareIntent);
                                                        startActivityForResult(share, 4);
                                                        return;
                                                    }

                                                    // Each action is saved under a fixed word in url.
                                                    // Copy, cut, quotes and share get a 48 dp icon;
                                                    // paste and the voice actions keep bmp null.
                                                    // Position 7, voice input, is the only one that
                                                    // reaches the default branch.
                                                    switch (which) {
                                                        case 0: // Copy
                                                            url = "copy";
                                                            bmp = NavigationDrawerFragment.scaleDrawableToBitmap(
                                                                    ContextCompat.getDrawable(getActivity(),
                                                                            R.drawable.ic_copy),
                                                                    AppUtils.dpToPx(getActivity(), 48));
                                                            break;
                                                        case 1: // Paste
                                                            url = "paste";
                                                            break;
                                                        case 2: // Cut
                                                            url = "cut";
                                                            bmp = NavigationDrawerFragment.scaleDrawableToBitmap(
                                                                    ContextCompat.getDrawable(getActivity(),
                                                                            R.drawable.ic_cut),
                                                                    AppUtils.dpToPx(getActivity(), 48));
                                                            break;
                                                        case 3: // Quotes
                                                            url = "quotes";
                                                            bmp = NavigationDrawerFragment.scaleDrawableToBitmap(
                                                                    ContextCompat.getDrawable(getActivity(),
                                                                            R.drawable.ic_quotes),
                                                                    AppUtils.dpToPx(getActivity(), 48));
                                                            break;
                                                        case 4: // Share
                                                            url = "share";
                                                            bmp = NavigationDrawerFragment.scaleDrawableToBitmap(
                                                                    ContextCompat.getDrawable(getActivity(),
                                                                            R.drawable.ic_share),
                                                                    AppUtils.dpToPx(getActivity(), 48));
                                                            break;
                                                        case 6: // Voice search
                                                            url = "voice_search";
                                                            break;
                                                        default: // Input speech
                                                            url = "voice_input";
                                                            break;
                                                    }

                                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                    byte[] icon;

                                                    // A missing bitmap is stored as an empty array
                                                    // rather than null; the widget preview treats an
                                                    // empty icon as "choose the icon from the action
                                                    // word".
                                                    if (bmp == null) {
                                                        icon = new byte[]{};
                                                    } else {
                                                        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                                        icon = baos.toByteArray();
                                                    }

                                                    // The title comes from the same position in the
                                                    // actions list; type 4 marks a built-in action, with
                                                    // no browser and an empty command.
                                                    saveQuickAction(actions.get(which).title, icon,
                                                            4, url, null, "", position);
                                                }

                                            })
                                            .show();
                                    break;
                                // Clearing a slot stores the action word none with an empty icon
                                // under the menu's own title.
                                case 5: // None
                                    saveQuickAction(items.get(which).title, new byte[]{},
                                            4, "none", null, "", position);
                                    break;
                            }
                        }
                    }).show();
        }

        /**
         * Builds a list of search targets: a custom-search entry first, then installed sample apps
         * from resources, then every activity that handles ACTION_SEARCH except a filtered set,
         * and opens the editor with the chosen one.
         */
        private void showAppPicker(final int position) {
            final List<NavigationDrawerFragment.NavItem> items = new ArrayList<NavigationDrawerFragment.NavItem>();
            items.add(new NavigationDrawerFragment.NavItem(getActivity(),
                    R.string.dialog_add_custom_search, R.drawable.ic_add_search));
            PackageManager pm = getActivity().getPackageManager();

            // names and urls are parallel arrays, so entry i of one must belong to entry i of the
            // other; urls holds package names here.
            final String[] names = getResources().getStringArray(R.array.sample_app_name);
            final String[] urls = getResources().getStringArray(R.array.sample_app_url);

            // A sample package that is not installed throws NameNotFoundException; the exception
            // is printed and that entry is skipped.
            for (int i = 0; i < names.length; i++) {
                try {
                    items.add(new NavigationDrawerFragment.NavItem(getActivity(), names[i],
                            pm.getPackageInfo(urls[i], PackageManager.GET_ACTIVITIES).
                                    applicationInfo.loadIcon(pm),
                            urls[i]));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Only activities that match ACTION_SEARCH with the default category are listed.
            Intent searchIntent = new Intent(Intent.ACTION_SEARCH);
            List<ResolveInfo> apps = pm.queryIntentActivities(searchIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo app : apps) {
                String pkg = app.activityInfo.packageName;
                String cls = app.activityInfo.name;

                // Drops the listed packages and activities, including this app's own MainActivity,
                // and keeps everything else.
                if (!pkg.equals("com.google.android.gm") && !pkg.equals("com.android.vending")
                        && !pkg.equals("com.google.android.apps.books")
                        && !pkg.equals("com.google.android.keep")
                        && !pkg.startsWith("com.google.android.apps.docs.editors")
                        && !pkg.equals("com.devhd.feedly")
                        && !pkg.equals("com.sonyericsson.conversations")
                        && !cls.equals("com.android.contacts.activities.PeopleActivity")
                        && !cls.equals("com.android.browser.BookmarkSearch")
                        && !cls.equals("com.mibeza.search.MainActivity")) {
                    // Package and activity class are stored together in url with the %%% marker
                    // before each, for example
                    // %%%com.example.app%%%com.example.app.SearchActivity.
                    items.add(new NavigationDrawerFragment.NavItem(getActivity(),
                            app.loadLabel(pm).toString(), app.loadIcon(pm), "%%%" + pkg + "%%%" + cls));
                }
            }

            NavigationDrawerFragment.NavItemAdapter adapter =
                    new NavigationDrawerFragment.NavItemAdapter(getActivity(), android.R.layout.select_dialog_item,
                            android.R.id.text1, items);
            new AlertDialog.Builder(getActivity())
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Position 0 is the custom-search entry and opens a blank editor;
                            // other positions follow the list built above.
                            if (which == 0) {
                                openEditor(null, null, 0, null, position);
                            } else {
                                // The list icon is scaled to 48 dp and encoded as PNG so the
                                // editor and the database get bytes rather than a drawable.
                                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                Bitmap bmp = NavigationDrawerFragment.scaleDrawableToBitmap(
                                        items.get(which).icon,
                                        AppUtils.dpToPx(getActivity(), 48));
                                bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);

                                openEditor(items.get(which).title, baos.toByteArray(),
                                        0, items.get(which).url, position);
                            }
                        }
                    }).show();
        }

        /**
         * Menu for the tap slot; it differs from showActionTypeMenu by offering voice search,
         * voice input and paste first as direct choices.
         */
        private void showQuickActionMenu(final int position) {
            pendingPosition = position;

            // Show action type dialog.
            final List<NavigationDrawerFragment.NavItem> items = new ArrayList<NavigationDrawerFragment.NavItem>();
            items.add(new NavigationDrawerFragment.NavItem(getActivity(),
                    R.string.dialog_add_action_voice_search, R.drawable.ic_add_mic));
            items.add(new NavigationDrawerFragment.NavItem(getActivity(),
                    R.string.dialog_add_action_voice_input, R.drawable.ic_add_mic));
            items.add(new NavigationDrawerFragment.NavItem(getActivity(),
                    R.string.dialog_add_action_paste, R.drawable.ic_add_paste));
            items.add(new NavigationDrawerFragment.NavItem(getActivity(),
                    R.string.dialog_add_search, R.drawable.ic_add_search));
            items.add(new NavigationDrawerFragment.NavItem(getActivity(),
                    R.string.dialog_add_app, R.drawable.ic_add_apps));
            items.add(new NavigationDrawerFragment.NavItem(getActivity(),
                    R.string.dialog_add_shortcut, R.drawable.ic_add_shortcut));
            items.add(new NavigationDrawerFragment.NavItem(getActivity(),
                    R.string.dialog_add_bookmark, R.drawable.ic_add_bookmark));
            items.add(new NavigationDrawerFragment.NavItem(getActivity(),
                    R.string.dialog_add_action_none, R.drawable.ic_delete));
            NavigationDrawerFragment.NavItemAdapter adapter =
                    new NavigationDrawerFragment.NavItemAdapter(getActivity(), android.R.layout.select_dialog_item,
                            android.R.id.text1, items);
            new AlertDialog.Builder(getActivity())
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            // Positions follow the order of items above: 0 to 2 are saved at once
                            // with no icon, 3 to 6 open further pickers or the editor, 7 clears
                            // the slot.
                            switch (which) {
                                case 0: // Voice search
                                    saveQuickAction(items.get(which).title, new byte[]{},
                                            4, "voice_search", null, "", position);
                                    break;
                                case 1: // Input speech
                                    saveQuickAction(items.get(which).title, new byte[]{},
                                            4, "voice_input", null, "", position);
                                    break;
                                case 2: // Paste
                                    saveQuickAction(items.get(which).title, new byte[]{},
                                            4, "paste", null, "", position);
                                    break;
                                case 3: // Web search
                                    showAppPicker(position);
                                    break;
                                case 4: // App
                                    new AppPickerDialog(getActivity(), ActionSettingsFragment.this).show();
                                    break;
                                case 5: // Shortcut
                                    Intent shortcut = new Intent(Intent.ACTION_PICK_ACTIVITY);
                                    shortcut.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
                                    shortcut.putExtra(Intent.EXTRA_TITLE, getResources().getString(
                                            R.string.choose_shortcut));
                                    startActivityForResult(shortcut, 1);
                                    break;
                                case 6: // Bookmark
                                    openEditor(null, null, 3, null, position);
                                    break;
                                case 7: // None
                                    saveQuickAction(items.get(which).title, new byte[]{},
                                            4, "none", null, "", position);
                                    break;
                            }
                        }
                    }).show();
        }

        /**
         * Collects results from the shortcut picker (1), the shortcut itself (2), the editor (3)
         * and the share-target picker (4); all of them save or edit the slot in pendingPosition.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Cancelled or failed results are dropped, so data is never read unless the child
            // reported success.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            Bitmap bmp;
            switch (requestCode) {
                case 1: // Shortcut activity picked; ask it for the shortcut
                    // The picker returns the chosen activity's intent; starting it for a result
                    // asks it to create the shortcut.
                    startActivityForResult(data, 2);
                    break;
                // name, icon, type and url are declared in this case but belong to the whole
                // switch block; the later cases assign them before reading.
                case 3:
                    String name = data.getStringExtra("name");
                    byte[] icon = data.getByteArrayExtra("icon");
                    int type = data.getIntExtra("type", 0);
                    String url = data.getStringExtra("url");
                    String browser = data.getStringExtra("browser");
                    String command = data.getStringExtra("command");

                    // The editor hands back every field; browser and command may be null or empty
                    // and are stored as given.
                    saveQuickAction(name, icon, type, url,
                            browser, command, pendingPosition);
                    break;
                // Builds the slot from a shortcut: its name, an icon and its launch intent turned
                // into a URI.
                case 2: // Shortcut
                    name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
                    Parcelable parcelable = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
                    bmp = null;

                    // A shortcut may send its icon as a bitmap, which is scaled to 48 dp;
                    // otherwise the icon resource is tried.
                    if (parcelable != null && parcelable instanceof Bitmap) {
                        @SuppressWarnings("deprecation")
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), (Bitmap) parcelable);
                        bmp = NavigationDrawerFragment.scaleDrawableToBitmap(drawable,
                                AppUtils.dpToPx(getActivity(), 48));
                    } else {
                        // An icon resource names a drawable inside another package, so that
                        // package's resources are loaded to find it; a missing package is printed
                        // and falls through to the default icon.
                        Parcelable iconRes = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
                        if (iconRes != null && iconRes instanceof Intent.ShortcutIconResource) {
                            // The given icon is an icon resource. Translate to a bitmap.
                            try {
                                Intent.ShortcutIconResource sir = (Intent.ShortcutIconResource) iconRes;
                                Resources res = getActivity().getPackageManager().
                                        getResourcesForApplication(sir.packageName);

                                if (res != null) {
                                    // The resource name is a full name with package and type, so
                                    // no default type or package is passed.
                                    int iconId = res.getIdentifier(sir.resourceName, null, null);
                                    bmp = NavigationDrawerFragment.scaleDrawableToBitmap(
                                            ResourcesCompat.getDrawable(res, iconId, null),
                                            AppUtils.dpToPx(getActivity(), 48));
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // When neither form gave an icon, the default bookmark drawable is used so the
                    // compression below always has a bitmap.
                    if (bmp == null) {
                        bmp = NavigationDrawerFragment.scaleDrawableToBitmap(
                                ContextCompat.getDrawable(getActivity(),
                                        R.drawable.ic_default_bookmark),
                                AppUtils.dpToPx(getActivity(), 48));
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    icon = baos.toByteArray();
                    parcelable = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                    Intent shortcut = (Intent) parcelable;
                    // The shortcut's launch intent is stored as an intent-scheme URI string; the
                    // shortcut must include this extra or the toUri call throws.
                    url = shortcut.toUri(Intent.URI_INTENT_SCHEME);
                    // Type 2 marks a shortcut; the editor returns through request 3, which saves
                    // it.
                    openEditor(name, icon, 2, url, pendingPosition);
                    break;
                // Builds a share-to slot for the activity the user picked.
                case 4: // Share
                    baos = new ByteArrayOutputStream();
                    bmp = NavigationDrawerFragment.scaleDrawableToBitmap(
                            ContextCompat.getDrawable(getActivity(),
                                    R.drawable.ic_share),
                            AppUtils.dpToPx(getActivity(), 48));

                    if (bmp != null) {
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    }

                    // The target is stored as package and class joined by a slash, for example
                    // com.example.app/com.example.app.ShareActivity.
                    url = data.getComponent().getPackageName() + "/" + data.getComponent().getClassName();
                    PackageManager pm = getActivity().getPackageManager();

                    // The activity's label becomes the name; any failure to read it falls back to
                    // the generic share string.
                    try {
                        ActivityInfo info = pm.getActivityInfo(data.getComponent(), PackageManager.GET_META_DATA);
                        name = info.loadLabel(pm).toString();
                    } catch (Exception ex) {
                        name = getResources().getString(R.string.dialog_add_action_share);
                    }

                    saveQuickAction(name, baos.toByteArray(), 4,
                            url, null, "", pendingPosition);
                    break;
            }
        }

        /**
         * Writes one slot: shows the name as the summary of the matching preference, returns
         * themeChanged to the caller, creates or updates the DrawerItem with this position in a
         * transaction and marks the widgets for refresh.
         */
        private void saveQuickAction(String name, byte[] icon, int type, String url, String browser, String command, int position) {
            String pref;
            // Only positions -4 to -1 have preferences; any other position skips the summary
            // update but is still written to the database.
            switch (position) {
                case -4: // Swipe left
                    pref = "pref_quick_action_swipe_left";
                    findPreference(pref).setSummary(name);
                    break;
                case -3: // Swipe down
                    pref = "pref_quick_action_swipe_down";
                    findPreference(pref).setSummary(name);
                    break;
                case -2: // Long tap
                    pref = "pref_quick_action_long_tap";
                    findPreference(pref).setSummary(name);
                    break;
                case -1: // Tap
                    pref = "pref_quick_action";
                    findPreference(pref).setSummary(name);
                    break;
            }

            // Tells the main screen to reload, since quick actions change what it shows.
            getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra(
                    "themeChanged", true));

            // The lookup runs before the transaction and the result is then edited inside it; the
            // Realm is closed afterwards.
            Realm realm = AppUtils.getRealm(getActivity());
            DrawerItem actionItem = realm.where(DrawerItem.class).equalTo("position", position).findFirst();

            realm.beginTransaction();

            // Fields are stored crosswise: the display name goes into url, the action value into
            // title, browser into subtitle and command into browser. onResume reads the name back
            // from getUrl, and the widget preview reads the action word from getTitle.
            if (actionItem == null) {
                DrawerItem item = new DrawerItem();
                item.setPosition(position);
                item.setUrl(name);
                item.setIcon(icon);
                item.setType(type);
                item.setTitle(url);
                item.setSubtitle(browser);
                item.setBrowser(command);
                // Write the drawer item to the database
                realm.copyToRealm(item);
            } else {
                actionItem.setUrl(name);
                actionItem.setIcon(icon);
                actionItem.setType(type);
                actionItem.setTitle(url);
                actionItem.setSubtitle(browser);
                actionItem.setBrowser(command);
            }

            // The transaction must be committed before close, or the changes are not kept.
            realm.commitTransaction();
            realm.close();
            // Update widget to reflect changes
            ((SettingsActivity) getActivity()).widgetChanged = true;
        }

        /**
         * The picked Favicon keeps the app label in url and the package name in title, as
         * rebuildAppDatabase writes them, so the label becomes the editor's name and the package
         * its url, with type 1 for an app.
         */
        @Override
        public void onAppSelected(Favicon app) {
            openEditor(app.getUrl(), app.getImage(),
                    1, app.getTitle(), pendingPosition);
        }

        /**
         * Loads the action preferences; below Android 6.0 the assist settings row is removed,
         * which needs it to sit directly under the screen keyed pref_action.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_action);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                ((PreferenceScreen) findPreference("pref_action")).
                        removePreference(findPreference("pref_assist_settings"));
        }

        /**
         * Maps each row to its slot: the tap row uses the shorter tap menu, the other three share
         * showActionTypeMenu. The assist row opens the system voice input settings.
         */
        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
            switch (preference.getKey()) {
                case "pref_quick_action": // Tap
                    showQuickActionMenu(-1);
                    break;
                case "pref_quick_action_swipe_left":
                    showActionTypeMenu(-4);
                    break;
                case "pref_quick_action_swipe_down":
                    showActionTypeMenu(-3);
                    break;
                case "pref_quick_action_long_tap":
                    showActionTypeMenu(-2);
                    break;
                case "pref_assist_settings":
                    startActivity(new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS));
                    break;
            }

            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        /**
         * Shows each slot's stored name, read from getUrl where saveQuickAction puts it. With no
         * stored row the tap slot reads voice search and the others read none.
         */
        @Override
        public void onResume() {
            super.onResume();

            Realm realm = AppUtils.getRealm(getActivity());
            DrawerItem item = realm.where(DrawerItem.class).equalTo("position", -1).findFirst();

            if (item == null) {
                findPreference("pref_quick_action").setSummary(getResources().
                        getString(R.string.dialog_add_action_voice_search));
            } else {
                findPreference("pref_quick_action").setSummary(item.getUrl());
            }

            // Long tap item
            item = realm.where(DrawerItem.class).equalTo("position", -2).findFirst();

            if (item == null) {
                findPreference("pref_quick_action_long_tap").setSummary(getResources().
                        getString(R.string.dialog_add_action_none));
            } else {
                findPreference("pref_quick_action_long_tap").setSummary(item.getUrl());
            }

            item = realm.where(DrawerItem.class).equalTo("position", -3).findFirst();

            if (item == null) {
                findPreference("pref_quick_action_swipe_down").setSummary(getResources().
                        getString(R.string.dialog_add_action_none));
            } else {
                findPreference("pref_quick_action_swipe_down").setSummary(item.getUrl());
            }

            item = realm.where(DrawerItem.class).equalTo("position", -4).findFirst();

            if (item == null) {
                findPreference("pref_quick_action_swipe_left").setSummary(getResources().
                        getString(R.string.dialog_add_action_none));
            } else {
                findPreference("pref_quick_action_swipe_left").setSummary(item.getUrl());
            }

            realm.close();
        }

    }

    /**
     * Chooses the microphone style and the widget style; the widget style dialog shows live
     * previews, and its last choice picks a background image.
     */
    public static class DisplaySettingsFragment extends PreferenceFragment {

        /**
         * Only request 1, the image picker, is handled, and only on a successful result.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            super.onActivityResult(requestCode, resultCode, intent);

            if (resultCode != Activity.RESULT_OK) return;

            if (requestCode == 1) { // Widget background image picked
                try {
                    // Decoding returns null for data that is not an image, which shows the error
                    // toast and stores nothing.
                    InputStream stream = getActivity().getContentResolver().openInputStream(intent.getData());
                    Bitmap bmp = BitmapFactory.decodeStream(stream);
                    stream.close();
                    if (bmp == null) {
                        Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    DisplayMetrics metrics = getResources().getDisplayMetrics();

                    // The image is stretched to the screen width by 64 dp with filtering, without
                    // keeping its aspect ratio; at density 2.75 on a 1080 pixel wide screen that
                    // is 1080 by 176 pixels.
                    bmp = Bitmap.createScaledBitmap(bmp, metrics.widthPixels,
                            AppUtils.dpToPx(getActivity(), 64), true);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);

                    byte[] imageBytes = baos.toByteArray();
                    // The PNG bytes are stored as a Base64 string because shared preferences hold
                    // no byte arrays.
                    String imageString = Base64.encodeToString(imageBytes, Base64.DEFAULT);

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putString("widget_image", imageString);
                    // Style 4 is the image style; it is saved only here, once an image was stored,
                    // and widgetChanged is set directly.
                    editor.putInt("pref_widget_style", 4);
                    editor.apply();

                    ((SettingsActivity) getActivity()).widgetChanged = true;
                } catch (IOException ignored) {
                    // An I/O failure while opening or closing the stream shows the same error
                    // toast and leaves the stored style as it was.
                    Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_display);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
            switch (preference.getKey()) {
                // Two choices: position 0 saves the simple microphone and 1 the other style.
                case "pref_mic_style":
                    final List<NavigationDrawerFragment.NavItem> items = new ArrayList<NavigationDrawerFragment.NavItem>();
                    items.add(new NavigationDrawerFragment.NavItem(getActivity(),
                            R.string.pref_mic_style_simple, R.drawable.ic_action_mic));
                    items.add(new NavigationDrawerFragment.NavItem(getActivity(),
                            R.string.pref_mic_style_google_now, R.drawable.ic_action_mic_google));
                    NavigationDrawerFragment.NavItemAdapter adapter =
                            new NavigationDrawerFragment.NavItemAdapter(getActivity(),
                                    android.R.layout.select_dialog_item, android.R.id.text1, items);
                    new AlertDialog.Builder(getActivity())
                            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences.Editor editor = PreferenceManager
                                            .getDefaultSharedPreferences(getActivity()).edit();
                                    editor.putInt("pref_mic_style", which);
                                    editor.apply();

                                    // The summary follows the stored index: 0 shows simple, any
                                    // other value the second style.
                                    preference.setSummary(which == 0
                                            ? R.string.pref_mic_style_simple
                                            : R.string.pref_mic_style_google_now);

                                    // Both the main screen and the widgets show the microphone, so
                                    // both are told to refresh.
                                    getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra(
                                            "themeChanged", true));
                                    ((SettingsActivity) getActivity()).widgetChanged = true;
                                }
                            }).show();
                    break;
                // Lists a preview for each widget style; the selected one is checked.
                case "pref_widget_style":
                    WidgetPreviewAdapter previewAdapter =
                            new WidgetPreviewAdapter(getActivity(), R.layout.widget);
                    new AlertDialog.Builder(getActivity(), R.style.WidgetPreviewDialogStyle)
                            .setAdapter(previewAdapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Position 4 picks an image first; the style is saved only
                                    // when the image comes back in onActivityResult.
                                    if (which == 4) {
                                        Intent imageIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                        imageIntent.addCategory(Intent.CATEGORY_OPENABLE);
                                        imageIntent.setType("image/*");
                                        startActivityForResult(imageIntent, 1);
                                    } else {
                                        // Any other style is saved and the stored image cleared;
                                        // the preference listener then sets widgetChanged because
                                        // pref_widget_style changed.
                                        SharedPreferences.Editor editor =
                                                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                                        editor.putInt("pref_widget_style", which);
                                        editor.putString("widget_image", null);
                                        editor.apply();
                                    }

                                    dialog.dismiss();
                                }
                            }).create().show();
                    break;
            }

            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        /**
         * Sets the microphone summary from the stored index, 0 when none is stored.
         */
        @Override
        public void onResume() {
            super.onResume();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            if (prefs.getInt("pref_mic_style", 0) == 0) {
                findPreference("pref_mic_style").setSummary(R.string.pref_mic_style_simple);
            } else {
                findPreference("pref_mic_style").setSummary(R.string.pref_mic_style_google_now);
            }
        }

        /**
         * Feeds the style dialog with five rows: four widget previews drawn with the current
         * theme, drawer icon and voice icon, and a last row that picks a background image. All
         * stored values are read once in the constructor.
         */
        class WidgetPreviewAdapter extends ArrayAdapter<Integer> {
            /**
             * customBitmap is the stored voice-slot icon decoded, or null; customIcon is the PNG
             * of the drawer item shown on the menu button, or null.
             */
            Bitmap customBitmap;
            byte[] customIcon;

            /**
             * Holds -1 when the tap slot's action has no icon; any other value is a drawable to
             * show.
             */
            int iconRes; // Icon resource identifier
            int itemCount; // Search drawer custom items

            /**
             * widgetStyle is the stored style, used to check the matching row; widgetTheme indexes
             * backgrounds and tint colors.
             */
            int widgetStyle;
            int widgetTheme; // Widget theme

            public WidgetPreviewAdapter(Context context, int resource) {
                super(context, resource);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                widgetStyle = prefs.getInt("pref_widget_style", 0);

                Realm realm = AppUtils.getRealm(getContext());
                // Drawer items are those with position 0 or above, sorted, so index i in the
                // results is drawer position i; the tap slot at -1 is read separately.
                RealmResults<DrawerItem> drawerItems = realm.where(DrawerItem.class).
                        greaterThan("position", -1).sort("position").findAll();
                DrawerItem voiceItem = realm.where(DrawerItem.class).equalTo("position", -1).findFirst();
                itemCount = drawerItems.size();

                int lastSelectedItem;

                // With remembering on, the last opened index is used. Otherwise, when the first
                // item is not type 0, the index is set to itemCount, one past the end; for example
                // three items with the first of type 1 give 3, which the check below rejects, so
                // no custom icon is set.
                if (prefs.getBoolean("pref_startup_remember_last_selected_item", false)) {
                    lastSelectedItem = prefs.getInt("last_opened", 0);
                } else {
                    if (itemCount != 0 && drawerItems.get(0).getType() != 0) {
                        lastSelectedItem = itemCount;
                    } else {
                        lastSelectedItem = 0;
                    }
                }

                customIcon = null;
                // Only an index inside the list gives a menu icon; a negative index takes the tap
                // slot's icon instead.
                if (itemCount != 0 && lastSelectedItem < itemCount) {
                    if (lastSelectedItem < 0) {
                        customIcon = voiceItem.getIcon();
                    } else {
                        customIcon = drawerItems.get(lastSelectedItem).getIcon();
                    }
                }

                // Widget theme
                widgetTheme = prefs.getInt("pref_widget_theme", 0);

                // Initial icon resource identifier
                int currentIcon = R.drawable.ic_action_mic;
                // Style 0 keeps the simple microphone, using the dark variant for every theme
                // except 0 and 14; any other style uses the second microphone drawable.
                if (prefs.getInt("pref_mic_style", 0) == 0) {
                    if (widgetTheme != 0 && widgetTheme != 14)
                        currentIcon = R.drawable.ic_action_mic_dark;
                } else {
                    currentIcon = R.drawable.ic_action_mic_google;
                }

                customBitmap = null;

                // A tap slot with an icon overrides the drawable; without one, the action word
                // stored in title picks it.
                if (voiceItem != null) {
                    byte[] customVoiceIcon = voiceItem.getIcon();

                    if (customVoiceIcon.length == 0) {
                        // Voice actions keep the microphone, paste switches to a paste icon, and
                        // any other word leaves no voice icon at all.
                        switch (voiceItem.getTitle()) {
                            case "voice_search":
                            case "voice_input":
                                break;
                            case "paste":
                                currentIcon = R.drawable.ic_action_paste;
                                if (widgetTheme != 0 && widgetTheme != 14)
                                    currentIcon = R.drawable.ic_action_paste_dark;
                                break;
                            default:
                                currentIcon = -1;
                        }
                    } else {
                        customBitmap = BitmapFactory.decodeByteArray(customVoiceIcon, 0, customVoiceIcon.length);
                    }
                }

                iconRes = currentIcon;
                realm.close();
            }

            /**
             * Positions 1 and 5 take the framed backgrounds, others the plain ones. Themes 1 to 12
             * each have their own, 13 and 14 share the transparent background, and any other value
             * falls back to the default.
             */
            private int getBackgroundResource(int position, int widgetTheme) {
                int backgroundResource;

                if (position == 1 || position == 5) {
                    switch (widgetTheme) {
                        case 1:
                            backgroundResource = R.drawable.widget_frame_bg_dark;
                            break;
                        case 2:
                            backgroundResource = R.drawable.widget_frame_bg_black;
                            break;
                        case 3:
                            backgroundResource = R.drawable.widget_frame_bg_blue_grey;
                            break;
                        case 4:
                            backgroundResource = R.drawable.widget_frame_bg_dark_blue;
                            break;
                        case 5:
                            backgroundResource = R.drawable.widget_frame_bg_blue;
                            break;
                        case 6:
                            backgroundResource = R.drawable.widget_frame_bg_red;
                            break;
                        case 7:
                            backgroundResource = R.drawable.widget_frame_bg_pink;
                            break;
                        case 8:
                            backgroundResource = R.drawable.widget_frame_bg_orange;
                            break;
                        case 9:
                            backgroundResource = R.drawable.widget_frame_bg_green;
                            break;
                        case 10:
                            backgroundResource = R.drawable.widget_frame_bg_dark_green;
                            break;
                        case 11:
                            backgroundResource = R.drawable.widget_frame_bg_purple;
                            break;
                        case 12:
                            backgroundResource = R.drawable.widget_frame_bg_brown;
                            break;
                        case 13: // Transparent theme
                        case 14: // Transparent theme only
                            backgroundResource = R.drawable.widget_bg_transparent;
                            break;
                        default:
                            backgroundResource = R.drawable.widget_frame_bg;
                            break;
                    }
                } else {
                    switch (widgetTheme) {
                        case 1:
                            backgroundResource = R.drawable.widget_bg_dark;
                            break;
                        case 2:
                            backgroundResource = R.drawable.widget_bg_black;
                            break;
                        case 3:
                            backgroundResource = R.drawable.widget_bg_blue_grey;
                            break;
                        case 4:
                            backgroundResource = R.drawable.widget_bg_dark_blue;
                            break;
                        case 5:
                            backgroundResource = R.drawable.widget_bg_blue;
                            break;
                        case 6:
                            backgroundResource = R.drawable.widget_bg_red;
                            break;
                        case 7:
                            backgroundResource = R.drawable.widget_bg_pink;
                            break;
                        case 8:
                            backgroundResource = R.drawable.widget_bg_orange;
                            break;
                        case 9:
                            backgroundResource = R.drawable.widget_bg_green;
                            break;
                        case 10:
                            backgroundResource = R.drawable.widget_bg_dark_green;
                            break;
                        case 11:
                            backgroundResource = R.drawable.widget_bg_purple;
                            break;
                        case 12:
                            backgroundResource = R.drawable.widget_bg_brown;
                            break;
                        case 13: // Transparent theme
                        case 14: // Transparent theme only
                            backgroundResource = R.drawable.widget_bg_transparent;
                            break;
                        default:
                            backgroundResource = R.drawable.widget_bg;
                            break;
                    }
                }

                return backgroundResource;
            }

            /**
             * Four style previews plus the image-picker row.
             */
            @Override
            public int getCount() {
                return 5;
            }

            // Each position builds a different preview, so a view is reused only at its own
            // position.
            @Override
            public int getViewTypeCount() {
                // One view type per row means a reused view always belongs to the same position,
                // so getView can build a row only once.
                return getCount();
            }

            @Override
            public int getItemViewType(int position) {
                return position;
            }

            /**
             * A row is built only when no view is passed in; reused views are returned unchanged,
             * which relies on the one-type-per-position setup above.
             */
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(getContext(), R.layout.widget_preview, null);
                    final ImageView menuButton = convertView.findViewById(R.id.widget_menu_button);
                    final ImageView voiceSearch = convertView.findViewById(R.id.widget_mic);
                    FrameLayout searchPlate = convertView.findViewById(R.id.search_plate);

                    final CheckedTextView check = convertView.findViewById(R.id.check);
                    // The row whose position equals the stored style is checked.
                    check.setChecked(position == widgetStyle);

                    // Background image selection
                    if (position == 4) {
                        // The image row shows only a full-width label and hides the preview,
                        // returning before backgrounds and icons are set.
                        check.setText(R.string.pick_background_image);
                        ViewGroup.LayoutParams params = check.getLayoutParams();
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        check.setLayoutParams(params);
                        searchPlate.setVisibility(View.GONE);
                        return convertView;
                    }

                    // The background depends on both the row's position and the theme.
                    int backgroundResource = getBackgroundResource(position, widgetTheme);
                    searchPlate.setBackgroundResource(backgroundResource);

                    // Set the menu icon / drawer items
                    switch (position) {
                        // Rows 2 and 3 show a logo stretched to full height in place of the menu
                        // icon.
                        case 2: // Google logo
                            menuButton.setLayoutParams(new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
                            menuButton.setImageResource(R.drawable.google_logo_color);
                            break;
                        case 3: // Monochrome Google logo
                            menuButton.setLayoutParams(new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));

                            // Themes other than 0 and 14 get the white logo; those two get the
                            // grey one.
                            if (widgetTheme != 0 && widgetTheme != 14) {
                                menuButton.setImageResource(R.drawable.google_logo_white);
                            } else {
                                menuButton.setImageResource(R.drawable.google_logo_grey);
                            }
                            break;
                        default:
                            // Other rows show the drawer item's icon when one was found; otherwise
                            // the layout's own menu icon stays.
                            if (itemCount != 0 && customIcon != null)
                                menuButton.setImageBitmap(BitmapFactory.decodeByteArray(
                                        customIcon, 0, customIcon.length));
                    }

                    // Set the voice search icon
                    if (customBitmap == null) {
                        // A custom voice icon always wins; an iconRes of -1 clears the image.
                        if (iconRes == -1) {
                            voiceSearch.setImageBitmap(null);
                        } else {
                            Drawable drawable;

                            // Only row 1 tints its icon, and not when the second microphone style
                            // is used; other rows show the drawable unchanged.
                            if (position != 1 || iconRes == R.drawable.ic_action_mic_google) {
                                drawable = ContextCompat.getDrawable(getContext(), iconRes);
                            } else {
                                // Wrap the drawable so we can apply a tint color
                                int widgetIconId;
                                // Paste icons get the paste widget drawable; all other icons get
                                // the microphone one.
                                if (iconRes != R.drawable.ic_action_paste && iconRes != R.drawable.ic_action_paste_dark) {
                                    widgetIconId = R.drawable.ic_action_mic_widget;
                                } else {
                                    widgetIconId = R.drawable.ic_action_paste_widget;
                                }

                                drawable = ContextCompat.getDrawable(getContext(), widgetIconId);
                                drawable = DrawableCompat.wrap(drawable);
                                // Set the tint color
                                DrawableCompat.setTintMode(drawable, PorterDuff.Mode.MULTIPLY);
                                // Color strings are indexed by theme; themes 13 and 14 use entries
                                // 0 and 1, and every other theme uses its own number, so the array
                                // needs an entry for each theme value the default branch can see.
                                String[] colors = getContext().getResources().getStringArray(R.array.theme_widget_values);

                                // Multiply mode blends the widget drawable with the theme color
                                // instead of replacing its pixels.
                                switch (widgetTheme) {
                                    case 13:
                                        DrawableCompat.setTint(drawable,
                                                Color.parseColor(colors[0]));
                                        break;
                                    case 14:
                                        DrawableCompat.setTint(drawable,
                                                Color.parseColor(colors[1]));
                                        break;
                                    default:
                                        DrawableCompat.setTint(drawable,
                                                Color.parseColor(colors[widgetTheme]));
                                }
                            }

                            voiceSearch.setImageDrawable(drawable);
                        }
                    } else {
                        // User defined voice-search icon
                        voiceSearch.setImageBitmap(customBitmap);
                    }
                }

                return convertView;
            }
        }
    }

    /**
     * Shows the license, rating and upgrade rows and the version summary; the upgrade row is
     * enabled only while the user has not upgraded.
     */
    public static class AboutSettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_about);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            switch (preference.getKey()) {
                case "pref_license":
                    // Removes an existing license dialog with the same tag before showing a new
                    // one, so taps never stack two; adding to the back stack lets Back close it.
                    FragmentManager fm = getActivity().getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Fragment prev = fm.findFragmentByTag("dialog_licenses");
                    if (prev != null) ft.remove(prev);
                    ft.addToBackStack(null);
                    new LicenseDialogFragment()
                            .show(ft, "dialog_licenses");
                    break;
                case "pref_rate_app":
                    // Opens the store app through the market scheme; with no app to handle it the
                    // web page for the same id is opened.
                    try {
                        startActivity(new Intent(
                                Intent.ACTION_VIEW, Uri.parse(
                                "market://details?id=com.mibeza.search")));
                    } catch (ActivityNotFoundException ignored) {
                        // No market app; open the store page instead
                        startActivity(new Intent(
                                Intent.ACTION_VIEW, Uri.parse(
                                "https://play.google.com/store/apps/details?" +
                                        "id=com.mibeza.search")));
                    }
                    break;
                // Starts the purchase from the activity; the outcome arrives in
                // onPurchasesUpdated, which ends by leaving this screen.
                case "pref_upgrade":
                    ((SettingsActivity) getActivity()).launchUpgradeFlow();
                    break;
            }

            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public void onResume() {
            super.onResume();
            // The version summary is set from this fixed string on every resume.
            findPreference("pref_version").setSummary("2.0.0");
        }

        /**
         * Reads upgraded when the view is built. A purchase check that finishes later does not
         * update the row here; it is set again the next time the view is created.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            Preference upgrade = findPreference("pref_upgrade");
            if (upgrade != null) {
                if (((SettingsActivity) getActivity()).upgraded) {
                    upgrade.setEnabled(false);
                    upgrade.setSelectable(false);
                    upgrade.setSummary(R.string.pref_upgrade_summary_activated);
                } else {
                    upgrade.setEnabled(true);
                    upgrade.setSelectable(true);
                    upgrade.setSummary(R.string.pref_upgrade_summary);
                }
            }
        }

        /**
         * Shows the bundled license page inside a dialog with a single OK button.
         */
        public static class LicenseDialogFragment extends DialogFragment {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                WebView webView = new WebView(getActivity());
                // The page is loaded from the app's assets, so no network is involved.
                webView.loadUrl("file:///android_asset/license.html");

                return new AlertDialog.Builder(
                        getActivity(), R.style.DialogStyle)
                        .setTitle(R.string.pref_license)
                        .setView(webView)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }
                        ).create();
            }
        }
    }

    /**
     * Offers two data actions: clearing the search history and rebuilding the stored list of
     * launchable apps.
     */
    public static class DataSettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_data);
        }

        @Override
        public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
            switch (preference.getKey()) {
                case "pref_clear_history":
                    // Deletes every History row in one transaction on the UI thread, then closes
                    // the Realm and confirms with a toast.
                    Realm realm = AppUtils.getRealm(getActivity());
                    realm.beginTransaction();

                    // Clear the history list
                    realm.where(History.class)
                            .findAll().deleteAllFromRealm();

                    realm.commitTransaction();
                    realm.close();

                    Toast.makeText(getActivity(), R.string.history_cleared, Toast.LENGTH_SHORT).show();
                    break;
                // The toast appears at once while the rebuild still runs on its thread.
                case "pref_refresh_app_database":
                    rebuildAppDatabase();
                    Toast.makeText(getActivity(), R.string.toast_app_database_refreshed, Toast.LENGTH_SHORT).show();
                    break;
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        /**
         * Replaces every Favicon with one per launcher activity found now, on a background thread.
         * The thread opens and closes its own Realm, because a Realm instance belongs to the
         * thread that opened it.
         */
        private void rebuildAppDatabase() {
            // Taken now: the screen may be gone by the time the thread runs.
            final Context context = getActivity().getApplicationContext();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Intent launcher = new Intent(Intent.ACTION_MAIN, null);
                    launcher.addCategory(Intent.CATEGORY_LAUNCHER);

                    final PackageManager pm = context.getPackageManager();
                    // Lists every activity with the main action and launcher category; an app can
                    // appear more than once if it has several launcher activities.
                    final List<ResolveInfo> launchersInfo = pm.queryIntentActivities(launcher, 0);
                    final int iconSize = AppUtils.dpToPx(context, 48);

                    // Clear the app database
                    Realm realm = AppUtils.getRealm(context);
                    realm.beginTransaction();
                    // All apps are removed first and re-added in the same transaction, so other
                    // threads never see a half-empty list.
                    realm.where(Favicon.class).findAll().deleteAllFromRealm();

                    for (ResolveInfo info : launchersInfo) {
                        // Check to make sure the item doesn't already exist in the database
                        RealmResults<Favicon> results = realm.where(Favicon.class).
                                equalTo("title", info.activityInfo.applicationInfo.packageName).findAll();
                        // Two launcher activities of one app share a package name; the earlier row
                        // is deleted so the later one can be created under the same key.
                        if (results.size() != 0) {
                            // Erase the current row (if it exists), so we can replace
                            results.deleteFromRealm(0);
                        }

                        // The package name is the object's key, found as title by the query above;
                        // the label goes into url, and onAppSelected reads them back in that
                        // arrangement.
                        Favicon favicon = realm.createObject(Favicon.class,
                                info.activityInfo.applicationInfo.packageName);
                        favicon.setUrl(info.loadLabel(pm).toString());

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The launcher icon is scaled to 48 dp and stored as PNG bytes.
                        NavigationDrawerFragment.scaleDrawableToBitmap(info.loadIcon(pm), iconSize).
                                compress(Bitmap.CompressFormat.PNG, 100, baos);
                        favicon.setImage(baos.toByteArray());
                    }

                    // One commit writes the whole rebuilt list; the Realm is then closed on this
                    // same thread.
                    realm.commitTransaction();
                    realm.close();
                }
            }).start();
        }
    }
}
