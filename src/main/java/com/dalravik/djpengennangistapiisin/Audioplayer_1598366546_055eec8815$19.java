package com.dalravik.djpengennangistapiisin;

import android.widget.Toast;

final class Audioplayer_1598366546_055eec8815$19 implements Runnable {
    final /* synthetic */ Audioplayer_1598366546_055eec8815 this$0;
    
    Audioplayer_1598366546_055eec8815$19(final Audioplayer_1598366546_055eec8815 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
