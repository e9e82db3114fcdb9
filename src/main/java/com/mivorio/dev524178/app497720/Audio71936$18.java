package com.mivorio.dev524178.app497720;

final class Audio71936$18 implements Runnable {
	Audio71936$18(Audio71936 this$0, AudioItem item) {
		super();

		this.outer = this$0;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Fallback path: only the title and URL come from the item and the rest is blanked, then
		// dialog 2 is shown as on success.
		outer.removeDialog(3);
		
		Audio71936.access$5300(outer);
		
		Audio71936.access$5500(outer);

		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoImageUrl = "";
		outer.infoComment = "";
		outer.infoUrl = item.url;
		
		Audio71936.access$5100(outer);
		
		outer.trackInfoReady = true;
		
		outer.showDialog(2);
	}
	
	private final Audio71936 outer;
	private final AudioItem item;
}
