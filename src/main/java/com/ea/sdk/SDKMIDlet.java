/*
 * Runs the game as a MIDlet with its own loop thread. The first startApp builds the canvas, shows
 * it full screen and starts a thread on run; later startApp calls only resume. run updates the
 * canvas and screen once per frame, using a time that excludes paused spans, then repaints and
 * sleeps out the frame. While paused it naps for half a second at a time. The loop ends when
 * running is cleared, either by stopRunning or by destroyApp, which then waits on loopFinished.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.FontManager;
import unnamed.Progress;
import unnamed.MainCanvas;
import unnamed.Game;

public class SDKMIDlet extends MIDlet implements Runnable { 
	public static SDKMIDlet instance;

	private static long frameDelay = 31;
	private static volatile boolean running = false;
	private volatile boolean loopFinished = false;
	private volatile boolean exitRequested = false;

	private MainCanvas canvas = null;
	public boolean paused;
	private long pauseStartTime;
	public long totalPauseTime;

	private boolean initialized;

	public SDKMIDlet() {
		System.currentTimeMillis();
		this.paused = false;
		this.pauseStartTime = 0L;
		this.totalPauseTime = 0L;
		this.initialized = false;
		
		instance = this;
	}

	/**
	 * When the loop is live, this clears running and spins until run has saved and set
	 * loopFinished. Setting exitRequested first stops run from calling destroyApp a second time.
	 */
	protected void destroyApp(boolean unconditional) {
		if (canvas != null) {
			if (running) {
				running = false;
				exitRequested = true;
				while (!loopFinished)
					Thread.yield();
			}
		}
		notifyDestroyed();
	}

	protected void pauseApp() {
		if (canvas != null)
			pause();
	}

	protected void startApp() {
		if (canvas == null) {
			FontManager.setMidlet(this);
			canvas = new MainCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			canvas.setFullScreenMode(true);
			new Thread(this).start();
		} else {
			resume();
		}
	}

	public final void resume() {
		if (paused) {
			// Paused at 10,000 ms and resumed at 12,500 ms adds 2,500, so frames see a clock 2,500
			// ms behind wall time.
			totalPauseTime += System.currentTimeMillis() - pauseStartTime;
			MainCanvas.reset();
			Game.resume();
			paused = false;
		}
	}

	public final void pause() {
		if (!paused) {
			pauseStartTime = System.currentTimeMillis();
			if (canvas.screen != null)
				Game.pause();
			paused = true;
			Progress.getInstance().deactivate();
		}
	}

	public void run() {
		long s;
		if (!initialized) {
			initialized = true;
			canvas.start();
			running = true;
			loopFinished = false;
			exitRequested = false;
		}
		while (running) {
			if (paused) {
				try {
					Thread.sleep(500L);
				} catch (Exception ex) {
				}
				continue;
			}
			s = System.currentTimeMillis();
			long nextRun = s + frameDelay;
			canvas.update();
			// game time excludes the time spent paused
			try {
				canvas.screen.update(s - totalPauseTime);
			} catch (Exception ex) {
			}
			repaintCanvas();
			// Time left in the frame: nextRun 1031 and now 1040 give -9, so the loop still sleeps
			// 1 ms.
			s = nextRun - System.currentTimeMillis();
			try {
				Thread.sleep(s < 1L ? 1L : s);
			} catch (InterruptedException e) {
			}
		}
		Game.saveOnPause();
		loopFinished = true;
		// The loop was ended by stopRunning rather than destroyApp, so run shuts the app down
		// itself.
		if (!exitRequested)
			destroyApp(false);
	}

	public static void repaintCanvas() {
		instance.canvas.repaint();
		// once stopped, destroyApp may hold the event thread that serviceRepaints waits for
		if (running)
			instance.canvas.serviceRepaints();
	}

	public static void stopRunning() {
		running = false;
	}

	public static String appProperty(String key) {
		return instance.getAppProperty(key);
	}
}
