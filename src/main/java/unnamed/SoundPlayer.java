package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

	private static Player player;
	/**
	 * Cached sound data.
	 */
	private static byte[][] sounds = new byte[3][];

	/**
	 * Corresponding sound ids to sounds in @see sounds
	 */
	private static int[] soundIds = new int[3];

	private static Vector players = new Vector();

	/**
	 * Set by what audio type is supported. in the static initializer
	 */
	private static boolean wavSupported = false;

	private static int currentSoundId = -1;

	private static int loopCount = 1;

	private static byte[] loadedData = null;

	/**
	 * 
	 * Private constructor. Can't create an instance of a sound player.
	 */
	private SoundPlayer() {
		for (int i = 0; i < sounds.length; i++) {
			soundIds[i] = -1;
		}
		// Runs from the static initializer, before supportedTypes' own initializer sets it back to
		// null.
		supportedTypes = Manager.getSupportedContentTypes(null);

		for (int j = 0; j < supportedTypes.length; j++)
			if (supportedTypes[j].compareTo("audio/x-wav") == 0) {
				wavSupported = true;
				break;
			}
	}

	static {
		new SoundPlayer();
	}

	// cleared again once the constructor has checked the supported types
	private static String[] supportedTypes = null;
	
    /**
     * This initializer runs after the constructor too, so sound starts enabled.
     */
    private static boolean enabled = true; 

	/**
	 * Sets a loop-forever flag on the sound player.
	 */
	public static void setLoopForever() {
		loopCount = -1;
	}

	/**
	 * Caches the data of a sound in the first free slot.
	 * 
	 * @param soundId
	 *            Sound resource id.
	 */
	public static void preload(int soundId) {
		boolean soundExists = false;

		/* Check if sound already exists */
		for (int i = 0; i < sounds.length; i++) {
			if (soundIds[i] == soundId) {
				soundExists = true;
				break;
			}
		}

		/* if it doesn't, cache the first sound slot */
		if (!soundExists) {
			for (int i = 0; i < sounds.length; i++) {
				// When all three slots are taken the sound is not cached and play will ignore it.
				if (soundIds[i] == -1) // Found the first empty slot
				{
					loadedData = PackedResourceStream.loadBytes(soundId);
					soundIds[i] = soundId;

					// A slot whose bytes are already set keeps them, even under a new id.
					if (sounds[i] == null) {
						sounds[i] = new byte[loadedData.length];
						System.arraycopy(loadedData, 0, sounds[i], 0,
								loadedData.length);
					}
					break;
				}
			}// for filling out the sound array

			loadedData = null;
			// The temporary load is dropped and collected at once to save heap.
			System.gc();
		}
	}

	/**
	 * Returns the id of the last started sound, or -1 if it has been stopped.
	 * 
	 * @return last sound id or -1.
	 */
	public static int getCurrentSound() {
		return currentSoundId;
	}

	/**
	 * Play sound.
	 * 
	 * @param soundId
	 *            Sound resource id.
	 */
	public static void play(int soundId) {
		
		if (!enabled) {
            return;
		}
		// The previous player is closed first so only one player is held at a time.
		releasePlayer();

		int activeIndex = -1;
		String type = null;
		InputStream is = null;

		for (int i = 0; i < sounds.length; i++) {
			if (soundId == soundIds[i]) {
				activeIndex = i;
			}
		}// Set the index of the sound to be played

		if (activeIndex != -1) {
			// the first byte of the data tells the format
			switch (sounds[activeIndex][0]) {
			case 77: // 'M'
				type = "audio/midi";
				break;
			case 35: // '#'
				type = "audio/amr";
				break;
			case 82: // 'R'
				if (wavSupported)
					type = "audio/x-wav";
				else
					type = "audio/wav";
				break;
			default:
				break;
			}// switch

			is = new ByteArrayInputStream(sounds[activeIndex]);

			/* Create a player */
			try {
				// Failures here are swallowed; if createPlayer fails, player stays null and the
				// next calls throw inside their own try blocks.
				player = Manager.createPlayer(is, type);
			} catch (Exception e) {
			}

			try {
				player.realize();
				player.prefetch();
				// A short pause after prefetch before the sound starts.
				Thread.sleep(200);
			} catch (Exception e) {
			}

			try {
				player.setLoopCount(loopCount);
			} catch (Exception e) {
				
			}

			try {
				player.start();
				// Set only after start succeeds; releasePlayer still closes a player that did not
				// start.
				currentSoundId = soundId;
			} catch (Exception e) {
			}

		}// if resource id found
	}

	private static void releasePlayer() {
		if (currentSoundId == -1 && player == null)
			return;
		
		try {
			if (player == null)
				return;
			// Steps from started to prefetched to realized before close.
			if (player.getState() == Player.STARTED)
				player.stop();
			if (player.getState() == Player.PREFETCHED)
				player.deallocate();
			player.close();
		} catch (Exception e) {
		}
		player = null;
		currentSoundId = -1;
	}

	/**
	 * Stop the current sound.
	 */
	public static void stop() {
		if (currentSoundId == -1 && player == null)
			return;
		
		releasePlayer();
	}

	public static void vibrateBriefly() {
		 Display.getDisplay(SDKMIDlet.instance).vibrate(50);
	}

	public static void vibrate(int ms) {
		Display.getDisplay(SDKMIDlet.instance).vibrate(ms);
	}

	/**
	 * Sets the loop count of the next play: 0 loops for ever, n plays n times.
	 */
	public static void setLoopCount(int loops) {
		loopCount = loops == 0 ? -1 : loops;
	}

	public static void setEnabled(boolean enabled) {
		SoundPlayer.enabled = enabled;
		if (!enabled) {
			stop();
		}
	}
	
}
