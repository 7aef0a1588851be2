/*
 * Starts the real MIDlet in MicroEmulator and checks that its loop drives the car forward on
 * screen 16. A screenshot of the centred 128 x 128 screen must show sky, the red player car, grey
 * road and white HUD text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class RaceStartTest {

	@Test
	public void theMidletStartsTheRaceAndTheCarDrivesDownTheRoad() throws Exception {
		RaceCanvas canvas = Phone.start();
		int travelled = 0;
		// Polls every 50 ms for up to five seconds until the car is more than one segment (1024)
		// along the track.
		for (int wait = 0; wait < 100 && travelled <= 1000; wait++) {
			Thread.sleep(50);
			travelled = RaceCanvas.playerCar.trackIndex * 1024 + RaceCanvas.playerCar.trackOffset;
		}
		assertTrue("travelled " + travelled, travelled > 1000);
		assertEquals(16, RaceCanvas.screenId);

		// The 128 x 128 screen is centred on the phone's display.
		BufferedImage shot = Phone.screen(canvas);
		int left = (canvas.getWidth() - 128) / 2;
		int top = (canvas.getHeight() - 128) / 2;
		assertEquals("sky", 0x80C0FF, shot.getRGB(left + 64, top + 20) & 0xFFFFFF);
		assertEquals("the player's car, bottom centre", 0xD02020, shot.getRGB(left + 64, top + 94) & 0xFFFFFF);
		int road = shot.getRGB(left + 64, top + 106) & 0xFFFFFF;
		// The road under the car is one of two greys, since either may be drawn there.
		assertTrue("road under the car " + Integer.toHexString(road), road == 0x707070 || road == 0x686868);
		int hudText = 0;
		// Counts white pixels in the top-left 40 x 12 corner, where the speed text is drawn.
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 12; y++) {
				hudText += (shot.getRGB(left + x, top + y) & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
			}
		}
		assertTrue("the speed in the HUD", hudText > 10);
	}
}
