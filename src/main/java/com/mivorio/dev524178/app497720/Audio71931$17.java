package com.mivorio.dev524178.app497720;

final class Audio71931$17 implements TrackInfoLoader.TagCallback {
    final Audio71931 outer;
    final AudioItem audioItem;

    Audio71931$17(Audio71931 activity, AudioItem item) {
        outer = activity;
        audioItem = item;
    }

    @Override
    public void onTagsLoaded(TrackInfo trackDetails) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.clearPendingTrackInfo();
        outer.trackInfoTitle = audioItem.title;
        // Null details leave the artist, album and year blank rather than keeping values from a
        // previous track.
        if(trackDetails != null) {
            outer.trackInfoArtist = trackDetails.artist;
            outer.trackInfoAlbum = trackDetails.album;
            outer.trackInfoYear = trackDetails.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // The comment is always cleared, whether or not details arrived.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.refreshTrackInfoView();
        outer.showingTrackInfo = true;
        outer.dismissTrackInfoLoading();
        // All info fields are assigned before this call, so dialog 2 reads the current track's
        // values.
        outer.showDialog(2);
    }
}
