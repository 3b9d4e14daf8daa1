/*
 * Base activity for the app's screens. onCreate calls the super, then the screen's
 * setContentView() hook, then sets up the action bar, then onDelayedAdLoad, in that order. The
 * options menu adds one item per navigation entry, with item ids offset from NAVIGATION_ITEM_ID.
 * onOptionsItemSelected subtracts that offset to find the entry again and hands it to openEntry.
 * ParentChecker answers from the same class-name array whether any entry other than the current
 * screen exists.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Common base of the app's screens. It sets the content through the setContentView() hook, sets up
 * the theme's action bar, and holds the navigation between the app's entries (R.array
 * activity_000_classes, returned by getParentClassNamesArray()): each entry other than the current
 * screen is an options menu item. An activity entry is started on top of the current screen (Back
 * returns); Market289000 opens the store link.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Intent extra with the page (e.g. "/page.html") a started screen opens first. */
    public static final String EXTRA_NAVIGATION_PAGE = "com.garvalix.mp3.offline.surah.mulk.NAVIGATION_PAGE";

    /** Item id of the navigation entry at index 0; entry i has id NAVIGATION_ITEM_ID + i. */
    protected static final int NAVIGATION_ITEM_ID = Menu.FIRST + 1000;

    /** Name of the screen for analytics; this app sends no analytics. */
    protected abstract String getActivityTitleForAnalytics();

    /** Kind of the screen for analytics; this app sends no analytics. */
    protected abstract String getActivityTypeForAnalytics();

    /** Whether the screen sets its own window colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Fully-qualified class names of the app's navigation entries. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen shows Up in the action bar, which closes it. */
    protected abstract boolean isDetailActivity();

    /** Whether the navigation entries are offered in the options menu. */
    protected abstract boolean isParentReachable();

    /** Whether the action bar is shown. */
    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout with setContentView(int); called from onCreate. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is looked up. So an action bar that the screen
        // installs while setting its content is the one configured below.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar gives null, and then nothing is configured here.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayShowTitleEnabled(true);
                // Up is shown only on detail screens, which matches the home handling in
                // onOptionsItemSelected.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity());
            } else {
                actionBar.hide();
            }
        }
        onDelayedAdLoad();
    }

    /** Called once from onCreate after the content is set; screens load their ad here. */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the colours of a palette swatch of the toolbar image (-1 = none). This app has
     * no palette, so the base never calls it.
     */
    protected void onToolbarSwatchReady(int swatchTitleColor, int swatchBodyTextColor) {
    }

    /** Sets the action bar title to a string resource. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The default puts every navigation item in the overflow; a screen can call the
        // three-argument form itself to ask for action-bar placement.
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /**
     * Adds one item per navigation entry other than this screen, when isParentReachable(). With
     * showAsAction the items go into the action bar when there is room, otherwise into the
     * overflow. The inflater is the one the screen used for its own menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAsAction) {
        if (isParentReachable()) {
            String[] classNames = getParentClassNamesArray();
            // Titles are read by the same index as class names, so R.array.activity_000_titles
            // must have at least as many entries as the class-name array, or the lookup throws.
            String[] titles = getResources().getStringArray(R.array.activity_000_titles);
            for (int i = 0; i < classNames.length; i++) {
                // Compares the fully-qualified name, so only the entry naming this exact class is
                // skipped.
                if (!getClass().getName().equals(classNames[i])) {
                    // Example with entries [A, B, C] on screen B: items get ids
                    // NAVIGATION_ITEM_ID+0 and +2 and order CATEGORY_SECONDARY+0 and +2. They keep
                    // array order within the secondary category.
                    MenuItem item = menu.add(Menu.NONE, NAVIGATION_ITEM_ID + i, Menu.CATEGORY_SECONDARY + i, titles[i]);
                    item.setShowAsAction(showAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
                }
            }
        }
        // Returns true even when no item was added, so the screen's own menu items are still
        // shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // On a non-detail screen the home id falls through to the entry lookup and then to the
        // super.
        if (id == android.R.id.home && isDetailActivity()) {
            finish();
            return true;
        }
        String[] classNames = getParentClassNamesArray();
        // Reverses the id offset: id NAVIGATION_ITEM_ID+2 gives index 2. The screen's own item ids
        // give indexes outside the range check and are passed on.
        int index = id - NAVIGATION_ITEM_ID;
        if (index >= 0 && index < classNames.length && openEntry(this, classNames[index], null)) {
            return true;
        }
        // Reached for unknown items, and when openEntry fails, so the framework or the screen can
        // still handle the item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a navigation entry: an activity class is started (with page as EXTRA_NAVIGATION_PAGE
     * when not empty), Market289000 opens the store link. Returns false when the class is
     * unknown, is neither, or the activity cannot be started.
     */
    static boolean openEntry(Activity activity, String className, String page) {
        Class<?> cls;
        try {
            // Loads the entry by reflection, so the array must hold fully-qualified names.
            cls = Class.forName(className);
        } catch (ClassNotFoundException e) {
            return false;
        }
        // Any Activity subclass counts, including ones not declared in the manifest; those fail at
        // startActivity below.
        if (Activity.class.isAssignableFrom(cls)) {
            Intent intent = new Intent(activity, cls);
            // A null or empty page adds no extra, so the started screen falls back to its own
            // first page.
            if (page != null && page.length() > 0) {
                intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
            }
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                return false;
            }
            return true;
        }
        // Matched by exact class, not by subtype.
        if (cls == Market289000.class) {
            new Market289000().runIntent(activity);
            return true;
        }
        return false;
    }

    /**
     * Tells whether a screen has somewhere to navigate to: its getParentClassNamesArray() holds
     * an entry other than its own class. The style names the design family ("material") and does
     * not change the answer.
     */
    public static class ParentChecker {

        /**
         * Example: array [A, B] seen from A gives true at B; [A] or an empty array gives false, as
         * does any activity that is not an AndromoActivity.
         */
        public boolean isParentReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            if (classNames == null) {
                return false;
            }
            String own = activity.getClass().getName();
            for (String name : classNames) {
                if (!own.equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
