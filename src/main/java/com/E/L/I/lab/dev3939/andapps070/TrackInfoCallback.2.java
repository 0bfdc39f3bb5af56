package com.E.L.I.lab.dev3939.andapps070;

//Callback for track info lookup task.
final class TrackInfoCallback implements TrackInfoListener {
    /**
     * Fills the activity's track info fields and opens dialog 2, closing dialog 3 and the failover
     * first.
     */
    final Audio227244 owner;
    final AudioItem item;
    
    TrackInfoCallback(Audio227244 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.removeTrackInfoFailover();
        owner.trackInfoTitle = item.title;
        if (info != null) {
            //Got track info
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            //Did not get track info.
            //Show blank fields where info would be.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, since this path never supplies it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.dismissShoutcastPopup();
        owner.showingTrackInfo = true;
        owner.showTabHost();
        owner.showDialog(2);
    }
}
