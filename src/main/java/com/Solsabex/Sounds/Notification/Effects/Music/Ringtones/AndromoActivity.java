/*
 * Base for the app's screens, working through the lifecycle in order. onCreate points the audio
 * cache at a directory, lets the subclass build its layout and installs the toolbar. onPostCreate
 * runs after the subclass's own onCreate, reads the toolbar colours and passes them back through
 * onToolbarSwatchReady. Between onStart and onStop a one-second timer calls the ad hook. The
 * subclass steers these steps through the abstract questions, such as whether a toolbar or an Up
 * arrow is shown.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.io.File;

/**
 * Base of the app's screens: sets the layout through a hook, makes the layout's Toolbar the action
 * bar, hands the toolbar's colours to the subclass once it is built, and calls a delayed ad hook
 * shortly after the screen starts.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * The handler and the runnable are kept as fields so onStop can remove exactly the callback
     * that onStart posted.
     */
    private final Handler delayHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectionCheck.init(getApplicationContext());
        // The external cache is used when the device offers one and the internal cache otherwise,
        // giving for example <cache>/audio. This runs before the layout is built, so cache maps
        // the screen creates already see the directory.
        File cacheRoot = (getExternalCacheDir() != null) ? getExternalCacheDir() : getCacheDir();
        AudioCacheMap.defaultDirectory = new File(cacheRoot, "audio").getPath();

        // The layout must exist before the toolbar is looked up by id below.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }
        // The Up arrow needs an action bar, which the toolbar step above supplies.
        if (isParentReachable()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's onCreate has run, so views it inflated (such as the music controls) exist.
        Drawable background = findViewById(R.id.toolbar).getBackground();
        // A background that is not a plain colour, such as a gradient or an image, is reported as
        // -1.
        int backgroundColor = (background instanceof ColorDrawable)
                ? ((ColorDrawable) background).getColor() : -1;
        TypedArray attributes = ThemeUtils.getThemeAttributes(this,
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme));
        int menuItemColor = ThemeUtils.getMenuItemColor(attributes);
        // The colour is read before recycle, because a TypedArray must not be used after it is
        // recycled.
        attributes.recycle();
        onToolbarSwatchReady(backgroundColor, menuItemColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every start posts the callback again, so the ad hook runs 1000 ms after each start
        // unless the screen stops first.
        delayHandler.postDelayed(delayedAdLoad, 1000L);
    }

    @Override
    protected void onStop() {
        // Removing the callback here means a screen stopped within that second never gets the
        // hook, and the hook never runs on a stopped screen.
        delayHandler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // No parent is declared: Up goes back to the screen below this one.
        finish();
        return true;
    }

    /**
     * Called once the layout is built, with the toolbar's background colour (-1 when it has none)
     * and the toolbar theme's menu item colour.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int menuItemColor) {
    }

    /**
     * Called shortly after each start of the screen.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finishes a subclass's options menu. The only screen leaves its icons as they are, so
     * inflater and tintIcons are not used.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        return super.onCreateOptionsMenu(menu);
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public static class ParentHelper {

        /** A screen lies below the activity in its task. */
        boolean isReachable(AndromoActivity activity, String style) {
            // style is not used. The result is true whenever another activity lies below this one
            // in its task.
            return !activity.isTaskRoot();
        }
    }
}
