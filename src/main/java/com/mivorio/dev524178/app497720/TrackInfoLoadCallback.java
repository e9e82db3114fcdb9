/*
 * Fills the owner's shared track-info fields from loaded tags plus the item's own title and
 * description, then refreshes the view and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev524178.app497720;

final class TrackInfoLoadCallback implements TrackInfoLoader.TagCallback {
   final AudioItem item;
   final Audio71939 owner;

   TrackInfoLoadCallback(Audio71939 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTagsLoaded(TrackInfo info) {
      this.owner.removeDialog(3);
      this.owner.clearPendingTrackInfo();
      this.owner.trackInfoTitle = this.item.title;
      // Null info blanks artist, album and year, so values from an earlier track do not stay in
      // the owner's fields.
      if(info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.refreshTrackInfoView();
      this.owner.showingTrackInfo = true;
      this.owner.dismissTrackInfoLoading();
      // Dialog 2 is shown only after refreshTrackInfoView, so it opens with the new values.
      this.owner.showDialog(2);
   }
}
