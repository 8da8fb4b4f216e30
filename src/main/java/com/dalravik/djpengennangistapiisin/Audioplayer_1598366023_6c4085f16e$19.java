package com.dalravik.djpengennangistapiisin;

import android.widget.Toast;

final class Audioplayer_1598366023_6c4085f16e$19 implements Runnable {
    final Audioplayer_1598366023_6c4085f16e owner;

    Audioplayer_1598366023_6c4085f16e$19(Audioplayer_1598366023_6c4085f16e owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
