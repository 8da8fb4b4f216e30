package com.dalravik.djpengennangistapiisin;

/**
 * Same display as the info callback with no info. Title and path come from item, and every other
 * track field is empty.
 */
final class Audioplayer_1598365149_d470e2a672$18 implements Runnable {
   final Audioplayer_1598365149_d470e2a672 player;
   final AudioItem item;

   Audioplayer_1598365149_d470e2a672$18(Audioplayer_1598365149_d470e2a672 player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void run() {
      this.player.removeDialog(3);
      Audioplayer_1598365149_d470e2a672.finishTrackInfoRequest(this.player);
      Audioplayer_1598365149_d470e2a672.prepareTrackInfoDialog(this.player);
      this.player.trackTitle = this.item.title;
      this.player.trackArtist = "";
      this.player.trackAlbum = "";
      this.player.trackGenre = "";
      this.player.trackComment = "";
      this.player.trackPath = this.item.path;
      Audioplayer_1598365149_d470e2a672.applyTrackInfo(this.player);
      this.player.showingTrackInfo = true;
      this.player.showDialog(2);
   }
}
