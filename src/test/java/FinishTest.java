/*
 * Checks that one lap ends the race, by driving the test-stepped race on the road until the car
 * crosses the start line. raceStage 1 means racing and 2 means finished. After the line the player
 * and the opponents must stop, and the final place must appear as extra white text in the middle
 * of the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class FinishTest {

	/**
	 * Counts pure white pixels in an 80 x 14 box, columns 24 to 103 and rows 40 to 53 of the
	 * centred 128 x 128 screen, which is where the final place is drawn.
	 */
	private static int whiteAroundTheMiddle(RaceCanvas canvas) {
		BufferedImage shot = Phone.screen(canvas);
		int left = (canvas.getWidth() - 128) / 2;
		int top = (canvas.getHeight() - 128) / 2;
		int white = 0;
		for (int x = left + 24; x < left + 104; x++) {
			for (int y = top + 40; y < top + 54; y++) {
				white += (shot.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
			}
		}
		return white;
	}

	@Test
	public void oneLapEndsTheRaceTheCarStopsAndTheFinalPlaceShows() {
		RaceCanvas canvas = Phone.quietRace();
		// The drive stops once the car is within the last two segments, so a screenshot can be
		// taken just before the line.
		Phone.driveOnRoad(canvas, 90000, () -> RaceCanvas.playerCar.trackIndex > RaceCanvas.segmentTotal - 3);
		assertEquals("still racing near the line", 1, RaceCanvas.raceStage);
		int racing = whiteAroundTheMiddle(canvas);
		Phone.driveOnRoad(canvas, 3000, () -> RaceCanvas.raceStage == 2);
		assertEquals(2, RaceCanvas.raceStage);
		assertTrue("just over the line", RaceCanvas.playerCar.trackIndex < 3);

		Phone.run(canvas, 2000);
		assertEquals("braked to a stop", 0, RaceCanvas.playerCar.speed);
		for (int i = 0; i < 2; i++) {
			Car car = RaceCanvas.aiCars[i];
			assertTrue("opponents match the player", !car.active || car.speed == 0 || car.getHealth() <= 0);
		}
		// The threshold of more than 30 white pixels above the racing count keeps the check from
		// passing on HUD or road pixels alone.
		assertTrue("the final place", whiteAroundTheMiddle(canvas) > racing + 30);
	}
}
