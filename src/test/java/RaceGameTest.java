/*
 * Runs the whole MIDlet in a headless emulator and drives its canvas by hand. One test holds up
 * through the start lights and three laps, then checks the race time handed to the MIDlet. The
 * other test submits a qualifying time through the name box, reads it back from the record store,
 * and returns to the menu. Both tests share one MIDlet and canvas.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class RaceGameTest
{
	private static RaceMIDlet midlet;
	private static RaceCanvas canvas;

	@BeforeClass
	public static void start() throws InterruptedException
	{
		Headless.main(new String[] { "--usesystemclassloader", "RaceMIDlet" });
		midlet = (RaceMIDlet) MIDletBridge.getCurrentMIDlet();

		// the display shows the canvas through the emulator's event queue
		for (int wait = 0; (wait < 50) && (Display.getDisplay(midlet).getCurrent() == null); ++wait)
			Thread.sleep(100);

		canvas = (RaceCanvas) Display.getDisplay(midlet).getCurrent();
	}

	@Before
	public void stopFrames() throws InterruptedException
	{
		// the test drives the frames itself, once the canvas is shown
		Thread.sleep(500);
		// Stops the frame loop; the sleep lets the loop finish its last frame.
		canvas.hideNotify();
		Thread.sleep(200);
	}

	private static void press(int action)
	{
		canvas.keyPressed(canvas.getKeyCode(action));
	}

	@Test
	public void raceWithUpHeld()
	{
		assertEquals(RaceCanvas.MENU, canvas.state);
		press(Canvas.FIRE);
		// Pressed after FIRE, because startRace clears the flags, and never released, so it stays
		// held for the whole race.
		press(Canvas.UP);
		assertEquals(RaceCanvas.START, canvas.state);

		while (canvas.state == RaceCanvas.START)
		{
			canvas.tick();
			// The start sequence counts no race frames.
			assertEquals(0, canvas.raceFrames);
		}

		int frames = 0;
		// The frame cap ends a race that never finishes, and the lap check then fails.
		while ((canvas.state == RaceCanvas.RACE) && (frames < 30000))
		{
			canvas.tick();
			++frames;
		}

		assertEquals(RaceCanvas.LAPS, canvas.lap);
		// Each RACE tick adds one frame, and finishRace reports raceFrames * FRAME_MS.
		assertEquals(frames * RaceCanvas.FRAME_MS, midlet.raceTime);
	}

	@Test
	public void qualifyingTimeIsEnteredAndKept() throws Exception
	{
		// 100000 beats the 300000 default, so the name box opens.
		midlet.raceOver(1, 100000);
		midlet.nameBox.setString("ANNA");
		midlet.commandAction(midlet.okCommand, midlet.nameBox);
		assertEquals(RaceCanvas.SCORES, canvas.state);

		// A new table on the same store reads the saved entry back.
		ScoreTable scores = new ScoreTable("racescores", "NOKIA", 300000, 2, 5, false);
		assertEquals("ANNA", scores.getName(1, 0));
		assertEquals(100000, scores.getScore(1, 0));

		press(Canvas.FIRE);
		assertEquals(RaceCanvas.MENU, canvas.state);
	}
}
