package com.E.L.I.lab.dev3939.andapps070;

final class Audio227240$18 implements Runnable {
    final Audio227240 audio;
    final AudioItem item;

    Audio227240$18(Audio227240 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback without lookup details: only the title and description are filled, and the
        // other fields are cleared.
        this.audio.removeDialog(3);
        Audio227240.access$5100(this.audio);
        Audio227240.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;

        Audio227240.access$4900(this.audio);
        // Must be set before showDialog so the dialog builds with the current track info.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
