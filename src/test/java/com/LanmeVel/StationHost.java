package com.LanmeVel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import shoutcast.ShoutcastStub;

/**
 * The host's part under Robolectric, which plays Android here: it starts the stations' server
 * stand-in on the port the resources name, tells the MediaPlayer shadow about every data source,
 * binds the audio service, and runs each service a screen starts, as the system would.
 */
final class StationHost {

    static final int STUB_PORT = 8000;
    private static ShoutcastStub stub;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;

    StationHost() {
        startStub();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        ComponentName component = new ComponentName(app, AudioService.class);
        for (String action : new String[] {"com.LanmeVel.audio.action.START", audio.getPlayAction()}) {
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, AudioService.class), component, audio.onBind(null));
        }
    }

    /** Starts the stub, unless one already serves the port (another run's), which is used. */
    static synchronized void startStub() {
        if (stub == null) {
            try {
                stub = new ShoutcastStub(STUB_PORT).start();
            } catch (IOException e) {
                try {
                    new java.net.URL("http://localhost:" + STUB_PORT + "/7.html").openStream().close();
                } catch (IOException none) {
                    throw new IllegalStateException("the stub server needs port " + STUB_PORT, e);
                }
            }
        }
    }

    static synchronized void stopStub() {
        if (stub != null) {
            stub.stop();
            stub = null;
        }
    }

    <T extends Activity> T open(Class<T> station) {
        T activity = Robolectric.buildActivity(station).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper and the started services until nothing is left to do. */
    void settle() {
        until(() -> false, 300);
    }

    /** Runs the main looper and the started services until the condition holds or time is up. */
    boolean until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                run(started);
                continue;
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void run(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                audio.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent)
                        .create().handleIntent().destroy();
            } else {
                Robolectric.buildService((Class<? extends Service>) type, intent).create().startCommand(0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
