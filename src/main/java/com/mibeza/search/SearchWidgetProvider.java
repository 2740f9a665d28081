/*
 * Renders the home screen search widget from shared preferences and the Realm drawer items.
 * onUpdate reads the settings and icons once, then for each widget id picks a layout, background,
 * menu icon and microphone icon. It wires the search field, menu button and microphone to
 * MainActivity with different mode extras. onAppWidgetOptionsChanged, and the resize broadcast
 * handled in onReceive, re-run onUpdate for one widget, but only when image style 4 is selected,
 * since only that style scales to the widget width.
 */
package com.mibeza.search;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.RemoteViews;

import io.realm.Realm;
import io.realm.RealmResults;

import app.storage.AppUtils;
import app.storage.DrawerItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class SearchWidgetProvider extends AppWidgetProvider {

    /**
     * Returns the widget width in dp: the options' max width in landscape and their min width
     * otherwise. Without options, or with a min width of 0, it falls back to the provider's
     * minWidth divided by density; for example, 600 at density 2.0 gives 300.
     */
    private int getWidgetMinWidth (Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Bundle widgetOptions;
        // Widget options exist only from API 16, so older systems always take the fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            widgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
        } else {
            widgetOptions = null;
        }

        if (widgetOptions != null && widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) > 0) {
            int orientation = context.getResources().getConfiguration().orientation;
            // The options give the portrait size as min width and the landscape size as max width.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                return widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);

            return widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        }

        // The provider's minWidth is in pixels; the options are in dp.
        return Math.round(appWidgetManager.getAppWidgetInfo(appWidgetId).minWidth / context.getResources().getDisplayMetrics().density);
    }

    @Override

    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int widgetStyle = prefs.getInt("pref_widget_style", 0);
        // only the image style depends on the widget size
        if (widgetStyle != 4)
            return;

        // Re-renders just this widget through the full onUpdate path.
        onUpdate(context, appWidgetManager, new int[]{appWidgetId});
    }

    @Override

    public void onReceive(Context context, Intent intent) {
        // Make sure parameters are valid
        if (intent == null)
            return;
        // An intent without an action is dropped before super.onReceive, so no standard callback
        // runs for it.
        if (intent.getAction() == null)
            return;

        // Samsung widget resize
        if (intent.getAction().contentEquals("com.sec.android.widgetapp.APPWIDGET_RESIZE")) {
            // The resize handling uses widget options, which need API 16.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                handleResize(context, intent);
            }
        }
        // Standard widget broadcasts still reach onUpdate and the other callbacks through the
        // super class.
        super.onReceive(context, intent);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void handleResize(Context context, Intent intent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Missing extras read as 0, and the check below then ignores the broadcast.
        int widgetId = intent.getIntExtra("widgetId", 0);
        int newSpanX = intent.getIntExtra("widgetspanx", 0);
        int newSpanY = intent.getIntExtra("widgetspany", 0);

        if (widgetId > 0 && newSpanX > 0 && newSpanY > 0) {
            Bundle extras = new Bundle();
            // 74 dp per cell, so a span of 4 by 1 gives 296 by 74 dp.
            extras.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 74 * newSpanY);
            extras.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 74 * newSpanX);

            onAppWidgetOptionsChanged(context, appWidgetManager, widgetId, extras);
        }
    }

    @Override

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The quick action setting rides along in the microphone intent as its action extra.
        int quickAction = prefs.getInt("pref_quick_action", 0);

        Intent searchIntent = new Intent(context, MainActivity.class);
        Intent drawerIntent = new Intent(context, MainActivity.class);
        Intent voiceIntent = new Intent(context, MainActivity.class);
        // All three intents open MainActivity and differ only in their extras.
        searchIntent.putExtra("mode", 4);
        drawerIntent.putExtra("mode", 1);
        voiceIntent.putExtra("mode", 2);
        voiceIntent.putExtra("action", quickAction);

        // load the drawer items
        int currentApiVersion = Build.VERSION.SDK_INT;
        RealmResults<DrawerItem> drawerItems;
        DrawerItem firstItem;
        Bitmap firstIconImage = null;
        Realm realm;

        realm = AppUtils.getRealm(context);
        // Ordered items have positions from 0 up. The item at position -1 is read apart as
        // firstItem and may be absent.
        drawerItems = realm
                .where(DrawerItem.class)
                .greaterThan("position", -1)
                .sort("position")
                .findAll();

        firstItem = realm
                .where(DrawerItem.class)
                .equalTo("position", -1)
                .findFirst();

        int drawerSize = drawerItems.size();

        boolean rememberLastSelected =
                prefs.getBoolean("pref_startup_remember_last_selected_item", false);
        // Without remembering, the menu icon index is 0 when the first item has type 0, and
        // drawerSize otherwise. drawerSize is past the end of the list, so iconButton stays null;
        // for example, 3 items with the first of type 1 give 3, and 3 < 3 fails.
        int lastSelected =
                rememberLastSelected ? prefs.getInt("last_opened", 0) :
                        (drawerSize == 0) ? 0 : (
                                drawerItems.get(0).getType() != 0) ? drawerSize : 0;

        byte[] iconButton;
        if (drawerSize != 0) {
            if (lastSelected == -1) {
                iconButton = firstItem.getIcon();
            } else {
                // Positions below -1 are not in drawerItems, so such an item is looked up by its
                // stored position.
                if (lastSelected < -1) {
                    DrawerItem item = realm
                            .where(DrawerItem.class)
                            .equalTo("position", lastSelected)
                            .findFirst();

                    iconButton = item.getIcon();
                } else {
                    // lastSelected > -1
                    if (lastSelected < drawerSize) {
                        iconButton = drawerItems.get(lastSelected).getIcon();
                    } else {
                        iconButton = null;
                    }
                }
            }
        } else {
            iconButton = null;
        }

        int widgetTheme = prefs.getInt("pref_widget_theme", 0);
        int widgetStyle = prefs.getInt("pref_widget_style", 0);
        int resMicIcon = -1;
        int micStyle = prefs.getInt("pref_mic_style", 0);
        // Themes 0 and 14 take the light icon variants, here and in the layouts below; every other
        // theme takes the dark ones.
        if (micStyle == 0)
            resMicIcon = (widgetTheme == 0 || widgetTheme == 14) ?
                    R.drawable.ic_action_mic : R.drawable.ic_action_mic_dark;
        else
            resMicIcon = R.drawable.ic_action_mic_google;

        // The item at position -1 decides the microphone slot. Stored icon bytes give a bitmap;
        // otherwise its title picks the icon: voice titles keep the microphone, paste switches to
        // the paste icon, and any other title leaves the slot empty as -1.
        if (firstItem != null) {
            byte[] icon = firstItem.getIcon();
            if (icon.length != 0)
                firstIconImage = BitmapFactory.decodeByteArray(icon, 0, icon.length);
            else {
                // drawable icon
                String title = firstItem.getTitle();
                switch (title) {
                    case "voice_search":
                    case "voice_input":
                        break;
                    case "paste":
                        resMicIcon = (widgetTheme == 0 || widgetTheme == 14) ?
                                R.drawable.ic_action_paste : R.drawable.ic_action_paste_dark;
                        break;
                    default:
                        resMicIcon = -1;
                }
            }
        }
        // The per-widget loop below makes no more Realm queries, so Realm can be closed here.
        realm.close();

        // size of the microphone image
        int height = AppUtils.dpToPx(context, 48);
        int width = height;

        // Settings and icons are shared by all widgets; only the image width depends on the widget
        // id.
        for (int widgetId : appWidgetIds) {

            // Styles 2 and 3 use the Google layouts, style 4 the image layout and any other style
            // the standard one. The Google and standard layouts come in light or dark by theme.
            RemoteViews views;

            // select layout
            if (widgetStyle == 2 || widgetStyle == 3) {
                if (widgetTheme == 0 || widgetTheme == 14)
                    views = new RemoteViews(context.getPackageName(), R.layout.widget_google);
                else
                    views = new RemoteViews(context.getPackageName(), R.layout.widget_google_dark);

            } else
                if (widgetStyle == 4)
                    views = new RemoteViews(context.getPackageName(), R.layout.widget_image);
                else {
                    if (widgetTheme == 0 || widgetTheme == 14)
                        views = new RemoteViews(context.getPackageName(), R.layout.widget);
                    else
                        views = new RemoteViews(context.getPackageName(), R.layout.widget_dark);
                }

            views.setTextViewText(R.id.widget_search, "");

            // set theme
            // for image mode and all styles except the framed one
            if (widgetStyle != 1) {
                int textViewBg;
                switch (widgetTheme) {
                    case 1:
                        textViewBg = R.drawable.widget_bg_dark;
                        break;
                    case 2:
                        textViewBg = R.drawable.widget_bg_black;
                        break;
                    case 3:
                        textViewBg = R.drawable.widget_bg_blue_grey;
                        break;
                    case 4:
                        textViewBg = R.drawable.widget_bg_dark_blue;
                        break;
                    case 5:
                        textViewBg = R.drawable.widget_bg_blue;
                        break;
                    case 6:
                        textViewBg = R.drawable.widget_bg_red;
                        break;
                    case 7:
                        textViewBg = R.drawable.widget_bg_pink;
                        break;
                    case 8:
                        textViewBg = R.drawable.widget_bg_orange;
                        break;
                    case 9:
                        textViewBg = R.drawable.widget_bg_green;
                        break;
                    case 10:
                        textViewBg = R.drawable.widget_bg_dark_green;
                        break;
                    case 11:
                        textViewBg = R.drawable.widget_bg_purple;
                        break;
                    case 12:
                        textViewBg = R.drawable.widget_bg_brown;
                        break;
                    case 13:
                    case 14:
                        textViewBg = R.drawable.widget_bg_transparent;
                        break;
                    default:
                        textViewBg = R.drawable.widget_bg;
                }
                switch (widgetStyle) {
                    // Although listed first, the default branch is taken only when no case
                    // matches, which here is every style other than 4.
                    default:
                        // normal widget styles
                        views.setInt(R.id.search_plate, "setBackgroundResource", textViewBg);

                        break;
                    case 4:
                        // custom image
                        String encodedImage = prefs.getString("widget_image", "");
                        // The image is stored in preferences as Base64 text and is decoded back to
                        // bytes.
                        byte[] imageBytes = Base64.decode(encodedImage.getBytes(), android.util.Base64.DEFAULT);
                        Bitmap widgetImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                        // Support for resizable widgets
                        int minWidth = getWidgetMinWidth(context, appWidgetManager, widgetId);
                        // Converts the width to pixels; for example, 296 dp at density 2.0 gives
                        // 592 px. The height is kept, so the image is stretched only sideways.
                        int pxWidth = AppUtils.dpToPx(context, minWidth);

                        // stretch bitmap to match the width of the widget
                        widgetImage = Bitmap.createScaledBitmap(widgetImage, pxWidth, widgetImage.getHeight(), true);

                        views.setImageViewBitmap(R.id.widget_image, widgetImage);
                        break;

                }
            } else {
                // framed style
                int drawableId;
                switch (widgetTheme) {
                    case 1:
                        drawableId = R.drawable.widget_frame_bg_dark;
                        // Theme 1 also swaps in the dark layout here, so everything set after this
                        // point goes to that new layout.
                        views = new RemoteViews(context.getPackageName(), R.layout.widget_dark);
                        break;
                    case 2:
                        drawableId = R.drawable.widget_frame_bg_black;
                        break;
                    case 3:
                        drawableId = R.drawable.widget_frame_bg_blue_grey;
                        break;
                    case 4:
                        drawableId = R.drawable.widget_frame_bg_dark_blue;
                        break;
                    case 5:
                        drawableId = R.drawable.widget_frame_bg_blue;
                        break;
                    case 6:
                        drawableId = R.drawable.widget_frame_bg_red;
                        break;
                    case 7:
                        drawableId = R.drawable.widget_frame_bg_pink;
                        break;
                    case 8:
                        drawableId = R.drawable.widget_frame_bg_orange;
                        break;
                    case 9:
                        drawableId = R.drawable.widget_frame_bg_green;
                        break;
                    case 10:
                        drawableId = R.drawable.widget_frame_bg_dark_green;
                        break;
                    case 11:
                        drawableId = R.drawable.widget_frame_bg_purple;
                        break;
                    case 12:
                        drawableId = R.drawable.widget_frame_bg_brown;
                        break;
                    case 13:
                    case 14:
                        drawableId = R.drawable.widget_bg_transparent;
                        break;
                    default:
                        drawableId = R.drawable.widget_frame_bg;
                        break;
                }

                views.setInt(R.id.search_plate, "setBackgroundResource", drawableId);
            }

            int flags;
            // FLAG_IMMUTABLE is added from API 23 on. FLAG_UPDATE_CURRENT makes an existing
            // PendingIntent take the new extras, such as a changed quick action.
            if (currentApiVersion >= Build.VERSION_CODES.M)
                flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            else
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // Distinct request codes 0, 1 and 2 keep the three PendingIntents apart, because
            // intents that differ only in their extras would otherwise match one another.
            PendingIntent searchPendingIntent = PendingIntent.getActivity(context, 0, searchIntent, flags);
            PendingIntent drawerPendingIntent = PendingIntent.getActivity(context, 1, drawerIntent, flags);
            PendingIntent voicePendingIntent = PendingIntent.getActivity(context, 2, voiceIntent, flags);
            views.setOnClickPendingIntent(R.id.widget_search, searchPendingIntent);
            views.setOnClickPendingIntent(R.id.widget_menu_button, drawerPendingIntent);
            views.setOnClickPendingIntent(R.id.widget_mic, voicePendingIntent);

            // set google layout icons
            if (widgetStyle == 2) {
                // colored google icon
                views.setImageViewResource(R.id.widget_menu_button, R.drawable.google_logo_color);
            } else if (widgetStyle == 3) {
                // grey or white google icon depending on the theme
                int resId = (widgetTheme == 0 || widgetTheme == 14) ?
                        R.drawable.google_logo_grey : R.drawable.google_logo_white;
                views.setImageViewResource(R.id.widget_menu_button, resId);
            } else {
                // menu button configuration only for other widget styles
                if (drawerSize != 0 && iconButton != null && iconButton.length != 0)
                    views.setImageViewBitmap(R.id.widget_menu_button,
                            BitmapFactory.decodeByteArray(iconButton, 0, iconButton.length));
                else
                    views.setImageViewResource(R.id.widget_menu_button, R.drawable.ic_launcher_google_search);
            }

            // set microphone icon
            if (firstIconImage != null)
                views.setImageViewBitmap(R.id.widget_mic, firstIconImage);
            else {
                // Reached when the -1 item has no stored image. A value of -1 means no icon, so
                // the slot is cleared.
                if (resMicIcon == -1) {
                    views.setImageViewBitmap(R.id.widget_mic, null);
                } else {
                    // draw the icon into a bitmap
                    Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Drawable drawable;

                    // on the framed and image styles the built-in icons are tinted with the theme color,
                    // the google microphone keeps its original look
                    if (widgetStyle == 1 || widgetStyle == 4) {
                        if (resMicIcon == R.drawable.ic_action_mic_google)
                            drawable = ContextCompat.getDrawable(context, resMicIcon);
                        else {
                            // Both paste variants map to one widget paste icon, and the microphone
                            // variants to one widget microphone icon; the tint then supplies the
                            // theme's color.
                            if (resMicIcon == R.drawable.ic_action_paste || resMicIcon == R.drawable.ic_action_paste_dark)
                                resMicIcon = R.drawable.ic_action_paste_widget;
                            else
                                // microphone
                                resMicIcon = R.drawable.ic_action_mic_widget;
                            drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, resMicIcon));
                            DrawableCompat.setTintMode(drawable, PorterDuff.Mode.MULTIPLY);
                            Resources res = context.getResources();
                            // Colors come from the string array indexed by theme, except themes 13
                            // and 14, which use entries 0 and 1; for example, theme 5 uses
                            // colors[5].
                            String[] colors = res.getStringArray(R.array.theme_widget_values);

                            switch (widgetTheme) {
                                case 13:
                                    DrawableCompat.setTint(drawable, Color.parseColor(colors[0]));
                                    break;
                                case 14:
                                    DrawableCompat.setTint(drawable, Color.parseColor(colors[1]));
                                    break;
                                default:
                                    DrawableCompat.setTint(drawable, Color.parseColor(colors[widgetTheme]));
                            }
                        }
                    } else
                        drawable = ContextCompat.getDrawable(context, resMicIcon);

                    Canvas canvas = new Canvas(image);
                    int vPadding = 0;
                    int hPadding = 0;
                    // With zero padding the drawable fills the whole bitmap, stretched to width by
                    // height.
                    drawable.setBounds(hPadding, vPadding, width - hPadding, height - vPadding);
                    drawable.draw(canvas);

                    // insert bitmap value
                    views.setImageViewBitmap(R.id.widget_mic, image);
                }
            }

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }
}
