/*
 * Shows a dialog listing every stored Favicon record, sorted by url, with each row showing its url
 * and decoded image, and reports the tapped record to an AppSelectedListener. The constructor
 * opens a Realm, runs the query, and hands the same live results to both the list adapter and the
 * click handler, so a list position and results.get of that position name the same record. The
 * Realm is closed when the dialog is dismissed.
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

import app.storage.AppUtils;
import app.storage.Favicon;

import io.realm.Realm;
import io.realm.RealmResults;

public class AppPickerDialog extends AlertDialog {

    /**
     * Kept in a field so the click handler reads it at click time; it is assigned last in the
     * constructor, before any tap can reach the shown dialog.
     */
    private AppSelectedListener listener;
    // Realm
    Realm database;
    private RealmResults<Favicon> results;

    public AppPickerDialog(Context context, AppSelectedListener listener) {
        super(context);

        // The Realm opened below stays open for the dialog's whole lifetime because the adapter
        // reads the live results on every row bind; it is closed here, on dismiss.
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                database.close();
            }
        });

        ListView list = new ListView(context);

        database = AppUtils.getRealm(context);
        // Sorting by url fixes the order that the adapter rows and the click handler both index
        // into.
        results  = database.where(Favicon.class).sort("url").findAll();

        list.setAdapter(new AppListAdapter(getContext(), R.layout.application_row, results));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With a null listener a tap only closes the dialog.
                dismiss();

                Favicon app = results.get(position);
                if (AppPickerDialog.this.listener != null) {
                    AppPickerDialog.this.listener.onAppSelected(app);
                }
            }
        });

        // Set the list to the view
        setView(list);

        this.listener = listener;
    }

    /**
     * Array adapter backed directly by the Realm results; getItem and getCount read the results
     * rather than the superclass's own storage, so null results give an empty list.
     */
    private static class AppListAdapter extends ArrayAdapter<Favicon> {
        private Context context;
        private RealmResults<Favicon> results = null;

        public AppListAdapter(Context context, int textViewResourceId,
                              RealmResults<Favicon> results) {
            super(context, textViewResourceId, results);
            this.context = context;
            this.results = results;
        }

        @Override
        public Favicon getItem(int position) {
            if (results != null) {
                return results.get(position);
            }
            return null;
        }

        @Override
        public int getCount() {
            if (results != null) {
                return results.size();
            }
            else {
                return 0;
            }
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, so ids are not stable when the results change.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: convertView is reused when given, and each bind overwrites both
            // label and icon, so nothing from an earlier record stays visible.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.application_row, parent, false);
            }

            Favicon app = results.get(position);

            TextView appLabel = row.findViewById(R.id.app_name);
            ImageView appIcon = row.findViewById(R.id.app_icon);
            appLabel.setText(app.getUrl());

            byte[] imageBytes = app.getImage();
            // The stored bytes are decoded into a new bitmap on each bind, with no caching.
            appIcon.setImageDrawable(new BitmapDrawable(context.getResources(), BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length)));

            return row;
        }
    }

    public interface AppSelectedListener {
        void onAppSelected(Favicon app);
    }
}
