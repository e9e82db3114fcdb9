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
        Audio71931.access$5300(outer);
        Audio71931.access$5500(outer);
        outer.infoTitle = audioItem.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = audioItem.description;
        Audio71931.access$5100(outer);
        outer.showingTrackInfo = true;
        // Fields are assigned first so dialog 2 shows this item's values.
        outer.showDialog(2);
    }
}
