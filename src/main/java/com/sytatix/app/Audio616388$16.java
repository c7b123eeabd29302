package com.sytatix.app;

/**
* Receives the track metadata of a track info request, and keeps the returned
* html when the request fails.
*/
final class Audio616388$16 implements NetworkInfoTask.TrackLoadListener {
	/**
	 * Keeps the item so the metadata callback can show it.
	 */
	Audio616388$16( Audio616388 outer, AudioItem audioItemParam ) {
		super();
		this.item = audioItemParam;
		owner = outer;
	}

	private final Audio616388 owner;
	private final AudioItem item;

	/**
	 * Called when track metadata has been received.
	 */
	@Override
	public final void onTrackMetadataReceived( TrackMetadata2 trackMetadata ) {
		owner.showTrackInfo(item, trackMetadata);
	}


	@Override
	public final void onResponse( String html, int responseCode ) {
		// Only response codes -3 and -1 keep the html; every other code leaves lastBadHtml
		// unchanged.
		if ( responseCode == -3 || responseCode == -1 ) {
			owner.lastBadHtml = html;
		}
	}
}
