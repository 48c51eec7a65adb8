package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.Bootstrap;
import unnamed.Game;
import unnamed.SoundPlayer;

/**
 * Runs the frame loop on its own thread; startApp creates the canvas once and later calls only
 * resume.
 */
public class SDKMIDlet extends MIDlet implements Runnable {
	private static boolean running = false;
	private boolean threadFinished = false;
	private boolean destroyRequested = false;
	private GameCanvas gameCanvas = null;
	public static SDKMIDlet instance;
	public boolean paused = false;
	private long pauseStartTime = 0;
	public long totalPausedTime = 0;
	private boolean started = false;
	private static byte moreGamesMode;
	private static String moreGamesUri;

	public SDKMIDlet() {
		instance = this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	protected void destroyApp(boolean unconditional) {
		// Without a running loop there is nothing to wait for, so the MIDlet is destroyed at once.
		if (gameCanvas != null && running) {
			// Set before running is cleared so the loop thread, on exiting, does not call
			// destroyApp a second time.
			destroyRequested = true;
			running = false;
			while (running)
				Thread.yield();
			// Waits until the loop thread has left its frame, so no update or repaint runs after
			// notifyDestroyed; at most a second, as the loop may be inside serviceRepaints waiting
			// for this thread to paint.
			long deadline = System.currentTimeMillis() + 1000;
			while (!threadFinished && System.currentTimeMillis() < deadline)
				Thread.yield();
		}
		notifyDestroyed();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	protected void pauseApp() {
		if (gameCanvas != null)
			pause();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	protected void startApp() {
		if (gameCanvas == null) {
			Bootstrap.setMidlet(this);
			gameCanvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(gameCanvas);
			gameCanvas.setFullScreenMode(true);
			new Thread(this).start();
		} else {
			resume();
		}
	}

	/**
	 * Update total paused time and restart game engine.
	 */
	public final void resume() {
		if (!paused)
			return;
		// Paused spans are summed so the engine clock skips them; update receives frameStart minus
		// this total.
		totalPausedTime += System.currentTimeMillis() - pauseStartTime;
		// Clear all pending events
		GameCanvas c = gameCanvas;
		// Input queued while paused is dropped so it does not reach the engine on the first
		// resumed frame.
		while (c.hasKeys())
			c.advanceRead();
		if (c.scene != null)
			c.scene.resume();
		paused = false;
	}

	/**
	 * Stop game engine and record pause time.
	 */
	public final void pause() {
		if (paused)
			return;
		pauseStartTime = System.currentTimeMillis();
		// The engine exists only after the loop thread's first pass, so a pause before that must
		// not touch it.
		if (gameCanvas.scene != null) {
			Game.pauseGame();
		}
		paused = true;
		SoundPlayer.stop();
	}

	public void run() {

		// Setup runs only on the first call; a later run would go straight to the frame loop.
		if (!started) {
			started = true;

			moreGamesMode = 0;
			String moreGames = getProperty("MoreGames_Impl");
			moreGamesUri = getProperty("MoreGames_WAP_URI");
			// Mode 2 needs "wap" or "wapstatic" plus a non-blank URI; "wapstatic" or "static"
			// otherwise fall back to mode 1; anything else stays 0.
			if (moreGames != null) {
				moreGames = moreGames.toLowerCase().trim();
				if (moreGames.equals("wap") || moreGames.equals("wapstatic")) {
					if (moreGamesUri != null && moreGamesUri.trim().length() > 0) {
						moreGamesMode = 2;
					}
				}
				if (moreGames.equals("wapstatic") || moreGames.equals("static")) {
					if (moreGamesMode == 0) {
						moreGamesMode = 1;
					}
				}
			}

			if (!gameCanvas.sceneCreated) {
				gameCanvas.sceneCreated = true;
				gameCanvas.scene = new Game();
				gameCanvas.setFullScreenMode(true);
			}
			// Set only after the engine exists; destroyApp skips its wait while this is false.
			running = true;
			threadFinished = false;
			destroyRequested = false;
		}
		while (running) {
			if (paused) {
				Thread.yield();
				continue;
			}

			long frameStart = System.currentTimeMillis();
			// Each frame targets 40 ms, for example a 15 ms frame then sleeps 25 ms.
			long frameEnd = frameStart + 40;

			// Handle events: type 1 carries a key and a value, type 2 only a key
			GameCanvas canvas = gameCanvas;
			while (canvas.hasKeys()) {
				int type = canvas.readIndex == canvas.writeIndex ? 0
						: canvas.keyTypes[canvas.readIndex];
				if (type == 1)
					canvas.scene.handleKeys(canvas.pollKey(),
							canvas.readIndex == canvas.writeIndex ? 0L
									: canvas.keyTimes[canvas.readIndex]);
				if (type == 2)
					canvas.scene.applyKeyMask(canvas.pollKey());
				canvas.advanceRead();
			}

			// Update, repaint and sleep
			try {
				// An exception in update is printed and the frame goes on, so one failing frame
				// does not stop the loop.
				gameCanvas.scene.update(frameStart - totalPausedTime);
			} catch (Exception e) {
				e.getClass().toString();
				e.printStackTrace();
			}
			gameCanvas.repaint();
			gameCanvas.serviceRepaints();
			long sleepMs = frameEnd - System.currentTimeMillis();
			try {
				// Sleeps at least 1 ms even when the frame overran, so other threads still get
				// time.
				Thread.sleep(sleepMs < 1 ? 1 : sleepMs);
			} catch (InterruptedException ex) {
			}
		}
		threadFinished = true;
		// Reached when stopRunning ended the loop; the MIDlet then destroys itself.
		if (!destroyRequested) {
			destroyApp(false);
		}
	}

	public static void stopRunning() {
		running = false;
	}

	public static String getProperty(String property) {
		return instance.getAppProperty(property);
	}

}
