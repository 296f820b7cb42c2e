/*
 * Plays short clips on top of AudioService. A PLAY that arrives while a clip is playing first
 * seeks it back to 0, so the clip restarts. onStartCommand maps each soundboard action string to a
 * base-class playback method and returns START_NOT_STICKY. Audio focus is requested as transient
 * with ducking, and on Android O and later it is released through the same cached
 * AudioFocusRequest. A receiver registered in onCreate turns AUDIO_BECOMING_NOISY into a PAUSE
 * passed straight to onStartCommand, and onDestroy unregisters it.
 */
package com.LanmeVel;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    /**
     * Built once by buildFocusRequest and reused, since abandoning focus on O and later takes the
     * same request that gained it.
     */
    protected AudioFocusRequest focusRequest = null;

    // Receive BECOMING_NOISY action
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if( intent.getAction().equals( "android.media.AUDIO_BECOMING_NOISY" ) )
            {
                // The intent is passed straight to onStartCommand rather than started, so the
                // pause runs at once on the receiver's thread; only its action is read there.
                Intent pauseIntent = new Intent( "com.LanmeVel.soundboard.action.PAUSE", null, context, AudioService.class );
                pauseIntent.putExtra( "com.LanmeVel.extra.IGNORE_PAUSE_IF_STOPPED", true );
                SoundboardService.this.onStartCommand( pauseIntent, 0, 0 );
            }
        }
    };

    @Override
    final int getNotificationType()
    {
        return 1;
    }

    @Override
    final int getContentType()
    {
        return 2;
    }

    @Override
    final void play(Intent intent)
    {
        // If playback is already playing, seek back to start before playing
        if( playbackState == PlaybackState.Playing
            && commands != null && commands.supports( MediaCommands.Command.SEEK_TO ) )
        {
            // Seeking happens only when the commands object supports SEEK_TO; otherwise play goes
            // on without restarting the clip.
            commands.seekTo(0);
        }

        super.play( intent );
    }

    @Override
    public final String getPlayAction()
    {
        return "com.LanmeVel.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction()
    {
        return "com.LanmeVel.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction()
    {
        return "com.LanmeVel.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction()
    {
        return "com.LanmeVel.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction()
    {
        return "com.LanmeVel.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest buildFocusRequest()
    {
        if( focusRequest == null )
        {
            // Asks for transient focus that lets others duck. setWillPauseWhenDucked makes the
            // system call focusListener instead of lowering the volume itself, and accepting
            // delayed gain lets the request be granted later.
            focusRequest = new AudioFocusRequest.Builder( AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK )
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    @Override
    final void requestFocus()
    {
        // Request or regain audio focus
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            // Focus is requested only from NO_FOCUS, and focusState changes only on success, so
            // repeated calls make one request.
            if( focusState == FocusState.NO_FOCUS && focusListener != null )
            {
                if( focusListener.requestFocus(buildFocusRequest()) )
                    focusState = FocusState.FOCUSED;
            }
        }
        else
        {
            if( focusState == FocusState.NO_FOCUS && focusListener != null )
            {
                // Before O there is no AudioFocusRequest, so the listener's no-argument request is
                // used.
                if( focusListener.requestFocus() )
                    focusState = FocusState.FOCUSED;
            }
        }
    }

    /**
     * These playback hooks are empty and final, so this service reacts to none of the events.
     */
    @Override
    protected final void onPlaybackPaused()
    {
    }

    @Override
    protected final void onPlaybackResumed()
    {
    }

    @Override
    protected final void onPlaybackStopped()
    {
    }

    @Override
    protected final void onPlaybackCompleted()
    {
    }

    @Override
    protected final void onProgress(String progress, long progressValue)
    {
    }

    @Override
    protected final void onTitleChanged(String title)
    {
    }

    @Override
    final void releaseFocus()
    {
        // Release audio focus
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            // Focus is released only while held, and the state goes back to NO_FOCUS only if
            // abandoning succeeds.
            if( focusState != FocusState.NO_FOCUS && focusListener != null )
            {
                if( focusListener.abandonFocus(buildFocusRequest()) )
                    focusState = FocusState.NO_FOCUS;
            }
        }
        else
        {
            if( focusState != FocusState.NO_FOCUS && focusListener != null )
            {
                if( focusListener.abandonFocus( 3 ) )
                    focusState = FocusState.NO_FOCUS;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Return a binder for this service
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Register receiver to handle events like becoming noisy etc.
        try
        {
            // Registered on the application context, so onDestroy unregisters on that same
            // context; any failure is ignored.
            getApplicationContext().registerReceiver( noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY") );
        }
        catch( Exception ex )
        {
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Unregister broadcast receiver of events like becoming noisy etc.
        try
        {
            // Errors, such as the receiver not being registered, are swallowed so that destruction
            // completes.
            getApplicationContext().unregisterReceiver( noisyReceiver );
        }
        catch( Exception ex )
        {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        setPlaybackState(PlaybackState.Playing);
        // The text is the current title followed by the localized playing string in parentheses.
        setNotificationText( getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")" );
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent, or an action not listed below, does nothing.
        if( intent != null )
        {
            String action = intent.getAction();
            if( "com.LanmeVel.soundboard.action.PLAY".equals(action) )
            {
                play( intent );
            }
            else if( "com.LanmeVel.soundboard.action.PAUSE".equals(action) )
            {
                pause( true );
            }
            else if( "com.LanmeVel.soundboard.action.SKIP".equals(action) )
            {
                skip();
            }
            else if( "com.LanmeVel.soundboard.action.STOP".equals(action) )
            {
                stop();
            }
            else if( "com.LanmeVel.soundboard.action.REWIND".equals(action) )
            {
                rewind();
            }
            else if( "com.LanmeVel.soundboard.action.URL".equals(action) )
            {
                playUrl( intent );
            }
            else if( "com.LanmeVel.soundboard.action.PAUSE_IF_PLAYING".equals(action) )
            {
                pauseIfPlaying();
            }
            else if( "com.LanmeVel.soundboard.action.PLAY_IF_PAUSED".equals(action) )
            {
                playIfPaused( intent );
            }
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new
        // intent arrives.
        return Service.START_NOT_STICKY;
    }
}
