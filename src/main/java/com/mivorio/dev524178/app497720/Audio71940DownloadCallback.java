/*
 * Receives the result of a track info lookup for one audio item and passes it to the owning
 * Audio71940 screen, keeping the page text of certain failures there.
 */
package com.mivorio.dev524178.app497720;

final class Audio71940DownloadCallback implements TrackInfoLoader.Listener
{
    final Audio71940 outer;
    final AudioItem item;
    
    Audio71940DownloadCallback(final Audio71940 audio71940, final AudioItem audioItem)
    {
        super();
        this.outer = audio71940;
        this.item = audioItem;
    }
    
    @Override
    public final void onInfoLoaded(String uri, final TrackInfo result)
    {
        // The uri argument is not used; the result is shown against the item this callback was
        // created for.
        this.outer.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onInfoFailed(final String badHtml, final int errorCode)
    {
        // Only these two error codes store the page text; every other failure is ignored here.
        if (errorCode == TrackInfoLoader.NO_PAGE || errorCode == TrackInfoLoader.NOT_A_STATUS_PAGE)
        {
            this.outer.lastBadHtml = badHtml;
        }
    }
}
