package com.E.L.I.lab.dev3939.andapps070;

//Fallback `Runnable` that shows the track info dialog without looked-up info.
final class TrackInfoFallback implements Runnable {
    /**
     * Gives the same result as a null TrackInfoCallback lookup, so the dialog still opens if the
     * lookup never answers.
     */
    final Audio227244 owner;
    final AudioItem item;
    
    TrackInfoFallback(Audio227244 owner, AudioItem audioItem) {
        this.owner = owner;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(Audio227244.GETTING_TRACK_INFO_DIALOG);
        // The lookup is ended first, as when a lookup answers.
        owner.clearTrackInfo();
        owner.refreshList();
        //Show the item's title and description,
        //but show blank fields where track info would be.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio227244.TRACK_INFO_DIALOG);
    }
}
