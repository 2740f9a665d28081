package app.storage;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * PreferenceActivity that hands content views, the menu inflater and lifecycle events to an f.d_2
 * delegate.
 */
public abstract class DelegatePreferenceActivity extends PreferenceActivity {

    private f.d_2 delegate;

    /**
     * Created on first use, so any override below works no matter which one runs first.
     */
    private f.d_2 getDelegate() {
        if (delegate == null) {
            delegate = f.d_2.g(this, null);
        }
        return delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().d(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().l();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().o();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().p(newConfig);
    }

    /**
     * Unlike the other lifecycle overrides, this one calls the delegate before super. The rest
     * call super first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getDelegate().n();
        getDelegate().q(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().r();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().s(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().t();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().w();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().E(title);
    }

    /**
     * None of the setContentView variants call super. The delegate alone installs the content.
     */
    @Override
    public void setContentView(int layoutResID) {
        getDelegate().A(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().B(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().C(view, params);
    }
}
