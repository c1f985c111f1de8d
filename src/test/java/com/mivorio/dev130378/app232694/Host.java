package com.mivorio.dev130378.app232694;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;


/** The host's part in the service tests: running the services that the code under test starts, as Android would. */
class Host
{
    /** A running AudioService that the screens bind to. */
    static ServiceController<AudioService> audioService(final Application app)
    {
        final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // A screen that binds with ACTION_START gets this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(AudioService.ACTION_START, null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
        return audio;
    }

    /** Runs every started cache helper service, and hands AudioService's intents to it. */
    static void runStartedServices(final Application app, final ServiceController<AudioService> audio)
    {
        // Idled first, so start requests queued on the main looper have been made.
        shadowOf(Looper.getMainLooper()).idle();
        // Idles after each service, so services started by one just run are picked up too; it ends
        // when none are left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle())
        {
            final String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
            {
                audio.withIntent(intent).startCommand(0, 1);
            }
            else if (!name.equals(AudioCacheService.class.getName()))
            {
                // Anything else is run as an IntentService. AudioCacheService is skipped because
                // the test drives it through its own controller.
                try
                {
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(android.app.IntentService.class), intent).create().handleIntent();
                }
                catch (ClassNotFoundException ex)
                {
                    // A started class that cannot be found fails the test.
                    throw new AssertionError(ex);
                }
            }
        }
    }
}
