/*
 * Drives AudioService directly, without any screen. Each test sends a start intent to
 * onStartCommand, idles the main looper, then reads the broadcasts sent and the service's getters.
 * setUp gives it the five-entry list from the Audio227244 arrays and makes every data source a
 * one-second track, so advancing the looper clock by 1000 ms completes a track. sent() only reads
 * broadcasts, while states() also clears them; tests call states() without checking it to discard
 * earlier states.
 */
package com.E.L.I.lab.dev3939.andapps070;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.E.L.I.lab.dev3939.andapps070.";

    private Application app;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every source is a one-second track unless a test makes it fail.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Only create() is run; each intent is passed to onStartCommand by send.
        service = Robolectric.buildService(AudioService.class).create().get();
        // Audio227244's list as listed: asset "Tone", remote "Remote tone", stream "Live stream", file
        // "Local file", playlist "More tones".
        service.setPlaylist(new Playlist.PlaylistBuilder(app).withResources(app, R.array.Audio227244_track_files,
                R.array.Audio227244_track_titles, R.array.Audio227244_track_descriptions,
                R.array.Audio227244_track_types).build());
    }

    /** Sends the intent a screen sends (index -1: no TRACK_INDEX) and runs the main looper. */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index != -1) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // Runs the callbacks posted so far without moving the looper clock forward.
        ShadowLooper.idleMainLooper();
    }

    /** The extra of each broadcast with this action since the last call, then forgets them. */
    private List<Object> sent(String broadcast, String extra) {
        List<Object> values = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Matches actions such as P + "broadcast.STATE_CHANGED".
            if ((P + "broadcast." + broadcast).equals(intent.getAction())) {
                // Values are kept as Objects so the list can equal lists of Strings or Integers.
                values.add(intent.getExtras().get(P + "extra." + extra));
            }
        }
        return values;
    }

    private List<Object> states() {
        List<Object> states = sent("STATE_CHANGED", "STATE");
        // Clearing makes the next call see only states sent after this one.
        shadowOf(app).clearBroadcastIntents();
        return states;
    }

    @Test
    public void playsTheTappedTrack() {
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Tone"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        // Preparing comes before Playing, both from one play intent.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertTrue(service.isPlaying());
        assertEquals("Tone", service.getTrackTitle());
        // 1000 ms is the duration the media info provider gives every source.
        assertEquals(1000, service.getDuration());
    }

    @Test
    public void playWithNoTrackChosenStartsTheFirst() {
        // Without a track index the service plays index 0, "Tone".
        send(service.getPlayAction(), -1);
        assertEquals("Tone", service.getTrackTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void pauseResumeAndSeek() {
        send(service.getPlayAction(), 1);
        states();
        send(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("Paused"), states());
        service.seekTo(400);
        ShadowLooper.idleMainLooper();
        assertEquals(400, service.getPosition());
        // seekTo sends one POSITION_CHANGED carrying 400.
        assertEquals(Arrays.asList(400), sent("POSITION_CHANGED", "SEEK_POSITION"));
        // The play button sends the paused track's index: it resumes, not restarts.
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Playing"), states());
        assertEquals(400, service.getPosition());
        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Stopped"), states());
        // After stop the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPrevious() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals("Remote tone", service.getTrackTitle());
        send(service.getPreviousAction(), -1);
        assertEquals("Tone", service.getTrackTitle());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // Index 4 is the last entry; under the starting repeat mode its completion stops playback.
        send(service.getPlayAction(), 4);
        states();
        // Advancing the clock 1000 ms lets the one-second track complete.
        ShadowLooper.idleMainLooper(1000);
        assertEquals(Arrays.asList("Stopped"), states());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 4);
        states();
        // With ALL_TRACKS, completion at index 4 wraps to index 0, "Tone".
        ShadowLooper.idleMainLooper(1000);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Tone", service.getTrackTitle());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, completing "Tone" prepares and plays "Tone" again.
        ShadowLooper.idleMainLooper(1000);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Tone", service.getTrackTitle());
    }

    @Test
    public void unplayableSourceSendsError() {
        // Setting this source now throws, so playing index 3, "Local file", fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/Music/local.wav"), new IOException());
        send(service.getPlayAction(), 3);
        assertEquals(Arrays.asList("Unable to play Local file"), sent("ERROR", "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void formatsTimeAsMinutesAndSeconds() {
        // Negative times format as zero.
        assertEquals("0:00", TimeFormatter.format(-1));
        // 65999 ms is 65 whole seconds, shown as one minute and five seconds.
        assertEquals("1:05", TimeFormatter.format(65999));
    }
}
