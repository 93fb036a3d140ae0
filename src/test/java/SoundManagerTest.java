/*
 * Checks SoundManager's playback by capturing what the Sound class prints for each group of calls.
 * A click while the engine loops starts nothing, and a one-shot plays once. After halt a click
 * still plays, and with sound disabled nothing starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class SoundManagerTest
{
	// what the sound stand-in prints while the calls run
	private String played(Runnable calls)
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Output goes to the buffer only while the calls run; finally restores it even if a call
		// throws.
		System.setOut(new PrintStream(buffer, true));

		try
		{
			calls.run();
		}
		finally
		{
			System.setOut(out);
		}

		return buffer.toString();
	}

	@Test
	public void loopsOneShotsAndMute()
	{
		// An empty MIDlet, enough for loadAll.
		MIDlet midlet = new MIDlet()
		{
			protected void startApp()
			{
			}

			protected void pauseApp()
			{
			}

			protected void destroyApp(boolean unconditional)
			{
			}
		};

		SoundManager.loadAll(midlet);

		// each placeholder ringtone has its own length: the engine 19 bytes, the lap mark 25, a click 12
		assertEquals("sound: 19 bytes started, loop 100\n", played(new Runnable()
		{
			public void run()
			{
				SoundManager.playEngine();
				SoundManager.playKlik();
			}
		}));

		assertEquals("sound: 25 bytes started, loop 1\n", played(new Runnable()
		{
			public void run()
			{
				SoundManager.playLapmark();
			}
		}));

		// halt may print stop lines first, so only the ending is checked.
		assertTrue(played(new Runnable()
		{
			public void run()
			{
				SoundManager.halt();
				SoundManager.playKlik();
			}
		}).endsWith("sound: 12 bytes started, loop 1\n"));

		assertEquals("", played(new Runnable()
		{
			public void run()
			{
				SoundManager.setEnabled(false);
				SoundManager.playEngine();
				SoundManager.playLapmark();
				SoundManager.playKlik();
			}
		}).replaceAll("sound: \\d+ bytes stopped\n", ""));
	}
}
