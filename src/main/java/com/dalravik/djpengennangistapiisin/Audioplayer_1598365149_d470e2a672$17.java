package com.dalravik.djpengennangistapiisin;

/**
 * Fills the player's track fields from info and item, removes dialog 3 and then shows dialog 2.
 */
final class Audioplayer_1598365149_d470e2a672$17 implements TrackInfoListener {
   final Audioplayer_1598365149_d470e2a672 player;
   final AudioItem item;

   Audioplayer_1598365149_d470e2a672$17(Audioplayer_1598365149_d470e2a672 player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.player.removeDialog(3);
      Audioplayer_1598365149_d470e2a672.finishTrackInfoRequest(this.player);
      this.player.trackTitle = this.item.title;
      // A null info gives empty strings, not nulls, for artist, album and genre. Title and path
      // always come from item.
      if (info != null) {
         this.player.trackArtist = info.artist;
         this.player.trackAlbum = info.album;
         this.player.trackGenre = info.genre;
      } else {
         this.player.trackArtist = "";
         this.player.trackAlbum = "";
         this.player.trackGenre = "";
      }
      this.player.trackComment = "";
      this.player.trackPath = this.item.path;
      Audioplayer_1598365149_d470e2a672.applyTrackInfo(this.player);
      // Set before showDialog(2) is called.
      this.player.showingTrackInfo = true;
      Audioplayer_1598365149_d470e2a672.prepareTrackInfoDialog(this.player);
      this.player.showDialog(2);
   }
}
