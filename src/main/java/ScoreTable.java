import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * Persists one table per store as a single record with id 1: byte rows, byte slots, boolean
 * descending, then for each row and slot a UTF name and an int score. Rows and slots must fit in a
 * signed byte (at most 127), or the saved header never matches and the table is rebuilt on every
 * open.
 */
public class ScoreTable
{
	private int 	rows, slots;
	private boolean descending;

	private String[][] names;
	private int[][] scores;

	private String storeName;

	public ScoreTable(String storeName, String defaultName, int defaultScore, int rows, int slots, boolean descending) throws Exception
	{
		this.storeName = storeName;

		// the header written by serialize() must carry the requested dimensions
		this.rows = rows;
		this.slots = slots;
		this.descending = descending;

		// initialize the store
		// a single record: dimensions and sort mode, followed by the high scores

		RecordStore rs = null;
		boolean create = false;
		byte[] data = null;
		DataInputStream dis = null;

		try
		{
			rs = RecordStore.openRecordStore(storeName, true);
		}
		catch(Exception e)
		{
			// possible if score archive already exists, but is broken
			// if broken archive exists, delete it and open a new one

			RecordStore.deleteRecordStore(storeName);
			rs = RecordStore.openRecordStore(storeName, true);
			create = true;
		}

		// when reaching this point, record store is open

		if (rs.getNumRecords() == 0)
			create = true;

		if (!create)
		{
			// verify validity of store contents
			// if valid, read and assign archive contents

			data = rs.getRecord(1);

			try
			{
				dis = new DataInputStream(new ByteArrayInputStream(data));
				byte savedRows = dis.readByte();
				byte savedColumns = dis.readByte();
				boolean savedOrder = dis.readBoolean();

				// Any difference in shape or sort mode throws away every saved score and falls
				// through to the default table.
				if ((savedRows != rows) || (savedColumns != slots) || (descending != savedOrder))
				{
					// different dimensions or sort mode, force archive recreation

					dis.close();
					dis = null;

					rs.closeRecordStore();
					RecordStore.deleteRecordStore(storeName);
					rs = RecordStore.openRecordStore(storeName, true);
					create = true;
				}
				else
				{
					// everything okay

					names = new String[rows][];
					scores = new int[rows][];

					for (int row = 0; row < rows; ++row)
					{
						names[row] = new String[slots];
						scores[row] = new int[slots];

						for (int column = 0; column < slots; ++column)
						{
							names[row][column] = dis.readUTF();
							scores[row][column] = dis.readInt();
						}
					}

					dis.close();
					dis = null;
				}
			}
			catch (Exception e)
			{
				// archive content corrupted, force creation

				rs.closeRecordStore();
				RecordStore.deleteRecordStore(storeName);
				rs = RecordStore.openRecordStore(storeName, true);

				create = true;
			}
			finally
			{
				if (dis != null)
					dis.close();

				dis = null;
			}
		}

		if ((rs.getNumRecords() == 0) || create)
		{
			// CREATE NEW ARCHIVE
			// (if first archive or cope with corrupt or invalid/not wanted archive)


			names = new String[rows][];
			scores = new int[rows][];

			for (int row = 0; row < rows; ++row)
			{
				names[row] = new String[slots];
				scores[row] = new int[slots];

				for (int slot = 0; slot < slots; ++slot)
				{
					names[row][slot] = defaultName;
					scores[row][slot] = defaultScore;
				}
			}

			// record filled with the default table
			data = serialize();

			// Record ids in a fresh store start at 1, which is the id save() and the constructor
			// read.
			rs.addRecord(data, 0, data.length);
		}

		rs.closeRecordStore();
	}


	public void save() throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore(storeName, true);

		byte[] data = serialize();

		// Record 1 exists only once the constructor has run for this store name.
		rs.setRecord(1, data, 0, data.length);

		rs.closeRecordStore();
	}

	/**
	 * The write order must match the read order in the constructor field for field.
	 */
	private byte[] serialize() throws IOException
	{
		ByteArrayOutputStream baos = null;
		byte[] data;

		try
		{
			baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeByte(rows);
			dos.writeByte(slots);
			dos.writeBoolean(descending);

			for (int row = 0; row < rows; ++row)
			{
				for (int column = 0; column < slots; ++column)
				{
					dos.writeUTF(names[row][column]);
					dos.writeInt(scores[row][column]);
				}
			}

			data = baos.toByteArray();
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			if (baos != null)
				baos.close();
		}

		return data;
	}

	public int getSlots()
	{
		return slots;
	}

	public boolean qualifies(int row, int score)
	{
		// The last slot holds the worst score kept, and a tie with it does not qualify.
		int min = scores[row][slots - 1];

		if (descending)
		{
			if (score > min)
				return true;
		}
		else
		{
			if (score < min)
				return true;
		}

		return false;
	}

	public String getName(int row, int slot)
	{
		return names[row][slot];
	}

	public int getScore(int row, int slot)
	{
		return scores[row][slot];
	}

	public void insert(int row, String name, int score)
	{
		// Keeps a null name out of the table, since serialize writes every name with writeUTF.
		if ((name == null) || (name.equals("")))
			name = " ";

		// walk up from the last slot while the new score beats the entry there
		int slot = slots - 1;

		// The walk stops at an equal score, so a new entry goes below the existing equal entries.
		if (descending)
		{
			while ((slot >= 0) && (score > scores[row][slot]))
				--slot;
		}
		else
		{
			while ((slot >= 0) && (score < scores[row][slot]))
				--slot;
		}

		// the new entry goes just below the first entry it does not beat
		++slot;

		// Shifting from the bottom up overwrites the last slot, so the worst entry is dropped.
		for (int c = slots - 2; c >= slot; --c)
		{
			names[row][c + 1] = names[row][c];
			scores[row][c + 1] = scores[row][c];
		}

		// A score that beats nothing leaves slot equal to slots and the row is unchanged. Example,
		// descending [90,50,50]: inserting 70 gives [90,70,50]; inserting 50 changes nothing.
		if (slot < slots)
		{
			names[row][slot] = name;
			scores[row][slot] = score;
		}
	}

}
