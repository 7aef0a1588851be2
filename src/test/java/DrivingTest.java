/*
 * Tests that drive the player's car alone on a race the test steps itself, with both opponents
 * switched off. Each test builds a new race, steps it 20 ms frames at a time through the Phone
 * helpers, and reads the static RaceCanvas fields afterwards: heading, view heading, sideways
 * position, speed, boost level and charge. A negative heading or x means the car went left, and a
 * positive one means it went right.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DrivingTest {

	@Test
	public void leftAndRightSteerTheCarAndTurnTheView() {
		RaceCanvas canvas = Phone.quietRace();
		Phone.alone();
		Phone.run(canvas, 2000);
		// Left is held for 300 ms, then the race runs 300 ms more with no key, so the checks show
		// the turn and drift that remain after the key is released.
		Phone.hold(canvas, Canvas.LEFT, 300);
		Phone.run(canvas, 300);
		assertTrue("heading " + RaceCanvas.heading, RaceCanvas.heading < 0);
		assertTrue("view " + RaceCanvas.viewHeading, RaceCanvas.viewHeading < 0);
		assertTrue("x " + RaceCanvas.playerCar.xPos, RaceCanvas.playerCar.xPos < 0);

		// Right is held twice as long as left was, so the heading and the view cross zero and end
		// up positive.
		Phone.hold(canvas, Canvas.RIGHT, 600);
		assertTrue("heading " + RaceCanvas.heading, RaceCanvas.heading > 0);
		assertTrue("view " + RaceCanvas.viewHeading, RaceCanvas.viewHeading > 0);
	}

	@Test
	public void theBrakeSlowsTheCarToAStop() {
		RaceCanvas canvas = Phone.quietRace();
		Phone.alone();
		Phone.run(canvas, 3000);
		int cruising = RaceCanvas.playerCar.speed;
		assertTrue("cruising " + cruising, cruising > 8000);
		canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
		Phone.run(canvas, 100);
		// Five frames of braking must leave more than half of the cruising speed, which shows the
		// brake slows the car step by step.
		assertTrue("no instant stop " + RaceCanvas.playerCar.speed, RaceCanvas.playerCar.speed > cruising / 2);
		Phone.run(canvas, 2400);
		assertEquals(0, RaceCanvas.playerCar.speed);
	}

	@Test
	public void aBrakeSteerKeyBrakesAndSteers() {
		RaceCanvas canvas = Phone.quietRace();
		Phone.alone();
		Phone.run(canvas, 3000);
		int cruising = RaceCanvas.playerCar.speed;
		// KEY_NUM1 is a raw key code, not a game action, so getKeyCode is not used here.
		canvas.keyPressed(Canvas.KEY_NUM1);
		Phone.run(canvas, 1000);
		assertTrue(RaceCanvas.playerCar.speed < cruising - 2000);
		assertTrue(RaceCanvas.heading < 0);
	}

	@Test
	public void boostNeedsAFullChargeThenSpeedsTheCarUp() {
		RaceCanvas canvas = Phone.quietRace();
		Phone.alone();
		Phone.run(canvas, 1000);
		// After one second the charge is not yet full, so FIRE must leave boostLevel at 0.
		Phone.hold(canvas, Canvas.FIRE, 20);
		assertEquals("no charge yet", 0, RaceCanvas.playerCar.boostLevel);

		Phone.run(canvas, 3200);
		// At 4.2 s in total the charge stands at exactly 160, and FIRE now spends all of it for
		// one boost level.
		assertEquals(160, RaceCanvas.boostCharge);
		Phone.hold(canvas, Canvas.FIRE, 20);
		assertEquals(1, RaceCanvas.playerCar.boostLevel);
		assertEquals(0, RaceCanvas.boostCharge);
		Phone.run(canvas, 2600);
		assertTrue("boosted " + RaceCanvas.playerCar.speed, RaceCanvas.playerCar.speed > RaceCanvas.playerCar.speedTable[1]);
		// It lasts until boostCountdown, 20000 at the start, falls below 7500.
		Phone.driveOnRoad(canvas, 9000, () -> false);
		assertEquals("still boosting", 1, RaceCanvas.playerCar.boostLevel);
		Phone.driveOnRoad(canvas, 2000, () -> false);
		assertEquals("ran out", 0, RaceCanvas.playerCar.boostLevel);
	}
}
