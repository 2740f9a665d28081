/*
 * Finds installed icon packs by querying activities for known theme actions and categories. It
 * shows them in a picker dialog that starts IconPickerActivity with request code 2 and the chosen
 * package. It also builds, for one pack, a map from ComponentName to drawable name. loadAppFilter
 * tries the appfilter.xml asset, then a compiled xml resource, then a string array, then
 * reflection over the pack's R$drawable class. The array and drawable fallbacks turn names into
 * keys by the same underscore-to-dot rule.
 */
package com.mibeza.search;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class IconPackLoader {

  // List of action intents that icon packs support.
  public static final String[] THEME_ACTIONS = {
      "org.adw.launcher.THEMES",
      "com.gau.go.launcherex.theme"
  };

  // List of launcher categories that icon packs declare.
  public static final String[] THEME_CATEGORIES = {
      "com.fede.launcher.THEME_ICONPACK",
      "com.anddoes.launcher.THEME",
      "com.teslacoilsw.launcher.THEME"
  };

  /**
   * Returns null for "Default" or a package whose resources can't be found. A successful XML parse
   * returns at once, even if it found no items. After a parse error, entries already added stay in
   * the map and the fallbacks add to them.
   */
  public static Map<ComponentName, String> loadAppFilter(Context context, String packageName) {
    if (packageName.equals("Default")) {
      return null;
    }

    Resources resources = null;
    try {
      PackageManager pm = context.getPackageManager();
      resources = pm.getResourcesForApplication(packageName);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    if (resources == null) {
      return null;
    }

    Map<ComponentName, String> map = new HashMap<>();
    XmlPullParser xmlPullParser = null;
    InputStream inputStream = null;
    try {
      // Any failure here, such as a missing asset, falls back to an xml resource named appfilter;
      // getIdentifier gives 0 when there is none.
      inputStream = resources.getAssets().open("appfilter.xml");
      xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
      xmlPullParser.setInput(inputStream, "UTF-8");
    } catch (Exception e1) {
      int appFilterId = resources.getIdentifier("appfilter", "xml", packageName);
      if (appFilterId != 0) {
        xmlPullParser = resources.getXml(appFilterId);
      }
    }

    if (xmlPullParser != null) {
      try {
        parseAppFilter(xmlPullParser, map);
        return map;
      } catch (XmlPullParserException | IOException e) {
        // On a parse error fall through to the array and drawable lookups below.
        e.printStackTrace();
      } finally {
        // Runs after the return above too: a resource parser is closed itself, otherwise the asset
        // stream is closed.
        if (xmlPullParser instanceof XmlResourceParser) {
          ((XmlResourceParser) xmlPullParser).close();
        } else if (inputStream != null) {
          try {
            inputStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }

    // A theme_iconpack array is preferred and icon_pack is the fallback; with neither, drawable
    // names come from reflection instead.
    int iconsId = resources.getIdentifier("theme_iconpack", "array", packageName);
    if (iconsId == 0) {
      iconsId = resources.getIdentifier("icon_pack", "array", packageName);
    }

    if (iconsId != 0) {
      String[] iconsArray = resources.getStringArray(iconsId);
      for (String icon : iconsArray) {
        if (TextUtils.isEmpty(icon)) {
          continue;
        }

        // Example: "com_android_chrome" becomes "com.android.chrome" and is stored under the
        // package-only key ("com.android.chrome", ""). It is then split at the last dot into pkg
        // "com.android" and cls "chrome", keyed as ("com.android", "com.android.chrome"). Both
        // keys map to the original name.
        String cleanedIcon = icon.replaceAll("_", ".");

        map.put(new ComponentName(cleanedIcon.toLowerCase(), ""), icon);

        int index = cleanedIcon.lastIndexOf(".");
        // Skips names with no dot, a leading dot or a trailing dot; these keep only the
        // package-only key.
        if (index <= 0 || index == cleanedIcon.length() - 1) {
          continue;
        }

        String pkg = cleanedIcon.substring(0, index);
        if (TextUtils.isEmpty(pkg)) {
          continue;
        }

        String cls = cleanedIcon.substring(index + 1);
        if (TextUtils.isEmpty(cls)) {
          continue;
        }

        pkg = pkg.toLowerCase();
        cleanedIcon = pkg + "." + cls.toLowerCase();
        map.put(new ComponentName(pkg, cleanedIcon), icon);
      }
    } else {
      loadResourceDrawables(context, map, packageName);
    }

    return map;
  }

  /**
   * Keyed by package name, so a pack matching several actions or categories appears once; a later
   * match replaces the earlier label and icon. The same intent is reused with its action replaced
   * each pass.
   */
  public static HashMap<String, IconPackInfo> findInstalledIconPacks(Context context) {
    Intent iconPackIntent = new Intent();
    HashMap<String, IconPackInfo> iconPackList = new HashMap<>();
    PackageManager pm = context.getPackageManager();

    // get icon packs by looping through available actions that icon packs should support.
    for (String action : THEME_ACTIONS) {
      iconPackIntent.setAction(action);
      List<ResolveInfo> packList = pm.queryIntentActivities(iconPackIntent, 0);

      for (ResolveInfo resolveInfo : packList) {
        IconPackInfo icon = new IconPackInfo(resolveInfo.loadLabel(pm), resolveInfo.loadIcon(pm));
        iconPackList.put(resolveInfo.activityInfo.packageName, icon);
      }
    }

    // loop through icon pack categories
    iconPackIntent = new Intent("android.intent.action.MAIN");
    // Each category is removed after its query, since an intent's categories accumulate and a
    // match must satisfy all of them.
    for (String category : THEME_CATEGORIES) {
      iconPackIntent.addCategory(category);
      List<ResolveInfo> packList = pm.queryIntentActivities(iconPackIntent, 0);

      for (ResolveInfo resolveInfo : packList) {
        IconPackInfo icon = new IconPackInfo(resolveInfo.loadLabel(pm), resolveInfo.loadIcon(pm));
        iconPackList.put(resolveInfo.activityInfo.packageName, icon);
      }

      iconPackIntent.removeCategory(category);
    }

    return iconPackList;
  }

  /**
   * Load drawables by mapping icons from drawable assets to their respective activities.
   */
  private static void loadResourceDrawables(Context context, Map<ComponentName, String> map, String packageName) {
    Field[] drawableItems;

    // Loads the pack's code and reads the public fields of its R$drawable class, each field name
    // being a drawable name; any failure returns with the map unchanged.
    try {
      Context appContext = context.createPackageContext(packageName,
          Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
      Class<?> drawableClass = Class.forName(packageName + ".R$drawable",
          true, appContext.getClassLoader());
      drawableItems = drawableClass.getFields();
    } catch (Exception e) {
      return;
    }

    for (Field field : drawableItems) {
      String icon = field.getName();
      // Same split and lowercasing rule as the array loop in loadAppFilter.
      String cleanedIcon = icon.replaceAll("_", ".");

      map.put(new ComponentName(cleanedIcon.toLowerCase(), ""), icon);

      int index = cleanedIcon.lastIndexOf(".");
      if (index <= 0 || index == cleanedIcon.length() - 1) {
        continue;
      }

      String pkg = cleanedIcon.substring(0, index);
      if (TextUtils.isEmpty(pkg)) {
        continue;
      }

      String cls = cleanedIcon.substring(index + 1);
      if (TextUtils.isEmpty(cls)) {
        continue;
      }

      pkg = pkg.toLowerCase();
      cleanedIcon = pkg + "." + cls.toLowerCase();
      map.put(new ComponentName(pkg, cleanedIcon), icon);
    }
  }

  /**
   * Reads the items of an appfilter.xml, mapping each component to its drawable name.
   */
  private static void parseAppFilter(XmlPullParser parser, Map<ComponentName, String> componentList)
      throws IOException, XmlPullParserException {
    // Starts from the parser's current event and reads until END_DOCUMENT; only item tags with
    // both attributes non-empty can add an entry.
    int eventType = parser.getEventType();
    do {
      if (eventType == XmlPullParser.START_TAG) {
        if (parser.getName().equalsIgnoreCase("item")) {
          String componentName = parser.getAttributeValue(null, "component");
          String drawableName = parser.getAttributeValue(null, "drawable");

          if (!TextUtils.isEmpty(componentName) && !TextUtils.isEmpty(drawableName)) {
            // Validate component name.
            ComponentName component;
            // Expects "ComponentInfo{...}"; a length of at least 16 means one or more characters
            // inside the braces. Example: "ComponentInfo{com.foo/com.foo.Main}" becomes
            // "com.foo/com.foo.main" and is unflattened. Without a slash, the key is package-only,
            // like those the other loaders add.
            if (componentName.startsWith("ComponentInfo{") && componentName.endsWith("}")
                && componentName.length() >= 16) {
              componentName = componentName.substring("ComponentInfo{".length(), componentName.length() - 1);

              componentName = componentName.toLowerCase();
              if (!componentName.contains("/")) {
                component = new ComponentName(componentName.toLowerCase(), "");
              } else {
                component = ComponentName.unflattenFromString(componentName);
              }

              // A null result from unflattening is skipped.
              if (component != null && drawableName.length() != 0) {
                componentList.put(component, drawableName);
              }
            }
          }
        }
      }
      eventType = parser.next();
    } while (eventType != XmlPullParser.END_DOCUMENT);
  }

  public static void showIconPackPicker(final Context context) {
    HashMap<String, IconPackInfo> installedIconPacks = findInstalledIconPacks(context);

    // With no packs found, a toast is shown and no dialog opens.
    if (installedIconPacks.isEmpty()) {
      Toast.makeText(context, R.string.toast_no_iconpacks, Toast.LENGTH_SHORT).show();
      return;
    }

    // The keys are copied once so a click position maps back to its package; packItems is built in
    // the same order.
    final String[] keys = new String[installedIconPacks.size()];
    int i = 0;
    for (String key : installedIconPacks.keySet()) {
      keys[i] = key;
      i++;
    }

    List<NavigationDrawerFragment.NavItem> packItems = new ArrayList<>();
    for (String app : keys) {
      NavigationDrawerFragment.NavItem option = new NavigationDrawerFragment.NavItem(context,
              installedIconPacks.get(app).getLabel().toString(), installedIconPacks.get(app).getIcon());
      packItems.add(option);
    }

    final NavigationDrawerFragment.NavItemAdapter adapter = new NavigationDrawerFragment.NavItemAdapter(
            context, android.R.layout.select_dialog_item, android.R.id.text1, packItems);

    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
    alertBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // which is the clicked row position, the same index into keys as into packItems.
        String selectedIconPack = keys[which];

        Intent intent = new Intent();
        intent.setClass(context, IconPickerActivity.class);
        // The cast picks the CharSequence overload of putExtra. context must be an Activity, or
        // the cast on the next line throws.
        intent.putExtra("package", (CharSequence) selectedIconPack);
        ((Activity) context).startActivityForResult(intent, 2);

        dialog.dismiss();
      }
    });
    alertBuilder.show();
  }

  /**
   * Holder of an installed icon pack's label and icon.
   */
  static class IconPackInfo {
    /**
     * Set once in the constructor; read only through the private getters used by the picker.
     */
    Drawable icon;
    CharSequence label;

    public IconPackInfo(CharSequence label, Drawable icon) {
      this.label = label;
      this.icon = icon;
    }

    private Drawable getIcon() {
      return icon;
    }

    private CharSequence getLabel() {
      return label;
    }
  }
}
