package com.dalravik.djpengennangistapiisin;

import android.widget.Toast;

final class Audioplayer_Activity$19 implements Runnable {
    Audioplayer_Activity$19(Audioplayer_Activity activity) {
        audioplayer = activity;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audioplayer_Activity audioplayer;
}
