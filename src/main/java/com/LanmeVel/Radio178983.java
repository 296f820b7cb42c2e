/*
 * Runs a radio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and sends play, pause, stop, previous and next commands to AudioService as
 * Intents, while also holding a bound reference to that service. Playlist loading and expansion
 * run in Radio178983_PlaylistManager, which reports back by local broadcasts to
 * PlaylistManagerReceiver. Playback state, position and now-playing text come back to
 * AudioServiceReceiver the same way. onStart binds the service and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so broadcasts reach this screen only
 * between those two calls. A row's context menu can share the item, show track info through
 * dialogs 3 and 2, or start a permission flow that hands an item to SetRingtoneService;
 * pendingRingtoneType and pendingItemIndex carry that flow across dialogs, system screens,
 * permission callbacks and saved instance state.
 */
package com.LanmeVel;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio178983 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Permission request codes. checkRingtonePermission uses them as the requestPermissions request
   * code, and onRequestPermissionsResult maps 1, 2 and 3 back to the ringtone types 1, 2 and 4
   * that setAsRingtone expects.
   */
  private static final int SET_RINGTONE_PERMISSION = 1;
  private static final int SET_NOTIFICATION_PERMISSION = 2;
  private static final int SET_ALARM_PERMISSION = 3;
  /**
   * Context menu group ids. onCreateItemContextMenu adds entries with one of these as group id and
   * the row position as item id, and onContextItemSelected switches on the group. That menu adds
   * only groups 6, 1, 2, 3 and 4.
   */
  private static final int ID_CONTEXT_MENU_SET_RINGTONE = 1;
  private static final int ID_CONTEXT_MENU_SET_NOTIFICATION = 2;
  private static final int ID_CONTEXT_MENU_SET_ALARM = 3;
  private static final int ID_CONTEXT_MENU_SHARE = 4;
  private static final int ID_CONTEXT_MENU_TRACK_INFO = 6;
  private static final int ID_CONTEXT_MENU_DOWNLOAD_TO_QUEUE = 11;
  private static final int ID_CONTEXT_MENU_DOWNLOAD_WITHOUT_PLAYING = 12;
  private static final int ID_CONTEXT_MENU_CACHE_DELETE = 13;
  private static final int ID_CONTEXT_MENU_PLAY = 14;
  private static final int ID_CONTEXT_MENU_RESUME = 15;
  private static final int ID_CONTEXT_MENU_PAUSE = 16;
  private static final int ID_CONTEXT_MENU_STOP = 17;
  private static final int ID_CONTEXT_MENU_REMOVE = 18;
  private static final int ID_CONTEXT_MENU_DELETE_FROM_STORAGE = 19;
  
  /**
   * Maps a ringtone type as passed to setAsRingtone (4 alarm, 2 notification, 1 ringtone) to its
   * display string for toasts. Any other value throws IllegalArgumentException, so callers must
   * pass only these three.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    switch (ringtoneType)
    {
      case 4:
        return getString(R.string.alarm_sound);
      case 2:
        return getString(R.string.notification_sound);
      case 1:
        return getString(R.string.ringtone);
    }
    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
  }
  
  /**
   * Reports whether the device has a phone radio. A missing TelephonyManager counts as true, and
   * only phone type 0 (PHONE_TYPE_NONE) gives false. The context menu and setAsRingtone use it to
   * decide whether the ringtone choice applies.
   */
  private boolean hasTelephony()
  {
    TelephonyManager tm = (TelephonyManager)getSystemService("phone");
    if (tm == null) {
      return true;
    }
    int nPhoneType = tm.getPhoneType();
    if (nPhoneType == 0) {
      return false;
    }
    return true;
  }
  
  /**
   * For example, title "Song", album "A", artist "B" and no year give "Song (A, B)". A remote item
   * then gets " " and its uri appended. Without a title the uri alone is used, and a null item
   * gives an empty description. A non-empty result is wrapped in the listening_to string, and an
   * empty one is returned as "".
   */
  private String describeTrack(AudioItem item)
  {
    String strTrackDescription = "";
    if (item != null)
    {
      String strName = item.title;
      // With no non-empty title, album, artist and year are ignored, and only a non-empty uri can
      // describe the item.
      if ((strName != null) && (strName.length() > 0))
      {
        String strAlbum = item.album;
        boolean bHasAlbum = (strAlbum != null) && (strAlbum.length() > 0);
        String strArtist = item.artist;
        boolean bHasArtist = (strArtist != null) && (strArtist.length() > 0);
        String strYear = item.year;
        boolean bHasYear = (strYear != null) && (strYear.length() > 0);
        // The parentheses are added only when at least one of album, artist or year is present.
        // The branches below join the present ones in album, artist, year order with ", " between
        // them and no leading separator, so artist "B" and year "1999" alone give "Song (B,
        // 1999)".
        if ((bHasAlbum) || (bHasArtist) || (bHasYear))
        {
          strName = strName + " (";
          if (bHasAlbum)
          {
            strName = strName + strAlbum;
            if (bHasArtist) {
              strName = strName + ", " + strArtist;
            }
            if (bHasYear) {
              strName = strName + ", " + strYear;
            }
          }
          else if (bHasArtist)
          {
            strName = strName + strArtist;
            if (bHasYear) {
              strName = strName + ", " + strYear;
            }
          }
          else if (bHasYear)
          {
            strName = strName + strYear;
          }
          strName = strName + ")";
        }
        // Remote items get a space and their uri appended after the title part, so the shared text
        // also carries the stream address.
        if (item.isRemote())
        {
          if (strName.length() > 0) {
            strName = strName + " ";
          }
          strName = strName + item.uri;
        }
        strTrackDescription = strName;
      }
      else
      {
        String strDescription = item.uri;
        if ((strDescription != null) && (strDescription.length() > 0)) {
          strTrackDescription = item.uri;
        }
      }
    }
    return (strTrackDescription.length() > 0) ? getString(R.string.listening_to, new Object[] { strTrackDescription }) : "";
  }
  
  /**
   * Records the request in pendingRingtoneType and pendingItemIndex, then checks
   * WRITE_EXTERNAL_STORAGE (0 is PERMISSION_GRANTED). Without the permission, it either shows a
   * rationale dialog first or requests the permission at once with ringtoneType as request code,
   * and onRequestPermissionsResult finishes the job. With the permission, setAsRingtone runs now
   * and the pending fields are cleared.
   */
  private void checkRingtonePermission(int ringtoneType, int position)
  {
    this.pendingRingtoneType = ringtoneType;
    this.pendingItemIndex = position;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          // showPermissionDialog attaches this listener to both buttons, so which is -1
          // (BUTTON_POSITIVE) for OK and -2 (BUTTON_NEGATIVE) for Cancel. OK requests the
          // permission using the stored pendingRingtoneType as request code, and any other button
          // drops the pending request.
          @Override
          public void onClick(DialogInterface dlgInterface, int which)
          {
            switch (which)
            {
              case -1: 
                ActivityCompat.requestPermissions(Radio178983.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio178983.this.pendingRingtoneType);
                break;
              case -2: 
              default: 
                Radio178983.this.pendingRingtoneType = -1;
                Radio178983.this.pendingItemIndex = -1;
              }
          }
        }, new DialogInterface.OnCancelListener()
        {
          // Dismissing the dialog without pressing a button clears the pending request, the same
          // as Cancel.
          @Override
          public void onCancel(DialogInterface dlgInterface)
          {
            Radio178983.this.pendingRingtoneType = -1;
            Radio178983.this.pendingItemIndex = -1;
          }
        });
        // Returns at once. The user's answer in the dialog continues or ends the flow.
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
      return;
    }
    // Permission already held, so the change is applied now. Request codes 1, 2 and 3 become
    // ringtone types 1, 2 and 4; for example, an alarm request (3) calls setAsRingtone(position,
    // 4).
    switch (ringtoneType)
    {
    case 3: 
      setAsRingtone(position, 4);
      break;
    case 2: 
      setAsRingtone(position, 2);
      break;
    case 1: 
      setAsRingtone(position, 1);
    }
    // Cleared so that a later onActivityResult for code 50 or a saved instance state finds no
    // request still pending.
    this.pendingRingtoneType = -1;
    this.pendingItemIndex = -1;
  }
  
  /**
   * From API 23, changing system sounds needs the user-granted WRITE_SETTINGS access that
   * Settings.System.canWrite reports. Earlier versions treat it as granted here and return true.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * Stores the pending request and asks the user to open the system screen for modifying settings.
   * OK launches that screen with request code 50, which onActivityResult checks before resuming
   * with checkRingtonePermission. Cancel or dismissal clears the pending fields.
   */
  private void requestWriteSettingsPermission(final int ringtoneType, int position)
  {
    this.pendingRingtoneType = ringtoneType;
    this.pendingItemIndex = position;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dlgInterface, int which)
      {
        switch (which)
        {
        case -1: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          // The package: uri points the settings screen at the entry for com.LanmeVel instead of
          // the general list of apps.
          intent.setData(Uri.parse("package:com.LanmeVel"));
          Radio178983.this.startActivityForResult(intent, 50);
          break;
        case -2: 
        default: 
          Radio178983.this.pendingRingtoneType = -1;
          Radio178983.this.pendingItemIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dlgInterface)
      {
        Radio178983.this.pendingRingtoneType = -1;
        Radio178983.this.pendingItemIndex = -1;
      }
    });
  }
  
  /**
   * Builds a message dialog whose positive and negative buttons both call okListener, so that
   * listener must tell them apart by its which argument. cancelListener handles dismissal without
   * a button.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Only request code 50, the write-settings screen, is handled here. The result code is ignored
   * and canWrite is queried directly. If access is now granted and a request is still pending, the
   * flow moves on to the storage check; if not, the request is dropped. Every code, including 50,
   * is then passed to the superclass.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50) {
      if (canWriteSettings())
      {
        if ((this.pendingRingtoneType != -1) && (this.pendingItemIndex != -1)) {
          checkRingtonePermission(this.pendingRingtoneType, this.pendingItemIndex);
        }
      }
      else
      {
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * Finishes a storage permission request started in checkRingtonePermission. Request codes 1, 2
   * and 3 apply ringtone types 1, 2 and 4 to the row at pendingItemIndex. An empty grantResults
   * array or a denial does nothing. The pending fields are cleared for every code afterwards,
   * including codes handed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsRingtone(this.pendingItemIndex, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsRingtone(this.pendingItemIndex, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsRingtone(this.pendingItemIndex, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    this.pendingRingtoneType = -1;
    this.pendingItemIndex = -1;
  }
  
  /**
   * Builds the analytics event name from the activity type, which gives "radio_event".
   */
  private static String getEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }
  
  private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
  private static boolean enabled = true;
  
  @Override
  protected boolean isParentReachable()
  {
    return sharedHelper.isReachable(this, "material");
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio178983_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }
  
  /**
   * Class names of the screens that may act as this one's parent, read from a string-array
   * resource.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  /**
   * Chooses the icon colour and a secondary variant and applies them to the play, pause and stop
   * icons and the title and time text. An accentColor of -1 means no colour was given: the toolbar
   * theme's text colour is used if that theme attribute resolves, and otherwise iconColor keeps
   * its previous value. iconColorDark is the theme's secondary colour for iconColor, or iconColor
   * itself when no toolbar theme resolves.
   */
  private void applyToolbarColors(int accentColor)
  {
    if (accentColor == -1)
    {
      int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0)
      {
        Context context = ThemeUtils.getThemedContext(this, toolbarThemeResId);
        this.iconColor = ThemeUtils.getTextColor(context);
      }
    }
    else
    {
      this.iconColor = accentColor;
    }
    this.iconColorDark = this.iconColor;
    
    int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarThemeResId != 0)
    {
      Context context = ThemeUtils.getThemedContext(this, toolbarThemeResId);
      this.iconColorDark = ThemeUtils.getSecondaryColor(context, this.iconColor);
    }
    // Each view is looked up and skipped when absent, because the controls come from a ViewStub
    // inflated in onCreate whose layout may not contain every id.
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.iconColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.iconColor);
    }
    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * A swatch colour of -1 leaves the controls background alone. Any other value becomes
   * accentColor and the background of the music controls bar. The swatch's title colour is passed
   * on next, so -1 there falls back to the theme text colour.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleColor)
  {
    if (swatchRgb != -1)
    {
      this.accentColor = swatchRgb;
      LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(this.accentColor);
      }
    }
    applyToolbarColors(swatchTitleColor);
  }
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Handles clicks on the control buttons and indicators. Play, pause and stop are sent to
   * AudioService as start commands. Previous and next go to the service only while it holds this
   * screen's playlist; otherwise they only move the local playlist cursor and redraw the list.
   * Shuffle and repeat cycle their modes and show a toast.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int nId = view.getId();
      if (nId == R.id.play)
      {
        if (this.audioService != null)
        {
          // The service is given this screen's playlist first. TRACK_INDEX carries that playlist's
          // current index, or 0 when there is no playlist.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;
          
          Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          int nIndex = 0;
          if (this.playlist != null) {
            nIndex = this.playlist.getCurrentIndex();
          }
          playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", nIndex);
          playIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
          startService(playIntent);
          
          Radio178983.getEventName();getActivityTitleForAnalytics();
        }
      }
      else if (nId == R.id.pause)
      {
        if (this.audioService != null)
        {
          Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(pauseIntent);
        }
      }
      else if (nId == R.id.stop)
      {
        if (this.audioService != null)
        {
          Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(stopIntent);
        }
      }
      else if (nId == R.id.prev)
      {
        // isCurrentPlaylistPlaying also ensures audioService is non-null for the intent below.
        if (isCurrentPlaylistPlaying())
        {
          Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
          startService(prevIntent);
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (nId == R.id.next)
      {
        if (isCurrentPlaylistPlaying())
        {
          Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          startService(nextIntent);
        }
        else if (this.playlist != null)
        {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (nId == R.id.indicator_shuffle)
      {
        // Shuffle toggles on the current mode: SEQUENTIAL becomes SHUFFLE, and any other mode
        // becomes SEQUENTIAL.
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (nId == R.id.indicator_repeat)
      {
        // The current repeat mode comes from the local playlist, else the service's playlist, else
        // OFF. The switch cycles it from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode
            : this.audioService != null && this.audioService.getPlaylist() != null ? this.audioService.getPlaylist().repeatMode
            : Playlist.RepeatMode.OFF;
        switch (mode)
        {
        default: 
          break;
        case OFF: 
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK: 
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS: 
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        }
      }
    }
  }
  
  /**
   * Reuses a single Toast, created on first use, so each new message replaces the text of the same
   * toast. Null or empty text shows nothing.
   */
  private void showToast(String strText)
  {
    if ((strText != null) && (strText.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(strText);
        this.toast.show();
      }
    }
  }
  
  /**
   * Applies the mode to the local playlist and to the service's playlist, which may be a separate
   * object, and stores it as PLAYLIST_MODE in the com.LanmeVel.AudioActivity preferences. The menu
   * passes a null message, which skips the toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String strMessage)
  {
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
    }
    Playlist audioServicePlaylist = null;
    if (this.audioService != null) {
      audioServicePlaylist = this.audioService.getPlaylist();
    }
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = mode;
    }
    SharedPreferences settings = getAudioPreferences();
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes the preferences synchronously before returning.
        editor.commit();
      }
    }
    if ((strMessage != null) && (strMessage.length() > 0)) {
      showToast(strMessage);
    }
  }
  
  /**
   * The service is told through setRepeatMode rather than by setting a playlist field; the local
   * playlist is set directly. The mode is stored as REPEAT_MODE, and a null message skips the
   * toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String strMessage)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    SharedPreferences settings = getAudioPreferences();
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((strMessage != null) && (strMessage.length() > 0)) {
      showToast(strMessage);
    }
  }
  
  /**
   * Builds the screen. It inflates the controls into their ViewStub, wires play, pause and stop,
   * sets up the list and restores saved state. It then picks how to get the playlist: if the
   * PlaylistManager is already busy, its broadcast will deliver the result; an expandable playlist
   * is loaded from the saved JSON; otherwise a fixed playlist is built from the resource arrays
   * and shown at once.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    
    // Set before onStart runs, which registers every receiver through this manager.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Radio178983_activity_title);
    
    ViewStub stubMusicControls = (ViewStub)findViewById(R.id.music_controls);
    if (stubMusicControls != null)
    {
      // An inflated id of -1 (View.NO_ID) keeps whatever id the inflated root already has instead
      // of replacing it.
      stubMusicControls.setLayoutResource(R.layout.radio_controls);
      stubMusicControls.setInflatedId(-1);
      View view = stubMusicControls.inflate();
      if (view == null) {
        stubMusicControls.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    // The layout must contain R.id.recycler. It is used without a null check here and in the rest
    // of the class.
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));  
    this.recyclerView.setHasFixedSize(true);
    
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    
    // Becomes true when a track-info lookup was under way at save time, which makes loadPlaylist
    // below use a maximum age of 0 instead of one day.
    boolean bSkipUpdatePlaylist = false;
    if (bundle != null)
    {
      this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      
      this.lastBadHtml = bundle.getString("LastBad7Html");
      
      this.pendingItem = ((AudioItem)bundle.getParcelable("GettingTrackInfo"));
      if (this.pendingItem != null) {
        bSkipUpdatePlaylist = true;
      }
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      
      this.statusText = bundle.getString("StatusText");
      if (this.statusText != null) {
        setTitleText(this.statusText);
      }
      
      this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
      // A pending permission request is restored, so a permission or settings result arriving
      // after recreation can still act on it.
      this.pendingRingtoneType = bundle.getInt("PermissionRequestCode", -1);
      this.pendingItemIndex = bundle.getInt("PendingRingtoneTrack", -1);
    }
    boolean bFromNotification = false;
    Intent startIntent = getIntent();
    if (startIntent != null)
    {
      // AutoPlayTrack is honoured only on a fresh start. After recreation no track is queued,
      // because the saved state takes precedence.
      this.pendingTrackIndex = (bundle == null) ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
      bFromNotification = startIntent.getBooleanExtra("fromNotification", false);
    }
    // Start-up playback of the first track is wanted only on a fresh launch that did not come from
    // the notification. It is carried out later by onServiceConnected or refreshList.
    this.autoPlayOnStart = ((bundle == null) && (!bFromNotification));
    // While the manager is loading or expanding, its broadcast will supply the playlist. On a
    // fresh start, both refresh flags are set from whether the resource arrays describe an
    // expandable playlist, and the spinner starts only for an expansion.
    if (Radio178983_PlaylistManager.isLoadingOrExpanding(this))
    {
      if (bundle == null)
      {
        this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio178983_track_types, R.array.Radio178983_track_files);
      }
      if (Radio178983_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    else
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio178983_track_types, R.array.Radio178983_track_files);
      if (this.playlistExpandable)
      {
        this.refreshNeeded = true;
        // 86400000 ms is 24 hours. A maximum age of 0 is passed instead when track info was
        // showing or being fetched.
        long maxAgeMillisecs = 86400000L;
        if ((this.showingTrackInfo) || (bSkipUpdatePlaylist)) {
          maxAgeMillisecs = 0L;
        }
        loadPlaylist(maxAgeMillisecs);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // expandPlaylist uses the same id.
        builder.id = "Radio178983/radio_playlist_39";
        Playlist.PlaylistBuilder expander = builder.withResources(this, R.array.Radio178983_track_files, R.array.Radio178983_track_titles, R.array.Radio178983_track_descriptions, R.array.Radio178983_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        this.playlist = expander.build();
        
        refreshList();
      }
    }
    // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on
    // this screen.
    setVolumeControlStream(3);
    
    LinearLayout adViewLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadInto(this, adViewLayout);
    WindowManager wm = (WindowManager)getSystemService("window");
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      this.rotation = display.getRotation();
    }
    // -1 selects the theme text colour until a toolbar swatch arrives.
    applyToolbarColors(-1);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  /**
   * Inflates the menu and, when share is enabled, keeps it as an action (showAsAction 2 is
   * SHOW_AS_ACTION_ALWAYS) with a share icon. Refresh is kept only when refreshNeeded is set. A
   * refresh spinner requested before the menu existed was remembered in refreshSpinning, and it is
   * started now that refreshMenuItem is known.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    MenuItem shareItem;
    if (this.shareActionEnabled)
    {
      shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.refreshNeeded)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshSpinning)
      {
        startRefreshAnimation();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * bResult marks an action as handled here. When it stays false, the superclass gets the item
   * too; that includes the shuffle items, which change the mode without setting bResult.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean bResult = false;
    switch (item.getItemId())
    {
    case R.id.goto_current_track: 
      bResult = true;
      
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        
        bResult = true;
      }
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        
        bResult = true;
      }
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        
        bResult = true;
      }
      break;
    // The scroll position is saved before expansion replaces the list, so refreshList can restore
    // it when PLAYLIST_EXPANDED arrives.
    case R.id.refresh: 
      saveListPosition();
      expandPlaylist();
      
      bResult = true;
      
      Radio178983.getEventName();getActivityTitleForAnalytics();
      
      break;
    case R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      bResult = true;
      
      break;
    // Share text prefers the service's current title, skipping the no_track placeholder, and then
    // appends the uri of a remote item. Without a service track, it describes the local current
    // item through describeTrack. If the text is still empty, it names the station instead.
    case R.id.share: 
      String strTitle = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        strTitle = this.audioService.getCurrentTitle();
        if ((strTitle != null) && (strTitle.length() > 0) && (!strTitle.equals(getString(R.string.no_track)))) {
          strTitle = getString(R.string.listening_to, new Object[] { strTitle });
        } else {
          strTitle = "";
        }
        AudioItem playlistItem = this.audioService.getCurrentItem();
        if ((playlistItem != null) && (playlistItem.isRemote()))
        {
          if (strTitle.length() > 0) {
            strTitle = strTitle + " ";
          }
          strTitle = strTitle + playlistItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        strTitle = describeTrack(this.playlist.getCurrentItem());
      }
      if (strTitle.length() == 0) {
        strTitle = getString(R.string.listening_to, new Object[] { AppUtils.getStationName(this, this.listIndexOverride) });
      }
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", strTitle);
      startActivity(shareIntent);
      
      bResult = true;
    }
    return (bResult) || (super.onOptionsItemSelected(item));
  }
  
  /**
   * The scroll position is saved on every pause, so restoreListPosition can return to it after
   * recreation or a playlist reload.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListPosition();
    this.retainingInstance = false;
  }
  
  /**
   * Builds a row's context menu. Every entry uses its feature's group id and the row position as
   * item id, and onContextItemSelected reads both back. Track info needs a non-null item. Ringtone
   * needs telephony as well as its allowed flag, and notification, alarm and share each need their
   * own allowed flag.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.ringtoneAllowed) {
        if (hasTelephony()) {
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
      }
      if (this.notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * Handles a context menu choice, reading the row position from the item id; an id of -1 goes
   * straight to the superclass. Track info stores the item and shows progress dialog 3, whose
   * onPrepareDialog starts the lookup. Ringtone, notification and alarm first need write-settings
   * access, then storage permission. Unknown groups go to the superclass; every other group
   * returns true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();
    if (position == -1)
    {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    if (groupId == ID_CONTEXT_MENU_TRACK_INFO)
    {
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null)
        {
          this.pendingItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
      case ID_CONTEXT_MENU_SET_RINGTONE:
        if (this.ringtoneAllowed)
        {
          if (canWriteSettings()) {
            checkRingtonePermission(SET_RINGTONE_PERMISSION, position);
          } else {
            requestWriteSettingsPermission(SET_RINGTONE_PERMISSION, position);
          }
        }
        break;
      case ID_CONTEXT_MENU_SET_NOTIFICATION:
        if (this.notificationAllowed)
        {
          if (canWriteSettings()) {
            checkRingtonePermission(SET_NOTIFICATION_PERMISSION, position);
          } else {
            requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION, position);
          }
        }
        break;
      case ID_CONTEXT_MENU_SET_ALARM:
        if (this.alarmAllowed)
        {
          if (canWriteSettings()) {
            checkRingtonePermission(SET_ALARM_PERMISSION, position);
          } else {
            requestWriteSettingsPermission(SET_ALARM_PERMISSION, position);
          }
        }
        break;
      case ID_CONTEXT_MENU_SHARE:
        if (this.shareAllowed)
        {
          Intent shareIntent = null;
          if (this.playlist != null)
          {
            AudioItem item2 = this.playlist.getItem(position);
            if (item2 != null)
            {
              String strTrackDescription = describeTrack(item2);
              if (strTrackDescription.length() == 0)
                strTrackDescription = getString(R.string.listening_to, new Object[]{AppUtils.getStationName(this, this.listIndexOverride)});
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", strTrackDescription);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null)
            startActivity(shareIntent);
        }
        break;
      case ID_CONTEXT_MENU_DOWNLOAD_TO_QUEUE:
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(position);
          // Only downloadable, non-live items can be queued. A PLAY intent for this row is wrapped
          // in a PendingIntent and handed to the cache service along with the download request.
          if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLive()))
          {
            // Each PendingIntent gets its own request code from RequestCodes.next(), so the system
            // does not reuse an earlier PendingIntent for the same service that differs only in
            // extras.
            int notificationId = RequestCodes.next();
            Playlist playlist = this.playlist;
            String trackName = audioItem.title;
            // Built from AudioService.class rather than audioService.getClass(), so the intent can
            // be built while the service is not connected.
            Intent playIntent = new Intent("com.LanmeVel.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
            if (playlist != null)
            {
              playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX", Radio178983_PlaylistManager.getPackagePrefix());
            if ((trackName != null) && (!trackName.isEmpty()))
            {
              playIntent.putExtra("com.LanmeVel.extra.TITLE", trackName);
            }
            // This intent asks the PlaylistManager to load Radio178983_playlist.json. It travels
            // inside the play intent as a PendingIntent.
            Intent restoreIntent = Radio178983_PlaylistManager.createLoadIntent(this, "Radio178983_playlist.json");
            playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), restoreIntent, 0));
            PendingIntent autoPlayIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
            if (autoPlayIntent != null)
            {
              // With the cache service connected, it is called directly. Otherwise the same
              // request goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY set.
              if (this.audioCacheService != null)
              {
                this.audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
              }
              else
              {
                Intent cacheIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.LanmeVel.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(cacheIntent);
              }
              Radio178983.getEventName();getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case ID_CONTEXT_MENU_DOWNLOAD_WITHOUT_PLAYING:
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(position);
          if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLive()))
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.downloadFile(audioItem.uri);
            }
            else
            {
              Intent cacheIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
          }
        }
        break;
      case ID_CONTEXT_MENU_CACHE_DELETE:
        if ((this.playlist != null) && (this.audioCacheService != null))
        {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null)
          {
            this.audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case ID_CONTEXT_MENU_PLAY:
      case ID_CONTEXT_MENU_RESUME:
        playTrack(position);
        Radio178983.getEventName();getActivityTitleForAnalytics();
        break;
      case ID_CONTEXT_MENU_PAUSE:
        // Pause and stop act only when this row is the current item of the playlist the service
        // holds. Auto-play is turned off first.
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(pauseIntent);
        }
        break;
      case ID_CONTEXT_MENU_STOP:
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(stopIntent);
        }
        break;
      // Remove leaves the playlist as it is. If this row is playing, the service stops; in either
      // case the row's cache progress is reset to 0 when the cache service is connected, and the
      // list is redrawn. A row that is not current, with no cache service, changes nothing.
      case ID_CONTEXT_MENU_REMOVE:
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean bListChanged = false;
          if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
          {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            this.audioService.stop();
            if (this.audioCacheService != null) this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
            bListChanged = true;
          }
          else if (this.audioCacheService != null)
          {
            this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
            bListChanged = true;
          }
          if (bListChanged)
          {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // The cached file is deleted through the connected cache service, or else through a DELETE
      // intent to AudioCacheService.
      case ID_CONTEXT_MENU_DELETE_FROM_STORAGE:
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null)
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.deleteCache(audioItem.uri);
            }
            else
            {
              Intent deleteCacheItemIntent = new Intent("com.LanmeVel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteCacheItemIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
              startService(deleteCacheItemIntent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }
    
  /**
   * Dialog 2 shows the track info view and clears showingTrackInfo when closed by OK or by
   * cancelling. Dialog 3 is an indeterminate progress dialog; cancelling it while a lookup runs
   * cancels the task, clears pendingItem and removes the managed dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2: 
      LayoutInflater factory = LayoutInflater.from(this);
      // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
      // scroll offset.
      this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
      
      return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dlgInterface, int which)
        {
          Radio178983.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dlgInterface)
        {
          Radio178983.this.showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          if (Radio178983.this.trackInfoTask != null)
          {
            Radio178983.this.trackInfoTask.cancel(true);
            Radio178983.this.trackInfoTask = null;
            Radio178983.this.pendingItem = null;
            Radio178983.this.removeDialog(3);
          }
        }
      });
      return progressDialog;
    }
    return super.onCreateDialog(id);
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Nothing is filled unless showingTrackInfo is set; showTrackInfo sets it, and it is also
      // restored from saved state.
      if ((!this.showingTrackInfo) || (this.trackInfoView == null)) {
        return;
      }
      TextView trackTitle = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (trackTitle != null)
      {
        String strTitle = this.trackInfoTitle;
        if ((strTitle == null) || (strTitle.length() <= 0)) {
          strTitle = getString(R.string.track_has_no_title);
        }
        trackTitle.setText(strTitle);
      }
      View infoArtistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
      View infoArtistLine = this.trackInfoView.findViewById(R.id.artist_line);
      TextView infoArtist = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      // Each optional section (artist, album, year, stream status, description) shows its heading,
      // divider and text only when its field is non-empty, and hides all three otherwise, so no
      // empty section is left on screen.
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
      {
        if (infoArtistHeading != null) {
          infoArtistHeading.setVisibility(View.VISIBLE);
        }
        if (infoArtistLine != null) {
          infoArtistLine.setVisibility(View.VISIBLE);
        }
        if (infoArtist != null)
        {
          infoArtist.setText(this.trackInfoArtist);
          infoArtist.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (infoArtistHeading != null) {
          infoArtistHeading.setVisibility(View.GONE);
        }
        if (infoArtistLine != null) {
          infoArtistLine.setVisibility(View.GONE);
        }
        if (infoArtist != null) {
          infoArtist.setVisibility(View.GONE);
        }
      }
      View infoAlbumHeading = this.trackInfoView.findViewById(R.id.album_heading);
      View infoAlbumLine = this.trackInfoView.findViewById(R.id.album_line);
      TextView infoAlbum = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
      {
        if (infoAlbumHeading != null) {
          infoAlbumHeading.setVisibility(View.VISIBLE);
        }
        if (infoAlbumLine != null) {
          infoAlbumLine.setVisibility(View.VISIBLE);
        }
        if (infoAlbum != null)
        {
          infoAlbum.setText(this.trackInfoAlbum);
          infoAlbum.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (infoAlbumHeading != null) {
          infoAlbumHeading.setVisibility(View.GONE);
        }
        if (infoAlbumLine != null) {
          infoAlbumLine.setVisibility(View.GONE);
        }
        if (infoAlbum != null) {
          infoAlbum.setVisibility(View.GONE);
        }
      }
      View infoYearHeading = this.trackInfoView.findViewById(R.id.year_heading);
      View infoYearLine = this.trackInfoView.findViewById(R.id.year_line);
      TextView infoYear = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
      {
        if (infoYearHeading != null) {
          infoYearHeading.setVisibility(View.VISIBLE);
        }
        if (infoYearLine != null) {
          infoYearLine.setVisibility(View.VISIBLE);
        }
        if (infoYear != null)
        {
          infoYear.setText(this.trackInfoYear);
          infoYear.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (infoYearHeading != null) {
          infoYearHeading.setVisibility(View.GONE);
        }
        if (infoYearLine != null) {
          infoYearLine.setVisibility(View.GONE);
        }
        if (infoYear != null) {
          infoYear.setVisibility(View.GONE);
        }
      }
      View infoShoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      View infoShoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
      TextView infoShoutcast = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
      {
        if (infoShoutcastHeading != null) {
          infoShoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (infoShoutcastLine != null) {
          infoShoutcastLine.setVisibility(View.VISIBLE);
        }
        if (infoShoutcast != null)
        {
          infoShoutcast.setText(this.trackInfoShoutcast);
          infoShoutcast.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (infoShoutcastHeading != null) {
          infoShoutcastHeading.setVisibility(View.GONE);
        }
        if (infoShoutcastLine != null) {
          infoShoutcastLine.setVisibility(View.GONE);
        }
        if (infoShoutcast != null) {
          infoShoutcast.setVisibility(View.GONE);
        }
      }
      View infoDescriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
      View infoDescriptionLine = this.trackInfoView.findViewById(R.id.description_line);
      TextView infoDescription = (TextView)this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
      {
        if (infoDescriptionHeading != null) {
          infoDescriptionHeading.setVisibility(View.VISIBLE);
        }
        if (infoDescriptionLine != null) {
          infoDescriptionLine.setVisibility(View.VISIBLE);
        }
        if (infoDescription != null)
        {
          infoDescription.setText(this.trackInfoDescription);
          infoDescription.setVisibility(View.VISIBLE);
          
          // Posted so the saved offset is applied after the view has been laid out with the new
          // text.
          final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable()
            {
              @Override
              public void run()
              {
                scrollView.scrollTo(0, Radio178983.this.trackInfoScrollY);
              }
            });
          }
        }
      }
      else
      {
        if (infoDescriptionHeading != null) {
          infoDescriptionHeading.setVisibility(View.GONE);
        }
        if (infoDescriptionLine != null) {
          infoDescriptionLine.setVisibility(View.GONE);
        }
        if (infoDescription != null) {
          infoDescription.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      // Starts the track-info fetch for dialog 3. A live stream is downloaded only when
      // isBadHtmlChanged(uri) holds; otherwise empty info is shown at once. An asset is read
      // through its file descriptor, and any other item goes through StreamInfoTask. The stream's
      // callback ends in showTrackInfo, a file's or asset's tags are shown by Radio178983TrackInfoLoadCallback.
      AudioItem item = this.pendingItem;
      if (item != null)
      {
        if (item.type.isLive())
        {
          if (isBadHtmlChanged(item.uri))
          {
            this.pendingItem = item;
            final AudioItem streamItem = item;
            RemoteInfoTask.ResultCallback streamCallback = new Radio178983TrackInfoResultCallback(this, streamItem);
            RemoteInfoTask downloadTask = new RemoteInfoTask(streamCallback);
            this.trackInfoTask = downloadTask;
            downloadTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, ListenerStats.empty());
          return;
        }
        this.pendingItem = item;
        final AudioItem playItem = item;
        TrackInfoTask.Listener metadataCallback = new Radio178983TrackInfoLoadCallback(this, playItem);
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
          this.trackInfoTask = assetTask;
          try
          {
            String filename = playItem.uri;
            String folder = this.playlist.folder;
            String assetPath;
            // Asset paths are relative to the playlist folder when one is set; for example, folder
            // "radio" and uri "a.mp3" give "radio/a.mp3".
            if ((folder != null) && (!"".equals(folder))) {
              assetPath = folder + "/" + filename;
            } else {
              assetPath = filename;
            }
            // If openFd throws, the lookup is cleared and Radio178983ShowTrackInfoRunnable is
            // posted for the item, so the dialog still moves on.
            AssetFileDescriptor afd = getAssets().openFd(assetPath);
            assetTask.execute(new AssetFileDescriptor[] { afd });
          }
          catch (IOException e)
          {
            e.printStackTrace();
            this.trackInfoTask = null;
            this.pendingItem = null;
            if (this.handler != null) {
              this.handler.post(new Radio178983ShowTrackInfoRunnable(this, playItem));
            }
          }
          return;
        }
        StreamInfoTask metadataTask = new StreamInfoTask(metadataCallback);
        this.trackInfoTask = metadataTask;
        metadataTask.execute(new String[] { item.uri });
        return;
      }
      // A null pendingItem leaves nothing to fetch, so removal of dialog 3 is posted to run after
      // the current preparation returns.
      if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            Radio178983.this.removeDialog(3);
          }
        });
      }
    }
  }
  
  private boolean isBadHtmlChanged(String lastBad7Html)
  {
    // True only for a non-null string that differs from lastBadHtml, which onCreate restores from
    // saved state under "LastBad7Html". A null argument gives false.
    return (lastBad7Html != null) && (!lastBad7Html.equals(this.lastBadHtml));
  }
  
  /**
   * Called by the track info helpers: the lookup is over, so the task and pending item are
   * cleared, as showTrackInfo does.
   */
  void resetTrackInfo()
  {
    this.trackInfoTask = null;
    this.pendingItem = null;
  }
  
  /**
   * Called by the track info helpers. The dialog's views are filled in onPrepareDialog, so there is
   * nothing more to do here.
   */
  void showTrackInfo(final AudioItem playItem, final ListenerStats metadataResult)
  {
    this.trackInfoTask = null;
    this.pendingItem = null;
    // handler was created with the activity on the main thread, so this may be called from any
    // thread. The progress dialog is removed before the info dialog is filled and shown.
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          Radio178983.this.removeDialog(3);
          Radio178983.this.setTrackInfo(playItem, metadataResult);
          // New info always opens scrolled to the top.
          Radio178983.this.trackInfoScrollY = 0;
          Radio178983.this.showingTrackInfo = true;
          Radio178983.this.showDialog(2);
          Radio178983.this.isBadHtmlChanged(playItem.uri);
        }
      });
    }
  }
  
  /**
   * Fills the fields that onPrepareDialog reads. With real listener stats, the title gets the
   * stream's song title after a blank line, and the stream section lists online status, current
   * and unique listeners, peak, maximum and bitrate, one per line. With null stats or the
   * ListenerStats.empty() value, only the item title and description remain. Artist, album and
   * year are always cleared.
   */
  private void setTrackInfo(AudioItem item, ListenerStats result)
  {
    String strShoutcast;
    if ((result != null) && (result != ListenerStats.empty()))
    {
      String sep = System.getProperty("line.separator");
      if (result.getSongTitle().length() > 0) {
        this.trackInfoTitle = (item.title + sep + sep + result.getSongTitle());
      } else {
        this.trackInfoTitle = item.title;
      }
      String strStatus;
      if (result.online != 0) {
        strStatus = getString(R.string.metadata_status_online);
      } else {
        strStatus = getString(R.string.metadata_status_offline);
      }
      strShoutcast = strStatus;
      strStatus = getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners) });
      
      strShoutcast = strShoutcast + sep + strStatus;
      strStatus = getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(result.peakListeners) });
      
      strShoutcast = strShoutcast + sep + strStatus;
      strStatus = getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(result.maxListeners) });
      
      strShoutcast = strShoutcast + sep + strStatus;
      strStatus = getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(result.bitrate) });
      
      strShoutcast = strShoutcast + sep + strStatus;
    }
    else
    {
      this.trackInfoTitle = item.title;
      strShoutcast = "";
    }
    this.trackInfoShoutcast = strShoutcast;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Binds AudioService with a START intent (flag 1 is BIND_AUTO_CREATE) and registers the three
   * local receivers. Each step is guarded so a repeated onStart does not bind or register twice.
   * serviceBinding marks a bind in progress, because serviceBound becomes true only in
   * onServiceConnected. updatePlaybackUi then redraws from a service that is already connected.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    
    this.streamType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent intent = new Intent("com.LanmeVel.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
      bindService(intent, this.audioConnection, 1);
    }
    if (this.audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.LanmeVel.broadcast.STATE_CHANGED");
      filter.addAction("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.LanmeVel.broadcast.POSITION_CHANGED");
      filter.addAction("com.LanmeVel.broadcast.TRACK_CHANGED");
      filter.addAction("com.LanmeVel.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.LanmeVel.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.LanmeVel.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.LanmeVel.Radio178983.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.LanmeVel.Radio178983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.LanmeVel.Radio178983.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.LanmeVel.Radio178983.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.LanmeVel.Radio178983.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    updatePlaybackUi();
  }
  
  /**
   * Redraws the title, time and buttons from the service, but only while it holds this screen's
   * playlist. The title is set only while trackTitleView is null, which is before the first
   * setTitleText or after onStop or playTrack clear it. While playing, progressRunnable is
   * scheduled one second out, after removeCallbacks, so repeated calls leave a single tick
   * pending.
   */
  void updatePlaybackUi()
  {
    if ((this.audioService != null) && (isCurrentPlaylistPlaying()))
    {
      if (this.audioService.hasTrack())
      {
        if (this.trackTitleView == null) {
          setTitleText(this.audioService.getCurrentTitle());
        }
        int position = this.audioService.getPosition();
        if (position != -1)
        {
          String timeText = TimeFormatter.format(position);
          setTimeText(timeText);
        }
        else
        {
          setTimeText("0:00");
        }
        boolean bPlaying = this.audioService.isPlaying();
        if ((bPlaying) && (this.timeCurrentView != null)) {
          this.timeCurrentView.removeCallbacks(this.progressRunnable);
          this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
        }
      }
      else
      {
        setTimeText("0:00");
      }
      boolean bPlaying2 = this.audioService.isPlaying();
      updateControlButtons(bPlaying2);
    }
  }
  
  /**
   * Shows pause while playing and play otherwise. The flag is forced to false when the service is
   * not on this playlist, so playback from another screen never shows a pause button here.
   */
  private void updateControlButtons(boolean bPlaying)
  {
    if ((bPlaying) && (isCurrentPlaylistPlaying())) {
      bPlaying = true;
    } else {
      bPlaying = false;
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      if (bPlaying) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      if (bPlaying) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * When a stopped screen with an expandable playlist comes back, the manager's status decides the
   * next step: EXPANDED starts a new expansion, and SAVED reloads the file with the one-day
   * maximum age.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.resume();
      PlaylistStatus status = Radio178983_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  /**
   * Set while the activity is restarted for a configuration change; onPause clears it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
   * expanding, cancels the cache task, unbinds the service, unregisters the receivers and stops
   * the blinker and progress ticks. trackTitleView and seekBar are dropped so they are looked up
   * again after a restart.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if (this.playlistExpandable) {
      if (!Radio178983_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // Unbinds even while a bind is still in progress, because bindService has already been called
    // and the connection must be released.
    if ((this.serviceBound) || (this.serviceBinding))
    {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.audioReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // The blinker is stopped if running. It restarts when the service reconnects in a paused state.
    if (this.blinkRunnable != null)
    {
      this.blinkRunnable.stop();
      if (this.timeCurrentView != null) {
        this.timeCurrentView.setVisibility(View.VISIBLE);
      }
    }
    if (this.timeCurrentView != null) {
      this.timeCurrentView.removeCallbacks(this.progressRunnable);
    }
    if (this.seekBar != null) {
      this.seekBar.removeCallbacks(this.progressRunnable);
    }
    this.trackTitleView = null;
    this.seekBar = null;
    
    stopRefreshAnimation();
  }
  
  @Override
  public void onDestroy()
  {
    // The unfinished lookup is cancelled and the service reference dropped, so the null checks
    // elsewhere skip any work arriving after destruction.
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
    /**
     * Saves what onCreate reads back: the item being looked up, the track-info contents, refresh
     * flags, the pending permission request and the status text. The scroll offset is written only
     * while the info dialog is showing; otherwise it restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        
        if (this.pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null))
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putInt("PermissionRequestCode", this.pendingRingtoneType);
        savedInstanceState.putInt("PendingRingtoneTrack", this.pendingItemIndex);
        
        savedInstanceState.putString("StatusText", this.statusText);
    }
    
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  /**
   * Looks up time_current on first use and caches it. If the view is missing, nothing is shown.
   */
  private void setTimeText(String timeText)
  {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.timeCurrentView != null) {
      this.timeCurrentView.setText(timeText);
    }
  }
  
  /**
   * statusText is updated even when the view is missing, so the text still reaches
   * onSaveInstanceState and the next onCreate.
   */
  private void setTitleText(String titleText)
  {
    this.statusText = titleText;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(titleText);
    }
  }
  
  /**
   * Sets the local current index, then starts playback only when the adapter has an item at index
   * and the service is connected. The service gets this playlist and a PLAY intent with
   * TRACK_INDEX. trackTitleView is cleared so updatePlaybackUi writes the new title. If the
   * binding was lost, it binds again with the same intent; otherwise the UI redraws now.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem playItem = null;
    if (adapter != null) {
      playItem = (AudioItem)adapter.getItem(index);
    }
    if ((playItem != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      
      Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", index);
      startService(playIntent);
      this.trackTitleView = null;
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(playIntent, this.audioConnection, 1);
      }
      else
      {
        updatePlaybackUi();
      }
    }
  }
  
  /**
   * On connect, takes AudioService from the binder, redraws, and starts the blinker if the service
   * is paused on this playlist. It then reconciles playlists: a non-empty matching service
   * playlist replaces the local one and goes to the adapter; a null or empty one is replaced by
   * the local playlist; a different non-empty one is left alone. Finally it serves a queued
   * AutoPlayTrack, or else start-up playback of track 0.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      Radio178983.this.audioService = ((AudioService)((ServiceBinder)binder).serviceReference.get());
      Radio178983.this.serviceBound = true;
      Radio178983.isTimeDisplayEnabled();
      
      Radio178983.this.updatePlaybackUi();
      if ((Radio178983.this.audioService != null) && (Radio178983.this.isCurrentPlaylistPlaying()) && (Radio178983.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
        Radio178983.this.startTimeBlink();
      }
      if ((Radio178983.this.playlist != null) && (Radio178983.this.audioService != null))
      {
        Playlist audioServicePlaylist = Radio178983.this.audioService.getPlaylist();
        if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0))
        {
          if (Radio178983.this.playlist.isSameAs(audioServicePlaylist))
          {
            Radio178983.this.playlist = audioServicePlaylist;
            
            Radio178983.this.audioService.playerType = 3;
            Radio178983.this.audioService.setAutoPlay(Radio178983.isCachingEnabled());
            Radio178983.isCachingEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter)Radio178983.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(audioServicePlaylist);
            }
          }
        }
        else
        {
          Radio178983.this.audioService.setPlaylist(Radio178983.this.playlist);
          Radio178983.this.audioService.playerType = 3;
          Radio178983.this.audioService.setAutoPlay(Radio178983.isCachingEnabled());
        }
        Radio178983.isCachingEnabled();
        // idle is true when the service is stopped, or paused on another playlist. A service
        // paused on this same playlist gives false, so a recreated screen does not restart the
        // paused track.
        boolean idle = Radio178983.this.audioService.isStopped() || (Radio178983.this.audioService.isPaused()
            && !Radio178983.this.playlist.isSameAs(Radio178983.this.audioService.getPlaylist()));
        if (Radio178983.this.pendingTrackIndex >= 0)
        {
          if (idle) {
            Radio178983.this.playTrack(Radio178983.this.pendingTrackIndex);
          }
          // The request is used up here even when idle is false, so each auto-play request acts at
          // most once.
          Radio178983.this.pendingTrackIndex = -1;
          
          Radio178983.this.autoPlayOnStart = false;
          return;
        }
        if (Radio178983.this.autoPlayOnStart)
        {
          if (idle) {
            Radio178983.this.playTrack(0);
          }
          Radio178983.this.autoPlayOnStart = false;
        }
      }
    }
    
    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      Radio178983.this.serviceBound = false;
    }
  };
  /**
   * On connect, keeps the cache service reference, switches it to audio_cache.dat and loads
   * Radio178983_cache.dat. Disconnecting clears cacheBound and cacheServiceRef but keeps
   * audioCacheService.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      Radio178983.this.audioCacheService = ((AudioCacheService)((ServiceBinder)binder).serviceReference.get());
      Radio178983.this.cacheBound = true;
      Radio178983.this.audioCacheService.switchCache("audio_cache.dat");
      Radio178983.this.audioCacheService.loadCache("Radio178983_cache.dat");
      Radio178983.isCachingEnabled();
    }
    
    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      Radio178983.this.cacheBound = false;
      Radio178983.this.cacheServiceRef = null;
      Radio178983.isCachingEnabled();
    }
  };
  
  /**
   * Checks the item and hands it to SetRingtoneService. A toast is shown instead when external
   * storage is not mounted, there is no playlist, the index is invalid, the item is a live stream,
   * or type 1 is asked for on a device without telephony. The service receives the item, the
   * playlist folder and the type.
   */
  private void setAsRingtone(int index, int type)
  {
    if (Radio178983.isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem setRingtoneItem = null;
        if (this.playlist.isValidIndex(index)) {
          setRingtoneItem = this.playlist.getItem(index);
        }
        if (setRingtoneItem != null)
        {
          if (setRingtoneItem.type.isLive())
          {
            int nMessageId = R.string.unable_to_set_live_stream;
            String typeString = getRingtoneTypeName(type);
            String strMessage = getString(nMessageId, new Object[] { typeString });
            Toast.makeText(this, strMessage, Toast.LENGTH_LONG).show();
            
            return;
          }
          if ((hasTelephony()) || (type != 1))
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_ITEM", setRingtoneItem);
            intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.LanmeVel.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
          else
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      String typeString = getRingtoneTypeName(type);
      String errorMessage = getString(R.string.unable_to_set_no_external_storage, new Object[] { typeString });
      
      Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }
  }
  
  private boolean isCurrentPlaylistPlaying()
  {
    // True when the service is connected and holds a playlist isSameAs this one, whatever its
    // playback state; paused and stopped count too.
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }
  
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored. Any other row is played through playTrack.
        if (position < 0)
            return;
        
        playTrack(position);
        
        Radio178983.getEventName();getActivityTitleForAnalytics();
    }
  
  private void loadPlaylist(long maxAgeMilliseconds)
  {
    // Asks the PlaylistManager service to load the JSON playlist with the given maximum age. The
    // outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
    // expandPlaylist.
    Intent loadPlaylistIntent = new Intent("com.LanmeVel.Radio178983.PlaylistManager.action.LOAD", null, this, Radio178983_PlaylistManager.class);
    loadPlaylistIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178983_playlist.json");
    loadPlaylistIntent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(loadPlaylistIntent);
  }
  
  private void savePlaylist()
  {
    Intent playlistManagerIntent = new Intent("com.LanmeVel.Radio178983.PlaylistManager.action.SAVE", null, this, Radio178983_PlaylistManager.class);
    playlistManagerIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178983_playlist.json");
    // The intent carries only the file name, so the playlist itself is handed over through the
    // manager's static loaded-playlist slot before the SAVE intent is sent.
    Radio178983_PlaylistManager.setLoadedPlaylist(this.playlist);
    startService(playlistManagerIntent);
  }
  
  private PlaylistManagerReceiver playlistReceiver = null;
  private SetRingtoneReceiver ringtoneReceiver = null;
  /**
   * Creates or updates the adapter, restores the saved scroll position, then, once both playlist
   * and service exist, acts on a queued AutoPlayTrack or on start-up playback. It plays only when
   * the service is stopped or paused on another playlist. Without a service, the requests stay
   * pending for onServiceConnected.
   */
  private void refreshList()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      int activated_icon = R.layout.audio_list_row_radio178983;
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, activated_icon));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    restoreListPosition();
    if ((null != this.playlist) && (null != this.audioService)) {
      if (this.pendingTrackIndex >= 0)
      {
        boolean currentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!currentPlaylist))) {
          playTrack(this.pendingTrackIndex);
        }
        this.pendingTrackIndex = -1;
      }
      else if (this.autoPlayOnStart)
      {
        boolean currentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!currentPlaylist))) {
          playTrack(0);
        }
      }
      else
      {
        return;
      }
      // Reached after either request was handled, so start-up playback is cleared even when
      // nothing was played.
      this.autoPlayOnStart = false;
    }
  }
  
    /**
     * Hands the manager a playlist carrying this screen's id, source, shuffle mode and repeat OFF.
     * It then asks the manager to fill it from the four resource arrays and save it to the JSON
     * file, and starts the spinner. PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING,
     * stops the spinner.
     */
    private void expandPlaylist()
    {
        Context appCtx = getApplicationContext();
        Intent expandPlaylistIntent = new Intent("com.LanmeVel.Radio178983.PlaylistManager.action.EXPAND", null, appCtx, Radio178983_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.id = "Radio178983/radio_playlist_39";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio178983_PlaylistManager.setLoadedPlaylist(expander.build());
        expandPlaylistIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio178983_track_files);
        expandPlaylistIntent.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio178983_track_titles);
        expandPlaylistIntent.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio178983_track_descriptions);
        expandPlaylistIntent.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio178983_track_types);
        expandPlaylistIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178983_playlist.json");
        expandPlaylistIntent.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);
        startRefreshAnimation();
    }
  
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null) {
      // Shuffle mode comes from the local playlist, else the service, else SEQUENTIAL.
      if (this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  
  /**
   * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
   * stored as 0. getPreferences(MODE_PRIVATE) is a private store for this activity.
   */
  private void saveListPosition()
  {
    int index = 0;
    if (this.layoutManager != null)
    {
      index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null)
      {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);
          if (this.playlist != null)
          {
            // The playback state name and current index are stored next to the scroll index;
            // restoreListPosition reads only listIndex.
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  private void restoreListPosition()
  {
    // Scrolls to the stored first fully visible row, or 0 if none was saved.
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null)
    {
      int listPosition = settings.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listPosition);
      }
    }
  }
  
  private SharedPreferences getAudioPreferences()
  {
    // A fixed preferences file shared by setShuffleMode and setRepeatMode, separate from the
    // activity-private getPreferences store that holds the list position.
    return getSharedPreferences("com.LanmeVel.AudioActivity", MODE_PRIVATE);
  }
  
  /**
   * Lets the service adopt a newly loaded playlist without losing its place. When the service
   * holds a different object that isSameAs the new list, its current index is copied; if that
   * index does not point at the item actually playing, the item is found in the new list by
   * equality, then by uri. For example, service index 3 with the playing track at 5 in the new
   * list gives 5. A service on another playlist is left unchanged.
   */
  private void syncServicePlaylist(Playlist playlist)
  {
    if ((this.audioService != null) && (playlist != null))
    {
      Playlist audioServicePlaylist = this.audioService.getPlaylist();
      if (audioServicePlaylist != null)
      {
        if (audioServicePlaylist != this.playlist)
        {
          if (!audioServicePlaylist.isSameAs(playlist)) {
            return;
          }
          int index = audioServicePlaylist.getCurrentIndex();
          if ((index == -1) || (audioServicePlaylist.getItem(index) == null) || (!audioServicePlaylist.getItem(index).isSameAs(this.audioService.getCurrentItem())))
          {
            AudioItem nowPlaying = this.audioService.getCurrentItem();
            if (nowPlaying != null)
            {
              index = playlist.indexOf(nowPlaying);
              if (index == -1) {
                index = playlist.indexOfUri(nowPlaying.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }
        // The playback state is copied whenever the service has a playlist, even when it is this
        // same object.
        playlist.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(playlist);
      this.audioService.playerType = 3;
    }
  }
  
  // Fixed feature switches of this player screen.
  private static boolean isSeekBarEnabled()
  {
    return false;
  }
  
  private static boolean isTimeDisplayEnabled()
  {
    return true;
  }
  
  private static boolean isNowPlayingEnabled()
  {
    return true;
  }
  
  private static boolean isCachingEnabled()
  {
    return false;
  }
  
  private static Playlist.RepeatMode getDefaultRepeatMode()
  {
    return Playlist.RepeatMode.OFF;
  }
  
  private static String formatTime(int position)
  {
    return TimeFormatter.format(position);
  }
  
  private void startTimeBlink()
  {
    if (this.blinkRunnable != null) {
      this.blinkRunnable.start();
    }
  }
  
  private void stopTimeBlink()
  {
    // Stopping also makes the time visible, since the blinker may have left it hidden partway
    // through its cycle.
    if ((this.blinkRunnable != null) && (this.timeCurrentView != null))
    {
      this.blinkRunnable.stop();
      this.timeCurrentView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Resets progress and shows 0:00. The seek bar is looked up on first use and may be absent.
   */
  private void resetSeekBar()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }
  
  /**
   * Handles AudioService broadcasts and ignores all of them while the service is not on this
   * playlist. STATE_CHANGED updates title, buttons and blinker for the new state and redraws the
   * list; POSITION_CHANGED updates the time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR puts
   * its message in the title. TRACK_CHANGED is registered but has no branch here.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String strAction = intent.getAction();
      if (!Radio178983.this.isCurrentPlaylistPlaying()) {
        return;
      }
      if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(strAction))
      {
        String strState = intent.getStringExtra("com.LanmeVel.extra.STATE");
        intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
        // a missing extra, so the STATE extra must be a valid PlaybackState name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
        switch (state)
        {
        case Preparing: 
          if (Radio178983.this.audioService != null) {
            Radio178983.this.setTitleText(Radio178983.this.audioService.getCurrentTitle());
          }
          Radio178983.this.updateControlButtons(true);
          Radio178983.this.stopTimeBlink();
          if (Radio178983.this.seekBar != null) {
            Radio178983.this.seekBar.setProgress(0);
          }
          Radio178983.this.setTimeText("0:00");
          
          break;
        case Stopped: 
          Radio178983.this.resetSeekBar();
          Radio178983.this.updateControlButtons(false);
          Radio178983.this.stopTimeBlink();
          // A stop clears a non-null title unless it already shows the no_track placeholder.
          if ((Radio178983.this.statusText != null) && (!Radio178983.this.statusText.equals(Radio178983.this.getString(R.string.no_track)))) {
            Radio178983.this.setTitleText("");
          }
          break;
        case Playing: 
          Radio178983.isSeekBarEnabled();
          Radio178983.isTimeDisplayEnabled();
          Radio178983.this.updatePlaybackUi();
          Radio178983.this.updateControlButtons(true);
          Radio178983.this.stopTimeBlink();
          break;
        // Paused keeps the time on screen but blinks it. The blinking stops at the next Preparing,
        // Stopped or Playing state.
        case Paused: 
          Radio178983.this.updateControlButtons(false);
          Radio178983.this.startTimeBlink();
          break;
        default: 
          break;
        }
        RecyclerView.Adapter adapter = Radio178983.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.LanmeVel.broadcast.POSITION_CHANGED".equals(strAction))
      {
        if (Radio178983.this.seekBar != null)
        {
          int position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
          Radio178983.this.seekBar.setProgress(position);
          String timeText = Radio178983.formatTime(position);
          Radio178983.this.setTimeText(timeText);
        }
        else
        {
          Radio178983.isTimeDisplayEnabled();
          int position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
          String timeText = Radio178983.formatTime(position);
          Radio178983.this.setTimeText(timeText);
        }
      }
      else if ("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(strAction))
      {
        Radio178983.isNowPlayingEnabled();
        String nowPlayingText = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");
        if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
        {
          // While the service is stopped, a non-empty now-playing text is replaced by an empty
          // title unless the title currently shows no_track. An empty or missing text shows
          // no_track.
          if ((Radio178983.this.audioService != null) && (Radio178983.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Radio178983.this.statusText != null) && (!Radio178983.this.statusText.equals(Radio178983.this.getString(R.string.no_track)))) {
            nowPlayingText = "";
          }
        }
        else
        {
          nowPlayingText = Radio178983.this.getString(R.string.no_track);
        }
        Radio178983.this.setTitleText(nowPlayingText);
      }
      else if ((!"com.LanmeVel.broadcast.TRACK_CHANGED".equals(strAction)) && ("com.LanmeVel.broadcast.ERROR".equals(strAction)))
      {
        String strMessage = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
        if (strMessage != null)
        {
          Radio178983.this.setTitleText(strMessage);
        }
      }
    }
  }
  
  /**
   * Handles results from Radio178983_PlaylistManager. A loaded or expanded playlist is read from
   * the manager's static slot, given repeat OFF and the current shuffle mode, synced to the
   * service and shown; a loaded one is also saved back. PLAYLIST_NOT_LOADED starts an expansion,
   * PLAYLIST_SAVED is ignored, and an ERROR with status ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.LanmeVel.Radio178983.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before this.playlist is replaced, so it tells whether the service was empty or
        // on the old playlist. In that case the service is switched to the new one below.
        boolean currentPlaylist = (Radio178983.this.audioService != null) && ((Radio178983.this.audioService.getPlaylist() == null) || (Radio178983.this.audioService.getPlaylist().isSameAs(Radio178983.this.playlist)));
        Playlist.RepeatMode audioMode = Radio178983.getDefaultRepeatMode();
        // Read before the replacement as well, so the old playlist's shuffle mode carries over to
        // the new one.
        Playlist.ShuffleMode shuffleMode = Radio178983.this.getShuffleMode();
        
        Playlist playlist = Radio178983_PlaylistManager.getLoadedPlaylist();
        if (playlist != null)
        {
          Radio178983.this.playlist = playlist;
          Radio178983.this.playlist.repeatMode = audioMode;
          Radio178983.this.playlist.shuffleMode = shuffleMode;
          Radio178983.this.syncServicePlaylist(Radio178983.this.playlist);
          Radio178983.this.refreshList();
          Radio178983.this.savePlaylist();
          if (currentPlaylist)
          {
            Radio178983.this.audioService.setPlaylist(Radio178983.this.playlist);
            Radio178983.this.audioService.playerType = 3;
          }
          Radio178983.isSeekBarEnabled();
          Radio178983.isTimeDisplayEnabled();
          Radio178983.this.updatePlaybackUi();
          if ((Radio178983.this.audioService != null) && (Radio178983.this.isCurrentPlaylistPlaying()) && (Radio178983.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
            Radio178983.this.startTimeBlink();
          }
          Radio178983.isCachingEnabled();
        }
      }
      else if ("com.LanmeVel.Radio178983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Radio178983.this.expandPlaylist();
      }
      else if ("com.LanmeVel.Radio178983.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean currentPlaylist = (Radio178983.this.audioService != null) && ((Radio178983.this.audioService.getPlaylist() == null) || (Radio178983.this.audioService.getPlaylist().isSameAs(Radio178983.this.playlist)));
        Playlist.RepeatMode audioMode = Radio178983.getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = Radio178983.this.getShuffleMode();
        
        Playlist playlist = Radio178983_PlaylistManager.getLoadedPlaylist();
        if (playlist != null)
        {
          Radio178983.this.playlist = playlist;
          Radio178983.this.playlist.repeatMode = audioMode;
          Radio178983.this.playlist.shuffleMode = shuffleMode;
          Radio178983.this.syncServicePlaylist(Radio178983.this.playlist);
          Radio178983.this.refreshList();
          if (currentPlaylist)
          {
            Radio178983.this.audioService.setPlaylist(Radio178983.this.playlist);
            Radio178983.this.audioService.playerType = 3;
          }
          Radio178983.isCachingEnabled();
        }
        // The spinner stops even when the manager had no playlist to give.
        Radio178983.this.stopRefreshAnimation();
      }
      else if (!"com.LanmeVel.Radio178983.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        if ("com.LanmeVel.Radio178983.PlaylistManager.broadcast.ERROR".equals(action))
        {
          String strStatus = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
          if (strStatus != null)
          {
            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(strStatus);
            switch (playlistStatus)
            {
            case ERROR_EXPANDING: 
              Radio178983.this.stopRefreshAnimation();
              break;
            default: 
              break;
            }
          }
        }
      }
    }
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.LanmeVel.SetRingtoneService.RINGTONE_SET".equals(action)) {}
      else if ("com.LanmeVel.SetRingtoneService.ERROR".equals(action)) {}
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      Radio178983.isCachingEnabled();
    }
  }
  
  private static boolean isExternalStorageMounted()
  {
    // Only the exact MEDIA_MOUNTED state counts; read-only mounted storage gives false.
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  /**
   * Reconciles the cache service's records with the playlist off the main thread and reports
   * whether any record changed, so onPostExecute redraws only when needed. For each item with a
   * record, a flagged record whose file is gone loses its flag, and a DOWNLOADED record is flagged
   * if its file exists or reset to NONE. When the audio service is present, QUEUED items may be
   * downloaded, stale PLAYING or STREAMING records become STOPPED, and the now-playing item is
   * marked.
   */
  final class CacheSyncTask
    extends AsyncTask<Object, Long, Boolean>
  {
    Radio178983 radio;
    
    @Override
    protected Boolean doInBackground(Object... params)
    {
      boolean bResult = false;
      if ((this.radio.playlist != null) && (this.radio.audioCacheService != null))
      {
        // isOnline gates every file check: when it is false, a flagged record loses its flag and a
        // DOWNLOADED record is reset to NONE.
        boolean isOnline = NetworkState.isStorageAvailable();
        boolean offlineOnly = NetworkState.isDownloadAllowed();
        if (this.radio.audioService != null)
        {
          boolean bCurrentPlaylist = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
          // On another playlist, nowPlaying is AudioItem.empty() and bCurrentPlaylist is false, so
          // no row is treated as now playing.
          AudioItem nowPlaying = bCurrentPlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.radio.playlist.size();
          // isCancelled is checked for each item, so a cancel from onStop ends the loop early.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = this.radio.playlist.getItem(i);
            if (audioItem != null)
            {
              String itemKey = audioItem.uri;
              boolean isNowPlaying = audioItem.isSameAs(nowPlaying);
              if (this.radio.audioCacheService.containsItem(itemKey))
              {
                CacheItem cacheItem = this.radio.audioCacheService.getItem(itemKey);
                boolean bFilePresent;
                if (cacheItem.flagged)
                {
                  bFilePresent = (isOnline) && (this.radio.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(this.radio.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                  if (!bFilePresent)
                  {
                    this.radio.audioCacheService.setItemFlag(itemKey, false);
                    bResult = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  bFilePresent = (isOnline) && (this.radio.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(this.radio.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                  if (bFilePresent) {
                    this.radio.audioCacheService.setItemFlag(itemKey, true);
                  } else {
                    this.radio.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                  }
                  bResult = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // A QUEUED record is downloaded only when offlineOnly (from
                // NetworkState.isDownloadAllowed()) is true and the item is downloadable and not
                // live. A PLAYING or STREAMING record that is not the current now-playing item is
                // set to STOPPED.
                if ((offlineOnly) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((audioItem.isDownloadable()) && (!audioItem.type.isLive())) {
                    this.radio.audioCacheService.downloadFile(audioItem.uri);
                  }
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!bCurrentPlaylist) || (!isNowPlaying)))
                {
                  this.radio.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
                  bResult = true;
                }
              }
              // The now-playing row is marked STREAMING, PLAYING or PAUSED even without an earlier
              // cache record. A stopped service leaves it unchanged.
              if ((bCurrentPlaylist) && (isNowPlaying)) {
                if (this.radio.audioService.isPlaying())
                {
                  if (this.radio.audioService.isStreaming()) {
                    this.radio.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STREAMING);
                  } else {
                    this.radio.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.PLAYING);
                  }
                  bResult = true;
                }
                else if (this.radio.audioService.isPaused())
                {
                  this.radio.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.PAUSED);
                  bResult = true;
                }
              }
            }
          }
        }
        else
        {
          // Without the audio service, only file presence is reconciled and playback states are
          // left alone.
          int count = this.radio.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = this.radio.playlist.getItem(i);
            if (audioItem != null)
            {
              String itemKey = audioItem.uri;
              if (this.radio.audioCacheService.containsItem(itemKey))
              {
                CacheItem cacheItem = this.radio.audioCacheService.getItem(itemKey);
                boolean bFilePresent;
                if (cacheItem.flagged)
                {
                  bFilePresent = (isOnline) && (this.radio.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(this.radio.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                  if (!bFilePresent)
                  {
                    this.radio.audioCacheService.setItemFlag(itemKey, false);
                    bResult = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  bFilePresent = (isOnline) && (this.radio.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(this.radio.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                  if (bFilePresent) {
                    this.radio.audioCacheService.setItemFlag(itemKey, true);
                  } else {
                    this.radio.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                  }
                  bResult = true;
                }
              }
            }
          }
        }
      }
      else if (this.radio.playlist != null)
      {
        AudioCacheService cacheService = this.radio.audioCacheService;
      }
      return Boolean.valueOf(bResult);
    }
    
    @Override
    protected void onPostExecute(Boolean bListChanged)
    {
      // bListChanged is never null, because doInBackground always returns Boolean.valueOf.
      if ((!isCancelled()) && (bListChanged.booleanValue()) && (this.radio.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    
    @Override
    protected void onCancelled() {}
  }
  
  /**
   * Expands the refresh item's action view when the menu exists. Before onCreateOptionsMenu sets
   * refreshMenuItem, refreshSpinning remembers the request so the menu can start it later; the
   * flag is also saved across recreation.
   */
  private void startRefreshAnimation()
  {
    if (this.refreshMenuItem != null)
    {
      this.refreshMenuItem.expandActionView();
      this.refreshSpinning = false;
    }
    else
    {
      this.refreshSpinning = true;
    }
  }
  
  private void stopRefreshAnimation()
  {
    // Collapses the action view if there is one and clears any remembered request.
    if (this.refreshMenuItem != null) {
      this.refreshMenuItem.collapseActionView();
    }
    this.refreshSpinning = false;
  }
  
  /**
   * Icon colours used until applyToolbarColors sets them.
   */
  private int iconColor = -536870913;
  private int iconColorDark = -536870913;
  /**
   * Created with the activity on the main thread, so every runnable posted to it runs there.
   */
  private final Handler handler = new Handler();
  private AudioService audioService;
  /**
   * serviceBound is true from onServiceConnected until unbinding or disconnection. serviceBinding
   * is true from bindService until onStop, guarding against a second bind.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Last title shown. It is saved with the instance state and compared with no_track in
   * AudioServiceReceiver.
   */
  private String statusText;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private CacheSyncTask cacheTask;
  
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView trackTitleView;
  private TextView timeCurrentView;
  private SeekBar seekBar;
  private Toast toast = null;
  private View trackInfoView;
  /**
   * Contents of track-info dialog 2: written by setTrackInfo, read by onPrepareDialog and saved
   * across recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is set by the context menu choice and cleared when the
   * lookup ends or is cancelled, and it is saved so a recreated screen knows a lookup was under
   * way.
   */
  AudioItem pendingItem;
  TrackInfoTask trackInfoTask;
  /**
   * volatile, so a read on any thread sees the latest write.
   */
  volatile String lastBadHtml;
  boolean showingTrackInfo;
  /**
   * Set in onCreate and cleared once onServiceConnected or refreshList has handled start-up
   * playback.
   */
  private boolean autoPlayOnStart;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * May be replaced by the service's copy in onServiceConnected or by the manager's playlist in
   * PlaylistManagerReceiver, so other code should read the field again instead of keeping an old
   * reference.
   */
  private Playlist playlist;
  
  private BackgroundTask cacheServiceRef;
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * Stays -1 until onCreate reads the display rotation.
   */
  private int rotation = -1;
  private boolean refreshSpinning;
  private MenuItem refreshMenuItem;
  private boolean refreshNeeded;
  private boolean playlistExpandable;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;
  /**
   * pendingTrackIndex is the row queued by the AutoPlayTrack extra. pendingItemIndex and
   * pendingRingtoneType are the row and request code of the ringtone flow in progress. In every
   * case, -1 means nothing is pending.
   */
  private int pendingTrackIndex = -1;
  private int pendingItemIndex = -1;
  private int pendingRingtoneType = -1;
  
  private int accentColor;
  
  /**
   * Per-feature switches for the row context menu. With these values, only share and track info
   * are offered.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareActionEnabled = true;
  
  private boolean timeBlinkVisible = false;
  /**
   * Each tick flips time_current between visible and invisible; BlinkTimer sets the timing. A
   * missing view skips the tick without flipping the flag.
   */
  private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (Radio178983.this.timeCurrentView != null)
      {
        if (Radio178983.this.timeBlinkVisible) {
          Radio178983.this.timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          Radio178983.this.timeCurrentView.setVisibility(View.INVISIBLE);
        }
        Radio178983.this.timeBlinkVisible = !Radio178983.this.timeBlinkVisible;
      }
    }
  });

  /**
   * Shows the service position on the seek bar and time text, with 0:00 when the service reports
   * -1. It schedules itself again one second later on the same view only while the service is
   * playing, so a pause or stop ends the chain. onStop removes it from both views.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if (Radio178983.this.audioService != null) {
        if (Radio178983.this.seekBar != null)
        {
          int position = Radio178983.this.audioService.getPosition();
          if (position != -1)
          {
            String timeText = Radio178983.formatTime(position);
            Radio178983.this.seekBar.setProgress(position);
            Radio178983.this.setTimeText(timeText);
          }
          else
          {
            Radio178983.this.seekBar.setProgress(position);
            Radio178983.this.setTimeText("0:00");
          }
          boolean bPlaying = Radio178983.this.audioService.isPlaying();
          if (bPlaying) {
            Radio178983.this.seekBar.postDelayed(Radio178983.this.progressRunnable, 1000L);
          }
        }
        else
        {
          Radio178983.isTimeDisplayEnabled();
          int position = Radio178983.this.audioService.getPosition();
          if (position != -1)
          {
            String timeText = Radio178983.formatTime(position);
            Radio178983.this.setTimeText(timeText);
          }
          else
          {
            Radio178983.this.setTimeText("0:00");
          }
          boolean bPlaying = Radio178983.this.audioService.isPlaying();
          if (bPlaying) {
            Radio178983.this.timeCurrentView.postDelayed(Radio178983.this.progressRunnable, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Station index passed to AppUtils.getStationName when share text falls back to the station
   * name.
   */
  int listIndexOverride = -1;
}
