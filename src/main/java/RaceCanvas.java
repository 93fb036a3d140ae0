/*
 * Runs the game's frame loop and state machine on a full-screen MIDP canvas: menu, start lights,
 * race, race over and score table. A thread started in showNotify calls tick, repaints and sleeps
 * out the rest of each 66 ms frame until hideNotify clears the thread field. tick counts the start
 * sequence or calls drive, which turns the held-key flags into a speed, steps the RaceTrack,
 * tracks collisions, place and laps, and hands the finished time to RaceMIDlet. Key presses set
 * those flags and, in the menu and scores states, move the selection. paint draws the track,
 * rivals and car in a 128 by 128 view, then the menu, scores or HUD over it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class RaceCanvas extends Canvas implements Runnable
{
	/**
	 * Values of the state field, on which tick, key and paint each branch; OVER has no branch in
	 * tick or key, so the canvas only paints the HUD until RaceMIDlet calls showScores.
	 */
	static final int MENU 	= 0;
	static final int START 	= 1;
	static final int RACE 	= 2;
	static final int OVER 	= 3;
	static final int SCORES = 4;

	/**
	 * Also turns frame counts into race time, e.g. 100 race frames give 6600 ms.
	 */
	static final int FRAME_MS 	= 66;
	/**
	 * drive ends the race when track.lap reaches this; the lap sound plays only for laps above 0.
	 */
	static final int LAPS 		= 3;

	// the car's speed is the dt of RaceTrack.step
	private static final int MAX_SPEED 	= 8000;
	/**
	 * Per-frame speed changes: held up reaches MAX_SPEED from rest in 54 frames (8000 / 150,
	 * rounded up), braking stops from the top in 20, coasting in 200.
	 */
	private static final int ACCEL 		= 150;
	private static final int BRAKE 		= 400;
	private static final int COAST 		= 40;
	/**
	 * Passed to track.reduceSpeed, positive for left and negative for right.
	 */
	private static final int STEER 		= 100;

	// start: level banner, then red lights, then green
	private static final int LIGHTS_RED 	= 30;
	/**
	 * Frame counts in the START state: red lights at 30, green and the race at 60; paintHud also
	 * shows green lights for the first 30 race frames.
	 */
	private static final int LIGHTS_GREEN 	= 60;

	// the rivals' grid places, lanes and accelerations
	private static final int[] GRID 	= { 24000, 16000, 8000 };
	private static final int[] LANES 	= { 500, -500, 500 };
	private static final int[] ACCELS 	= { 900, 850, 800 };

	/**
	 * Order matters: choose acts on the index, and paint relabels index 2 with the sound state.
	 */
	private static final String[] MENU_ITEMS = { "Race", "Scores", "Sound", "Exit" };
	/**
	 * Its length is the number of levels the game cycles through and score rows the scores screen
	 * flips between.
	 */
	private static final String[] LEVEL_NAMES = { "DAY", "NIGHT" };

	private RaceMIDlet midlet;
	private RaceTrack track;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	/**
	 * Written from the UI thread by showNotify and hideNotify and read by the loop in run; once it
	 * no longer names the running thread, that loop ends after its current frame.
	 */
	private volatile Thread thread = null;

	int state = MENU;
	private int selected = 0;
	private boolean soundOn = true;
	/**
	 * Score row shown on the scores screen.
	 */
	private int scoreLevel = 0;

	private int level = 0;
	/**
	 * Set by finishRace on a win; startRace consumes it to show the level banner.
	 */
	private boolean newLevel = false;

	/**
	 * Held-key flags set by key and read once a frame by drive.
	 */
	private boolean up, down, left, right;

	private int count;
	/**
	 * Passed to track.step each frame; drive keeps it within 0 to MAX_SPEED.
	 */
	private int speed;
	/**
	 * Last track.lap seen; drive compares the two to catch a lap change.
	 */
	int lap;
	/**
	 * Race place, 1 for the lead, recomputed every frame by drive.
	 */
	private int position;
	int raceFrames;
	/**
	 * Each rival's checkRacerCross result from the previous frame, so a collision counts only on
	 * the frame it begins.
	 */
	private int[] lastCross = new int[GRID.length];

	private int[] point = new int[3];
	/**
	 * Set by paintBox and read by paintLine, so a box must be painted before its lines.
	 */
	private int boxTop;


	public RaceCanvas(RaceMIDlet midlet, RaceTrack track)
	{
		this.midlet = midlet;
		this.track = track;
		setFullScreenMode(true);
		// Places the car and rivals so the menu has a scene to paint over.
		setupRace();
	}

	protected void showNotify()
	{
		// Each showing starts a new loop; an older thread stops because the field no longer names
		// it.
		thread = new Thread(this);
		thread.start();
	}

	protected void hideNotify()
	{
		// Does not wait for the thread; the loop finishes its current frame first.
		thread = null;
	}

	public void run()
	{
		while (thread == Thread.currentThread())
		{
			long start = System.currentTimeMillis();

			tick();
			repaint();
			// Waits for paint to finish, so the frame time measured below includes painting.
			serviceRepaints();

			// A 20 ms frame sleeps 46 ms; an 80 ms frame still sleeps 1 ms so the thread yields.
			long wait = FRAME_MS - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(wait > 0 ? wait : 1);
			}
			catch(InterruptedException e)
			{
			}
		}
	}

	void showMenu()
	{
		state = MENU;
		SoundManager.playMenu();
	}

	void showScores(int row)
	{
		scoreLevel = row;
		state = SCORES;
	}

	// the car before the line, the rivals on the grid ahead of it
	private void setupRace()
	{
		// Mode follows the level and selects day or night drawing.
		track.mode = level;
		track.setPosition(0, 0);
		track.resetCamera();
		// Racer slots must exist before setRacer fills them.
		track.allocRacers(GRID.length);

		for (int i = 0; i < GRID.length; ++i)
		{
			track.setRacer(i, GRID[i], LANES[i], 0, ACCELS[i], 0, 0);
			lastCross[i] = 0;
		}

		track.gear = 1;
		track.braking = 0;
		speed = 0;
		// Starts from the track's own lap value so that only a real change counts.
		lap = track.lap;
		// Last place until the first drive call computes the place.
		position = GRID.length + 1;
		raceFrames = 0;
		up = down = left = right = false;
	}

	private void startRace()
	{
		setupRace();
		SoundManager.stopEffect();

		// Count 29 makes the first tick reach LIGHTS_RED, so red lights show at once without the
		// banner.
		count = LIGHTS_RED - 1;
		if (newLevel)
		{
			SoundManager.playNewLevel();
			// From 0 the banner shows for 30 frames before the red lights.
			count = 0;
			newLevel = false;
		}

		state = START;
	}

	void tick()
	{
		if (state == START)
		{
			++count;

			if (count == LIGHTS_RED)
				SoundManager.playLights1();

			if (count == LIGHTS_GREEN)
			{
				SoundManager.playLights2();
				SoundManager.playEngine();
				state = RACE;
			}
		}
		else if (state == RACE)
		{
			drive();
		}
	}

	private void drive()
	{
		++raceFrames;

		// Up wins over down, and left and right held together cancel out.
		track.braking = down ? 1 : 0;

		if (up)
			speed += ACCEL;
		else if (down)
			speed -= BRAKE;
		else
			speed -= COAST;

		if (left)
			track.reduceSpeed(STEER);

		if (right)
			track.reduceSpeed(-STEER);

		// Clamped after the steering calls, once the per-frame change is applied.
		if (speed < 0)
			speed = 0;

		if (speed > MAX_SPEED)
			speed = MAX_SPEED;

		// Gears 1 to 5: speed 0 gives 1 and 8000 gives 1 + 40000 / 8001 = 5; the + 1 keeps the top
		// speed from reaching gear 6.
		track.gear = 1 + speed * 5 / (MAX_SPEED + 1);
		track.step(speed);
		track.advance();

		// off the road the grass slows the car
		int hint = track.getSteerHint();
		if ((hint == 2) || (hint == -2))
			speed -= speed / 16;

		// One plus each rival with a positive gap.
		position = 1;

		for (int i = 0; i < GRID.length; ++i)
		{
			int cross = track.checkRacerCross(i);

			if ((cross == 1) && (lastCross[i] != 1))
			{
				SoundManager.playCollision();
				// E.g. 8000 becomes 4000, once for each new contact.
				speed /= 2;
			}

			lastCross[i] = cross;

			if (track.getRacerGap(i) > 0)
				++position;
		}

		if (track.lap != lap)
		{
			lap = track.lap;

			// This check comes after the lap update so finishRace sees the final lap.
			if (lap >= LAPS)
			{
				finishRace();
			}
			else if (lap > 0)
			{
				SoundManager.playLapmark();
			}
		}
	}

	private void finishRace()
	{
		SoundManager.stopEffect();
		SoundManager.playEnd();
		state = OVER;

		// Kept before level moves on, so the time is stored under the level just raced.
		int raceLevel = level;

		// a win takes the next race to the next level
		if (position == 1)
		{
			// Wraps from the last level back to the first.
			level = (level + 1) % LEVEL_NAMES.length;
			newLevel = true;
		}

		midlet.raceOver(raceLevel, raceFrames * FRAME_MS);
	}

	protected void keyPressed(int keyCode)
	{
		key(getGameAction(keyCode), true);
	}

	protected void keyReleased(int keyCode)
	{
		key(getGameAction(keyCode), false);
	}

	private void key(int action, boolean pressed)
	{
		// Flags follow the keys in every state; releases stop here.
		if (action == UP)
			up = pressed;
		else if (action == DOWN)
			down = pressed;
		else if (action == LEFT)
			left = pressed;
		else if (action == RIGHT)
			right = pressed;

		if (!pressed)
			return;

		if (state == MENU)
		{
			if ((action == UP) || (action == DOWN))
			{
				// Adding length - 1 steps up, with wrap: up from 0 gives 3, and down from 3 gives
				// 0.
				selected = (selected + (action == UP ? MENU_ITEMS.length - 1 : 1)) % MENU_ITEMS.length;
				SoundManager.playKlik();
			}
			else if (action == FIRE)
			{
				SoundManager.playKlik2();
				choose();
			}
		}
		else if (state == SCORES)
		{
			if ((action == LEFT) || (action == RIGHT))
			{
				// Both directions step forward, which flips the row with two levels.
				scoreLevel = (scoreLevel + 1) % LEVEL_NAMES.length;
				SoundManager.playKlik();
			}
			else if (action == FIRE)
			{
				SoundManager.playKlik3();
				showMenu();
			}
		}
	}

	private void choose()
	{
		if (selected == 0)
		{
			startRace();
		}
		else if (selected == 1)
		{
			// Opens on the row for the level the next race will use.
			showScores(level);
		}
		else if (selected == 2)
		{
			soundOn = !soundOn;
			SoundManager.setEnabled(soundOn);

			if (soundOn)
				SoundManager.playMenu();
		}
		else
		{
			midlet.exit();
		}
	}

	static String formatTime(int ms)
	{
		// Gives m:ss.t, e.g. 65432 ms gives "1:05.4"; minutes are not padded.
		int seconds = ms / 1000 % 60;
		return (ms / 60000) + (seconds < 10 ? ":0" : ":") + seconds + "." + (ms / 100 % 10);
	}

	protected void paint(Graphics g)
	{
		int w = getWidth();
		int h = getHeight();

		// Clears any translation left in g, so the next translate is absolute.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, w, h);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, w, h);

		// the view is 128 x 128 with the origin at its centre
		g.translate(w / 2, h / 2);

		// Background first, then the track and finish box over it.
		track.drawBackground(g);
		track.renderTrack(g);
		track.drawFinishBox(g);

		// renderTrack leaves its clip at the horizon
		g.setClip(-64, -64, 128, 128);

		for (int i = 0; i < GRID.length; ++i)
			track.drawRacer(g, track.getRacerPos(i) - ((track.lap * track.getSegmentCount()) << 16), LANES[i]);

		// the player's car: there is no art, a plain red body on black wheels
		track.computeCarPoint(point);
		g.setColor(0, 0, 0);
		// Black wheel bar 28 wide, then a red body 22 wide drawn over its top.
		g.fillRect(point[0] - 14, point[1] - 5, 28, 5);
		g.setColor(200, 0, 0);
		g.fillRect(point[0] - 11, point[1] - 9, 22, 7);

		g.setFont(font);

		if (state == MENU)
		{
			paintBox(g, MENU_ITEMS.length);

			for (int i = 0; i < MENU_ITEMS.length; ++i)
			{
				String item = MENU_ITEMS[i];
				if (i == 2)
					item = soundOn ? "Sound on" : "Sound off";

				paintLine(g, i, (i == selected ? "> " : "") + item);
			}
		}
		else if (state == SCORES)
		{
			int slots = midlet.scores.getSlots();
			// One line more than the slots, for the level header.
			paintBox(g, slots + 1);
			paintLine(g, 0, "< " + LEVEL_NAMES[scoreLevel] + " >");

			for (int i = 0; i < slots; ++i)
				paintLine(g, i + 1, (i + 1) + " " + midlet.scores.getName(scoreLevel, i) + " " + formatTime(midlet.scores.getScore(scoreLevel, i)));
		}
		else
		{
			// The HUD covers START, RACE and OVER.
			paintHud(g);
		}
	}

	private void paintHud(Graphics g)
	{
		g.setColor(0, 0, 0);
		g.fillRect(-64, -64, 128, font.getHeight());
		g.setColor(255, 255, 255);
		// Lap is shown one up, and -1 before the line is first crossed also shows as 1, e.g. "L1/3
		// P4 G1".
		g.drawString("L" + (lap < 0 ? 1 : lap + 1) + "/" + LAPS + " P" + position + " G" + track.gear, -62, -64, Graphics.TOP | Graphics.LEFT);
		g.drawString(formatTime(raceFrames * FRAME_MS), 62, -64, Graphics.TOP | Graphics.RIGHT);

		if ((state == START) && (count < LIGHTS_RED))
		{
			paintBox(g, 1);
			paintLine(g, 0, "LEVEL " + (level + 1) + " " + LEVEL_NAMES[level]);
		}
		else if ((state == START) || ((state == RACE) && (raceFrames < LIGHTS_RED)))
		{
			if (state == START)
				g.setColor(255, 0, 0);
			else
				g.setColor(0, 255, 0);

			for (int i = -1; i <= 1; ++i)
				g.fillArc(i * 20 - 7, -40, 14, 14, 0, 360);
		}
	}

	private void paintBox(Graphics g, int lines)
	{
		// Centres the box vertically, e.g. 4 lines of a 12-pixel font give boxTop -24 and a box
		// from -28, 56 high.
		boxTop = -lines * font.getHeight() / 2;
		g.setColor(0, 0, 64);
		g.fillRect(-60, boxTop - 4, 120, lines * font.getHeight() + 8);
	}

	private void paintLine(Graphics g, int line, String text)
	{
		g.setColor(255, 255, 255);
		g.drawString(text, 0, boxTop + line * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
	}
}
