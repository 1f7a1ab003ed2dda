package com.selririx.ringtonesmobilelegends;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the content view through the setContentView() hook, sets
 * up the action bar, and goes Up to the parent screen that getParentClassNamesArray() names.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** The class names of the screen that Up goes to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /** Called when the toolbar's colours are known; -1 means none. */
    protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
    }

    /** Ads: see AdHelper. */
    public void onDelayedAdLoad() {
    }

    /** The screen has inflated its menu; returning true shows it. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        if (isParentReachable()) {
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
        return true;
    }

    /** Tells whether a screen's parent exists to go Up to. */
    public static class NavHelper {
        /** True when a class that the screen names as its parent exists and is another screen. */
        public boolean isReachable(AndromoActivity activity, String style) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    if (Class.forName(name) != activity.getClass()) {
                        return true;
                    }
                } catch (ClassNotFoundException ignored) {
                }
            }
            return false;
        }
    }
}
