/*
 * Each test places the player car on a chosen segment and lateral position, steps
 * RaceCanvas.update in 20 ms frames until its state changes, then checks the Car and the
 * RaceCanvas statics (state, xPos, speed, crash meter, segment object words). All of that state is
 * static, so every test begins with Phone.quietRace before reading or changing it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Segments of the lap: rails on both sides 68-79, a cone 92, a tyre stack 94, a rock 96, a jump
 * 103, a gantry 124, road limits 126-129.
 */
public class CrashesTest {

	/**
	 * Offset 0 starts the car at the segment's start; xPos and speed are written after reset.
	 */
	private static RaceCanvas placePlayer(int segment, int x, int speed) {
		RaceCanvas canvas = Phone.quietRace();
		Phone.alone();
		RaceCanvas.playerCar.reset(segment, 0);
		RaceCanvas.playerCar.xPos = x;
		RaceCanvas.playerCar.speed = speed;
		return canvas;
	}

	@Test
	public void theCarBouncesOffARailAndTheCrashMeterDrops() {
		RaceCanvas canvas = placePlayer(70, 0, 12000);
		Car player = RaceCanvas.playerCar;
		int key = canvas.getKeyCode(Canvas.LEFT);
		canvas.keyPressed(key);
		// At most 150 frames of 20 ms (3 s) while the state is still 0.
		for (int t = 0; t < 3000 && player.state == 0; t += 20) {
			canvas.update(20);
		}
		canvas.keyReleased(key);
		assertEquals("bounced right", Car.STATE_BOUNCED_RIGHT, player.state);
		// With halfWidth 500 the bounce leaves the car at -410, 90 inside the left rail.
		assertEquals(-RaceCanvas.halfWidth + 90, player.xPos);
		Phone.run(canvas, 200);
		assertTrue("pushed off the rail", player.xPos > -RaceCanvas.halfWidth + 90);
		for (int t = 0; t < 400 && player.state != 0; t += 20) {
			canvas.update(20);
		}
		assertTrue("meter " + RaceCanvas.crashMeter, RaceCanvas.crashMeter < player.crashMeterFull);
	}

	@Test
	public void aLowCrashMeterRefillsWhileTheCarRecovers() {
		// -410 is the spot the rail bounce above leaves the car at.
		RaceCanvas canvas = placePlayer(70, -410, 12000);
		RaceCanvas.crashMeter = 5;
		RaceCanvas.playerCar.setState(Car.STATE_BOUNCED_RIGHT);
		Phone.run(canvas, 300);
		assertTrue("meter " + RaceCanvas.crashMeter, RaceCanvas.crashMeter > 5);
	}

	@Test
	public void aRockThrowsTheCarWhichStartsAgainWhereItStopped() {
		// Segment 96 holds word 0x3002: object 2 at x -620, kind 0, 80 wide (-660 to -580), which
		// x -600 meets. Kind 0's flags are 0, not removable, so the word must stay.
		RaceCanvas canvas = placePlayer(95, -600, 12000);
		Car player = RaceCanvas.playerCar;
		for (int t = 0; t < 3000 && player.state == 0; t += 20) {
			canvas.update(20);
		}
		assertEquals(Car.STATE_HIT_FLYING, player.state);
		Phone.run(canvas, 1700);
		assertEquals(0, player.state);
		assertEquals("back on the road", 0, player.xPos);
		assertTrue("thrown back " + player.trackIndex, player.trackIndex < 96 && player.trackIndex > 90);
		assertEquals("the rock stays", 0x3002, RaceCanvas.segmentObjects[96]);
	}

	@Test
	public void aConeFliesOffTheRoadAndIsGone() {
		RaceCanvas canvas = placePlayer(91, -450, 12000);
		Car player = RaceCanvas.playerCar;
		Phone.run(canvas, 600);
		assertEquals("not thrown", 0, player.state);
		// Kind 1 has flag 2 (removable); -4096 is the short 0xF000 left in place of the object.
		assertEquals("gone from its place", -4096, RaceCanvas.segmentObjects[92]);
		int slot = player.sprites[3];
		assertEquals("flying off", 4, RaceCanvas.sprites[slot]);
		// Sprite 4 has one animation of 16 frames; after the last, slotDone is set and
		// drawKnockedOff frees the slot.
		for (int frame = 0; frame < 16; frame++) {
			Phone.screen(canvas);
		}
		assertEquals("done and freed", -1, RaceCanvas.sprites[slot]);
	}

	@Test
	public void aTyreStackCutsTheSpeedByAThirdOnce() {
		RaceCanvas canvas = placePlayer(93, 360, 12000);
		Car player = RaceCanvas.playerCar;
		int before = 0;
		// The loop stops once word 0x3001 is gone; before keeps the speed of the frame ahead of
		// the hit.
		for (int t = 0; t < 3000 && RaceCanvas.segmentObjects[94] == 0x3001; t += 20) {
			before = player.speed;
			canvas.update(20);
		}
		// Met where it stands: mid-segment, within half its width and half the car's length.
		assertEquals(94, player.trackIndex);
		assertEquals(512, player.trackOffset, 90);
		// Expected drop: 13333 * 33 / 100 = 4399, within 300.
		assertEquals(before - player.speedTable[1] * 33 / 100, player.speed, 300);
		assertEquals(0, player.state);
		int after = player.speed;
		Phone.run(canvas, 200);
		assertTrue(player.speed >= after);
	}

	@Test
	public void theCarLeavesTheGroundOverTheJumpAndLands() {
		// Segment heights 10, 20, 20, 20 on 99-102 and 0 on 103 form the jump; 13333 is
		// speedTable[1], about 187 km/h.
		RaceCanvas canvas = placePlayer(99, 0, 13333);
		Car player = RaceCanvas.playerCar;
		boolean flew = false;
		int highest = 0;
		for (int t = 0; t < 3000 && player.trackIndex < 106; t += 20) {
			canvas.update(20);
			// Bit 2 of stateFlags is read as airborne.
			flew |= (player.stateFlags & 2) != 0;
			highest = Math.max(highest, player.heightAboveRoad);
		}
		assertTrue("airborne", flew);
		assertTrue("above the road " + highest, highest > 100);
		assertEquals("landed", 0, player.stateFlags & 2);
		assertEquals(0, player.heightAboveRoad);
	}

	@Test
	public void theGantryThrowsACarDrivingStraightIntoIt() {
		// The gantry's line part runs from x 520 for 180 (to 700), so x 600 drives straight into
		// it.
		RaceCanvas canvas = placePlayer(123, 600, 8000);
		Car player = RaceCanvas.playerCar;
		for (int t = 0; t < 3000 && player.state == 0; t += 20) {
			canvas.update(20);
		}
		assertEquals(Car.STATE_HIT_FLYING, player.state);
	}

	@Test
	public void roadLimitsPutACarOffTheRoadBack() {
		RaceCanvas canvas = placePlayer(127, 600, 8000);
		// One frame past the road limit puts the car at 500 - 90 = 410.
		canvas.update(20);
		assertEquals(RaceCanvas.halfWidth - 90, RaceCanvas.playerCar.xPos);
		assertEquals(Car.STATE_BOUNCED_LEFT, RaceCanvas.playerCar.state);
	}

	@Test
	public void rammingAnOpponentSlowsItAndCarriesTheCarPast() {
		RaceCanvas canvas = Phone.quietRace();
		Car player = RaceCanvas.playerCar;
		Car opponent = RaceCanvas.aiCars[0];
		player.speed = 12000;
		opponent.placeOnTrack(player.trackIndex, player.trackOffset, 100);
		opponent.speed = 6000;
		canvas.update(20);
		assertEquals("bumped into the car ahead", 1, player.state);
		assertEquals("hit from behind", 2, opponent.state);
		assertTrue(opponent.distanceTo(player) < 0);
		// The bound 6000 * 90 / 100 = 5400 allows for both cuts.
		assertTrue("8% off, then 5% " + opponent.speed, opponent.speed < 6000 * 90 / 100);
	}

	@Test
	public void overlapsAndCrossings() {
		assertTrue(Car.rangesOverlap(0, 10, 10, 20));
		// Touching ends count as overlap only with the first range ahead of the second.
		assertFalse(Car.rangesOverlap(10, 20, 0, 10));
		assertTrue("ends either way round", Car.rangesOverlap(20, 0, 5, 6));
		Phone.quietRace();
		Car car = RaceCanvas.playerCar;
		assertFalse("side by side, apart", car.collides(0, 100, 0, 120, 60, 120, 0, 0, 100, 100));
		assertTrue("swapped sides since the last frame", car.collides(200, 100, -200, 0, 100, 0, 0, 0, 100, 100));
		assertFalse("a length ahead", car.collides(0, 100, 0, 0, 100, 0, 100, 100, 100, 100));
		assertTrue("passed through since the last frame", car.collides(0, 100, 0, 0, 100, 0, -100, 100, 100, 100));
	}
}
