package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MediaPlayerCloser implements PlayerListener {

	public final void playerUpdate(Player player, String s1, Object obj) {
		// Once playback ends or stops, release the player's resources; a closed player cannot be
		// started again.
		if (s1 == "endOfMedia" || s1 == "stopped" || "stoppedAtTime" == s1) {
			player.deallocate();
			player.close();
		}
	}

}
