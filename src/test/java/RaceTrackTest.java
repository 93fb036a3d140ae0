/*
 * Tests RaceTrack on the shipped track in the headless emulator. The tests cover lap counting at
 * the finish line, the steering hint and the lateral limit when the car is pushed to each side,
 * and a rival counted as crossed at the car's position. Drawing must also stay inside the 128 by
 * 128 view and use different colours for day and night modes. Each test gets a freshly loaded
 * track with one racer slot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class RaceTrackTest
{
	private RaceTrack track;

	@BeforeClass
	public static void emulator()
	{
		// Image needs the emulator's device
		Headless.main(new String[] { "--usesystemclassloader", "RaceMIDlet" });
	}

	@Before
	public void load()
	{
		track = new RaceTrack();
		track.loadTrack("/track.txt");
		track.buildSplines();
		track.setPosition(0, 0);
		track.resetCamera();
		track.allocRacers(1);
	}

	private void drive(int dt)
	{
		// The same track calls, in the same order, as RaceCanvas.drive makes each frame.
		track.step(dt);
		track.advance();
		track.getSteerHint();
	}

	@Test
	public void lapsCountAtTheLine()
	{
		// One circuit in track position units.
		int circuit = track.getSegmentCount() << 16;
		// The car starts on the line at 0, so the lap is -1 until it is first crossed.
		assertEquals(-1, track.lap);

		int lap = track.lap;
		while (track.lap < 2)
		{
			drive(7000);

			if (track.lap != lap)
			{
				// Each change must be a step of exactly one.
				assertEquals(lap + 1, track.lap);
				lap = track.lap;

				// the lap changes as the line is crossed, a whole circuit after the last change
				int past = track.getAbsolutePosition() - lap * circuit;
				assertTrue("lap " + lap + " changed " + past + " past the line", past >= 0 && past < 10000);
			}
		}
	}

	@Test
	public void steerHintOnKerbOffRoadAndAtTheWall()
	{
		for (int side = -1; side <= 1; side += 2)
		{
			// A fresh track for each side, -1 and then 1.
			load();
			Set hints = new HashSet();

			for (int frame = 0; frame < 60; ++frame)
			{
				// +v pushes the car left, -v right
				track.reduceSpeed(-side * 300);
				drive(2000);
				hints.add(Integer.valueOf(track.getSteerHint()));
			}

			// 0, the side's sign and twice the sign must all appear while the car drifts to that
			// side.
			assertTrue(hints.contains(Integer.valueOf(0)));
			assertTrue(hints.contains(Integer.valueOf(side)));
			assertTrue(hints.contains(Integer.valueOf(2 * side)));

			// held at the wall: 25 times the width, 40 * 60 in the shipped track
			// (getLeftWidth interpolates with 65535, a shade under the width)
			assertEquals(side * 40 * 60 * 25, track.lateral, 25);
		}
	}

	@Test
	public void racerCross()
	{
		track.allocRacers(2);
		track.setRacer(0, track.getAbsolutePosition(), 0, 0, 0, 0, 0);
		track.setRacer(1, track.getAbsolutePosition() + 300000, 0, 0, 0, 0, 0);

		// Racer 0 sits at the car's position; racer 1, 300000 ahead, does not cross.
		assertEquals(1, track.checkRacerCross(0));
		assertEquals(0, track.checkRacerCross(1));
	}

	// remembers the colours set and fails on anything drawn outside the view
	static class RecordingGraphics extends Graphics
	{
		Set colours = new HashSet();
		int drawn = 0;
		private int cx, cy, cw, ch;

		/**
		 * Until this is called the clip is empty, so nothing drawn counts.
		 */
		public void setClip(int x, int y, int w, int h)
		{
			cx = x;
			cy = y;
			cw = w;
			ch = h;
		}

		public void setColor(int r, int g, int b)
		{
			// Packed as 0xRRGGBB, e.g. (255, 0, 0) becomes 0xff0000.
			colours.add(Integer.valueOf((r << 16) | (g << 8) | b));
		}

		public void fillRect(int x, int y, int w, int h)
		{
			int x0 = Math.max(x, cx);
			int y0 = Math.max(y, cy);
			int x1 = Math.min(x + w, cx + cw);
			int y1 = Math.min(y + h, cy + ch);

			// Only the part inside the clip is checked and counted; a fully clipped draw is
			// ignored.
			if ((x1 > x0) && (y1 > y0))
			{
				assertTrue("drawn at " + x0 + "," + y0 + " to " + x1 + "," + y1, x0 >= -64 && y0 >= -64 && x1 <= 64 && y1 <= 64);
				++drawn;
			}
		}

		public void drawImage(Image image, int x, int y, int anchor)
		{
			// Images are checked as rectangles at x, y, with the anchor ignored.
			fillRect(x, y, image.getWidth(), image.getHeight());
		}
	}

	private Set render(int mode) throws IOException
	{
		Image[] scenery = new Image[8];
		for (int i = 0; i < scenery.length; ++i)
			scenery[i] = Image.createImage("/scenery" + i + ".png");

		track.setScenery(scenery);
		track.mode = mode;

		RecordingGraphics g = new RecordingGraphics();
		for (int frame = 0; frame < 40; ++frame)
		{
			// 40 steps of 7000 move the view along the track.
			drive(7000);
			track.drawBackground(g);
			track.renderTrack(g);
		}

		assertTrue(g.drawn > 0);
		return g.colours;
	}

	@Test
	public void drawsInsideTheViewWithNightColours() throws IOException
	{
		Set day = render(0);
		// A fresh track, so the night pass starts where the day pass did.
		load();
		Set night = render(1);

		assertFalse(day.equals(night));
		assertTrue(day.contains(Integer.valueOf(0x66dddd)));
		assertTrue(night.contains(Integer.valueOf(0x13325b)));
	}
}
