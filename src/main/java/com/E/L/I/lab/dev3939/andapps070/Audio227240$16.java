package com.E.L.I.lab.dev3939.andapps070;

final class Audio227240$16 implements TrackLookup.Listener {
    final Audio227240 audio;
    final AudioItem item;

    Audio227240$16(Audio227240 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackLookupResult result) {
        Audio227240.access$3100(this.audio, this.item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only errors -3 and -1 keep the returned HTML; other codes are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.audio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
