/*
 * Shared base for the screens: onCreate asks the subclass for its layout, then optionally installs
 * the toolbar with an Up arrow; onPostCreate reads the theme's primary colour for
 * onToolbarSwatchReady and schedules onDelayedAdLoad on the decor view, which onDestroy cancels.
 * Up opens the first parent class by name and finishes this screen, while ParentNavigator checks
 * by reflection that this class exists and is an Activity.
 */
package com.velroria.lagucinta;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen, sets up its Toolbar with Up to the parent
 * screen, and tells the screen its toolbar colours and when to load its ad.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** How long after the screen is created its ad is loaded. */
    private static final long AD_DELAY_MS = 1000;

    /**
     * One instance per screen, so onDestroy removes exactly the callback that onPostCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * Decides both the Up arrow's visibility and whether a home tap navigates; when true,
     * getParentClassNamesArray must return at least one name, or onOptionsItemSelected fails on
     * index 0.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** The screen's class names of its parents; the first is where Up leads. */
    public abstract String[] getParentClassNamesArray();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** The toolbar's colour, or -1 for none, and the accent on it, or -1 for the theme's. */
    protected abstract void onToolbarSwatchReady(int swatch, int accentColor);

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout must be in place before the toolbar is looked up below.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedArray colors = obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        // The default -1 is returned when the theme lacks colorPrimary; an opaque white primary
        // colour is the same int, so it also reads as -1.
        int swatch = colors.getColor(0, -1);
        // The TypedArray must be recycled once read; the colour was already copied out.
        colors.recycle();
        onToolbarSwatchReady(swatch, -1);
        // Runs on the UI thread after AD_DELAY_MS (1000 ms); reached on every creation of the
        // screen, including a recreation after a configuration change.
        getWindow().getDecorView().postDelayed(delayedAdLoad, AD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** The screens' menus end here; the app adds no common items. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP with SINGLE_TOP returns to an existing instance of the parent in the task,
            // dropping the screens above it, instead of stacking a new copy.
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen has a parent screen to go Up to. */
    public static class ParentNavigator {
        /** True when the screen names a parent class that this app has; style is the navigation style. */
        public boolean isReachable(Activity activity, String style) {
            // The cast requires an AndromoActivity; any other Activity throws ClassCastException.
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0) {
                return false;
            }
            try {
                // True only if the named class loads and extends Activity; a class that is not an
                // activity gives false, as does a missing class.
                return Activity.class.isAssignableFrom(Class.forName(parents[0]));
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }
}
