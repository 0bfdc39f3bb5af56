/*
 * A Runnable that shows track info built only from the item: it sets title and description from
 * the item and blanks every other field. It then binds the fields and replaces dialog 3 with
 * dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps070;

final class ShowTrackInfoTask implements Runnable {

    /**
     * The {@link Audio227242} that created this task
     */
    final Audio227242 owner;

    /**
     * The AudioItem to display information for
     */
    final AudioItem item;

    ShowTrackInfoTask(Audio227242 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Here the list is refreshed before the fields are filled, whereas TrackInfoCallback
        // refreshes after binding.
        owner.refreshList();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
