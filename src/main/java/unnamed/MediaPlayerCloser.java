/*
 * Releases and closes a media player once playback reaches its end or stops, including a stop at a
 * preset time.
 */
package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MediaPlayerCloser implements PlayerListener {

	public final void playerUpdate(Player player, String event, Object eventData) {
		if (event == END_OF_MEDIA || event == STOPPED || event == "stoppedAtTime") {
			player.deallocate();
			player.close();
		}
	}

}
