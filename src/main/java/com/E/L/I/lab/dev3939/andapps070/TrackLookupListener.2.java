package com.E.L.I.lab.dev3939.andapps070;

//Callback for track info lookup task.
final class TrackLookupListener implements HtmlTrackInfoTask.LookupListener {
    /**
     * Passes lookup results and selected messages to the activity that owns the item.
     */
    final Audio227244 owner;
    final AudioItem item;
    
    TrackLookupListener(Audio227244 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    
    @Override
    public final void onResult(LookupResult result) {
        owner.showTrackInfo(item, result);
    }
    
    @Override
    public final void onMessage(String msg, int retCode) {
        //Keep the message for these return codes
        switch (retCode) {
        // Only return codes -3 and -1 keep the message. All other codes are dropped.
        case -3:
        case -1:
            owner.lastBadHtml = msg;
            break;
        }
    }
}
