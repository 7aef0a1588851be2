/*
 * Tests that run on the MIDlet's own canvas and game loop rather than a race stepped by the test.
 * Covering the canvas with another screen must pause the race and showing it again must resume it.
 * destroyApp must end the loop thread and clear each car's stats without any uncaught exception.
 * Test names are sorted by name, so the shutdown in b runs after a.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** On the MIDlet's own canvas and loop; the quit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseAndQuitTest {

	/**
	 * Reads segment and offset under the canvas lock, so any code that holds the same lock cannot
	 * change them between the two reads.
	 */
	private static int travelled() {
		synchronized (GloftSTRC.canvas) {
			return RaceCanvas.playerCar.trackIndex * 1024 + RaceCanvas.playerCar.trackOffset;
		}
	}

	/**
	 * The loop counts as running while any live thread has a RaceCanvas.run frame on its stack.
	 */
	private static boolean loopRunning() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement frame : thread.getStackTrace()) {
				if (frame.getClassName().equals("RaceCanvas") && frame.getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Polls up to 100 times at 20 ms, about two seconds, and returns quietly on timeout, so the
	 * caller's assert reports the failure.
	 */
	private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
	}

	@Test
	public void a_anotherScreenOverTheGamePausesItUntilItComesBack() throws Exception {
		RaceCanvas canvas = Phone.start();
		Thread.sleep(800);
		Display display = Display.getDisplay(GloftSTRC.midlet);
		// Showing a Form takes the canvas off the display, which must set RaceCanvas.paused.
		display.setCurrent(new Form("Call"));
		await(() -> RaceCanvas.paused);
		assertTrue(RaceCanvas.paused);
		int at = travelled();
		Thread.sleep(500);
		assertEquals("held where it stood", at, travelled());

		display.setCurrent(canvas);
		await(() -> !RaceCanvas.paused);
		Thread.sleep(500);
		assertTrue("going again", travelled() > at);
	}

	@Test
	public void b_destroyAppEndsTheLoopAndReleasesTheCars() throws Exception {
		Phone.start();
		Throwable[] uncaught = new Throwable[1];
		// Records any exception thrown by the loop thread as it shuts down, so the last assert can
		// fail on it.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught[0] = e);
		Thread.sleep(300);
		assertTrue(loopRunning());

		GloftSTRC.midlet.destroyApp(true);
		await(() -> !loopRunning());
		assertFalse(loopRunning());
		assertNull(RaceCanvas.playerCar.stats);
		assertNull(RaceCanvas.aiCars[0].stats);
		assertNull(uncaught[0]);
	}
}
