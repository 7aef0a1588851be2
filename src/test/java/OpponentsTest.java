/*
 * Tests for the opponents. Passing a car raises the place, and the car just passed can take it
 * back. A car left alongside too long drops behind. Lanes are chosen through shared slot arrays on
 * Car, a new opponent appears on the row ahead, and distances wrap around the lap. Races come from
 * Phone.quietRace and are stepped by the test. Some tests set Car fields or the static RaceCanvas
 * fields directly to set up a case, then call Car methods directly. finishPos is zero-based, so 5
 * means sixth of six.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OpponentsTest {

	/**
	 * Returns the first active AI car whose routeRow equals row, or null. The callers dereference
	 * the result, so the row must be occupied.
	 */
	private static Car carOnRow(int row) {
		for (int i = 0; i < 2; i++) {
			if (RaceCanvas.aiCars[i].active && RaceCanvas.aiCars[i].routeRow == row) {
				return RaceCanvas.aiCars[i];
			}
		}
		return null;
	}

	@Test
	public void passingTheOpponentAheadRaisesThePlaceAndBringsTheNextOne() {
		RaceCanvas canvas = Phone.quietRace();
		assertEquals("last of six", 5, RaceCanvas.finishPos);
		// In these tests the car just ahead of the player is on the row one below finishPos: row 4
		// while the player is in place 5.
		Car first = carOnRow(4);
		assertTrue("ahead at the start", first.distanceTo(RaceCanvas.playerCar) > 0);
		Phone.run(canvas, 500);
		BufferedImage shot = Phone.screen(canvas);
		int car = 0;
		int label = 0;
		int left = (canvas.getWidth() - 128) / 2;
		int top = (canvas.getHeight() - 128) / 2;
		// Scans all 128 columns over rows 12 to 79, counting pixels of the opponent's chosen
		// variant colour and white pixels of its label.
		for (int x = left; x < left + 128; x++) {
			for (int y = top + 12; y < top + 80; y++) {
				int rgb = shot.getRGB(x, y) & 0xFFFFFF;
				car += rgb == RaceCanvas.variantColors[RaceCanvas.randomChoice] ? 1 : 0;
				label += rgb == 0xFFFFFF ? 1 : 0;
			}
		}
		assertTrue("the opponent shows ahead", car > 0);
		assertTrue("with its label", label > 5);

		Phone.driveOnRoad(canvas, 30000, () -> RaceCanvas.finishPos < 5);
		assertEquals(4, RaceCanvas.finishPos);
		assertTrue("passed", first.distanceTo(RaceCanvas.playerCar) < 0);
		Car next = carOnRow(3);
		// Track distance is 1024 per segment, so more than 4096 means the next opponent appears
		// over four segments ahead.
		assertTrue("the next one ahead", next.distanceTo(RaceCanvas.playerCar) > 4096);
	}

	@Test
	public void theOpponentJustPassedGettingAheadAgainTakesItsPlaceBack() {
		RaceCanvas canvas = Phone.quietRace();
		Car first = carOnRow(4);
		Phone.driveOnRoad(canvas, 30000, () -> RaceCanvas.finishPos < 5);
		assertEquals(4, RaceCanvas.finishPos);

		// Stopped, the player lets it go by.
		Phone.hold(canvas, Canvas.DOWN, 4000);
		// Four seconds of braking lets the passed car get ahead again, and the place falls back to
		// 5.
		assertTrue("ahead " + first.distanceTo(RaceCanvas.playerCar), first.distanceTo(RaceCanvas.playerCar) > 0);
		assertEquals(5, RaceCanvas.finishPos);

		Phone.driveOnRoad(canvas, 30000, () -> RaceCanvas.finishPos < 5);
		assertEquals(4, RaceCanvas.finishPos);
		assertTrue("passed again", first.distanceTo(RaceCanvas.playerCar) < 0);
		// The car keeps row 4 while being passed again, so no new row is assigned to it.
		assertEquals(4, first.routeRow);
	}

	@Test
	public void anOpponentAlongsideTooLongDropsBehindAndTheNextComes() {
		RaceCanvas canvas = Phone.quietRace();
		Car player = RaceCanvas.playerCar;
		Car first = carOnRow(4);
		Phone.run(canvas, 5000);
		// Level with the player, in the next lane, its time alongside (column 2 of its row) up.
		first.placeOnTrack(player.trackIndex, player.trackOffset, 0);
		first.xPos = -300;
		first.aiState = 1;
		// Setting alongsideTime to the row's limit makes the car drop back within the next 1.5 s.
		first.alongsideTime = Car.routeSections[4][2];
		Phone.run(canvas, 1500);
		assertTrue("drops back", first.distanceTo(player) < -100);
		assertEquals("passed", 4, RaceCanvas.finishPos);
		assertTrue("the next one ahead", carOnRow(3).distanceTo(player) > 4096);
	}

	@Test
	public void aPassedOpponentFallsBackOnceItsTimeAlongsideIsUp() {
		RaceCanvas canvas = Phone.quietRace();
		Car player = RaceCanvas.playerCar;
		Car first = carOnRow(4);
		Phone.driveOnRoad(canvas, 30000, () -> RaceCanvas.finishPos < 5);
		// Its time alongside (column 2 of its row) runs out, then it drops back 200 a second.
		Phone.driveOnRoad(canvas, 10000, () -> first.alongsideTime >= Car.routeSections[4][2] || first.aiState == 4);
		// After its time alongside runs out, up to two more seconds are given for aiState to reach
		// 4.
		Phone.driveOnRoad(canvas, 2000, () -> first.aiState == 4);
		assertEquals(4, first.aiState);
		// The bound of at least 250 behind matches a drop-back of 200 a second over the seconds
		// just driven.
		assertTrue("behind " + first.distanceTo(player), first.distanceTo(player) <= -250);
		assertTrue("the next one ahead", carOnRow(3).distanceTo(player) > 4096);
	}

	@Test
	public void lanesAreFreeButThePlayersWhenBlocking() {
		Phone.quietRace();
		Car ai = RaceCanvas.aiCars[0];
		RaceCanvas.playerCar.xPos = 300;
		// With false the player does not block a lane. Three slots result at -300, the middle and
		// 300, and slot 2 stays free.
		ai.updateSlots(false);
		assertEquals(3, Car.slotCount);
		assertEquals(-300, Car.slotPositions[0]);
		assertEquals(300, Car.slotPositions[2]);
		assertEquals(2, ai.nearestFreeSlot(2));

		// With true the player's lane, slot 2 at x 300, is marked taken, so the search from 2
		// moves to slot 1.
		ai.updateSlots(true);
		assertFalse("the player's lane", Car.slotFree[2]);
		assertEquals(1, ai.nearestFreeSlot(2));
		// Ties go to the higher lane.
		Car.slotFree[1] = false;
		Car.slotFree[2] = true;
		assertEquals(2, ai.nearestFreeSlot(1));
	}

	@Test
	public void spawningBringsTheRowAheadAndRecyclesTheFartherCar() {
		Phone.quietRace();
		Car player = RaceCanvas.playerCar;
		Car first = RaceCanvas.aiCars[0];
		Car second = RaceCanvas.aiCars[1];
		// With finishPos 5 the row ahead is row 4, which the first car already holds, so the
		// second car stays inactive.
		first.spawnRacer();
		assertFalse("its row is taken", second.active);

		RaceCanvas.finishPos = 4;
		// At place 4 the new car takes row 3, eight segments (8192) ahead, at speedTable[3] * 180
		// / 256, about 70 % of that entry.
		first.spawnRacer();
		assertTrue(second.active);
		assertEquals(3, second.routeRow);
		assertEquals(8192, second.distanceTo(player));
		assertEquals(player.speedTable[3] * 180 >> 8, second.speed);

		// Both racing: the one farther from the player gives up its row.
		RaceCanvas.finishPos = 3;
		// At place 3 the car farther from the player gives up its row: the second car moves to row
		// 2, -2 is written into column 6 of row 3, and the first car stays on row 4.
		first.spawnRacer();
		assertEquals(2, second.routeRow);
		assertEquals(-2, Car.routeSections[3][6]);
		assertEquals(4, first.routeRow);
	}

	@Test
	public void distancesWrapAroundTheLap() {
		Phone.quietRace();
		Car player = RaceCanvas.playerCar;
		Car ai = RaceCanvas.aiCars[0];
		// The player is at segmentTotal - 2 and the opponent at segment 1, so the count
		// segmentTotal - 2, segmentTotal - 1, 0, 1 is 3 segments, or 3072 ahead across the lap
		// line. The reverse call gives -3072.
		player.placeOnTrack(RaceCanvas.segmentTotal - 2, 0, 0);
		ai.placeOnTrack(1, 0, 0);
		assertEquals(3072, ai.distanceTo(player));
		assertEquals(-3072, player.distanceTo(ai));
		assertEquals(3072, ai.progressDiff(ai, player));
	}
}
