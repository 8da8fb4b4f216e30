package com.dalravik.djpengennangistapiisin;

final class Audioplayer_Activity$17 implements DetailsCallback {
    Audioplayer_Activity$17(Audioplayer_Activity activity, AudioItem audioItem) {
        audioplayer = activity;
        item = audioItem;
    }

    @Override
    public final void onDetailsLoaded(TrackDetails trackDetails) {
        audioplayer.removeDialog(3);
        Audioplayer_Activity.finishTrackInfoRequest(audioplayer);
        audioplayer.trackTitle = item.title;
        if (trackDetails != null) {
            audioplayer.trackArtist = trackDetails.artist;
            audioplayer.trackAlbum = trackDetails.album;
            audioplayer.trackYear = trackDetails.year;
        } else {
            audioplayer.trackArtist = "";
            audioplayer.trackAlbum = "";
            audioplayer.trackYear = "";
        }
        // The comment field is always cleared, with or without details.
        audioplayer.trackComment = "";
        audioplayer.trackPath = item.path;
        Audioplayer_Activity.applyTrackInfo(audioplayer);
        // Set before showDialog, so the flag is already true when dialog 2 opens.
        audioplayer.trackInfoShown = true;
        Audioplayer_Activity.prepareTrackInfoDialog(audioplayer);
        audioplayer.showDialog(2);
    }

    private final Audioplayer_Activity audioplayer;
    private final AudioItem item;
    
}
