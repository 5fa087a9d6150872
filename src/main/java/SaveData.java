/*
 * Holds one player's profile, a rolling list of recent results and per-game best values, and
 * writes them together with GameState's saved-game fields and puzzle grid as one fixed sequence of
 * data stream fields. readFrom reads that exact sequence back into the arrays already allocated,
 * so writer and reader must change together and the array sizes must match the record. Results
 * come in through addRecent and updateBest. isSameDay compares the last update with today, and
 * isSnapshotCurrent compares the week stored by markSnapshot with WeekTable.currentWeek.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Save data.
 */
public final class SaveData
{
  public String name = "";

  public String birthDate = "";

  public int gender = 0;

  public int color = 0;

  public int background = 0;

  public long startTime = 0;

  /**
   * Set by addRecent and compared by isSameDay.
   */
  public long lastUpdateTime;

  public long snapshotWeek;

  public short[] recentValues;

  /**
   * Number of filled slots in recentValues, from 0 to 30.
   */
  public int recentCount;

  public short[] bestValues;

  public SaveData()
  {
    startTime = System.currentTimeMillis();
    recentValues = new short[30];
    // The loops in writeTo and readFrom run over these lengths, so resizing an array changes the
    // record layout, and an older record then reads out of step.
    bestValues = new short[20];
    // Also gives the shared board an empty 9 by 9 grid when there is none yet.
    if (null == GameState.puzzleData)
      GameState.puzzleData = new int[9 * 9];
  }

  public final void writeTo(DataOutputStream out) throws IOException
  {
    out.writeUTF(name);
    out.writeUTF(birthDate);
    out.writeInt(gender);
    out.writeInt(color);
    out.writeInt(background);
    out.writeLong(startTime);
    out.writeLong(lastUpdateTime);
    out.writeLong(snapshotWeek);
    out.writeInt(recentCount);

    for (short value, i = 0; i < recentValues.length; i++)
    {
      value = recentValues[i];
      out.writeShort(value);
    }

    for (short value, i = 0; i < bestValues.length; i++)
    {
      value = bestValues[i];
      out.writeShort(value);
    }

    // The GameState fields follow the profile; the puzzle grid's current length decides how many
    // ints are written.
    out.writeBoolean(GameState.hasSavedGame);
    out.writeInt(GameState.levelIndex);
    out.writeInt(GameState.gameMode);
    out.writeBoolean(GameState.placeMode);
    out.writeLong(GameState.elapsedMillis);

    for (int i = 0; i < GameState.puzzleData.length; i++)
      out.writeInt(GameState.puzzleData[i]);
  }

  public final void readFrom(DataInputStream in) throws IOException
  {
    name = in.readUTF();
    birthDate = in.readUTF();
    gender = in.readInt();
    color = in.readInt();
    background = in.readInt();
    startTime = in.readLong();
    lastUpdateTime = in.readLong();
    snapshotWeek = in.readLong();
    recentCount = in.readInt();

    for (int i = 0; i < recentValues.length; i++)
      recentValues[i] = in.readShort();

    for (int i = 0; i < bestValues.length; i++)
      bestValues[i] = in.readShort();

    GameState.hasSavedGame = in.readBoolean();
    GameState.levelIndex = in.readInt();
    GameState.gameMode = in.readInt();
    GameState.placeMode = in.readBoolean();
    GameState.elapsedMillis = in.readLong();

    // Assumes puzzleData already has the length it had when written; the constructor creates the
    // 81-cell grid only when there is none.
    for (int i = 0; i < GameState.puzzleData.length; i++)
      GameState.puzzleData[i] = in.readInt();
  }

  /**
   * Validate date string.
   * 
   * @param date
   *          date string
   * @return true if valid date
   */
  public static final boolean isValidDate(String date)
  {
    try
    {
      // Expects ddmmyyyy digits: "31121999" gives d 31, m 12, y 1999. A string shorter than 8
      // characters, or a part that does not parse, throws and returns false; characters past the
      // eighth are ignored, and each part is range-checked on its own.
      final int d = Integer.parseInt(date.substring(0, 2));
      final int m = Integer.parseInt(date.substring(2, 4));
      final int y = Integer.parseInt(date.substring(4, 8));
      if (d < 0 || 31 < d)
        return false;
      if (m < 0 || 12 < m)
        return false;
      if (y < 1800 || 2100 < y)
        return false;
    }
    catch (Exception e)
    {
      return false;
    }
    return true;
  }

  public final void addRecent(int sum)
  {
    // When the list is full, every value shifts one slot left and the oldest is dropped;
    // recentCount falls to 29, so the new value lands in the last slot and the count returns to
    // 30.
    if (30 <= recentCount)
    {
      for (int i = 1; i < recentValues.length; i++)
        recentValues[i - 1] = recentValues[i];
      recentCount = 29;
    }
    recentValues[recentCount] = (short) sum;
    recentCount++;

    lastUpdateTime = System.currentTimeMillis();
  }

  public final int lastRecent()
  {
    // Math.max keeps the index at 0 when nothing has been recorded yet, so slot 0 is returned.
    return recentValues[Math.max(0, recentCount - 1)];
  }

  /**
   * Best values form rows of five; category 1, game 3 is slot 8. Only raises a value, never lowers
   * it.
   */
  public final void updateBest(int sum, int category, int game)
  {
    // The (short) cast keeps only the low 16 bits of the larger value.
    bestValues[category * 5 + game] = (short) Math.max(sum, bestValues[category
      * 5 + game]);
  }

  public final void markSnapshot()
  {
    snapshotWeek = WeekTable.currentWeek();
  }

  public final boolean isSameDay()
  {
    // Both times become whole days since the epoch at 86,400,000 ms a day, so any two moments in
    // the same UTC day match.
    final int last = (int) (lastUpdateTime / (1000 * 60 * 60 * 24));
    final int today = (int) (System.currentTimeMillis() / (1000 * 60 * 60 * 24));
    if (today == last)
      return true;
    return false;
  }

  public final boolean isSnapshotCurrent()
  {
    final long week = WeekTable.currentWeek();
    if (week == snapshotWeek)
      return true;
    return false;
  }

}
