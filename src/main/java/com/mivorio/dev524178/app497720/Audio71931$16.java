package com.mivorio.dev524178.app497720;

final class Audio71931$16 implements TrackInfoLoader.Listener {
    final Audio71931 outer;
    final AudioItem audioItem;

    Audio71931$16(Audio71931 activity, AudioItem item) {
        outer = activity;
        audioItem = item;
    }

    @Override
    public void onInfoLoaded(String uri, TrackInfo info) {
        outer.showTrackInfo(audioItem, info);
    }

    @Override
    public void onInfoFailed(String message, int code) {
        // Only codes -1 and -3 store the message; all other errors are dropped.
        if(code == -3 || code == -1) {
            outer.lastBadHtml = message;
        }
    }
}
