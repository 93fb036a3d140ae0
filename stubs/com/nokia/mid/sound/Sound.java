// Stand-in for the Nokia UI API's sound chip: there is no phone here,
// so a ringtone is a console line when it starts and when it stops.
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_TONE = 1;

	private int length;

	/**
	 * Type and bytes are ignored here; Nokia's class reads them as the tone to play.
	 */
	public Sound(byte[] data, int type)
	{
		length = data.length;
	}

	public void play(int loop)
	{
		System.out.println("sound: " + length + " bytes started, loop " + loop);
	}

	public void stop()
	{
		System.out.println("sound: " + length + " bytes stopped");
	}
}
