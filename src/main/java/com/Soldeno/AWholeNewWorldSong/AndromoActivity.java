package com.Soldeno.AWholeNewWorldSong;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen's content with its Toolbar as the action bar and
 * an Up arrow to the screen's parent, the first of getParentClassNamesArray that is not itself.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Finds a screen's parent.
     */
    public static class NavigationHelper {
        /**
         * The parent's class, or null when the screen has none.
         */
        Class<?> getParentClass(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    if (name != null && !name.equals(activity.getClass().getName())) {
                        try {
                            return Class.forName(name);
                        } catch (ClassNotFoundException e) {
                            return null;
                        }
                    }
                }
            }
            return null;
        }

        /**
         * theme names the navigation style; the Up arrow is the same in every style.
         */
        public boolean isParentReachable(AndromoActivity activity, String theme) {
            return getParentClass(activity) != null;
        }
    }

    private final NavigationHelper navigationHelper = new NavigationHelper();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout, which holds a Toolbar with the id toolbar.
     */
    protected abstract void setContentView();

    /**
     * Called once the screen's views exist, with the toolbar's colour and its text colour; -1
     * leaves a colour to the theme.
     */
    protected void onToolbarSwatchReady(int statusBarColor, int bodyTextColor) {
    }

    /**
     * Called after the screen is first laid out; ads load here.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * Ends a screen's own onCreateOptionsMenu once it has inflated its items.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = navigationHelper.getParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
