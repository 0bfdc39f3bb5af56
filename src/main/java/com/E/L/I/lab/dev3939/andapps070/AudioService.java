package com.E.L.I.lab.dev3939.andapps070;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the playlist a screen hands over, one track at a time, with a MediaPlayer. The screens bind
 * it to read its state, command it with the actions below through startService and follow it
 * through its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Names go out in the STATE extra, so renaming a constant changes what the screens receive.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.E.L.I.lab.dev3939.andapps070.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.E.L.I.lab.dev3939.andapps070.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.E.L.I.lab.dev3939.andapps070.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.E.L.I.lab.dev3939.andapps070.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.E.L.I.lab.dev3939.andapps070.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.E.L.I.lab.dev3939.andapps070.extra.TRACK_INDEX";
    private static final String BROADCAST_STATE_CHANGED = "com.E.L.I.lab.dev3939.andapps070.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.E.L.I.lab.dev3939.andapps070.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.E.L.I.lab.dev3939.andapps070.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.E.L.I.lab.dev3939.andapps070.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.E.L.I.lab.dev3939.andapps070.broadcast.ERROR";

    /** The track setPlaylist starts when play on load is set. */
    public int startIndex;
    private boolean playOnLoad;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState playbackState = PlaybackState.Stopped;

    @Override
    public void onCreate() {
        // One player for the service's whole life: reset between tracks and released in onDestroy.
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public void onDestroy() {
        player.release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * PLAY with a TRACK_INDEX plays that track, or resumes it when it is the paused one; without one
     * (or with -1) it resumes, or when stopped plays the playlist's current track (the first when
     * none is current yet).
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not restart the service with a null intent.
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            AudioItem item = playlist != null ? playlist.getItem(index) : null;
            // sameTrack compares uri and type, so another index holding the paused track also
            // resumes it instead of restarting it.
            if (isPaused() && (index == -1 || AudioItem.sameTrack(currentItem, item))) {
                player.start();
                setPlaybackState(PlaybackState.Playing);
            } else if (index != -1) {
                play(index);
            } else if (isStopped() && playlist != null) {
                // The current index may be -1 when none is current yet; max turns it into 0.
                play(Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause during Preparing is ignored.
            if (isPlaying()) {
                player.pause();
                setPlaybackState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // What previous does at the start of the list is the playlist's rule; the service
                // plays whatever index it leaves.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            playNext(Playlist.AdvanceMode.MANUAL);
        }
        return START_NOT_STICKY;
    }

    /**
     * Makes the track at index current and prepares it; onPrepared starts it. A bad index does
     * nothing.
     */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            // An index outside the list, or no playlist, changes nothing.
            return;
        }
        // Index and item are set before the source is opened, so that a failure message names this
        // track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        // reset returns the used player to idle, which setDataSource requires.
        player.reset();
        try {
            if (item.isAsset()) {
                // Assets sit under the playlist's folder, e.g. folder "music" and uri "a.mp3" give
                // "music/a.mp3".
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The descriptor can be closed once setDataSource returns.
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            fail();
            return;
        }
        // Order seen by receivers: TRACK_CHANGED, then Preparing, then the new title. onPrepared
        // later starts playback.
        sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        setPlaybackState(PlaybackState.Preparing);
        sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra("com.E.L.I.lab.dev3939.andapps070.extra.NOW_PLAYING_TEXT", getTrackTitle()));
        // Returns at once, so a network source does not block the main thread.
        player.prepareAsync();
    }

    /**
     * Plays the track the playlist advances to; stops when it does not advance (the end of the
     * list with repeat off).
     */
    private void playNext(Playlist.AdvanceMode mode) {
        // false from advance means the end of the list with repeat off.
        if (playlist != null && playlist.advance(mode)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void stop() {
        // Nothing is broadcast when already stopped; a track still Preparing is cancelled by the
        // reset.
        if (!isStopped()) {
            player.reset();
            setPlaybackState(PlaybackState.Stopped);
        }
    }

    /**
     * The current track cannot be played: the player is reset and the screens get the message.
     */
    private void fail() {
        // Unlike stop, this always resets and broadcasts, even when already stopped.
        player.reset();
        setPlaybackState(PlaybackState.Stopped);
        sendBroadcast(broadcast(BROADCAST_ERROR).putExtra("com.E.L.I.lab.dev3939.andapps070.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play, getTrackTitle())));
    }

    /**
     * The state is kept on the playlist too, where the screens read it.
     */
    private void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // The playlist holds the same state, so screens holding it see it without the service.
            playlist.playbackState = state;
        }
        sendBroadcast(broadcast(BROADCAST_STATE_CHANGED)
                .putExtra("com.E.L.I.lab.dev3939.andapps070.extra.STATE", state.name())
                .putExtra("com.E.L.I.lab.dev3939.andapps070.extra.PLAYER_TYPE", 0));
    }

    private Intent broadcast(String action) {
        Intent broadcast = new Intent(action);
        // Every category of an intent must be in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The package limits these broadcasts to this app.
        broadcast.setPackage(getPackageName());
        return broadcast;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        player.start();
        setPlaybackState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // AUTOMATIC lets the playlist tell a finished track from the NEXT action.
        playNext(Playlist.AdvanceMode.AUTOMATIC);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error handled, so onCompletion is not also called.
        return true;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service the playlist to play from; the track playing now goes on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A new playlist takes the service's current state so screens reading it stay in step.
            playlist.playbackState = playbackState;
        }
        if (playOnLoad) {
            // With play on load set, startIndex replaces the track playing now; an index outside
            // the list does nothing.
            play(startIndex);
        }
    }

    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    /**
     * The position in milliseconds, -1 when no track is prepared.
     */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * The length in milliseconds, -1 when no track is prepared or the length is unknown.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * The current track comes over the network.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public boolean isPrepared() {
        // Preparing does not count, so position, duration and seeking wait for onPrepared.
        return isPlaying() || isPaused();
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // The position is in milliseconds; the broadcast carries the requested value.
            player.seekTo(position);
            sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED)
                    .putExtra("com.E.L.I.lab.dev3939.andapps070.extra.SEEK_POSITION", position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // With no playlist the mode is dropped, and getRepeatMode reports OFF.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Screens take the action strings from the bound service to build their startService intents.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
