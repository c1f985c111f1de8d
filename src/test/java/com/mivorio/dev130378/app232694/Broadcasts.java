/*
 * Registers itself with LocalBroadcastManager when it is constructed and appends each matching
 * intent to received in arrival order. last first idles the main looper so that pending local
 * broadcasts are delivered. It then returns the newest intent, or null when none has come.
 */
package com.mivorio.dev130378.app232694;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Collects the local broadcasts of the given actions, as the screens' receivers get them. */
class Broadcasts extends BroadcastReceiver
{
    final List<Intent> received = new ArrayList<>();

    Broadcasts(final Context context, final String... actions)
    {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter(actions));
    }

    static IntentFilter filter(final String... actions)
    {
        final IntentFilter filter = new IntentFilter();
        for (final String action : actions)
        {
            filter.addAction(action);
        }
        // An intent that carries CATEGORY_DEFAULT matches only a filter that lists it, while an
        // intent with no categories matches either way, so adding it lets both kinds through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        received.add(intent);
    }

    Intent last()
    {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling is needed because LocalBroadcastManager hands sendBroadcast intents to receivers
        // from a main-thread handler.
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }
}
