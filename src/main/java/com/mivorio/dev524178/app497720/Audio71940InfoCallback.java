/*
 * Fills the Audio71940 screen's track info fields once an item's tags load, then shows the dialog
 * with id 2 in place of the dialog with id 3.
 */
package com.mivorio.dev524178.app497720;

final class Audio71940InfoCallback implements TrackInfoLoader.TagCallback
{
    final Audio71940 outer;
    final AudioItem item;
    
    Audio71940InfoCallback(final Audio71940 audio71940, final AudioItem audioItem)
    {
        super();
        this.outer = audio71940;
        this.item = audioItem;
    }
    
    @Override
    public final void onTagsLoaded(final TrackInfo trackInfo)
    {
        this.outer.removeDialog(3);
        this.outer.clearPendingTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with blank artist, album and year.
        if (trackInfo != null)
        {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Always blank here, while the title and description always come from the item.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The view is refreshed only after every field is set, so it shows the new values before
        // the dialog with id 2 opens.
        this.outer.refreshTrackInfoView();
        this.outer.showingTrackInfo = true;
        this.outer.dismissTrackInfoLoading();
        this.outer.showDialog(2);
    }
}
