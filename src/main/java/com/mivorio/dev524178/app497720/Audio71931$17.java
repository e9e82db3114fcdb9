package com.mivorio.dev524178.app497720;

final class Audio71931$17 implements InfoCallback {
    final Audio71931 outer;
    final AudioItem audioItem;

    Audio71931$17(Audio71931 activity, AudioItem item) {
        outer = activity;
        audioItem = item;
    }

    @Override
    public void onInfoLoaded(TrackDetails trackDetails) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Audio71931.access$5300(outer);
        outer.infoTitle = audioItem.title;
        // Null details leave the artist, album and year blank rather than keeping values from a
        // previous track.
        if(trackDetails != null) {
            outer.infoArtist = trackDetails.artist;
            outer.infoAlbum = trackDetails.album;
            outer.infoYear = trackDetails.year;
        }
        else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }

        // The comment is always cleared, whether or not details arrived.
        outer.infoComment = "";
        outer.infoDescription = audioItem.description;
        Audio71931.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio71931.access$5500(outer);
        // All info fields are assigned before this call, so dialog 2 reads the current track's
        // values.
        outer.showDialog(2);
    }
}
