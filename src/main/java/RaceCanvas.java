import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The race screen: game loop, input, the race between the cars, the track and its objects, the
 * view and the HUD. Car reads and writes most of these statics directly. The art is missing, so
 * every sprite frame is drawn as a plain placeholder box.
 */
public class RaceCanvas extends Canvas implements Runnable {

	// ── Constants ───────────────────────────────────────────────────────────
	/** Segments drawn ahead of the camera. */
	public static final int VIEW_ROWS = 24;
	/** The camera sits this far behind the player along the track, so the player's depth is fixed. */
	public static final int CAMERA_BACK = 1280;
	/** Camera height above the road at the player. */
	public static final int CAMERA_UP = 500;
	/** Depth below which nothing is drawn. */
	public static final int NEAR = 256;

	// ── Race ────────────────────────────────────────────────────────────────
	public static Car playerCar;
	public static Car[] aiCars;
	/** 16 while racing; Car reads input only on this screen. */
	public static int screenId;
	/** 1 while racing, 2 once the player has completed the lap. */
	public static int raceStage;
	public static int lastRaceStage;
	/** The player's place counted from 0 among opponentTotal + 1 cars. */
	public static int finishPos;
	public static int opponentTotal = 5;
	public static int difficulty = 0;
	public static int randomChoice;
	public static boolean paused;
	public static int frameDelta;
	public static int frameCounter;
	public static int cooldownCounter;
	/** Boost: 20000 at its start, falling by the ms. */
	public static int boostCountdown;
	/** ms since the boost started. */
	public static int boostTime;
	public static int penaltyTimer;
	/** Boost charge, full at 160. */
	public static int boostCharge;
	/** Crash meter, full at the player's crashMeterFull, drawn in flashColor (0xRG0). */
	public static int crashMeter;
	public static int flashColor;
	/** The knocked-off object: ms since the hit, and its sideways and forward speeds. */
	public static int knockedOffTime;
	public static int knockedOffSpeedX;
	public static int knockedOffSpeedY;

	// ── Input ───────────────────────────────────────────────────────────────
	public static int keysDown;
	public static int keysPressed;

	// ── Settings ────────────────────────────────────────────────────────────
	public static boolean unitsMetric = true;
	/** Turn per frame while a steer key is held. */
	public static int baseTurnRate = 3;
	/** Wheel angle past which the car oversteers. */
	public static int baseOversteerAngle = 12;
	/** [0] the chosen car; from index 4, eight entries per car, entry 0 its colour variant. */
	public static int[] playerSetup = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	// ── Camera and steering state shared with Car ───────────────────────────
	public static int heading;
	public static int viewHeading;
	public static int wheelAngle;
	/** Counts down after the wheel comes back from oversteer, unlike Car's boolean. */
	public static int recovery;
	public static int turnRate;
	public static int oversteerAngle;
	public static int fullLockFrames;
	public static int crashCost;
	public static int shakeTimer;
	public static int rumbleTimer;
	public static int curveDrift;
	public static int speedSampleTime;
	public static int speedSampleCount;
	public static int speedSampleSum;
	public static int crashCostTotal;
	public static int airDistance;
	public static int crashCount;
	public static int offRoadTime;
	public static int flashTimer;
	public static boolean needsRedraw;
	public static boolean drawingPlayer;
	public static boolean finishRequested;
	public static int[] raceSplits = new int[3];
	public static int raceTotal;

	// ── Track ───────────────────────────────────────────────────────────────
	public static int segmentTotal;
	public static byte[] segCurve;
	public static byte[] segHeight;
	public static byte[] segFlags;
	public static short[] segmentObjects;
	/** Road half width, and the extra room the player may use past the edge. */
	public static int halfWidth = 500;
	public static int edgeRoom = 200;
	/** Lanes: count, first lane's x, spacing. */
	public static int laneCount = 3;
	public static int laneOffset = -300;
	public static int laneSpacing = 300;

	// ── Objects ─────────────────────────────────────────────────────────────
	/**
	 * Type 0x3000: x and kind per object; width, flags (1 slows, 2 removable) and colour per kind:
	 * a rock, a cone, a tyre stack.
	 */
	public static int[] objX = { -450, 440, -620 };
	public static int[] objTypes = { 1, 2, 0 };
	public static int[] objLane = { 80, 60, 80 };
	public static byte[] objFlags = { 0, 2, 3 };
	public static int[] objColor = { 0x808080, 0xFF8000, 0x202020 };
	/** Per kind, null or { unused, effect sprite offset from 4, its animation }. */
	public static byte[][] roadSpriteFlags = { null, { 0, 0, 0 }, { 0, 0, 0 } };
	/** Type 0x5000: two part numbers in bits 0-6 and 7-13, rail type in bits 14-15. */
	public static int[] spriteOffsets = { 0 | 1 << 7 | 3 << 14 };
	public static int[] partsPerSprite = { 2 };
	/** { kind, a, b, c }: kind 1 a line from a, c long; kind 3 a point at a (b 0, c == a). */
	public static short[][][] spriteParts = { { { 1, 520, 0, 180 }, { 3, -560, 0, -560 } } };

	// ── View ────────────────────────────────────────────────────────────────
	/**
	 * Per row (segment viewSegment + row), at the row's start relative to the camera: road centre
	 * x, depth and road height; and their changes over the segment, per thousand of its offset.
	 */
	public static int[] visX = new int[VIEW_ROWS + 1];
	public static int[] visXStep = new int[VIEW_ROWS + 1];
	public static int[] visZ = new int[VIEW_ROWS + 1];
	public static int[] visZStep = new int[VIEW_ROWS + 1];
	public static int[] visY = new int[VIEW_ROWS + 1];
	public static int[] visYStep = new int[VIEW_ROWS + 1];
	public static int viewSegment;
	public static int playerRow;
	public static int horizon = 48;
	public static Graphics graphics;

	// ── Sprites ─────────────────────────────────────────────────────────────
	/**
	 * Slot to sprite (-1 free), its animation, frame, done flag and colour variant. Slot 10 holds
	 * the opponents' car. Sprites: 0 car body, 1 car effects, 2 wheel effects, 3 hit, 4 the
	 * knocked-off object.
	 */
	public static short[] sprites;
	public static byte[] slotAnim;
	public static int[] slotFrame;
	public static boolean[] slotDone;
	public static byte[] slotVariant;
	/** Frame count per sprite and animation. */
	public static byte[][] frameCounts = { frames(32, 1), frames(28, 4), frames(28, 4), frames(1, 1),
			frames(1, 16) };
	public static int[] spriteWidth = { 20, 24, 6, 16, 8 };
	public static int[] spriteHeight = { 12, 8, 4, 16, 10 };
	public static int[] variantColors = { 0xD02020, 0x2040E0, 0xE0C000, 0x20A040 };

	// ── Math ────────────────────────────────────────────────────────────────
	/** 2048 entries for a full turn, 32767 = 1. */
	public static short[] sinTable = new short[2048];
	public static int angleFull = 2048;
	private static Random random = new Random();

	private static Hashtable texts;
	private boolean running;

	static {
		for (int i = 0; i < 2048; i++) {
			sinTable[i] = (short) (Math.sin(i * Math.PI / 1024) * 32767);
		}
	}

	// ══════════════════════════════════════════════════════════════════════════
	// CONSTRUCTOR — load the data, create the cars, start the race
	// ══════════════════════════════════════════════════════════════════════════
	public RaceCanvas() {
		setFullScreenMode(true);
		texts = loadTexts("/texts.txt");
		loadTrack();
		// Opponent rows: start speed / 256 of the player's top boost, unused, time alongside
		// (10 per ms), ms before heading for the player's lane, health, full health, place.
		Car.routeSections = new int[][] {
				{ 192, 0, 30000, 3000, 100, 100, 0 },
				{ 192, 0, 30000, 3000, 100, 100, 1 },
				{ 180, 0, 30000, 4000, 100, 100, 2 },
				{ 180, 0, 30000, 4000, 100, 100, 3 },
				{ 160, 0, 30000, 5000, 100, 100, 4 } };
		// Per difficulty, km/h: slowest row, fastest row, random extra, curve slowing, rubber band.
		Car.routeData = new int[][] { { 140, 180, 10, 60, 10 }, { 150, 195, 10, 50, 15 }, { 160, 210, 10, 40, 20 } };

		sprites = new short[16];
		slotAnim = new byte[16];
		slotFrame = new int[16];
		slotDone = new boolean[16];
		slotVariant = new byte[16];
		for (int i = 0; i < 16; i++) {
			sprites[i] = -1;
		}
		// Slot 10 is reserved for the opponents' car body, and allocSlot never hands it out.
		sprites[10] = 0;

		playerCar = new Car(0, 4);
		// The player's slots hold sprites 0 to 3; the last shows a knocked-off object only after a hit.
		sprites[playerCar.sprites[3]] = -1;
		aiCars = new Car[] { new Car(1, 0), new Car(1, 0) };
		// ms to full and to no lateral speed, steer rate, drift, crash force %, width, length,
		// effect offsets x and y, unused, wheel effect x, tilt offset.
		setUp(playerCar, new short[] { 300, 200, 400, 600, 100, 180, 100, 10, 4, 0, 8, 3 });
		setUp(aiCars[0], new short[] { 300, 200, 2000, 600, 100, 180, 100, 10, 4, 0, 8, 3 });
		// Both opponents share one stats array, so a change to one car's stats changes the other's
		// too.
		setUp(aiCars[1], aiCars[0].stats);
		playerCar.crashMeterFull = 30;

		aiCars[0].reset(0, 0);
		aiCars[1].reset(0, 0);
		playerCar.reset(0, 0);
		Car.initRacers();
		raceStage = lastRaceStage = 1;
		screenId = 16;
		// The player starts last: place 6 of 6 with five opponents.
		finishPos = opponentTotal;
		crashMeter = playerCar.crashMeterFull;
		flashColor = 0x0F0;
		// Gives 1, 2 or 3.
		randomChoice = randomRange(1, 3, 0);
		keysDown = keysPressed = 0;
		boostCharge = boostCountdown = recovery = 0;
		paused = false;
		running = true;
	}

	private static void setUp(Car car, short[] stats) {
		car.stats = stats;
		// Braking target, normal, boost levels; km/h = speed * 36 / 2560.
		car.speedTable[0] = 0;
		car.speedTable[1] = 13333;
		car.speedTable[2] = 17777;
		car.speedTable[3] = 17777;
		// Slowing and speeding-up rates per second.
		car.speedRates[0] = 12000;
		car.speedRates[1] = 9000;
	}

	/**
	 * The lap: per 1024-unit segment its curve (positive bends left), slope (half degrees), flags
	 * (bits 2-3 rails: 3 both, 2 left, 1 right; bit 4 narrow) and object word.
	 */
	private static void loadTrack() {
		segCurve = new byte[] {
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 20, 20, 20, 20, 20, 20, 20, 20,
				20, 20, 20, 20, 20, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, -24, -24, -24, -24, -24, -24, -24, -24, -24, -24, -24, -24, -24, -24,
				-24, -24, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32, 32, 32, 32, 32, 32,
				32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 0, 0, 0, 0, 0, 0,
				0, 0, -16, -16, -16, -16, -16, -16, -16, -16, -16, -16, -16, -16, -16, -16,
				-16, -16, 0, 0, 0, 0, 0, 0, 8, 8, 8, 8, 8, 8, 8, 8,
				8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		segHeight = new byte[] {
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				6, 12, 12, 12, 12, 12, 12, 6, 0, -6, -12, -12, -12, -12, -12, -12,
				-6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 10, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		segFlags = new byte[] {
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
				0, 0, 0, 0, 16, 16, 16, 16, 16, 16, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 4,
				4, 4, 4, 4, 4, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		segmentObjects = new short[] {
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x3000, 0, 0x3001, 0,
				0x3002, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x5000, 0, 0x1000, 0x1001,
				0x1001, 0x1001, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		// All four segment arrays must have this length: 172 segments of 1024 units each.
		segmentTotal = segCurve.length;
	}

	/** Reads "id=text" lines. */
	private static Hashtable loadTexts(String name) {
		Hashtable table = new Hashtable();
		try {
			InputStream in = RaceCanvas.class.getResourceAsStream(name);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) >= 0) {
				bytes.write(b);
			}
			in.close();
			// The whole file is decoded at once, so a multi-byte UTF-8 character is never split
			// across reads.
			String all = new String(bytes.toByteArray(), "UTF-8");
			int start = 0;
			while (start < all.length()) {
				int end = all.indexOf('\n', start);
				if (end < 0) {
					end = all.length();
				}
				// Trimming also drops a trailing '\r', so files with CRLF line ends read the same.
				String line = all.substring(start, end).trim();
				int eq = line.indexOf('=');
				// Lines without '=', or starting with it, are skipped. The id before the first '='
				// is read as a decimal number, and the text after it is kept untrimmed, including
				// any later '='.
				if (eq > 0) {
					table.put(Integer.valueOf(line.substring(0, eq).trim()), line.substring(eq + 1));
				}
				start = end + 1;
			}
		} catch (IOException e) {
			// Missing texts show as null.
		}
		return table;
	}

	public static String getText(int id) {
		// An id not in the file gives null, which the HUD shows as "null".
		return (String) texts.get(new Integer(id));
	}

	// ══════════════════════════════════════════════════════════════════════════
	// run — the game loop
	// ══════════════════════════════════════════════════════════════════════════
	public void run() {
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			int dt = (int) (now - last);
			last = now;
			// Clamping keeps one step between 10 and 100 ms, so after a stall no car moves more
			// than 100 ms' worth. The lap check in update relies on that.
			if (dt < 10) {
				dt = 10;
			} else if (dt > 100) {
				dt = 100;
			}
			// This lock is shared with paint and stop, so a frame never draws a half-finished
			// step.
			synchronized (this) {
				frameDelta = dt;
				if (running && !paused) {
					update(dt);
				}
			}
			// serviceRepaints waits for paint, so every step is drawn before the next one starts.
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Ends the game loop and releases every car. */
	public synchronized void stop() {
		running = false;
		playerCar.release();
		aiCars[0].release();
		aiCars[1].release();
	}

	// ══════════════════════════════════════════════════════════════════════════
	// update — one step of the race
	// ══════════════════════════════════════════════════════════════════════════
	void update(int dt) {
		frameCounter++;
		cooldownCounter++;
		// Taken before anything moves, for the lap check at the end of the step.
		int lastSegment = playerCar.trackIndex;

		// Each car moves, then meets the roadside, then changes state. Opponents that are out of
		// the race are skipped.
		playerCar.updatePlayer(dt);
		playerCar.checkRoadside(dt);
		playerCar.updateState(dt);
		for (int i = 0; i < 2; i++) {
			Car car = aiCars[i];
			if (car.active) {
				car.updateAi(dt);
				car.checkRoadside(dt);
				car.updateState(dt);
			}
		}

		// The car behind answers for each pair.
		collide(playerCar, aiCars[0], dt);
		collide(playerCar, aiCars[1], dt);
		collide(aiCars[0], aiCars[1], dt);

		// Once the opponent just ahead in the standings falls behind, or out of the race (held at
		// the player's spot), the player takes its place and the next one is brought in ahead.
		// Once the one it took the place from is ahead again, the player drops behind it.
		for (int i = 0; i < 2; i++) {
			Car car = aiCars[i];
			if (car.active && car.routeRow == finishPos - 1
					&& (car.distanceTo(playerCar) < 0 || car.getHealth() <= 0)) {
				// Example: finishPos 5 and the opponent on row 4 drops behind, so finishPos
				// becomes 4 and the HUD shows 5/6.
				finishPos = car.routeRow;
				car.spawnRacer();
			} else if (car.active && car.routeRow == finishPos && car.distanceTo(playerCar) > 0) {
				finishPos = car.routeRow + 1;
			}
		}

		// The countdowns stop at 0. boostTime and knockedOffTime keep growing and are measured
		// from wherever they were last set.
		boostCountdown = Math.max(0, boostCountdown - dt);
		boostTime += dt;
		penaltyTimer = Math.max(0, penaltyTimer - dt);
		knockedOffTime += dt;

		// The lap is complete when the player wraps from the end of the track to its start.
		if (raceStage == 1 && lastSegment > segmentTotal / 2 && playerCar.trackIndex < segmentTotal / 2) {
			raceStage = 2;
		}
	}

	private static void collide(Car a, Car b, int dt) {
		if (!a.active || !b.active) {
			return;
		}
		// On a tie, b is the one that handles the hit.
		if (a.progressDiff(a, b) >= 0) {
			b.collideWith(a, dt);
		} else {
			a.collideWith(b, dt);
		}
	}

	// ══════════════════════════════════════════════════════════════════════════
	// Input
	// ══════════════════════════════════════════════════════════════════════════
	protected void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		keysDown |= bit;
		// keysPressed keeps a press until resetInput, so a key pressed and released between two
		// steps is still seen.
		keysPressed |= bit;
	}

	protected void keyReleased(int keyCode) {
		// A release clears only the held bit and leaves any pending press.
		keysDown &= ~keyBit(keyCode);
	}

	/** Steer 8 / 16, brake 4, boost 2; 1 and 7 brake-steer left (4128), 3 and 9 right (8256). */
	private int keyBit(int keyCode) {
		// Number keys are matched first, so each gets its own bit even where the device also maps
		// it to a game action.
		switch (keyCode) {
		case KEY_NUM1:
			return 32;
		case KEY_NUM2:
		case KEY_NUM5:
			return 2;
		case KEY_NUM3:
			return 64;
		case KEY_NUM4:
			return 8;
		case KEY_NUM6:
			return 16;
		case KEY_NUM7:
			return 4096;
		case KEY_NUM8:
			return 4;
		case KEY_NUM9:
			return 8192;
		}
		switch (getGameAction(keyCode)) {
		case LEFT:
			return 8;
		case RIGHT:
			return 16;
		case DOWN:
			return 4;
		case UP:
		case FIRE:
			return 2;
		}
		// Other keys give 0 and change nothing.
		return 0;
	}

	public static void resetInput() {
		keysPressed = 0;
	}

	/**
	 * The loop keeps running and painting, but update is skipped. Its clock still moves meanwhile,
	 * so resuming brings no catch-up step.
	 */
	protected void hideNotify() {
		paused = true;
	}

	protected void showNotify() {
		paused = false;
	}

	// ══════════════════════════════════════════════════════════════════════════
	// Math
	// ══════════════════════════════════════════════════════════════════════════
	/** The sine of an angle of angleFull units a turn, in the fixed point fixedMul undoes. */
	public static int sinFixed(int angle) {
		// The mask wraps any angle into the table, negatives included: -1 reads entry 2047.
		return sinTable[angle & 0x7FF];
	}

	public static int fixedMul(int a, int b) {
		// The product must fit in an int. With b up to 32767, a must stay within about ±65536.
		return a * b >> 15;
	}

	/** A random whole number from lo to hi. */
	public static int randomRange(int lo, int hi, int unused) {
		// nextInt % n lies from -(n-1) to n-1, and abs brings it to 0..n-1. hi must not be below
		// lo.
		return lo + Math.abs(random.nextInt() % (hi - lo + 1));
	}

	// ══════════════════════════════════════════════════════════════════════════
	// Sprite slots
	// ══════════════════════════════════════════════════════════════════════════
	/** Hands out the first free slot but 10; sprite -1 gives it the sprite of its own number. */
	public static int allocSlot(int sprite) {
		int slot = 0;
		// Slot 10 is passed over even when free, which leaves 15 slots to hand out. Slots are
		// freed by setting them back to -1.
		while (sprites[slot] != -1 || slot == 10) {
			slot++;
		}
		sprites[slot] = (short) (sprite < 0 ? slot : sprite);
		return slot;
	}

	/** Starts an animation from its first frame. */
	public static void setSlotAnim(int slot, int anim) {
		slotAnim[slot] = (byte) anim;
		slotFrame[slot] = 0;
		slotDone[slot] = false;
	}

	public static void setSlotFrame(int slot, int frame) {
		slotFrame[slot] = frame;
	}

	/** Draws the slot's frame and moves on, setting slotDone after the last. */
	public static void playSprite(int slot, int x, int y) {
		// A free slot or a negative animation counts as finished, so drawKnockedOff can free it.
		if (sprites[slot] < 0 || slotAnim[slot] < 0) {
			slotDone[slot] = true;
			return;
		}
		drawObjectAtDepth(slot, x, y, 256, 0);
		// Frames advance once per paint, not per step. & 0xFF reads the byte counts as 0-255.
		if (++slotFrame[slot] >= (frameCounts[sprites[slot]][slotAnim[slot]] & 0xFF)) {
			slotFrame[slot] = 0;
			slotDone[slot] = true;
		}
	}

	/** Draws the slot's frame standing on x, y, scaled by sizeFactor / 256. */
	public static void drawObjectAtDepth(int slot, int x, int y, int sizeFactor, int flags) {
		int sprite = sprites[slot];
		if (sprite < 0 || slotAnim[slot] < 0) {
			return;
		}
		// 256 is full size. A width of 20 at 128 draws 10 wide.
		int w = spriteWidth[sprite] * sizeFactor >> 8;
		int h = spriteHeight[sprite] * sizeFactor >> 8;
		// The variant indexes variantColors, so it must be 0-3.
		graphics.setColor(variantColors[slotVariant[slot]]);
		// Placeholder art: the car body is filled, effects are outlined.
		if (sprite == 0) {
			graphics.fillRect(x - w / 2, y - h, w, h);
		} else {
			graphics.drawRect(x - w / 2, y - h, w, h);
		}
	}

	private static byte[] frames(int anims, int count) {
		byte[] f = new byte[anims];
		for (int i = 0; i < anims; i++) {
			f[i] = (byte) count;
		}
		return f;
	}

	public static void drawText(String text, int x, int y, int anchor) {
		graphics.setColor(0xFFFFFF);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		// Anchor 0 stands for top-left.
		graphics.drawString(text, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	// ══════════════════════════════════════════════════════════════════════════
	// buildView — the view rows for the player's position
	// ══════════════════════════════════════════════════════════════════════════
	private static int[] rowX = new int[VIEW_ROWS + 2];
	private static int[] rowY = new int[VIEW_ROWS + 2];

	static void buildView() {
		Car p = playerCar;
		// playerRow counts the segments between the camera and the player. Example: trackOffset
		// 300 gives -980, then 44 with playerRow 1. trackOffset 0 gives 768 with playerRow 2.
		int camOffset = p.trackOffset - CAMERA_BACK;
		playerRow = 0;
		while (camOffset < 0) {
			camOffset += 1024;
			playerRow++;
		}
		// Adding segmentTotal keeps the index non-negative before the %.
		viewSegment = (p.trackIndex - playerRow + segmentTotal) % segmentTotal;

		// Road centre, direction and height at each row's start, from the camera's row.
		int x = 0;
		int y = 0;
		int dir = 0;
		int playerX = 0;
		int playerY = 0;
		int playerDir = 0;
		// Two rows beyond VIEW_ROWS are filled, so rowX[r + 1] exists for the step of the last
		// visible row.
		for (int r = 0; r < VIEW_ROWS + 2; r++) {
			int seg = (viewSegment + r) % segmentTotal;
			int curve = segCurve[seg];
			// Half degrees become table units, 720 to a turn: slope 12 gives 34. The >> 5 scales
			// the sine to one 1024-unit segment, so 32767 gives 1023.
			int rise = sinTable[segHeight[seg] * 2048 / 720 & 0x7FF] >> 5;
			rowX[r] = x;
			rowY[r] = y;
			if (r == playerRow) {
				// The player's point inside its row, using the direction part-way round the curve.
				playerX = x + (sinTable[dir - curve * p.trackOffset / 2048 & 0x7FF] * p.trackOffset >> 15);
				playerDir = dir - curve * p.trackOffset / 1024;
				playerY = y + rise * p.trackOffset / 1024;
			}
			// A positive curve bends the road toward -x.
			x += sinTable[dir - curve / 2 & 0x7FF] >> 5;
			// Direction turns by the whole curve per segment. The x step above uses the direction
			// halfway along it.
			dir -= curve;
			y += rise;
		}

		// The view turns about the player by its heading on the road there.
		int turn = sinTable[viewHeading + playerDir & 0x7FF];
		for (int r = 0; r <= VIEW_ROWS; r++) {
			// Example: trackOffset 300 gives row 1 a depth of 980, which puts the player at 980 +
			// 300 = 1280, which is CAMERA_BACK.
			int z = r * 1024 - camOffset;
			visZ[r] = z;
			// A step of 1000 means the change per 1000 units of depth. For x and y that is the
			// row's change * 1000 / 1024.
			visZStep[r] = 1000;
			// The turn is taken about the player's depth, so at CAMERA_BACK it moves nothing.
			visX[r] = rowX[r] - playerX - p.xPos - ((z - CAMERA_BACK) * turn >> 15);
			// turn >> 5 is the turn's lateral change over one 1024-unit segment.
			visXStep[r] = (rowX[r + 1] - rowX[r] - (turn >> 5)) * 1000 >> 10;
			// The camera sits CAMERA_UP above the road at the player, so the road there has y =
			// -500.
			visY[r] = rowY[r] - playerY - CAMERA_UP;
			visYStep[r] = (rowY[r + 1] - rowY[r]) * 1000 >> 10;
		}
	}

	// ══════════════════════════════════════════════════════════════════════════
	// paint — the road far to near with its objects and cars, then the HUD
	// ══════════════════════════════════════════════════════════════════════════
	protected void paint(Graphics g) {
		synchronized (this) {
			g.setColor(0);
			// Clears the whole screen, including the borders outside the centred 128x128 view.
			g.fillRect(0, 0, getWidth(), getHeight());
			if (!running) {
				return;
			}
			g.translate((getWidth() - 128) / 2, (getHeight() - 128) / 2);
			graphics = g;
			buildView();
			// Rows 12 to 109 hold the road. The HUD bars cover the rest.
			g.setClip(0, 12, 128, 98);
			g.setColor(0x80C0FF);
			g.fillRect(0, 12, 128, 98);
			// Rows are drawn far to near so nearer road covers farther road. Cars are offered
			// every row, even rows too near to draw.
			for (int r = VIEW_ROWS - 1; r >= 0; r--) {
				// A row whose far edge is within NEAR is skipped entirely. This keeps screenX and
				// screenY from dividing by a depth of 0 or less.
				if (visZ[r + 1] > NEAR) {
					drawRow(r, (viewSegment + r) % segmentTotal);
				}
				drawCars(r);
			}
			drawKnockedOff();
			drawHud();
		}
	}

	/** The row's near and far edges, the near one moved up to NEAR. */
	private static int nearX, nearY, nearZ, farX, farY, farZ;

	private static void drawRow(int r, int seg) {
		Graphics g = graphics;
		g.setClip(0, 12, 128, 98);
		// Moves the near edge up to NEAR along the row. Example: visZ -500 gives t 756 and nearZ
		// 256.
		int t = Math.max(0, NEAR - visZ[r]);
		nearX = visX[r] + visXStep[r] * t / 1000;
		nearY = visY[r] + visYStep[r] * t / 1000;
		nearZ = visZ[r] + t;
		farX = visX[r + 1];
		farY = visY[r + 1];
		farZ = visZ[r + 1];
		// Segments alternate two shades, which is what shows movement.
		boolean even = (seg & 1) == 0;

		int top = screenY(farY, farZ);
		int bottom = screenY(nearY, nearZ);
		// The grass band is drawn only where the far edge is above the near one on screen.
		if (bottom > top) {
			g.setColor(even ? 0x30A030 : 0x289028);
			g.fillRect(0, top, 128, bottom - top + 1);
		}
		strip(-halfWidth, 0, halfWidth, 0, even ? 0x707070 : 0x686868);
		// Kerbs 60 wide run along each edge, red and white by turns.
		strip(-halfWidth, 0, 60 - halfWidth, 0, even ? 0xE00000 : 0xFFFFFF);
		strip(halfWidth - 60, 0, halfWidth, 0, even ? 0xE00000 : 0xFFFFFF);
		if (even) {
			for (int i = 1; i < laneCount; i++) {
				// Lines go between lanes. With lanes at -300, 0 and 300, they fall at -150 and
				// 150.
				int lane = laneOffset + laneSpacing * i - laneSpacing / 2;
				strip(lane - 8, 0, lane + 8, 0, 0xFFFFFF);
			}
		}
		// Flag 16: yellow lines at ±halfWidth / 2, which is ±250.
		if ((segFlags[seg] & 16) != 0) {
			strip(-halfWidth / 2 - 10, 0, 10 - halfWidth / 2, 0, 0xFFC000);
			strip(halfWidth / 2 - 10, 0, halfWidth / 2 + 10, 0, 0xFFC000);
		}
		// Flag 8 puts a rail on the left edge, flag 4 on the right. 12 gives both. Rails are 80
		// high.
		if ((segFlags[seg] & 8) != 0) {
			strip(-halfWidth, 0, -halfWidth, 80, 0xC0C0C0);
		}
		if ((segFlags[seg] & 4) != 0) {
			strip(halfWidth, 0, halfWidth, 80, 0xC0C0C0);
		}

		// Objects stand at the start of their segment, trackside ones at its middle: where Car
		// meets them.
		short word = segmentObjects[seg];
		// Type is the top four bits and the index the low eleven. Bit 0x800 mirrors a 0x5000
		// structure. A removed object reads (short) 0xF000 = -4096, which matches no type and
		// draws nothing.
		int type = word & 0xF000;
		int index = word & 0x7FF;
		// Objects use the row's unclipped start. A row straddling NEAR shows none of them.
		nearX = visX[r];
		nearY = visY[r];
		nearZ = visZ[r];
		if (nearZ <= NEAR) {
			return;
		}
		if (type == 0x3000) {
			// 512 is the middle of the 1024-unit segment.
			nearX += visXStep[r] * 512 / 1000;
			nearY += visYStep[r] * 512 / 1000;
			nearZ += 512;
			// Position comes per object, size and colour per kind. 0x3001 is index 1: x 440, kind
			// 2, 80 wide.
			int kind = objTypes[index] & 0xFF;
			int w = objLane[kind];
			box(objX[index] - w / 2, objX[index] + w / 2, w, objColor[kind]);
		} else if (type == 0x5000) {
			// Mirroring flips every part to the other side of the road.
			int mirror = (word & 0x800) != 0 ? -1 : 1;
			for (int i = 0; i < partsPerSprite[index]; i++) {
				short[] part = spriteParts[index][i];
				int a = part[1] * mirror;
				// A line part runs from a to a + c: 520 to 700 for the first part.
				if (part[0] == 1) {
					int b = (part[1] + part[3]) * mirror;
					box(Math.min(a, b), Math.max(a, b), 100, 0xC0C0C0);
				} else if (part[0] == 3) {
					// A point part is drawn as a post 30 wide and 150 high.
					box(a - 15, a + 15, 150, 0xC0C0C0);
				}
			}
		} else if (type == 0x1000) {
			// Road-limit markers
			box(-halfWidth - 40, -halfWidth - 20, 80, 0xFFFFFF);
			// 0x1000 and 0x1001 draw the same, and the index is not used.
			box(halfWidth + 20, halfWidth + 40, 80, 0xFFFFFF);
		}
	}

	/** A quad on the row from lateral u1, height h1 to u2, h2. */
	private static void strip(int u1, int h1, int u2, int h2, int color) {
		int ax = screenX(nearX + u1, nearZ);
		int ay = screenY(nearY + h1, nearZ);
		int bx = screenX(nearX + u2, nearZ);
		int by = screenY(nearY + h2, nearZ);
		int cx = screenX(farX + u2, farZ);
		int cy = screenY(farY + h2, farZ);
		int dx = screenX(farX + u1, farZ);
		int dy = screenY(farY + h1, farZ);
		graphics.setColor(color);
		graphics.fillTriangle(ax, ay, bx, by, cx, cy);
		graphics.fillTriangle(ax, ay, cx, cy, dx, dy);
	}

	/** An upright box from lateral x1 to x2, h high, on the near edge. */
	private static void box(int x1, int x2, int h, int color) {
		int left = screenX(nearX + x1, nearZ);
		int top = screenY(nearY + h, nearZ);
		graphics.setColor(color);
		graphics.fillRect(left, top, Math.max(1, screenX(nearX + x2, nearZ) - left),
				Math.max(1, screenY(nearY, nearZ) - top));
	}

	private static int screenX(int x, int z) {
		// Projection with a focal length of 128 around x = 64. x 500 at depth 1280 lands at 114. z
		// must be positive.
		return 64 + (x << 7) / z;
	}

	private static int screenY(int y, int z) {
		// The road under the player, y -500 at depth 1280, lands at 48 + 50 = 98.
		return horizon - (y << 7) / z;
	}

	/** Opponents ahead of the player on the row, then the player, then those behind. */
	private static void drawCars(int row) {
		for (int pass = 0; pass < 2; pass++) {
			// The player is drawn between the two passes on its own row, over the opponents ahead
			// and under those behind.
			if (pass == 1 && row == playerRow) {
				playerCar.renderPlayer(row);
			}
			for (int i = 0; i < 2; i++) {
				Car car = aiCars[i];
				// A car is drawn only if its own depth, its row start plus its offset, is beyond
				// NEAR.
				if (car.active && (car.trackIndex - viewSegment + segmentTotal) % segmentTotal == row
						&& visZ[row] + car.trackOffset > NEAR
						&& car.distanceTo(playerCar) > 0 == (pass == 0)) {
					car.render(row);
				}
			}
		}
	}

	/** The object knocked off the road flies from the player until its animation is done. */
	private static void drawKnockedOff() {
		int slot = playerCar.sprites[3];
		if (sprites[slot] < 0) {
			return;
		}
		graphics.setClip(0, 12, 128, 98);
		// The object flies linearly from the road under the player, at 98. A speed of 256 moves it
		// one pixel per ms.
		playSprite(slot, 64 + knockedOffSpeedX * knockedOffTime / 256,
				horizon + (CAMERA_UP << 7) / CAMERA_BACK - knockedOffSpeedY * knockedOffTime / 256);
		// Freeing the slot ends the drawing. For sprite 4 that comes after 16 paints.
		if (slotDone[slot]) {
			sprites[slot] = -1;
		}
	}

	private static void drawHud() {
		Graphics g = graphics;
		g.setClip(0, 0, 128, 128);
		g.setColor(0);
		g.fillRect(0, 0, 128, 12);
		g.fillRect(0, 110, 128, 18);
		// Places shown count from 1, out of opponentTotal + 1.
		String place = (finishPos + 1) + "/" + (opponentTotal + 1);
		// 36 / 2560 converts to km/h and 22 / 2560 to mph. Texts 0 and 1 are the unit labels.
		drawText(playerCar.speed * (unitsMetric ? 36 : 22) / 2560 + " " + getText(unitsMetric ? 0 : 1), 2, 0, 0);
		drawText(place, 126, 0, Graphics.TOP | Graphics.RIGHT);
		g.setColor(0xFFFFFF);
		g.drawRect(2, 114, 59, 8);
		g.drawRect(66, 114, 59, 8);
		g.setColor(0xFFFF00);
		// 58 pixels at a charge of 160, so 80 draws 29.
		g.fillRect(3, 115, boostCharge * 58 / 160, 7);
		// Each nibble of 0xRG0 is scaled by 17 to a byte: 0x0F0 gives 0x00FF00.
		g.setColor((flashColor >> 8 & 15) * 17 << 16 | (flashColor >> 4 & 15) * 17 << 8);
		// crashMeterFull must not be 0. The meter is 58 pixels wide at full.
		g.fillRect(67, 115, crashMeter * 58 / playerCar.crashMeterFull, 7);
		if (raceStage > 1) {
			drawText(getText(2) + " " + place, 64, 40, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
