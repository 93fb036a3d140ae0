/*
 * Loads tone resources into static Sound objects and plays them through two slots, an effect slot
 * and a music slot. Each slot remembers the one sound it is playing, so a new request stops the
 * previous sound first. The sounds stay null until loadAll has run. If any load fails, or any play
 * call throws, soundAvailable is cleared, and from then on every play and stop call does nothing.
 * Click sounds go to the music slot and are skipped while an effect is playing.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.midlet.MIDlet;

public class SoundManager
{
	private static boolean enabled 		= true;

	private static boolean musicPlaying = false;
	private static Sound musicSound 	= null;

	private static boolean effectPlaying = false;
	private static Sound effectSound 	= null;

	private static boolean stopped 		= false;

	private static Sound ferrariSound;
	private static Sound menuSound;
	private static Sound lights1Sound;
	private static Sound lights2Sound;
	private static Sound klikSound;
	private static Sound klik2Sound;
	private static Sound klik3Sound;
	private static Sound lapmarkSound;
	private static Sound endSound;
	private static Sound newLevelSound;
	private static Sound collisionSound;

	private static int currentId;

	private static boolean soundAvailable = true;

	/**
	 * Scratch buffer that every loadSound call reads into; loadAll releases it once all sounds
	 * have loaded.
	 */
	private static byte fileBuffer[] = new byte[1000];

	private static boolean muted = false;


	public static Sound loadSound(MIDlet midlet, String fileName) throws IOException
	{
		DataInputStream dis;

		// read the file into memory
		Class midletClass = midlet.getClass();

		dis = new DataInputStream( midletClass.getResourceAsStream(fileName) );
		// One read call is made, and its returned count sizes the copy. An empty resource makes
		// read return -1, so the array allocation throws, and loadAll catches that.
		int sz = dis.read(fileBuffer);
		byte[] ba = new byte[sz];
		System.arraycopy(fileBuffer, 0, ba, 0, ba.length);

		Sound s = new Sound(ba, Sound.FORMAT_TONE);

		dis.close();

		return s;
	}

	public static void loadAll(MIDlet midlet)
	{
		try
		{
			ferrariSound   = loadSound(midlet, "/ferrari.ott");
			menuSound      = loadSound(midlet, "/menu.ott");
			lights1Sound   = loadSound(midlet, "/lights1.ott");
			lights2Sound   = loadSound(midlet, "/lights2.ott");
			klikSound   	= loadSound(midlet, "/klik.ott");
			klik2Sound   	= loadSound(midlet, "/klik2.ott");
			klik3Sound   	= loadSound(midlet, "/klik3.ott");
			endSound   		= loadSound(midlet, "/end.ott");
			newLevelSound   = loadSound(midlet, "/newlevel.ott");
			lapmarkSound   	= loadSound(midlet, "/lapmark.ott");
			collisionSound   	= loadSound(midlet, "/collision.ott");

			// This line is reached only when all eleven loads succeed. After it, loadSound can no
			// longer be called, because fileBuffer is null.
			fileBuffer = null;   // deallocate array
		}
		catch(Exception e)
		{
			// A single failed load disables sound for the whole run, including any sounds that did
			// load.
			soundAvailable = false;
			e.printStackTrace();
		}

		musicPlaying = false;
		stopped = false;

		currentId = -1;
	}

	public static void setEnabled(boolean value)
	{
		// Both slots are stopped before the flag changes, because stopEffect and stopMusic do
		// nothing while enabled is false.
		stopEffect();
		stopMusic();
		setLevel(0);
		enabled = value;
	}

	public static void setLevel(int level)
	{
	}

	public static void setActive(boolean flag)
	{
	}


	private static void playEffect(Sound sound, boolean loop, int volume)
	{
		try
		{
			if (enabled)
			{
				if (soundAvailable)
				{
					if (effectPlaying)
					{
						effectSound.stop();
						effectPlaying = false;
					}

					// A looping effect is played 100 times, while looping music passes 0 instead.
					if (loop)
						sound.play(100);
					else
						sound.play(1);

					effectPlaying = true;
					effectSound = sound;
				}
			}
		}
		catch(Exception e)
		{
			// Any exception from stop or play turns all sound off for good.
			soundAvailable = false;
		}
	}

	public static void playEngine()
	{
		playEffect(ferrariSound, true, 100);
	}

	public static void playMenu()
	{
		playEffect(menuSound, true, 50);
	}

	public static void stopEffect()
	{
		if (enabled)
		{
			if (soundAvailable)
			{
				if (effectPlaying)
				{
					effectSound.stop();
					effectSound = null;
					effectPlaying = false;
				}
			}
		}
	}

	public static void halt()
	{
		stopEffect();
	}



	private static void playMusic(Sound sound, boolean loop)
	{
		try
		{
			if (enabled)
			{
				if (soundAvailable)
				{
					if (musicPlaying)
					{
						musicSound.stop();
						musicPlaying = false;
					}

					if (loop)
						sound.play(0);
					else
						sound.play(1);

					musicPlaying = true;
					musicSound = sound;
				}
			}
		}
		catch(Exception e)
		{
			soundAvailable = false;
		}
	}

	public static void playLights1()
	{
		playMusic(lights1Sound, false);
	}

	public static void playLights2()
	{
		playMusic(lights2Sound, false);
	}


	public static void playKlik()
	{
		// Clicks are dropped while an engine or menu effect is running. Otherwise they take the
		// music slot and stop any music already playing there.
		if (!effectPlaying)
			playMusic(klikSound, false);
	}

	public static void playKlik2()
	{
		if (!effectPlaying)
			playMusic(klik2Sound, false);
	}

	public static void playKlik3()
	{
		if (!effectPlaying)
			playMusic(klik3Sound, false);
	}

	public static void playCollision()
	{
		playMusic(collisionSound, false);
	}

	public static void playLapmark()
	{
		playMusic(lapmarkSound, false);
	}

	public static void playEnd()
	{
		playMusic(endSound, false);
	}

	public static void playNewLevel()
	{
		playMusic(newLevelSound, false);
	}


	public static void stopMusic()
	{
		if (enabled)
		{
			if (soundAvailable)
			{
				if (musicPlaying)
				{
					musicSound.stop();
					musicSound = null;
					musicPlaying = false;
				}
			}
		}
	}

}
