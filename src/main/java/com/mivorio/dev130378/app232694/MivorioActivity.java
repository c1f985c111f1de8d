package com.mivorio.dev130378.app232694;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the station screens: puts the layout's toolbar in place as the action bar, offers Up
 * to the home screen and hands the subclasses their hooks.
 */
public abstract class MivorioActivity extends Activity
{
    /** Tells whether a screen's parent can be reached in a given app style. */
    public static class ParentChecker
    {
        public boolean isReachable(final Context context, final String style)
        {
            // A null style gives false.
            return context.getString(R.string.app_style).equals(style);
        }
    }

    /** Sets the screen's layout; called first in onCreate. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar lookup, or findViewById finds nothing.
        setContentView();
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Layouts without R.id.toolbar, or screens that turn it off, get no Up button here.
        if (isToolbarEnabled() && toolbar != null)
        {
            setActionBar(toolbar);
            // After setActionBar, getActionBar returns that toolbar's bar.
            getActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // no colour is taken from artwork: the controls take theirs from the toolbar theme
        onToolbarSwatchReady(-1, -1);
        // Posted so the ad load runs on a later main-thread turn, after creation completes.
        getWindow().getDecorView().post(this::onDelayedAdLoad);
    }

    protected void setToolbarTitle(final int resId)
    {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean showMenu)
    {
        return showMenu;
    }

    /** Runs once the screen is up; subclasses load their content ad here. */
    public void onDelayedAdLoad()
    {
    }

    /** A swatch or content colour of -1 means none is known. */
    protected void onToolbarSwatchReady(final int swatchRgb, final int contentColor)
    {
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected String getActivityTitleForAnalytics()
    {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Activity";
    }

    /** Class names of the parent screen; the first that loads is used. */
    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // The framework hook forwards to the overridable one. null retains nothing.
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        if (item.getItemId() != android.R.id.home)
        {
            return super.onOptionsItemSelected(item);
        }
        // With no reachable parent, or no class name that loads, Up only finishes this screen.
        if (isParentReachable())
        {
            for (final String name : getParentClassNamesArray())
            {
                try
                {
                    // CLEAR_TOP with SINGLE_TOP reuses a parent already in the task, clearing the
                    // screens above it instead of stacking a new one.
                    startActivity(new Intent(this, Class.forName(name)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    // Stops at the first class that loads. Failures from startActivity itself are
                    // not caught.
                    break;
                }
                catch (ClassNotFoundException ex)
                {
                    // try the next name
                }
            }
        }
        // Runs on every Up, including after the parent has started.
        finish();
        return true;
    }
}
