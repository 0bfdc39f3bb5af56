package com.E.L.I.lab.dev3939.andapps070;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON (issue 4 fills every body): the signatures are binding, see /work/notes/NAMES.md.
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public int startIndex;

    public PlaybackState getPlaybackState() { return PlaybackState.Stopped; }
    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) { }
    public void setPlayOnLoad(boolean playOnLoad) { }
    public int getPosition() { return -1; }
    public int getDuration() { return -1; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isStreaming() { return false; }
    public boolean isPrepared() { return false; }
    public String getTrackTitle() { return getString(R.string.no_track); }
    public AudioItem getCurrentItem() { return null; }
    public void seekTo(int position) { }
    public void setRepeatMode(Playlist.RepeatMode mode) { }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public String getPlayAction() { return ""; }
    public String getPauseAction() { return ""; }
    public String getStopAction() { return ""; }
    public String getPreviousAction() { return ""; }
    public String getNextAction() { return ""; }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<AudioService>(this); }
}
