package com.sytatix.app;

/**
* Shows the track info dialog with only the item's own title and description.
*/
final class Audio616388$18 implements Runnable {
	/**
	 * Same fields as the null-metadata path of the MetadataCallback, from the item alone.
	 */
	Audio616388$18( Audio616388 outer, AudioItem audioItemParam ) {
		super();
		this.item = audioItemParam;
		owner = outer;
	}

	private final Audio616388 owner;
	private final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog( 3 );
		owner.resetTrackInfo();
		// Clears the request before filling the fields, unlike the metadata callback.
		owner.clearTrackRequest();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast ="";
		owner.trackInfoDescription = item.description;
		owner.showTrackInfoFirstTime();
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}
}
