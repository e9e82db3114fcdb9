package com.mivorio.dev524178.app497720;

final class Audio71931$18 implements Runnable {
    final Audio71931 outer;
    final AudioItem audioItem;

    Audio71931$18(Audio71931 activity, AudioItem item) {
        outer = activity;
        audioItem = item;
    }

    @Override
    public void run() {
        // Same result as a load with no details: only the title and description come from the
        // item.
        outer.removeDialog(3);
        outer.clearPendingTrackInfo();
        outer.dismissTrackInfoLoading();
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.refreshTrackInfoView();
        outer.showingTrackInfo = true;
        // Fields are assigned first so dialog 2 shows this item's values.
        outer.showDialog(2);
    }
}
