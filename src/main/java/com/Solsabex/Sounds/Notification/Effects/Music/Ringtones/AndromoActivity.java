package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.io.File;

/**
 * Base of the app's screens: sets the layout through a hook, makes the layout's Toolbar the action
 * bar, hands the toolbar's colours to the subclass once it is built, and calls a delayed ad hook
 * shortly after the screen starts.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private static final long DELAYED_AD_LOAD_MILLIS = 1000L;

    private final Handler delayHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            delayedAdLoadDone = true;
            onDelayedAdLoad();
        }
    };
    private boolean delayedAdLoadDone;

    // The toolbar theme's menu item colour, -1 until onPostCreate has read it.
    private int menuItemColor = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectionCheck.init(getApplicationContext());
        File cacheRoot = (getExternalCacheDir() != null) ? getExternalCacheDir() : getCacheDir();
        AudioCacheMap.defaultDirectory = new File(cacheRoot, "audio").getPath();

        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if ((actionBar != null) && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's onCreate has run, so views it inflated (such as the music controls) exist.
        int backgroundColor = -1;
        View toolbar = findViewById(R.id.toolbar);
        if ((toolbar != null) && (toolbar.getBackground() instanceof ColorDrawable)) {
            backgroundColor = ((ColorDrawable) toolbar.getBackground()).getColor();
        }
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            TypedArray attributes = ThemeUtils.getThemeAttributes(this, themeResId);
            menuItemColor = ThemeUtils.getMenuItemColor(attributes);
            attributes.recycle();
        }
        onToolbarSwatchReady(backgroundColor, menuItemColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!delayedAdLoadDone) {
            delayHandler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
        }
    }

    @Override
    protected void onStop() {
        delayHandler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Without a declared parent, Up goes back to the screen below this one.
        if (!super.onSupportNavigateUp()) {
            finish();
        }
        return true;
    }

    /**
     * Called once after the layout is built with the toolbar's background colour (-1 when it has
     * none) and the toolbar theme's menu item colour (-1 when there is no toolbar theme).
     */
    protected void onToolbarSwatchReady(int backgroundColor, int menuItemColor) {
    }

    /**
     * Called once, shortly after the screen first starts.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Finishes a subclass's options menu. With tintIcons the items' icons take the toolbar
     * theme's menu item colour.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if (tintIcons && (menuItemColor != -1)) {
            for (int i = 0, n = menu.size(); i < n; i++) {
                MenuItem item = menu.getItem(i);
                Drawable icon = item.getIcon();
                if (icon != null) {
                    icon = icon.mutate();
                    icon.setColorFilter(menuItemColor, PorterDuff.Mode.SRC_IN);
                    item.setIcon(icon);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sets the layout of the screen.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Tells whether a screen has one to go Up to.
     */
    public static class ParentHelper {

        /**
         * True when the activity is not the root of its task, so a screen lies below it. The
         * style (for example "material") does not change the answer.
         */
        boolean isReachable(AndromoActivity activity, String style) {
            return (activity != null) && !activity.isTaskRoot();
        }
    }
}
