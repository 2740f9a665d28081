/*
 * Shows a dialog listing DrawerItem rows of type 0 from Realm, sorted by position. Tapping a row
 * passes it to the listener and dismisses the dialog. The dialog opens its own Realm in the
 * constructor and closes it on dismiss, or at once if there are no engines. Callers can check
 * hasNoEngines before showing it.
 */
package com.mibeza.search;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.realm.Realm;
import io.realm.RealmResults;

import app.storage.AppUtils;
import app.storage.DrawerItem;

/**
 * Search engine selection dialog.
 */
public class SearchEngineDialog extends AlertDialog {

  public interface OnEngineSelectedListener {
    void onEngineSelected(DrawerItem engine);
  }

  private Realm realm;

  private RealmResults<DrawerItem> engines;

  private OnEngineSelectedListener listener;

  public SearchEngineDialog(Context context, final OnEngineSelectedListener listener) {
    super(context);

    realm = AppUtils.getRealm(context);

    // Results stay tied to this Realm, so they can be read only while it is open.
    engines = realm.where(DrawerItem.class)
            .equalTo("type", 0)
            .sort("position")
            .findAll();

    // The list, title and dismiss listener are set up only when engines exist. Otherwise the Realm
    // is closed here, which leaves engines invalid.
    if (!hasNoEngines()) {
      setOnDismissListener(new OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          realm.close();
        }
      });

      EngineAdapter adapter = new EngineAdapter(getContext(), R.layout.application_row, engines);
      ListView lv = new ListView(context);
      lv.setAdapter(adapter);

      lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // The position indexes the same results the adapter shows, so it picks the tapped row.
          DrawerItem engine = engines.get(position);
          listener.onEngineSelected(engine);
          SearchEngineDialog.this.dismiss();
        }
      });
      setView(lv);
      // The field is assigned only in this branch; the click handler uses the constructor
      // parameter directly.
      this.listener = listener;
      setTitle(R.string.choose_search_engine);
    } else {
      realm.close();
    }
  }

  public boolean hasNoEngines() {
    // The Realm is closed at once when there are none; its results can't be read then.
    return !engines.isValid() || engines.size() == 0;
  }

  private static class EngineAdapter extends ArrayAdapter<DrawerItem> {
    private RealmResults<DrawerItem> engines = null;
    private Context context;

    public EngineAdapter(Context context, int layoutViewResourceId, RealmResults<DrawerItem> objects) {
      super(context, layoutViewResourceId, objects);
      this.context = context;
      engines = objects;
    }

    @Override
    public DrawerItem getItem(int index) {
      DrawerItem engine;
      // getItem and getCount read the Realm results, not the ArrayAdapter's own list.
      if (engines != null) {
        engine = engines.get(index);
      } else {
        engine = null;
      }
      return engine;
    }

    @Override
    public int getCount() {
      return engines != null ? engines.size() : 0;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;

      // A fresh row is inflated only when no recycled view is passed in.
      if (view == null) {
        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.application_row, parent, false);
      }

      DrawerItem engine = engines.get(position);

      TextView appName = view.findViewById(R.id.app_name);
      ImageView appIcon = view.findViewById(R.id.app_icon);

      // The row text is the engine's URL, not a name.
      appName.setText(engine.getUrl());

      // The stored icon bytes are decoded into a bitmap on each bind; if decoding returns null,
      // the image is left empty.
      byte[] icon = engine.getIcon();
      appIcon.setImageDrawable(new BitmapDrawable(context.getResources(),
              BitmapFactory.decodeByteArray(icon, 0, icon.length)));

      return view;
    }
  }
}
