package com.E.L.I.lab.dev3939.andapps070;

final class Audio227240$17 implements TrackDetailsCallback {
    final Audio227240 audio;
    final AudioItem item;

    Audio227240$17(Audio227240 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        // The waiting dialog is closed before the info dialog opens.
        this.audio.removeDialog(3);
        Audio227240.access$5100(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (details != null) {
            this.audio.trackInfoArtist = details.artist;
            this.audio.trackInfoAlbum = details.album;
            this.audio.trackInfoYear = details.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, so stale stream info does not show.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio227240.access$4900(this.audio);
        // Set before showDialog so dialog creation sees the info as showing.
        this.audio.showingTrackInfo = true;
        Audio227240.access$5300(this.audio);

        this.audio.showDialog(2);
    }
}
