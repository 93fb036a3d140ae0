/*
 * Tests ScoreTable on the emulator's record store. A new store holds the default name and score,
 * and a store saved with other dimensions or a truncated record gives the defaults again. insert
 * keeps each row sorted and drops whatever falls off the end, and saved rows are read back by a
 * new table. Arguments are store name, default name, default score, rows, slots and a flag that
 * puts higher scores first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class ScoreTableTest
{
	@BeforeClass
	public static void emulator()
	{
		// an in-memory record store
		Headless.main(new String[] { "--usesystemclassloader", "RaceMIDlet" });
	}

	/**
	 * Joins a row into comma-ended strings, e.g. "C, ,B," and "100,200,300,".
	 */
	private static void assertRow(ScoreTable table, int row, String names, String scores)
	{
		String n = "";
		String s = "";

		for (int slot = 0; slot < table.getSlots(); ++slot)
		{
			n += table.getName(row, slot) + ",";
			s += table.getScore(row, slot) + ",";
		}

		assertEquals(names, n);
		assertEquals(scores, s);
	}

	@Test
	public void defaultsAndReplacedStores() throws Exception
	{
		ScoreTable table = new ScoreTable("defaults", "AAA", 500, 2, 3, false);
		assertRow(table, 1, "AAA,AAA,AAA,", "500,500,500,");
		table.insert(0, "BOB", 100);
		table.save();

		// other dimensions or sort mode: the defaults again
		table = new ScoreTable("defaults", "CCC", 700, 2, 4, false);
		assertRow(table, 0, "CCC,CCC,CCC,CCC,", "700,700,700,700,");

		// a header that fits, but nothing after it
		RecordStore rs = RecordStore.openRecordStore("broken", true);
		rs.addRecord(new byte[] { 2, 3, 0 }, 0, 3);
		rs.closeRecordStore();

		table = new ScoreTable("broken", "DDD", 900, 2, 3, false);
		assertRow(table, 0, "DDD,DDD,DDD,", "900,900,900,");
	}

	@Test
	public void insertKeepsOrderAndIsReadBack() throws Exception
	{
		ScoreTable times = new ScoreTable("times", "AAA", 500, 2, 3, false);
		times.insert(1, "B", 300);
		times.insert(1, "C", 100);
		// 400 arrives with the row full and is dropped; the empty name reads back as one space.
		times.insert(1, "", 200);
		times.insert(1, "E", 400);
		assertRow(times, 1, "C, ,B,", "100,200,300,");
		assertRow(times, 0, "AAA,AAA,AAA,", "500,500,500,");
		// Only a time strictly below the last slot's 300 qualifies.
		assertTrue(times.qualifies(1, 299));
		assertFalse(times.qualifies(1, 300));

		// Highest first: 1 misses the row, and 6 beats the last slot's 5 while an equal 5 does
		// not.
		ScoreTable points = new ScoreTable("points", "AAA", 0, 1, 3, true);
		points.insert(0, "B", 5);
		points.insert(0, "C", 9);
		points.insert(0, "D", 7);
		points.insert(0, "E", 1);
		assertRow(points, 0, "C,D,B,", "9,7,5,");
		assertTrue(points.qualifies(0, 6));
		assertFalse(points.qualifies(0, 5));

		times.save();
		// The same dimensions and order read the saved rows, whatever the defaults.
		assertRow(new ScoreTable("times", "X", 1, 2, 3, false), 1, "C, ,B,", "100,200,300,");
	}
}
