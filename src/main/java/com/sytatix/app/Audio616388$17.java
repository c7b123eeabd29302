package com.sytatix.app;

/**
* Removes the progress dialog and shows the track info dialog with the item's
* details and whatever metadata was received.
*/
final class Audio616388$17 implements MetadataCallback {
	Audio616388$17( Audio616388 outer, AudioItem audioItemParam ) {
		super();
		this.item = audioItemParam;
		owner = outer;
	}

	private final Audio616388 owner;
	private final AudioItem item;

	/**
	 * Removes dialog 3 before filling the fields and showing dialog 2.
	 */
	@Override
	public final void onMetadataReceived( TrackMetadata metadata ) {
		owner.removeDialog( 3 );
		owner.resetTrackInfo();

		owner.trackInfoTitle = item.title;
		// With no metadata the fields are set to empty strings rather than null.
		if ( metadata != null ) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showTrackInfoFirstTime();
		// Set before showDialog so the dialog is built as a track-info display.
		owner.showingTrackInfo = true;
		owner.clearTrackRequest();
		owner.showDialog( 2 );
	}
}
