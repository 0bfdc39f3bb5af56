/*
 * Turns a TrackInfo lookup result into the owner's track info fields. Title and description come
 * from the item, and artist, album and year come from the result. It then binds the fields,
 * refreshes the list and replaces dialog 3 with dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps070;

final class TrackInfoCallback implements TrackInfoListener {

    /**
     * The {@link Audio227242} that created this callback
     */
    final Audio227242 owner;
    
    /**
     * The AudioItem to display information for
     */
    final AudioItem item;
    

    TrackInfoCallback(Audio227242 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfo();
        owner.showingTrackInfo = true;
        owner.refreshList();
        owner.showDialog(2);
    }
}
