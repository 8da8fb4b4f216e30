package com.dalravik.djpengennangistapiisin;

import android.widget.Toast;

final class Audioplayer_1598366546_055eec8815$19 implements Runnable {
    final Audioplayer_1598366546_055eec8815 player;
    
    Audioplayer_1598366546_055eec8815$19(final Audioplayer_1598366546_055eec8815 player) {
        this.player = player;
    }
    
    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
