/*
 * Sends SetRingtoneService an alarm request for a track served by a local StreamServer. It runs
 * the service synchronously and reads the action of the last broadcast it sent. A served file must
 * become the default alarm, with the tone's bytes, alarm flags and display name. A path the server
 * cannot serve must end in the error broadcast, and the notification default must stay unset.
 */
package com.mivorio.dev130378.app232694;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.media.RingtoneManager;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shoutcast.StreamServer;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Prefix shared by the service's action and extra names.
     */
    private static final String P = "com.mivorio.dev130378.app232694.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Records broadcasts with either result action, so the last one tells how a request ended.
     */
    private final Broadcasts broadcasts = new Broadcasts(context, P + "RINGTONE_SET", P + "ERROR");

    private String setAlarm(final String url)
    {
        final Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem(url, "Wake up", "", AudioItem.TrackType.REMOTE_FILE))
                .putExtra(P + "AUDIO_FOLDER", "Radio180380").putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // handleIntent runs the service's work on the test thread, so its broadcast exists when
        // this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        return broadcasts.last().getAction();
    }

    @Test
    public void aTrackBecomesTheDefaultAlarmAndAMissingOneIsAnError() throws Exception
    {
        // Port 0 lets the system pick a free port, read back through server.port().
        final StreamServer server = new StreamServer(0, "").start();
        final String base = "http://127.0.0.1:" + server.port();
        try
        {
            assertEquals(P + "RINGTONE_SET", setAlarm(base + "/files/Radio180380_1.wav"));
            final Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
            try (InputStream in = context.getContentResolver().openInputStream(alarm))
            {
                // The stored alarm must hold exactly the tone bytes the server sent for every path
                // under /files/.
                assertArrayEquals(StreamServer.tone(), in.readAllBytes());
            }
            try (Cursor row = context.getContentResolver().query(alarm, new String[] {MediaStore.Audio.AudioColumns.IS_ALARM,
                    MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null))
            {
                assertTrue(row.moveToFirst());
                // Columns follow the projection order: alarm flag, ringtone flag, display name.
                assertEquals(1, row.getInt(0));
                assertEquals(0, row.getInt(1));
                // The display name is the last segment of the download URL.
                assertEquals("Radio180380_1.wav", row.getString(2));
            }

            // This path does not start with /files/, so the server has no handler for it and
            // answers with an error status.
            assertEquals(P + "ERROR", setAlarm(base + "/files-missing/nothing.wav"));
        }
        finally
        {
            server.stop();
        }
        // Setting the alarm must not set the default notification sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
