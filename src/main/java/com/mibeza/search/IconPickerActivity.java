/*
 * Lets the user pick one drawable from another installed package, named by the "package" extra,
 * and returns it to the caller. IconAdapter builds its list once, from the distinct values of
 * IconPackLoader.loadAppFilter that resolve to drawables in that package's resources. Each grid
 * cell starts a LoadIconTask that loads the drawable off the main thread and leaves a weak
 * reference to it on its IconItem. On a tap, the click listener reuses that drawable while it is
 * still reachable, turns it into a bitmap and finishes with RESULT_OK, carrying the resource name
 * and the bitmap.
 */
package com.mibeza.search;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;

import androidx.core.content.res.ResourcesCompat;

public class IconPickerActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Launcher large icon size in pixels. It sets the minimum column width below and is also
        // the size passed when a tapped drawable that is not a bitmap is turned into one.
        int width = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getLauncherLargeIconSize();
        final String packageName = getIntent().getStringExtra("package");

        GridView gridView = new GridView(this);
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setHorizontalSpacing(40);
        gridView.setVerticalSpacing(40);
        gridView.setPadding(20, 20, 20, 0);
        gridView.setFastScrollEnabled(true);
        gridView.setColumnWidth(width);
        // With AUTO_FIT and STRETCH_COLUMN_WIDTH the grid fits as many columns of at least width
        // pixels as the screen allows, then widens them to fill the leftover space.
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setBackgroundColor(0xff333333);

        gridView.setAdapter(new IconAdapter(this, packageName));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent();
                IconItem iconItem = (IconItem) parent.getAdapter().getItem(position);
                // The result names the icon as the package and the resource name joined by a bar;
                // for example package "p" and name "icon_a" give "p|icon_a".
                intent.putExtra("selected_resource", packageName + "|" + iconItem.resourceName);
                // drawableRef is set by LoadIconTask once this item's icon has loaded; before that,
                // or once it is cleared, the drawable is loaded here. Other drawables than bitmaps
                // are drawn at launcher size.
                Drawable drawable = iconItem.drawableRef == null ? null : iconItem.drawableRef.get();
                if (drawable == null) drawable = ResourcesCompat.getDrawable(((IconAdapter) parent.getAdapter()).resources, iconItem.resourceId, null);
                Bitmap bmp = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : NavigationDrawerFragment.scaleDrawableToBitmap(drawable, width);
                // The bitmap travels back in the result intent as a Parcelable extra, next to the
                // name.
                intent.putExtra("bitmap", bmp);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        setContentView(gridView);
    }

    /**
     * One drawable of the target package. drawableRef is weak, so a loaded drawable can be
     * reclaimed while the item stays in the list.
     */
    private class IconItem {
        final String resourceName;
        final int resourceId;
        WeakReference<Drawable> drawableRef;

        IconItem(String resourceName, int resourceId) {
            this.resourceName = resourceName;
            this.resourceId = resourceId;
        }
    }

    public class IconAdapter extends BaseAdapter {
        private Context context;
        private Resources resources;
        /**
         * Filled only in the constructor; a grid position is an index into this list.
         */
        private ArrayList<IconItem> items = new ArrayList<>();

        public IconAdapter(Context context, String targetPackageName) {
            this.context = context;

            // load the icon pack
            Map<ComponentName, String> appFilter = IconPackLoader.loadAppFilter(context, targetPackageName);
            // get the resources for the package
            PackageManager packageManager = context.getPackageManager();
            try {
                // If this throws, resources stays null and items stays empty, so the grid shows no
                // cells. The loop walks the filter's values through a LinkedHashSet, so a name
                // mapped by several components is listed once, at its first position.
                resources = packageManager.getResourcesForApplication(targetPackageName);
                // keep only the names that exist as drawables in the package
                for (String resourceName : new LinkedHashSet<String>(appFilter.values())) {
                    // get the resource id
                    int resourceId = resources.getIdentifier(resourceName, "drawable", targetPackageName);
                    if (resourceId != 0) {
                        items.add(new IconItem(resourceName, resourceId));
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; the click listener works from the position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) {
                imageView = new ImageView(context);
                imageView.setLayoutParams(new GridView.LayoutParams(
                        GridView.LayoutParams.WRAP_CONTENT,
                        GridView.LayoutParams.WRAP_CONTENT));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                // A recycled view may still have a task loading the icon for its old position.
                // Cancelling that task keeps its onPostExecute from setting the old icon over the
                // new one.
                imageView = (ImageView) convertView;
                Object tag = imageView.getTag();
                if (tag != null) {
                    if (tag instanceof LoadIconTask) {
                        ((LoadIconTask) tag).cancel(true);
                    }
                }
            }
            AsyncTask<Integer, Void, Drawable> task = new LoadIconTask(imageView);
            // The tag is how the next getView on this recycled view finds the task to cancel.
            imageView.setTag(task);
            task.execute(position);
            return imageView;
        }

        public class LoadIconTask extends AsyncTask<Integer, Void, Drawable> {
            /**
             * Weak, so a pending task does not keep alive a view that has left the screen.
             */
            WeakReference<ImageView> imageViewRef;

            LoadIconTask(ImageView imageView) {
                imageViewRef = new WeakReference<>(imageView);
            }

            @Override
            protected Drawable doInBackground(Integer... params) {
                // Runs on a worker thread; params[0] is the position that getView passed to
                // execute.
                IconItem iconItem = getItem(params[0]);
                Drawable drawable = ResourcesCompat.getDrawable(resources, iconItem.resourceId, null);
                // Stored for the click listener, which then need not load the drawable a second
                // time.
                iconItem.drawableRef = new WeakReference<Drawable>(drawable);
                return drawable;
            }

            @Override
            public void onPostExecute(Drawable drawable) {
                // The view may have been reclaimed by the time loading ends, in which case the
                // result is dropped.
                if (imageViewRef.get() != null) {
                    imageViewRef.get().setImageDrawable(drawable);
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public IconItem getItem(int position) {
            return items.get(position);
        }
    }

}
