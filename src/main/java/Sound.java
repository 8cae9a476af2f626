/*
 * Plays one wav resource through the Mobile Media API and keeps its player, so stop can end and
 * release it.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays one sound resource at a time.
public final class Sound {
	private static Player player;

	public static void play(int id, int loops) {
		try {
			player = Manager.createPlayer(Sound.class.getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
			// A phone without sound, or one busy elsewhere, plays the game silent.
			player = null;
		}
	}

	public static void stop() {
		if (player == null)
			return;
		try {
			// A failed stop is ignored, so close still runs and the player is dropped.
			player.stop();
		} catch (Exception e) {
		}
		player.close();
		player = null;
	}
}
