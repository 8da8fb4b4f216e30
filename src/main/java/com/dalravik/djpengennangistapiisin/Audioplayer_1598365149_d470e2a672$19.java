package com.dalravik.djpengennangistapiisin;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast in place of the track info.
 */
final class Audioplayer_1598365149_d470e2a672$19 implements Runnable {
	final Audioplayer_1598365149_d470e2a672 player;

	Audioplayer_1598365149_d470e2a672$19(Audioplayer_1598365149_d470e2a672 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
	}
}
