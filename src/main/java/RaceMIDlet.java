/*
 * Builds the game on first start and carries a finished race into the score table. startApp loads
 * the sounds, the score table, the track and eight scenery images, hands the track to a RaceCanvas
 * and shows its menu; a failing score table or image aborts with MIDletStateChangeException. When
 * the canvas reports a race, raceOver either asks for a name in a TextBox, whose OK command
 * stores, saves and shows the scores, or goes straight to the scores screen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RaceMIDlet extends MIDlet implements CommandListener
{
	private RaceCanvas canvas = null;

	// best race times, one row a level, lower is better
	ScoreTable scores;

	TextBox nameBox;
	Command okCommand = new Command("OK", Command.OK, 1);

	private int raceLevel;
	int raceTime;


	protected void startApp() throws MIDletStateChangeException
	{
		// startApp runs again after a pause; an existing canvas means setup is done.
		if (canvas != null)
			return;

		LightControl.turnOnLights();
		SoundManager.loadAll(this);

		try
		{
			// Store name, default name and score (300000 ms shows as 5:00.0), two rows for the two
			// levels, five slots, and false for lowest first.
			scores = new ScoreTable("racescores", "NOKIA", 300000, 2, 5, false);
		}
		catch(Exception e)
		{
			throw new MIDletStateChangeException(e.toString());
		}

		RaceTrack track = new RaceTrack();
		track.loadTrack("/track.txt");

		Image[] scenery = new Image[8];
		try
		{
			for (int i = 0; i < scenery.length; ++i)
				scenery[i] = Image.createImage("/scenery" + i + ".png");
		}
		catch(IOException e)
		{
			throw new MIDletStateChangeException(e.toString());
		}
		track.setScenery(scenery);
		track.buildSplines();

		canvas = new RaceCanvas(this, track);
		// Sets the menu state and music before the canvas is shown.
		canvas.showMenu();
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp()
	{
		SoundManager.halt();
	}

	protected void destroyApp(boolean unconditional)
	{
		SoundManager.halt();
	}

	void exit()
	{
		destroyApp(true);
		notifyDestroyed();
	}

	// a finished race: a time good enough for the table asks for the player's name
	void raceOver(int level, int time)
	{
		// Kept for commandAction, which stores them once the name is entered.
		raceLevel = level;
		raceTime = time;

		if (scores.qualifies(level, time))
		{
			nameBox = new TextBox("Time " + RaceCanvas.formatTime(time) + " - name", "", 8, TextField.ANY);
			nameBox.addCommand(okCommand);
			nameBox.setCommandListener(this);
			Display.getDisplay(this).setCurrent(nameBox);
		}
		else
		{
			canvas.showScores(level);
		}
	}

	public void commandAction(Command c, Displayable d)
	{
		// Only one command is added, so any command stores the entry.
		scores.insert(raceLevel, nameBox.getString(), raceTime);

		try
		{
			scores.save();
		}
		catch(Exception e)
		{
			// A failed save is only printed; the scores screen still shows the in-memory table.
			e.printStackTrace();
		}

		canvas.showScores(raceLevel);
		Display.getDisplay(this).setCurrent(canvas);
	}

}
