/*
 * Lets the user create or edit one launcher entry and returns the edited name, icon, type, URL,
 * browser choice and command to the calling screen as an activity result. onCreate reads the
 * position and type extras to choose a mode: a new entry (-10), a quick-action slot (-1 to -4)
 * filled from intent extras, or an existing entry loaded from Realm by position. The type then
 * decides which URL and browser fields stay visible. A new icon can come from a document picker,
 * an app picker, an icon pack, or a page's favicon loaded in a WebView under a 10-second timeout,
 * and createIconMatrix rescales the preview whenever the icon or size changes. onBackPressed
 * checks the URL, draws the icon at the chosen size into a 48dp PNG and sets the result, while a
 * billing connection looks for a premium purchase so that refreshAds can show or hide a banner.
 */
package com.mibeza.search;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

import androidx.appcompat.app.AppCompatActivity;
import io.realm.Realm;
import billing.AcknowledgeListener;

import app.storage.AppUtils;
import app.storage.DrawerItem;
import app.storage.Favicon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EditActivity extends AppCompatActivity implements AppPickerDialog.AppSelectedListener {

    /**
     * Mode selector from the "position" extra: -10 adds a new entry, -1 to -4 are quick-action
     * slots, and any other value is looked up as a stored DrawerItem position. It is sent back
     * unchanged in the result.
     */
    private int position;
    /**
     * Entry kind from the "type" extra. 0 and 3 keep the URL and browser fields and require a URL
     * on save, while 1, 2 and 4 hide them.
     */
    private int type;
    private MySeekBar iconSizeSeekBar;
    private TextView iconSizeText;
    private EditText nameEdit;
    private EditText commandEdit;
    private EditText urlEdit;
    private TextView urlText;
    private ImageView iconView;
    private ImageButton listButton;
    private Spinner browserSpinner;
    /**
     * Maps a browser spinner position to the browser id that is saved. Position 0 has no key, so
     * it saves as null. The map stays null for types that never build the spinner.
     */
    private HashMap<Integer, String> browserIds;
    /**
     * Created in onCreate and used only for the favicon timeout, so onDestroy can cancel that
     * timeout.
     */
    private Handler handler;
    private ProgressBar progressBar;
    private Runnable timeoutRunnable;
    /**
     * Cleared by the favicon callback or by a failed page finish. timeoutRunnable reports a
     * failure only while this is still true.
     */
    private boolean iconLoading = true;
    private AdView adView;
    private WebView webView;
    private BillingClient billingClient;
    /**
     * Set only when a purchase with the "premium" SKU is seen. loadBannerAd reads it to hide or
     * create the banner.
     */
    private boolean premium = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        iconSizeSeekBar = findViewById(R.id.icon_size_edit);
        iconSizeText = findViewById(R.id.icon_size_text_edit);
        nameEdit = findViewById(R.id.name_edit);
        urlEdit = findViewById(R.id.url_edit);
        urlText = findViewById(R.id.url_text);
        commandEdit = findViewById(R.id.command_edit);
        iconView = findViewById(R.id.icon_edit);
        listButton = findViewById(R.id.listButton_edit);
        Intent intent = getIntent();
        // The -1 default means a missing extra is treated as quick-action slot -1, not as a new
        // entry.
        position = intent.getIntExtra("position", -1);
        type = intent.getIntExtra("type", 0);
        String browser = null;

        switch (position) {
            case -10: // adding a new item
                getSupportActionBar().setTitle(R.string.action_add);
                switch (type) {
                    case 0: //TYPE_SEARCH
                        iconView.setImageResource(R.drawable.ic_default_search);
                        break;
                    case 2:
                        break;
                    case 3: //TYPE_BOOKMARK
                        iconView.setImageResource(R.drawable.ic_default_bookmark);
                        break;
                    case 4:
                        break;
                }
                // The preview matrix depends on the drawable's intrinsic width, so it must be
                // built after the default icon is set.
                iconView.setImageMatrix(createIconMatrix());
                break;
            case -4:
            case -3:
            case -2:
            case -1:
                getSupportActionBar().setTitle(R.string.pref_quick_action);

                // A quick-action slot that was already configured arrives with name, icon and url
                // extras. Without a name, it is set up like a new entry. An icon extra is assumed
                // whenever a name is present.
                if (intent.getStringExtra("name") != null) {
                    byte[] iconBytes = intent.getByteArrayExtra("icon");
                    iconView.setImageDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length)));
                    nameEdit.setText(intent.getStringExtra("name"));
                    nameEdit.setSelection(nameEdit.getText().length());
                    String url = intent.getStringExtra("url");
                    urlEdit.setText(intent.getStringExtra("url"));

                    // For search entries, a url that starts with "%%%" or equals one of these
                    // package names hides the URL and browser fields.
                    if (type == 0 && (url.startsWith("%%%") || url.equals("com.google.android.youtube") || url.equals("com.google.android.apps.maps") || url.equals("com.evernote") || url.equals("com.android.vending"))) {
                        hideExtraFields();
                    }
                } else {
                    switch (type) {
                        case 0: //TYPE_SEARCH
                            iconView.setImageResource(R.drawable.ic_default_search);
                            break;
                        case 2:
                            break;
                        case 3: //TYPE_BOOKMARK
                            iconView.setImageResource(R.drawable.ic_default_bookmark);
                            break;
                        case 4:
                            break;
                    }
                    iconView.setImageMatrix(createIconMatrix());
                }
                break;
            default:
                // Loads the stored entry whose position matches and copies its icon bytes and text
                // values into the fields. The stored subtitle becomes the preselected browser id.
                // The Realm instance is closed once the values are copied.
                Realm realm = AppUtils.getRealm(this);
                DrawerItem drawerItem = realm.where(DrawerItem.class).equalTo("position", position).findFirst();

                byte[] iconBytes = drawerItem.getIcon();
                iconView.setImageDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length)));
                nameEdit.setText(drawerItem.getUrl());
                nameEdit.setSelection(nameEdit.getText().length());

                String url = drawerItem.getTitle();
                urlEdit.setText(url);
                browserSpinner = findViewById(R.id.browser_edit);
                browser = drawerItem.getSubtitle();
                commandEdit.setText(drawerItem.getBrowser());

                // Same hiding rule as the quick-action branch, applied to the stored value.
                if (type == 0 && (url.startsWith("%%%") || url.equals("com.google.android.youtube") || url.equals("com.google.android.apps.maps") || url.equals("com.evernote") || url.equals("com.android.vending"))) {
                    hideExtraFields();
                }

                realm.close();
        }

        // This runs after the position switch, so setupBrowserSpinner sees any URL already filled
        // in and can preselect the stored browser. Types 1, 2 and 4 hide the URL fields whatever
        // the position branch did.
        switch (type) {
            case 0: //TYPE_SEARCH
                urlText.setText(R.string.edit_url_search);
                setupBrowserSpinner(browser);
                break;
            case 1:
                hideExtraFields();
                break;
            case 2:
                hideExtraFields();
                break;
            case 3: //TYPE_BOOKMARK
                urlText.setText(R.string.edit_url_bookmark);
                setupBrowserSpinner(browser);
                // Bookmarks have no sample-engine list or search instruction, so only the URL
                // field and browser spinner stay visible.
                findViewById(R.id.url_text_instruction).setVisibility(View.GONE);
                listButton.setVisibility(View.GONE);
                break;
            case 4:
                hideExtraFields();
                break;
        }

        handler = new Handler();
        // Fires 10 s after a favicon load starts if no icon arrived and no failed page finish was
        // seen. It restores the icon view, shows an error and stops the WebView.
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (iconLoading) {
                    progressBar.setVisibility(View.GONE);
                    iconView.setAlpha(1f);
                    Toast.makeText(EditActivity.this, R.string.error_failed_to_load_image, Toast.LENGTH_SHORT).show();
                    webView.stopLoading();
                }
            }
        };

        final String[] iconOptions;
        // The list is fixed once here, after the field hiding above. The fourth option, fetching a
        // favicon from the URL, is offered only while the URL field is visible, so index 3 can
        // only be chosen when a URL can be typed.
        if (urlEdit.getVisibility() == View.VISIBLE) {
            iconOptions = new String[]{getResources().getString(R.string.dialog_icon_local), getResources().getString(R.string.dialog_icon_app), getResources().getString(R.string.dialog_icon_pack), getResources().getString(R.string.dialog_icon_url)};
        } else {
            iconOptions = new String[]{getResources().getString(R.string.dialog_icon_local), getResources().getString(R.string.dialog_icon_app), getResources().getString(R.string.dialog_icon_pack)};
        }
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EditActivity.this)
                        .setItems(iconOptions, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                                        intent.setType("image/*");
                                        // Request code 1 sends the picked document to the
                                        // content-URI branch of onActivityResult.
                                        startActivityForResult(intent, 1);
                                        break;
                                    case 1:
                                        // This activity is also the AppSelectedListener, so the
                                        // chosen app's image comes back through onAppSelected.
                                        new AppPickerDialog(EditActivity.this, EditActivity.this).show();
                                        break;
                                    case 2:
                                        IconPackLoader.showIconPackPicker(EditActivity.this);
                                        break;
                                    case 3:
                                        if (urlEdit.getText().toString().isEmpty()) {
                                            Toast.makeText(EditActivity.this, R.string.toast_url_empty, Toast.LENGTH_SHORT).show();
                                        } else {
                                            // Views are looked up lazily on the first favicon
                                            // fetch. Every later fetch reuses the same WebView and
                                            // installs fresh clients on it.
                                            progressBar = findViewById(R.id.progressBar);
                                            if (webView == null)
                                                webView = findViewById(R.id.webView);
                                            webView.setWebChromeClient(new WebChromeClient() {
                                                @Override
                                                public void onReceivedIcon(WebView view, Bitmap icon) {
                                                    // Pads the favicon by 16% of its width on every
                                                    // side, so it is not drawn edge to edge. For a 32px
                                                    // icon, the margin is (int)5.12 = 5 and the output
                                                    // is 42x42.
                                                    int margin = (int)(icon.getWidth() * 0.16);
                                                    Bitmap output = Bitmap.createBitmap(icon.getWidth() + margin*2, icon.getHeight() + margin*2, Bitmap.Config.ARGB_8888);
                                                    Canvas canvas = new Canvas(output);
                                                    canvas.drawBitmap(icon, margin, margin, null);

                                                    iconView.setImageBitmap(output);
                                                    // Resets the size to 100% (progress 50 plus 50)
                                                    // before building the matrix for the new drawable.
                                                    iconSizeSeekBar.setProgress(50);
                                                    iconView.setImageMatrix(createIconMatrix());
                                                    progressBar.setVisibility(View.GONE);
                                                    iconView.setAlpha(1f);

                                                    iconLoading = false;
                                                    handler.removeCallbacks(timeoutRunnable);
                                                    // Loading a blank page stops the site once its icon
                                                    // is known, and the load can no longer raise a
                                                    // failure.
                                                    view.loadUrl("about:blank");
                                                }
                                            });

                                            webView.setWebViewClient(new WebViewClient() {
                                                // Set by any resource error and cleared when a new
                                                // page starts, so onPageFinished only reports
                                                // failure for errors seen during the current page.
                                                private boolean failed;

                                                @Override
                                                public void onPageFinished(WebView view, String url) {
                                                    if (failed) {
                                                        progressBar.setVisibility(View.GONE);
                                                        iconView.setAlpha(1f);
                                                        Toast.makeText(EditActivity.this, R.string.error_failed_to_load_image, Toast.LENGTH_SHORT).show();
                                                        view.stopLoading();
                                                        iconLoading = false;
                                                        handler.removeCallbacks(timeoutRunnable);
                                                    }
                                                }

                                                @Override
                                                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                                    super.onPageStarted(view, url, favicon);
                                                    failed = false;
                                                }

                                                @Override
                                                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                                    failed = true;
                                                }

                                                @Override
                                                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                                                    webView.loadUrl(url);
                                                    return false;
                                                }
                                            });

                                            String parsedUrl;
                                            try {
                                                // The "%s" placeholder of a search template is
                                                // replaced with "a" so that the template parses as a
                                                // URI. A string that URI rejects, such as one with a
                                                // space, shows the error toast, and break leaves the
                                                // switch without loading anything.
                                                parsedUrl = new URI(urlEdit.getText().toString().replace("%s", "a")).toString();
                                            } catch (Exception e) {
                                                Toast.makeText(EditActivity.this, R.string.error_failed_to_load_image, Toast.LENGTH_SHORT).show();
                                                e.printStackTrace();
                                                break;
                                            }
                                            String openUrl;
                                            if (URLUtil.isNetworkUrl(parsedUrl)) {
                                                openUrl = parsedUrl;
                                            } else {
                                                openUrl = "http://" + parsedUrl + "/";
                                            }

                                            progressBar.setVisibility(View.VISIBLE);
                                            // The icon is hidden while the progress bar spins.
                                            // Each success, failure or timeout path sets the alpha
                                            // back to 1.
                                            iconView.setAlpha(0f);
                                            webView.loadUrl(openUrl);
                                            iconLoading = true;
                                            // If no icon or finished-with-error event clears
                                            // iconLoading within 10 s, timeoutRunnable restores
                                            // the view and stops the WebView. progressBar and
                                            // webView are assigned above before this post, and
                                            // timeoutRunnable relies on that. A timeout left
                                            // from an earlier load is dropped first.
                                            handler.removeCallbacks(timeoutRunnable);
                                            handler.postDelayed(timeoutRunnable, 10000);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                alertDialogBuilder.show();
            }
        });

        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Names and URLs come from two parallel resource arrays, so the tapped index
                // selects the matching entry in both.
                final String[] engineName = getResources().getStringArray(R.array.sample_engine_name);
                final String[] engineUrl = getResources().getStringArray(R.array.sample_engine_url);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EditActivity.this)
                        .setItems(engineName, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                urlEdit.setText(engineUrl[which]);
                                nameEdit.setText(engineName[which]);

                                // Only entries whose name begins with "Google" get the bundled
                                // icon and a size reset. Other picks keep the current icon.
                                if (engineName[which].startsWith("Google")) {
                                    iconView.setImageDrawable(ContextCompat.getDrawable(EditActivity.this, R.drawable.ic_launcher_google_search));
                                    iconSizeSeekBar.setProgress(50);
                                    iconView.setImageMatrix(createIconMatrix());
                                }
                            }
                        });
                alertDialogBuilder.show();
            }
        });

        iconSizeText.setText(getResources().getString(R.string.edit_icon_size) + " : 100%");
        iconSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows progress plus 50 as a percent, matching the scale
                // createIconMatrix and onBackPressed use. Progress 0 reads 50% and progress 50
                // reads 100%.
                iconSizeText.setText(getResources().getString(R.string.edit_icon_size) + " : " + (progress + 50) + "%");
                iconView.setImageMatrix(createIconMatrix());
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        final EditActivity activity = this;
        // Purchase updates are routed to onPurchasesUpdated, which rechecks for premium and
        // refreshes the banner.
        billingClient = BillingClient.newBuilder(this)
                .setListener((billingResult, purchases) -> {
                    activity.onPurchasesUpdated(billingResult, purchases);
                })
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new AcknowledgeListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Once connected, existing in-app purchases are queried. If setup fails, the
                // banner is still refreshed with premium left false, so ads load.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingClient.queryPurchasesAsync("inapp", (purchaseResult, purchases) -> {
                        handlePurchases(purchaseResult, purchases);
                    });

                } else {
                    refreshAds();
                }
            }

            // Marks premium when any returned purchase lists the "premium" SKU. refreshAds runs
            // even when the query fails.
            private void handlePurchases(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : purchases) {
                        if (purchase.getSkus().contains("premium")) {
                            premium = true;
                            break;
                        }
                    }
                }
                refreshAds();
            }
        });
    }

    /**
     * Builds the preview matrix from the current drawable and seek bar progress. Each icon change
     * resets progress to 50 first, so a new icon starts at 100%.
     */
    private Matrix createIconMatrix() {
        Matrix matrix = new Matrix();
        float ori = iconView.getDrawable().getIntrinsicWidth();
        float dst = 48 * getResources().getDisplayMetrics().density;
        // The icon is fitted to a 48dp box, then sized by the seek bar, where progress p means p +
        // 50 percent. offset centres the result in the box. With density 2 and a 96px drawable: dst
        // is 96; p = 50 gives scale 1.0 and offset 0; p = 0 gives scale 0.5 and offset (96 - 48) /
        // 2 = 24. The view must already hold a drawable with a non-zero intrinsic width.
        float offset = (dst - ori * (dst / ori * (iconSizeSeekBar.getProgress() + 50.0F) / 100.0F)) / 2.0F;
        float scale = dst / ori * (iconSizeSeekBar.getProgress() + 50.0F) / 100.0F;
        matrix.setScale(scale, scale);
        matrix.postTranslate(offset, offset);
        return matrix;
    }

    /**
     * Hides the URL field with its label, instruction and sample-list button, plus the browser
     * spinner and its label. A hidden URL field also removes the favicon option and skips the
     * https prefix on save.
     */
    private void hideExtraFields() {
        urlText.setVisibility(View.GONE);
        urlEdit.setVisibility(View.GONE);
        listButton.setVisibility(View.GONE);
        findViewById(R.id.url_text_instruction).setVisibility(View.GONE);
        findViewById(R.id.browser_edit).setVisibility(View.GONE);
        findViewById(R.id.browser_text_edit).setVisibility(View.GONE);
    }

    private void setupBrowserSpinner(String defaultBrowser) {
        browserSpinner = findViewById(R.id.browser_edit);
        ArrayList<String> browserList = new ArrayList<>();
        browserList.add(getResources().getString(R.string.browser_default));
        browserList.add(getResources().getString(R.string.browser_ask));
        browserList.add(getResources().getString(R.string.browser_internal));

        PackageManager pm = getPackageManager();
        // Apps that can view the current URL are listed. If the field is still empty, as for a new
        // entry, a fixed https address is used so that browsers are still found.
        Uri uri = Uri.parse(urlEdit.getText().toString().isEmpty() ? "https://google.com" : urlEdit.getText().toString());
        List<ResolveInfo> appList = pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, uri), 0);
        // spinner position -> browser id; position 0 (default browser) has no entry
        HashMap<Integer, String> browserIds = new HashMap<>();

        // Spinner rows are "default" (0), "ask" (1) and the internal one saved as "cct" (2), then
        // one row per resolved activity from index 3. That row's id is its package name and
        // activity name joined by "%%%".
        int defaultSelection = 0;
        browserIds.put(1, "ask");
        browserIds.put(2, "cct");
        for (int i = 0; i < appList.size(); i++) {
            ResolveInfo info = appList.get(i);
            String id = info.activityInfo.packageName + "%%%" + info.activityInfo.name;
            browserIds.put(i + 3, id);
            browserList.add(info.loadLabel(pm).toString());

            // A stored id that matches a resolved activity selects its row. For example, if the
            // second resolved app (i = 1) matches, selection is 4. An id that matches nothing
            // leaves selection at 0.
            if (defaultBrowser != null && defaultBrowser.equals(id)) {
                defaultSelection = i + 3;
            }
        }
        // Saved in the field so that onBackPressed can turn the spinner selection back into an id.
        this.browserIds = browserIds;

        ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, browserList);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        browserSpinner.setAdapter(arrayAdapter);

        // "ask" and "cct" are not activity ids, so they are mapped to their fixed rows after the
        // loop.
        if (defaultBrowser != null) {
            if ("ask".equals(defaultBrowser)) {
                defaultSelection = 1;
            }

            if ("cct".equals(defaultBrowser)) {
                defaultSelection = 2;
            }
        }
        browserSpinner.setSelection(defaultSelection);
    }

    @Override
    public void onAppSelected(Favicon favicon) {
        byte[] byteArray = favicon.getImage();
        // The app's icon bytes are decoded into a bitmap drawable, then the size resets to 100% as
        // for every newly picked icon.
        iconView.setImageDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length)));
        iconSizeSeekBar.setProgress(50);
        iconView.setImageMatrix(createIconMatrix());
    }

    public void onActivityResult(final int reqCode, int resCode, final Intent result) {
        super.onActivityResult(reqCode, resCode, result);

        // Cancelled picks and null data leave the icon unchanged.
        if (resCode == RESULT_OK) {
            if (result == null) {
                return;
            } else if (reqCode == 2) {
                iconView.setImageBitmap((Bitmap) result.getParcelableExtra("bitmap"));
                iconSizeSeekBar.setProgress(50);
                iconView.setImageMatrix(createIconMatrix());
            } else {
                try {
                    // The stream is closed before the decoded bitmap is checked. An IOException is
                    // only logged and leaves the icon unchanged.
                    InputStream inputStream = getContentResolver().openInputStream(result.getData());
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    // A document that is no image keeps the current icon.
                    if (bitmap == null) {
                        Toast.makeText(EditActivity.this, R.string.error_failed_to_load_image, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    iconView.setImageBitmap(bitmap);
                    iconSizeSeekBar.setProgress(50);
                    iconView.setImageMatrix(createIconMatrix());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button goes through onBackPressed, so it saves the same way as the back key.
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_cancel:
                // Cancel finishes without setResult, so the caller receives no edited values.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onBackPressed() {
        // All whitespace is removed from the URL before it is checked and saved, so "a b.com"
        // becomes "ab.com".
        String enteredUrl = urlEdit.getText().toString().replaceAll("\\s", "");
        if ((type == 0 || type == 3))
            if (enteredUrl.length() == 0) {
                Toast.makeText(EditActivity.this, R.string.toast_url_empty, Toast.LENGTH_LONG).show();
                return;
            } else if (urlEdit.getVisibility() == View.VISIBLE) {
                if (!URLUtil.isNetworkUrl(enteredUrl)) {
                    enteredUrl = "https://" + enteredUrl + "/";
                }
            }

        String name = nameEdit.getText().toString();
        Drawable iconDrawable = iconView.getDrawable();
        Bitmap origIconBitmap;
        // A bitmap drawable supplies its bitmap directly. Any other drawable, such as a vector
        // resource, is rendered onto a new bitmap at its intrinsic size.
        if (iconDrawable instanceof BitmapDrawable) {
            origIconBitmap = ((BitmapDrawable) iconDrawable).getBitmap();
        } else {
            int intrinsicWidth = iconDrawable.getIntrinsicWidth();
            int intrinsicHeight = iconDrawable.getIntrinsicHeight();
            origIconBitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(origIconBitmap);
            iconDrawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
            iconDrawable.draw(canvas);
        }

        // scale the icon by the chosen size, keeping it centred
        Bitmap sizedIconBitmap = Bitmap.createBitmap(iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicWidth(), Bitmap.Config.ARGB_8888);
        Canvas canvas_img = new Canvas(sizedIconBitmap);
        Matrix matrix = new Matrix();
        float ori = origIconBitmap.getWidth();
        float sizePercent = iconSizeSeekBar.getProgress() + 50.0F;
        float dst = 48;
        // Scale and offset are worked out for a 48-unit box, then the offset is converted to
        // pixels of the source width. For a 96px icon at progress 0, sizePercent is 50, offset is
        // (48 - 24) / 2 = 12, and the translation is 96 * 12 / 48 = 24. The icon is drawn at 48px
        // in the centre of the 96px square.
        float offset = (dst - dst * (sizePercent / 100.0F)) / 2.0F;
        matrix.setScale(sizePercent / 100.0F, sizePercent / 100.0F);
        matrix.postTranslate(ori * offset / dst, ori * offset / dst);
        canvas_img.drawBitmap(origIconBitmap, matrix, null);

        // However large the source is, the saved icon is scaled to 48dp in pixels and stored as
        // PNG bytes.
        int pix = AppUtils.dpToPx(this, 48);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Bitmap.createScaledBitmap(sizedIconBitmap, pix, pix, true).compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] icon = baos.toByteArray();

        int type = this.type;
        String browserId = null;

        if (browserIds != null)
            browserId = browserIds.get((int) browserSpinner.getSelectedItemId());

        String commandStr = commandEdit.getText().toString();
        Intent result = new Intent();
        result.putExtra("position", position);
        result.putExtra("name", name);
        result.putExtra("icon", icon);
        result.putExtra("type", type);
        result.putExtra("url", enteredUrl);
        result.putExtra("browser", browserId);
        result.putExtra("command", commandStr);
        // The result is set before the superclass back handling finishes the activity, so the
        // caller receives these extras with RESULT_OK.
        setResult(RESULT_OK, result);

        super.onBackPressed();
    }

    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Premium can only turn on here, never off. A response that is not OK or has a null list
        // leaves the banner as it is.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getSkus().contains("premium")) {
                    premium = true;
                    break;
                }
            }
            refreshAds();
        }
    }

    private static void onAdsInitialized(InitializationStatus initializationStatus) {
    }

    private void loadBannerAd() {
        // If premium, an existing banner is hidden. Otherwise the banner is created and loaded
        // once, and the null check stops a second refresh from adding another view.
        if (premium) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        } else {
            if (adView == null) {
                MobileAds.initialize(this, initializationStatus -> {
                    onAdsInitialized(initializationStatus);
                });

                adView = new AdView(this);
                adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

                Display display = this.getWindowManager().getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);
                float density = outMetrics.density;
                float adWidthPixels = outMetrics.widthPixels;
                // The adaptive banner size needs the screen width in dp. For example, 1080 pixels
                // at density 3 gives 360.
                int adWidth = (int) (adWidthPixels / density);

                adView.setAdSize(AdSize
                        .getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                                this, adWidth));
                adView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                LinearLayout layout = findViewById(R.id.layout_edit);
                // The banner is appended as the last child of the edit layout, full width with
                // content height.
                layout.addView(adView);

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner only exists after a non-premium refresh, so each lifecycle hook checks for
        // null before forwarding to it.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // A pending favicon timeout is removed so that it cannot touch views or the WebView after
        // the activity is destroyed.
        handler.removeCallbacks(timeoutRunnable);
        super.onDestroy();
    }

    public void refreshAds() {
        final EditActivity activity = this;
        // loadBannerAd creates and changes views, so it is posted to the UI thread whichever
        // thread the billing callback arrives on.
        runOnUiThread(() -> {
            activity.loadBannerAd();
        });
    }
}
