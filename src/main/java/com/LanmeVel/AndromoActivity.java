package com.LanmeVel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The stations' base screen. It sets the station's layout and uses the layout's toolbar (id
 * toolbar) as the action bar, with Up when the station has a parent screen to go to. Once the
 * station's onCreate has run, it hands the toolbar's colour to {@link #onToolbarSwatchReady}, and
 * after the first layout it calls {@link #onDelayedAdLoad}.
 */
public class AndromoActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
        }
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(
                    isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            onToolbarSwatchReady(background instanceof ColorDrawable
                    ? ((ColorDrawable) background).getColor() : -1, -1);
        }
        getWindow().getDecorView().post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Up goes to the parent screen when there is one, and closes this screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = findParentClassName();
            if (parent != null) {
                startActivity(new Intent().setClassName(this, parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The stations call this last from onCreateOptionsMenu(Menu), after inflating their own menu.
     * The base has no items of its own to add (the stations pass false for addOwnItems); it lets
     * the menu show.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Sets the station's layout, which holds the toolbar; called at the start of onCreate. */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The toolbar's colours, once the screen is built: its background colour (-1 when it has none)
     * and its text colour (-1: the station takes it from its toolbar theme).
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Called once after the screen's first layout, when the station loads its ad. */
    public void onDelayedAdLoad() {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** A detail screen always offers Up; without a parent screen to go to, Up only closes it. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Whether Up can go to a parent screen; the stations ask their {@link ParentChecker}. */
    protected boolean isParentReachable() {
        return false;
    }

    /** The class names of the screens that can be this one's parent; the first declared wins. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Whether the station colours the window itself. The base leaves the window in the theme's
     * colours either way; the stations answer false.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The screen's title as the analytics service (not part of this app) would report it. */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /** The screen's kind as the analytics service (not part of this app) would report it. */
    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * The first of {@link #getParentClassNamesArray()} that the app declares as a screen, other
     * than this screen itself; null when there is none.
     */
    String findParentClassName() {
        for (String name : getParentClassNamesArray()) {
            if (!name.equals(getClass().getName())) {
                try {
                    getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared: try the next one
                }
            }
        }
        return null;
    }

    /**
     * Whether a station's screen has a parent to go Up to. A station keeps one checker for all its
     * screens, and the checker keeps the first answer, which does not change while the app runs.
     */
    public static class ParentChecker {

        private Boolean reachable;

        /**
         * Whether the screen has a parent: one of its getParentClassNamesArray() (the stations
         * return R.array.activity_000_classes) declared in the app, other than itself. The style
         * is the navigation style the station was made for ("material" for all of them); the
         * answer does not depend on it.
         */
        public boolean isReachable(Context context, String style) {
            if (reachable == null) {
                reachable = context instanceof AndromoActivity
                        && ((AndromoActivity) context).findParentClassName() != null;
            }
            return reachable;
        }
    }
}
