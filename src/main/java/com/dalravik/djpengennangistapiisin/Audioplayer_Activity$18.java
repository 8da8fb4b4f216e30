package com.dalravik.djpengennangistapiisin;

final class Audioplayer_Activity$18 implements Runnable {
    Audioplayer_Activity$18(Audioplayer_Activity activity, AudioItem audioItem) {
        audioplayer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Audioplayer_Activity.finishTrackInfoRequest(audioplayer);
        Audioplayer_Activity.prepareTrackInfoDialog(audioplayer);
        audioplayer.trackTitle = item.title;
        audioplayer.trackArtist = "";
        audioplayer.trackAlbum = "";
        audioplayer.trackYear = "";
        audioplayer.trackComment = "";
        audioplayer.trackPath = item.path;
        Audioplayer_Activity.applyTrackInfo(audioplayer);
        audioplayer.trackInfoShown = true;
        audioplayer.showDialog(2);
    }

    private final Audioplayer_Activity audioplayer;
    private final AudioItem item;
}
