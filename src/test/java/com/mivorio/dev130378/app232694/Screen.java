/*
 * Wraps one station activity for Robolectric tests. The constructor registers every track URL with
 * the shadow media player, finds the station's title on the home list and clicks it. It then
 * builds the station from the intent that click started. After each user action (tap, click, menu,
 * context menu), settle runs any services the activity started and lays out the RecyclerView
 * again, so the next lookup sees current rows. The AudioService controller is shared, letting
 * tests inspect the player behind the screen.
 */
package com.mivorio.dev130378.app232694;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** A station screen started from the home screen, with its services run as Android would, used as a user would. */
class Screen<A extends Activity>
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller for the audio service, handed to Host so started services run against it and
     * tests can read the player.
     */
    final ServiceController<AudioService> audio = Host.audioService(app);
    final ActivityController<A> controller;
    /**
     * Set once the station activity is built; every row and view lookup goes through it.
     */
    A activity;

    /** Opens the station with this title from the home screen and lets its playlist load. */
    Screen(final Class<A> station, final int titleRes, final int filesRes)
    {
        // Runs AsyncTasks on the calling thread, so playlist and info tasks finish before the next
        // line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (final String url : app.getResources().getStringArray(filesRes))
        {
            // Each URL gets 60000 ms of duration and no preparation delay; the shadow player does
            // not accept a data source with no registered info.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        final Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        // The home list is read as the first child of the content view.
        final ListView stations = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        final String title = app.getString(titleRes);
        for (int i = 0; i < stations.getCount(); i++)
        {
            // The loop has no break, so every row whose text equals the title is clicked.
            if (title.equals(stations.getItemAtPosition(i)))
            {
                shadowOf(stations).performItemClick(i);
            }
        }
        // Robolectric records the started intent instead of launching it, so it is taken here and
        // passed on to build the station.
        final Intent open = shadowOf(home).getNextStartedActivity();
        assertNotNull(title + " is not on the home screen", open);
        // Building from this intent passes on whatever the home screen put into it.
        controller = Robolectric.buildActivity(station, open).setup();
        activity = controller.get();
        settle();
    }

    void settle()
    {
        // Starting the player from a tap only takes effect once the started services are run here.
        Host.runStartedServices(app, audio);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // A RecyclerView creates child rows only after measure and layout; 480 by at most 2000
        // pixels leaves room for the rows without scrolling.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 2000);
    }

    View row(final int position)
    {
        // Rows are looked up by child index, which equals the list position only while the list is
        // unscrolled from the top.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    String rowTitle(final int position)
    {
        // Reads the row's title view, so it fails with a cast or null error if the row has no such
        // view.
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    void tapRow(final int position)
    {
        // The tap runs the activity's row handler, and settle then lets any started playback
        // proceed.
        row(position).performClick();
        settle();
    }

    void click(final int id)
    {
        activity.findViewById(id).performClick();
        settle();
    }

    String text(final int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void menu(final int id)
    {
        // Picks an options-menu item by id through the activity's shadow, then settles like the
        // other actions.
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    /** Long-presses a row and picks the context menu entry with this text. */
    void contextMenu(final int position, final int entryRes)
    {
        row(position).performLongClick();
        // A long press is expected to show a list dialog; the latest dialog is taken as the
        // context menu.
        final ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        final String entry = app.getString(entryRes);
        for (int i = 0; i < entries.getCount(); i++)
        {
            // Entries are matched by their displayed text, so the string resource must equal the
            // menu label exactly.
            if (entry.equals(entries.getItemAtPosition(i).toString()))
            {
                shadowOf(entries).performItemClick(i);
                // Idling the main looper delivers posted work, such as a task result that opens
                // the info dialog.
                shadowOf(Looper.getMainLooper()).idle();
                settle();
                return;
            }
        }
        // Reached only when no entry matched, which fails the calling test.
        throw new AssertionError("no context menu entry " + entry);
    }

    static Dialog dialog()
    {
        return ShadowDialog.getLatestDialog();
    }

    static String dialogText(final int id)
    {
        final TextView view = (TextView) dialog().findViewById(id);
        // Returns null for a view that is present but not shown, which lets tests assert that a
        // section is hidden.
        return view.isShown() ? view.getText().toString() : null;
    }
}
