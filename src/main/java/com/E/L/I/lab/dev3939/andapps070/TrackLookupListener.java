package com.E.L.I.lab.dev3939.andapps070;

/**
 * Relays lookup results to the owning screen; errors -1 and -3 keep the stream URI on the owner, other
 * codes are ignored.
 */
final class TrackLookupListener implements HtmlTrackInfoTask.LookupListener {

    /**
     * The {@link Audio227242} that created this listener
     */
    final Audio227242 owner;
    
    /**
     * The {@link com.E.L.I.lab.dev3939.andapps070.AudioItem} to display information for
     */
    final AudioItem item;

    TrackLookupListener(Audio227242 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLookupResult(LookupResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onLookupError(String streamUri, int errorCode) {
        switch (errorCode) {
            case HtmlTrackInfoTask.ERROR_NOT_STATUS_PAGE:
            case HtmlTrackInfoTask.ERROR_FETCH: {
                // Overwrites any earlier bad stream; only the latest one is kept.
                owner.lastBadStreamUri = streamUri;
                break;
            }

        }
    }
}
