package com.mivorio.dev524178.app497720;

final class Audio71940InfoCallback implements TrackInfoCallback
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
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this.outer.removeDialog(3);
        Audio71940.access$5300(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year are reset to empty strings so values from an
        // earlier track do not stay. The shoutcast field is always cleared.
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
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio71940.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio71940.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
