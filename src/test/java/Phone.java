import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts the game in MicroEmulator, in this JVM, as the phone does. */
public final class Phone {
	/**
	 * MicroEmulator is started once per JVM, and the MIDlet's loop is stopped only once.
	 */
	private static boolean started;
	private static boolean stopped;

	/** The MIDlet, its canvas and its game loop running. */
	public static synchronized RaceCanvas start() {
		if (!started) {
			// The system class loader puts the MIDlet in the tests' own classes, so GloftSTRC and
			// RaceCanvas statics are the ones the tests read.
			Headless.main(new String[] { "--appclassloader", "system", "GloftSTRC" });
			started = true;
		}
		return GloftSTRC.canvas;
	}

	/** A race set up as the MIDlet sets it up, stepped only by the test (the MIDlet's loop ended). */
	public static synchronized RaceCanvas quietRace() {
		start();
		if (!stopped) {
			GloftSTRC.canvas.stop();
			stopped = true;
		}
		// A new canvas gives each test its own race, stepped only through update.
		return new RaceCanvas();
	}

	/** Takes the opponents off the road, to watch the player's own driving. */
	public static void alone() {
		RaceCanvas.aiCars[0].active = false;
		RaceCanvas.aiCars[1].active = false;
	}

	/** Steps the race as the game loop does, 20 ms a frame. */
	public static void run(RaceCanvas canvas, int ms) {
		// ms is rounded up to whole 20 ms frames: 30 gives two.
		for (int t = 0; t < ms; t += 20) {
			canvas.update(20);
		}
	}

	/**
	 * Steps the race, until done, steering as a player does: keeping to the middle of the road,
	 * and to the other side of an opponent close ahead or alongside. The aim looks ahead by the
	 * heading and the curve's drift.
	 */
	public static void driveOnRoad(RaceCanvas canvas, int ms, BooleanSupplier done) {
		Car player = RaceCanvas.playerCar;
		// The chosen side is kept once an opponent has been close, until another one changes it.
		int lane = 0;
		for (int t = 0; t < ms && !done.getAsBoolean(); t += 20) {
			for (int i = 0; i < 2; i++) {
				Car car = RaceCanvas.aiCars[i];
				int ahead = car.distanceTo(player);
				// Close means from 300 behind to 3000 ahead. The car aims 250 to the side opposite
				// the opponent.
				if (car.active && ahead > -300 && ahead < 3000) {
					lane = car.xPos > 0 ? -250 : 250;
				}
			}
			int aim = player.xPos - lane + 3 * RaceCanvas.heading + 10 * RaceCanvas.segCurve[player.trackIndex];
			// A dead band of ±60 holds no key, so the car does not weave about the aim.
			RaceCanvas.keysDown = aim > 60 ? 8 : aim < -60 ? 16 : 0;
			canvas.update(20);
		}
		// Cleared so later steps run with nothing held.
		RaceCanvas.keysDown = 0;
	}

	/** Holds a key (a game action) for ms of race. */
	public static void hold(RaceCanvas canvas, int action, int ms) {
		// Game actions map to key codes through the canvas, as on the phone.
		int key = canvas.getKeyCode(action);
		canvas.keyPressed(key);
		run(canvas, ms);
		canvas.keyReleased(key);
	}

	/** What the screen shows: the canvas painted into an image of its size. */
	public static BufferedImage screen(RaceCanvas canvas) {
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(image.getGraphics());
		// A mutable MicroEmulator image wraps an AWT BufferedImage, which the tests read pixel by
		// pixel.
		return (BufferedImage) ((J2SEMutableImage) image).getImage();
	}
}
