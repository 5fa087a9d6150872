/**
 * Holds constant integer tables, mostly one row per level or stage, that other classes read by
 * index. Nothing computes them, so a level's behaviour changes only by editing its row.
 * MemoryGameScreen reads levelTable and columnsPerLevel with its selected level, and those two
 * tables must stay in step because the screen divides a level's tile count by its column count.
 * Since final fixes only the array references, every reader shares the same element storage, and
 * writing an element changes it for all of them.
 */
public interface LevelData {
	/**
	 * Lists each of 0 to 14 exactly once. It has as many entries as gridSizes, mazePathLengths,
	 * ladderLevels, scaleLevels, ballCounts, heightMargins and fallRates, which all have 15 rows.
	 */
	public static final int font1Glyphs[] = { 14, 5, 6, 7, 8, 9, 10, 11, 12, 13, 0, 1, 2, 3, 4 };
	/**
	 * Same order as font1Glyphs with 15 appended, so it covers 0 to 15 once each.
	 */
	public static final int font0Glyphs[] = { 14, 5, 6, 7, 8, 9, 10, 11, 12, 13, 0, 1, 2, 3, 4, 15 };
	public static final int gridSizes[][] = { { 3, 3 }, { 4, 4 }, { 4, 4 }, { 5, 5 }, { 5, 5 }, { 6, 6 }, { 6, 6 }, { 7, 7 }, { 7, 7 }, { 8, 8 }, { 7, 7 }, { 7, 7 }, { 8, 8 }, { 8, 8 }, { 8, 8 } };
	public static final int mazePathLengths[] = { 7, 10, 12, 18, 19, 25, 27, 32, 34, 43, 34, 40, 40, 43, 47 };
	public static final int stackLevels[][] = { { 3, 3, 3, 5, 7 }, { 3, 3, 3, 6, 9 }, { 3, 3, 3, 7, 10 }, { 4, 3, 3, 9, 12 }, { 4, 3, 3, 12, 15 }, { 4, 3, 3, 15, 20 }, { 4, 3, 3, 18, 22 }, { 5, 3, 3, 20, 25 }, { 5, 3, 3, 25, 30 }, { 5, 3, 3, 27, 35 } };
	public static final int ladderLevels[][] = { { 1, 0, 2 }, { 2, 0, 3 }, { 3, 1, 3 }, { 4, 2, 3 }, { 5, 2, 3 }, { 6, 3, 3 }, { 7, 3, 4 }, { 8, 3, 4 }, { 8, 4, 5 }, { 9, 4, 5 }, { 10, 4, 5 }, { 10, 4, 6 }, { 11, 5, 6 }, { 12, 4, 7 }, { 13, 3, 7 } };
	public static final int scaleLevels[][] = { { 1, 2, 2 }, { 1, 2, 2 }, { 1, 2, 3 }, { 1, 2, 3 }, { 1, 2, 4 }, { 2, 2, 2 }, { 2, 2, 2 }, { 2, 2, 3 }, { 2, 2, 3 }, { 2, 2, 4 }, { 2, 3, 3 }, { 3, 4, 3 }, { 3, 4, 3 }, { 3, 4, 3 }, { 4, 5, 3 } };
	public static final int shiftSteps[] = { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 };
	public static final boolean rotateFlags[] = { true, true, true, true, true, true, true, true, true, true };
	public static final int operandRanges[][] = { { 0, 3 }, { 1, 4 }, { 2, 5 }, { 2, 6 }, { 3, 7 }, { 4, 8 }, { 4, 9 }, { 4, 10 }, { 5, 12 }, { 6, 14 } };
	public static final int hardOperandRanges[][] = { { 5, 15 }, { 5, 20 }, { 5, 25 }, { 5, 30 }, { 5, 30 }, { 7, 20 }, { 9, 20 }, { 5, 35 }, { 5, 50 }, { 5, 70 } };
	/**
	 * Each of the ten rows sums to 100, for example 30 + 60 + 10 + 0, and so does every row of
	 * reelOperatorWeights; keep that total when editing a row.
	 */
	public static final int quizOperatorWeights[][] = { { 100, 0, 0, 0 }, { 80, 20, 0, 0 }, { 50, 50, 0, 0 }, { 30, 60, 10, 0 }, { 20, 40, 40, 0 }, { 20, 30, 50, 0 }, { 20, 20, 40, 20 }, { 20, 20, 40, 20 }, { 20, 20, 40, 20 }, { 20, 20, 40, 20 } };
	public static final int lockLevels[][] = { { 75, 3, 5, 4, 0, 1, 5, 1, 1, 1, 1 }, { 75, 5, 15, 0, 0, 1, 9, 1, 1, 1, 1 }, { 75, 7, 18, 3, 0, 1, 9, 1, 7, 1, 1 }, { 100, 9, 20, 5, 2, 1, 9, 1, 9, 2, 2 }, { 125, 12, 29, 4, 3, 1, 9, 1, 9, 2, 2 } };
	/**
	 * One row per level, read as {first value, last value, picks}. loadLevel lays out every
	 * integer from first to last inclusive as a tile and sets the target to the sum of picks of
	 * them. Level 0 gives tiles 1 to 4 with 2 picks, and level 7 gives 25 tiles with 5 picks. The
	 * tile count must not exceed the screen's 25 tile sprites, and picks must not exceed its 6
	 * answer-slot sprites.
	 */
	public static final int levelTable[][] = { { 1, 4, 2 }, { 1, 6, 3 }, { 1, 9, 3 }, { 1, 12, 3 }, { 1, 16, 4 }, { 1, 20, 4 }, { 1, 25, 4 }, { 1, 25, 5 } };
	/**
	 * Grid width per level, read alongside levelTable. Each tile count should divide evenly, as 12
	 * tiles over 4 columns make 3 rows, because the cursor wraps at tiles / columns rows and
	 * cannot reach a partial last row.
	 */
	public static final int columnsPerLevel[] = { 2, 3, 3, 4, 4, 4, 5, 5 };
	public static final int reelLevels[][] = { { 0, 5, 3, 1, 2, 1, 3 }, { 2, 9, 5, 2, 3, 2, 3 }, { 5, 12, 5, 2, 3, 3, 5 }, { 10, 15, 5, 2, 3, 4, 5 }, { 10, 15, 7, 3, 4, 5, 6 }, { 15, 25, 7, 3, 4, 6, 5 }, { 15, 25, 9, 4, 5, 6, 5 } };
	public static final int reelOperatorWeights[][] = { { 100, 0, 0, 0 }, { 50, 50, 0, 0 }, { 34, 33, 33, 0 }, { 34, 33, 33, 0 }, { 34, 32, 17, 17 }, { 25, 25, 25, 25 }, { 15, 15, 35, 35 } };
	public static final int entityCounts[] = { 4, 5, 6, 7, 7 };
	public static final int moveCountRanges[][] = { { 1, 2 }, { 1, 3 }, { 1, 2 }, { 1, 3 }, { 1, 4 } };
	public static final int spawnCountRanges[][] = { { 2, 3 }, { 3, 4 }, { 5, 6 }, { 6, 7 }, { 7, 8 } };
	public static final int spawnDelayRanges[][] = { { 1000, 1250 }, { 1000, 1250 }, { 1000, 1250 }, { 1000, 1250 }, { 1000, 1250 } };
	public static final int exitDelayRanges[][] = { { 1500, 1750 }, { 1250, 1500 }, { 1000, 1250 }, { 750, 850 }, { 600, 700 } };
	public static final int itemCounts[][] = { { 1, 2 }, { 2, 3 }, { 3, 4 }, { 4, 5 }, { 4, 5 }, { 5, 6 }, { 5, 6 }, { 6, 7 }, { 6, 7 }, { 6, 7 }, { 7, 9 }, { 8, 9 } };
	public static final int targetCounts[][] = { { 1, 2 }, { 1, 2 }, { 1, 2 }, { 1, 2 }, { 1, 2 }, { 2, 3 }, { 2, 3 }, { 2, 3 }, { 2, 4 }, { 2, 4 }, { 3, 5 }, { 3, 5 } };
	public static final int pauseRanges[][] = { { 10, 10 }, { 10, 10 }, { 10, 10 }, { 17, 17 }, { 17, 17 }, { 20, 20 }, { 20, 20 }, { 20, 20 }, { 20, 20 }, { 20, 20 }, { 20, 20 }, { 20, 20 } };
	public static final int itemSpacings[][] = { { 15, 150 }, { 15, 150 }, { 15, 150 }, { 20, 200 }, { 20, 200 }, { 20, 200 }, { 20, 200 }, { 20, 200 }, { 22, 225 }, { 22, 225 }, { 25, 250 }, { 25, 250 } };
	/**
	 * Twelve consecutive values from 14 to 25; itemCounts, targetCounts, pauseRanges and itemSpacings
	 * also have 12 rows.
	 */
	public static final int itemSpeeds[] = { 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25 };
	public static final int cardCounts[] = { 4, 6, 6, 8, 8, 12, 12, 12 };
	public static final int idleLimits[] = { 20, 30, 20, 40, 30, 80, 120, 100 };
	public static final int layoutModes[][] = { { 0, 30 }, { 1, 30 }, { 2, 30 }, { 0, 30 }, { 0, 20 }, { 1, 20 }, { 2, 20 }, { 0, 20 }, { 0, 10 }, { 1, 10 }, { 2, 10 }, { 0, 10 }, { 0, 10 }, { 0, 10 }, { 1, 10 }, { 2, 10 } };
	/**
	 * All 24 ordered triples of distinct values from 0 to 3, grouped by their first element.
	 */
	public static final int permutations[][] = { { 0, 1, 2 }, { 0, 2, 1 }, { 0, 1, 3 }, { 0, 3, 1 }, { 0, 2, 3 }, { 0, 3, 2 }, { 1, 0, 2 }, { 1, 2, 0 }, { 1, 0, 3 }, { 1, 3, 0 }, { 1, 2, 3 }, { 1, 3, 2 }, { 2, 0, 1 }, { 2, 1, 0 }, { 2, 0, 3 }, { 2, 3, 0 }, { 2, 1, 3 }, { 2, 3, 1 }, { 3, 0, 1 }, { 3, 1, 0 }, { 3, 0, 2 }, { 3, 2, 0 }, { 3, 1, 2 }, { 3, 2, 1 } };
	public static final int ballCounts[] = { 3, 4, 5, 6, 6, 7, 7, 8, 8, 9, 9, 9, 9, 9, 9 };
	public static final int heightMargins[] = { 5, 5, 5, 4, 4, 4, 3, 3, 3, 2, 2, 2, 1, 1, 1 };
	public static final int fallRates[] = { 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18 };
	/**
	 * Has 20 rows, like orbitSpeeds. Both tables never decrease down the rows, and in each pair the
	 * first value is below the second.
	 */
	public static final int orbitCounts[][] = { { 2, 3 }, { 3, 4 }, { 4, 5 }, { 4, 6 }, { 4, 6 }, { 4, 7 }, { 4, 7 }, { 4, 7 }, { 5, 7 }, { 5, 7 }, { 5, 7 }, { 5, 8 }, { 5, 8 }, { 6, 9 }, { 6, 9 }, { 6, 9 }, { 6, 9 }, { 7, 9 }, { 7, 9 }, { 7, 9 } };
	public static final int orbitSpeeds[][] = { { 5, 10 }, { 5, 10 }, { 5, 10 }, { 5, 10 }, { 5, 10 }, { 10, 15 }, { 10, 15 }, { 10, 15 }, { 10, 15 }, { 10, 15 }, { 15, 20 }, { 15, 20 }, { 15, 20 }, { 15, 20 }, { 15, 20 }, { 20, 25 }, { 20, 25 }, { 20, 25 }, { 25, 30 }, { 25, 30 } };
	public static final int cupLevels[][] = { { 3, 1, 25 }, { 3, 2, 35 }, { 3, 3, 40 }, { 4, 3, 40 }, { 4, 4, 40 }, { 4, 5, 45 }, { 4, 5, 50 }, { 5, 5, 55 }, { 5, 6, 65 }, { 5, 6, 70 } };
	/**
	 * Twenty-one rows of four pairs. From row 1 on, each pair is two consecutive integers and
	 * starts two above the previous pair; row 0's pairs repeat a single value.
	 */
	public static final int groupSizeRanges[][][] = { { { 1, 1 }, { 2, 2 }, { 3, 3 }, { 4, 4 } }, { { 1, 2 }, { 3, 4 }, { 5, 6 }, { 7, 8 } }, { { 2, 3 }, { 4, 5 }, { 6, 7 }, { 8, 9 } }, { { 3, 4 }, { 5, 6 }, { 7, 8 }, { 9, 10 } }, { { 4, 5 }, { 6, 7 }, { 8, 9 }, { 10, 11 } }, { { 4, 5 }, { 6, 7 }, { 8, 9 }, { 10, 11 } }, { { 5, 6 }, { 7, 8 }, { 9, 10 }, { 11, 12 } }, { { 5, 6 }, { 7, 8 }, { 9, 10 }, { 11, 12 } }, { { 6, 7 }, { 8, 9 }, { 10, 11 }, { 12, 13 } }, { { 7, 8 }, { 9, 10 }, { 11, 12 }, { 13, 14 } }, { { 8, 9 }, { 10, 11 }, { 12, 13 }, { 14, 15 } }, { { 9, 10 }, { 11, 12 }, { 13, 14 }, { 15, 16 } }, { { 10, 11 }, { 12, 13 }, { 14, 15 }, { 16, 17 } }, { { 11, 12 }, { 13, 14 }, { 15, 16 }, { 17, 18 } }, { { 12, 13 }, { 14, 15 }, { 16, 17 }, { 18, 19 } }, { { 13, 14 }, { 15, 16 }, { 17, 18 }, { 19, 20 } }, { { 14, 15 }, { 16, 17 }, { 18, 19 }, { 20, 21 } }, { { 15, 16 }, { 17, 18 }, { 19, 20 }, { 21, 22 } }, { { 16, 17 }, { 18, 19 }, { 20, 21 }, { 22, 23 } }, { { 17, 18 }, { 19, 20 }, { 21, 22 }, { 23, 24 } }, { { 18, 19 }, { 20, 21 }, { 22, 23 }, { 24, 25 } } };
}
