/*
 * Runnable that shows the Audio71940 screen's track info dialog using only the item's title and
 * description, leaving artist, album, year and the shoutcast field blank.
 */
package com.mivorio.dev524178.app497720;

final class Audio71940InfoRunnable implements Runnable
{
    final Audio71940 outer;
    final AudioItem item;
    
    Audio71940InfoRunnable(final Audio71940 audio71940, final AudioItem audioItem)
    {
        super();
        this.outer = audio71940;
        this.item = audioItem;
    }
    
    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        this.outer.clearPendingTrackInfo();
        this.outer.dismissTrackInfoLoading();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Refreshing after all fields are set keeps the view from showing values left over from an
        // earlier item.
        this.outer.refreshTrackInfoView();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
