package com.dalravik.djpengennangistapiisin;

/**
 * Hands a lookup result for item to player.
 */
final class Audioplayer_1598365149_d470e2a672$16 implements TrackLookup.ResultListener {
	final Audioplayer_1598365149_d470e2a672 player;
	final AudioItem item;

	Audioplayer_1598365149_d470e2a672$16(Audioplayer_1598365149_d470e2a672 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onResult(LookupResult result) {
		Audioplayer_1598365149_d470e2a672.handleTrackLoaded(this.player, this.item, result);
	}

	@Override
	public final void onError(String errorMessage, int statusCode) {
		// Only codes -3 and -1 record the message. Any other error leaves lookupError unchanged.
		if (statusCode == -3 || statusCode == -1) {
			this.player.lookupError = errorMessage;
		}
	}
}
