/*
 * Runs the menus, profile editor, training, daily, weekly, two-player and sudokuScene flows by
 * keeping one numeric state and routing every update and repaint through it. setState enters a
 * state once, building its menu, text screen or game scene and its soft keys. processState then
 * reads queued keys on each update and calls setState to move on, while paint draws whatever that
 * state shows. The choice fields keep the last row of each menu so that a return reopens it, and
 * score, roundCount, challengeCount, attemptCount and roundScores carry results across the stages
 * of a run. A mini-game is built by createScene when a countdown state is entered, started by
 * startRound when the in-game state follows, and freed by disposeScene when it ends, while two
 * linked devices exchange seed, game choice, live progress and final scores through the manager
 * held in bluetooth.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

/**
 * Singleton screen that drives the whole menu and game flow as a state machine. The current state
 * lives in currentState. setState enters a state and prepares its screen, processState handles input for
 * it on each update, and paint draws it. The in-game states 4000, 5003, 6005, 7005 and 8009 are
 * handled apart from all the others.
 */
public final class SpriteLoader extends GameScreen {
	/**
	 * Row chosen in the language list of state 4. selectSlot stores it plus one in
	 * GameScreen.languageIndex, which counts from 1.
	 */
	private int languageChoice = 0;
	/**
	 * Row of the profile list. setState(2000) and setState(2010) pass it as the start row and then
	 * zero it, and confirmSelection overwrites it on each update after that. saveProfile,
	 * deleteProfile and state 2009 act on whatever row it holds.
	 */
	private int listIndex = 0;
	/**
	 * Like most choice fields below, it keeps the row last picked in one menu. setState hands it
	 * back as the start row, and processState stores the new row, which then indexes that menu's
	 * table.
	 */
	private int profileMenuChoice = 0;
	private int dailyChoice = 0;
	/**
	 * Row of trainingCategories. In training it also serves as the category index 0 to 3 for
	 * createScene, gameNames, gameRules and getBestScores.
	 */
	private int categoryChoice = 0;
	private int mainMenuChoice = 0;
	private int extrasChoice = 0;
	private int sudokuChoice = 0;
	/**
	 * calculationChoice, logicChoice, perceptionChoice and concentrationChoice are shared by the
	 * training and two-player game lists. Each holds the game row for its category, and
	 * getCategoryChoice, getTwoPlayerChoice and setSlotValue pick among them by column 0 of a
	 * category row.
	 */
	private int calculationChoice = 0;
	private int logicChoice = 0;
	private int perceptionChoice = 0;
	private int concentrationChoice = 0;
	private int playMenuChoice = 0;
	private int bluetoothChoice = 0;
	/**
	 * Row picked in the device list of state 8015, passed on to connectToDevice.
	 */
	private int pickedItem = 0;
	private int trophyChoice = 0;
	/**
	 * Set to 29 on entering a countdown state and lowered by one per update until the round starts
	 * at zero.
	 */
	private int countdown = 0;
	private int weeklyChoice = 0;
	private int twoPlayerChoice = 0;
	/**
	 * Created lazily by getInstance.
	 */
	private static SpriteLoader instance;

	/**
	 * The running mini-game, set by createScene and cleared by disposeScene. It must exist
	 * whenever 5003, 6005, 7005 or 8009 run, since their handlers and paint call it directly.
	 */
	private static GameScreenBase currentScene = null;
	/**
	 * Index into the row ids from getOptionIds. The cursor keys wrap it at both ends, so it stays
	 * inside the current list.
	 */
	private int cursorIndex = 0;
	/**
	 * Daily stages built so far. buildDailyStage raises it, 6007 resets it, and a run ends once it
	 * reaches 4.
	 */
	private int roundCount = 0;
	/**
	 * The same count for the weekly challenge, raised by buildWeeklyRound and reset in 7001.
	 */
	private int challengeCount = 0;
	/**
	 * Number of times 8008 has been entered since the category menu 8018 last reset it. In the
	 * one-device mode a value of 1 means the first player's turn, and anything higher means the
	 * second player's turn.
	 */
	private int attemptCount = 0;

	/**
	 * The GameState game. suspendScene and resumeScene use it only when currentScene is null.
	 */
	private static GameState sudokuScene;

	/**
	 * In training this is the last round's score. In the daily and weekly runs it is the sum of
	 * every finished round, reset in 6007 and 7001.
	 */
	private int score;
	/**
	 * Slot 0 holds player one or the host, and slot 1 holds player two or the client. updateTotals
	 * and paintRankScreen compare them.
	 */
	private int[] roundScores = new int[2];
	/**
	 * Round wins of the two players, cleared when the play menu 19 or the Bluetooth menu 8002 is
	 * entered.
	 */
	private int[] roundWins = new int[2];
	/**
	 * Set by pollLink when the opponent's final score arrives, and cleared in 8008 so that each
	 * round waits for a fresh one.
	 */
	private boolean opponentScoreReceived;
	/**
	 * Last progress value sent. sendLiveScore sends only when the scene's progress differs from
	 * it, and 8008 resets it to 0.
	 */
	private int lastScore;
	/**
	 * Duration of the last training round, read by paintRecords as milliseconds.
	 */
	private long elapsedTime;
	/**
	 * Entry index into GameScreen.texts[7], which holds three strings per entry.
	 */
	private int quotationIndex = 0;
	private int pauseChoice = 0;
	/**
	 * Row of twoPlayerCategories. It also acts as the category index for createScene and
	 * startRound, and it is the value the host sends to the client.
	 */
	private int twoPlayerCategory = 0;

	/**
	 * Null until 8012 or 8013 builds a manager. It goes back to null when 8002 is entered or when
	 * starting the link fails.
	 */
	private BluetoothManager bluetooth;

	/**
	 * Seed for the next scene, handed over in createScene and again in startRound. The host's
	 * value travels to the client in the type 0 packet, so both sides build the same round.
	 */
	private int randomSeed;
	/**
	 * Next profile for checkDate to test. It is advanced past a match before control returns from
	 * state 22.
	 */
	private int birthdayIndex;
	/**
	 * True when the last training score beat the stored best, as set by recordLevelScore.
	 */
	private boolean newRecord;

	private SpriteLoader() {
	}

	/**
	 * Creates the single instance on first use, and each later call returns that same object.
	 */
	public static final SpriteLoader getInstance() {
		if (null == instance) {
			instance = new SpriteLoader();
		}
		return instance;
	}

	public final void start(GameCanvas canvas, int width, int height) {
		super.start(canvas, width, height);
		// checkDate scans profiles starting at birthdayIndex, so starting over moves the scan back to
		// the first profile.
		birthdayIndex = 0;
	}

	// Shows a greeting for every profile whose date (ddmm) is today, then continues to the sound prompt
	private void checkDate() {
		// The scan can be resumed. On a match it advances birthdayIndex and returns in state 22. State
		// 22 calls checkDate again on confirm, so each matching profile gets its own greeting, in
		// list order.
		while (birthdayIndex < profiles.size()) {
			// Every profile birthDate must hold at least four characters, otherwise substring throws.
			String date = getProfile(birthdayIndex).birthDate.substring(0, 4);
			Calendar calendar = Calendar.getInstance();
			// Calendar.DATE (5) gives the day and Calendar.MONTH (2) gives the zero-based month,
			// hence the plus one. Both pass through Layer.padNumber with width 2 and are joined
			// day first, and compareTo returns 0 only when the first four characters of birthDate
			// equal that string.
			if (0 == date.compareTo(new StringBuffer().append(Layer.padNumber(calendar.get(5), 2)).append(Layer.padNumber(calendar.get(2) + 1, 2)).toString())) {
				// setState(22) runs before birthdayIndex is raised, because state 22 reads
				// getProfile(birthdayIndex) for the name in the greeting.
				setState(22);
				birthdayIndex++;
				return;
			}

			birthdayIndex++;
		}
		// Once every profile is checked, a pending received message is shown first. State 7009
		// calls checkDate again on confirm, and with the scan finished and smsReceived cleared,
		// that second pass reaches state 5.
		if (smsReceived) {
			smsReceived = false;
			setState(7009);
			return;
		}
		// State 5 opens the sound prompt. recordPlay runs only on this final pass, once per
		// completed scan.
		setState(5);
		recordPlay();
	}

	/**
	 * Called once per update. The in-game states go straight to their handlers and return, so the
	 * key handling below, which lifts a pause on any key and drops input while loading, never
	 * applies to a running round.
	 */
	public final void processState() {
		if (isInGame()) {
			switch (currentState) {
			case 4000:
				handleSudoku();
				break;
			case 5003:
				handleRoundResult();
				break;
			case 6005:
				handleStageResult();
				break;
			case 7005:
				handleChallengeResult();
				break;
			case 8009:
				handleTwoPlayerRound();
				break;
			default:
				break;
			}
			return;
		}

		// Any queued key lifts a pause left over from suspendScene before the menu reads its
		// input.
		if (0 != getQueuedKeys()) {
			resumeScene();
		}

		// While a progress bar is up or the menu is not ready, queued keys are discarded so that
		// no press acts on a screen still being built.
		if (0 < loadProgress || false == menuReady) {
			clearKeys();
		}

		switch (currentState) {
		case 4:
			selectSlot();
			return;
		case 5:
			toggleMusic();
			return;
		case 6:
			updateScrollOffset();
			// With no profiles, the 270368 key starts creating one. State 2001 resets the editor
			// and moves on to 2002.
			if (consumeKey(270368)) {
				setState(2001);
				return;
			}
			break;
		case 7:
			updateScrollOffset();
			// Only the 270368 key leaves this text, and it leads to the main menu.
			queueTransition(8, -1);
			return;
		case 8: {
			// This must pick the table exactly as setState(8) does. mainMenuChoice is a row index
			// into the table shown there, and a different table would route through the wrong row.
			int[][] menu = LevelTables.mainMenu;
			if (null == GameScreen.portalUrl && null == GameScreen.communityUrl) {
				menu = LevelTables.mainMenuNoLinks;
			} else if (null == GameScreen.portalUrl) {
				menu = LevelTables.mainMenuNoPortal;
			} else if (null == GameScreen.communityUrl) {
				menu = LevelTables.mainMenuNoCommunity;
			}
			// From the main menu the 524288 key leads to state 21, whose 270368 key enters state
			// 1.
			mainMenuChoice = selectMenuRow(menu, 21);
			return;
		}
		case 10:
			updateScrollOffset();
			if (consumeKey(270368)) {
				// The 270368 key opens the link and the 524288 key skips it. Both return to the
				// main menu.
				openPlatformUrl(GameScreen.buildBaseUrl());
				setState(8);
				return;
			} else if (consumeKey(524288)) {
				setState(8);
				return;
			}
			break;
		case 11: {
			// Same table choice as setState(11), so extrasChoice indexes the table the user saw.
			int[][] pairs = LevelTables.extrasMenu;
			if (null == GameScreen.communityUrl) {
				pairs = LevelTables.extrasMenuNoCommunity;
			}
			extrasChoice = selectMenuRow(pairs, 19);
			return;
		}
		case 12:
			handleOptions();
			return;
		case 13:
			updateScrollOffset();
			queueTransition(-1, 8);
			return;
		case 18:
			updateScrollOffset();
			queueTransition(-1, 19);
			return;
		case 19:
			// The table must match setState(19), and both depend only on communityUrl.
			if (null != GameScreen.communityUrl) {
				playMenuChoice = selectMenuRow(LevelTables.playMenu, 8);
				return;
			} else {
				playMenuChoice = selectMenuRow(LevelTables.playMenuNoWeeklyCup, 8);
				return;
			}
		case 20:
			updateScrollOffset();
			if (consumeKey(270368)) {
				openPlatformUrl(GameScreen.portalUrl);
				setState(8);
				return;
			} else if (consumeKey(524288)) {
				setState(8);
				return;
			}
			break;
		case 21:
			updateScroll();
			if (consumeKey(270368)) {
				// State 1 stops the music and hands over to canvas phase 1.
				setState(1);
				return;
			} else if (consumeKey(524288)) {
				setState(8);
				return;
			}
			break;
		// State 22 shows one greeting and 7009 shows the received message. Confirming either
		// resumes checkDate, which shows the next greeting or finishes the start-up.
		case 22:
		case 7009:
			updateScrollOffset();
			if (consumeKey(270368)) {
				checkDate();
				return;
			}
			break;
		case 1000:
			updateScrollOffset();
			queueTransition(-1, 1001);
			return;
		case 1001:
			// The 270368 key shows the picked entry in state 1000, whose 524288 key returns here.
			quotationIndex = selectTableItem();
			if (consumeKey(270368)) {
				setState(1000);
				return;
			} else if (consumeKey(524288)) {
				setState(19);
				return;
			}
			break;
		case 2000:
			listIndex = confirmSelection();
			if (consumeKey(270368)) {
				// Choosing the new slot starts the editor, while an existing profile opens its
				// menu 2009.
				if (isNewSlot(listIndex)) {
					setState(2001);
					return;
				} else {
					setState(2009);
					return;
				}
			} else if (consumeKey(524288)) {
				setState(8);
				return;
			}
			break;
		// Profile editor chain: 2002 name, 2003 date, 2004 option, 2006 palette, 2008 background,
		// then saveProfile. Each step's 524288 key opens a text screen from 2012 to 2016 that
		// returns to the same step.
		case 2002: {
			String name = updateNameInput();
			// Moving on needs a name of at least one character, the same test setState(2002) uses
			// to show the left soft key.
			if (consumeKey(262144) && null != name && 0 < name.length()) {
				setState(2003);
				return;
			} else if (consumeKey(524288)) {
				setState(2012);
				return;
			}
			break;
		}
		case 2003: {
			String code = updateCodeInput();
			// The entered code must pass SaveData.isValidDate, the same test setState(2003) uses
			// for the soft key.
			if (consumeKey(262144) && SaveData.isValidDate(code)) {
				setState(2004);
				return;
			} else if (consumeKey(524288)) {
				setState(2013);
				return;
			}
			break;
		}
		case 2004:
			updateOptionCursor();
			if (consumeKey(270368)) {
				setState(2006);
				return;
			} else if (consumeKey(524288)) {
				setState(2014);
				return;
			}
			break;
		case 2005:
			deleteProfile();
			return;
		case 2006:
			updatePaletteCursor();
			if (consumeKey(270368)) {
				setState(2008);
				return;
			} else if (consumeKey(524288)) {
				setState(2015);
				return;
			}
			break;
		case 2008:
			updateBackgroundCursor();
			if (consumeKey(270368)) {
				saveProfile();
				return;
			} else if (consumeKey(524288)) {
				setState(2016);
				return;
			}
			break;
		case 2009:
			profileMenuChoice = selectMenuRow(LevelTables.profileMenu, 2000);
			return;
		case 2010:
			// Unlike 2000, this list has no way back. An existing row becomes the active profile
			// and the main menu opens, while the new slot starts the editor.
			listIndex = confirmSelection();
			if (consumeKey(270368)) {
				if (isNewSlot(listIndex)) {
					setState(2001);
					return;
				} else {
					startProfile(listIndex);
					setState(8);
					return;
				}
			}
			break;
		case 2012:
			updateScrollOffset();
			queueTransition(-1, 2002);
			return;
		case 2013:
			updateScrollOffset();
			queueTransition(-1, 2003);
			return;
		case 2014:
			updateScrollOffset();
			queueTransition(-1, 2004);
			return;
		case 2015:
			updateScrollOffset();
			queueTransition(-1, 2006);
			return;
		case 2016:
			updateScrollOffset();
			queueTransition(-1, 2008);
			return;
		case 4001:
			updateScrollOffset();
			if (consumeKey(270368)) {
				openPlatformUrl(GameScreen.buildBaseUrl());
				setState(8);
				return;
			} else if (consumeKey(524288)) {
				setState(11);
				return;
			}
			break;
		case 4002:
			updateScrollOffset();
			queueTransition(19, -1);
			return;
		case 4003:
			if (GameState.hasSavedGame) {
				// Table picked by hasSavedGame, as in setState(4003), so sudokuChoice indexes the
				// rows shown.
				sudokuChoice = selectMenuRow(LevelTables.sudokuMenuContinue, 11);
				return;
			} else {
				sudokuChoice = selectMenuRow(LevelTables.sudokuMenu, 11);
				return;
			}
		case 4004:
			updateScrollOffset();
			queueTransition(-1, 4003);
			return;
		case 5000:
			categoryChoice = selectMenuRow(LevelTables.trainingCategories, 19);
			return;
		// From the rules screen the 270368 key starts the countdown 5002. The 524288 key shows the
		// controls 5013, whose 270368 key also starts it.
		case 5001:
			updateScroll();
			if (consumeKey(270368)) {
				setState(5002);
				return;
			} else if (consumeKey(524288)) {
				setState(5013);
				return;
			}
			break;
		case 5002:
			// Counts down and starts the training round at zero. See tickDailyCountdown for the
			// pause handling.
			tickTrainingCountdown();
			return;
		case 5004:
			handleRankReady();
			return;
		case 5005:
			// The game list reads its row through selectScoreItem. Column 1 of that row is the
			// state entered next, and the 524288 key returns to the category menu.
			calculationChoice = selectGameRow(LevelTables.trainingCalculationGames, 5000);
			return;
		case 5006:
			logicChoice = selectGameRow(LevelTables.trainingLogicGames, 5000);
			return;
		case 5007:
			perceptionChoice = selectGameRow(LevelTables.trainingPerceptionGames, 5000);
			return;
		case 5008:
			concentrationChoice = selectGameRow(LevelTables.trainingConcentrationGames, 5000);
			return;
		case 5009:
			updateScrollOffset();
			// The 270368 key opens the category menu, and the 524288 key returns to the play menu.
			queueTransition(5000, 19);
			return;
		case 5013:
			updateScrollOffset();
			if (consumeKey(270368)) {
				setState(5002);
				return;
			}
			break;
		case 5014:
			updateScrollOffset();
			if (consumeKey(270368)) {
				// After the reward text the flow continues to the game list, as a result without a
				// new record does.
				routeAfterResult();
				return;
			}
			break;
		case 5015:
			updateScrollOffset();
			if (consumeKey(524288)) {
				setState(5000);
				return;
			}
			break;
		case 6000:
			// The finished-day table is used only when the profile is on the same day and paused
			// is false. Every other case gets dailyMenu, as in setState(6000).
			if (getCurrentProfile().isSameDay()) {
				if (paused) {
					dailyChoice = selectMenuRow(LevelTables.dailyMenu, 19);
					return;
				}

				dailyChoice = selectMenuRow(LevelTables.dailyMenuDone, 19);
				return;
			} else {
				dailyChoice = selectMenuRow(LevelTables.dailyMenu, 19);
				return;
			}
		case 6001:
			handleStartPress();
			return;
		case 6002:
			handleDailyResult();
			return;
		case 6003:
			updateScrollOffset();
			if (consumeKey(524288)) {
				setState(6000);
				return;
			}
			break;
		case 6004:
			tickDailyCountdown();
			return;
		case 6006:
			handleSummaryNext();
			return;
		// Daily run: 6007 clears roundCount and score, 6009 shows the rules of stage roundCount,
		// 6004 builds it and counts down, and 6005 plays it. handleStageResult then loops back to
		// 6009, or after the fourth stage goes on to 6002 result, 6001 stats, 6006 message and the
		// play menu.
		case 6007:
			updateScrollOffset();
			queueTransition(6009, 6000);
			return;
		case 6008:
			updateScrollOffset();
			queueTransition(-1, 6000);
			return;
		case 6009:
			updateScroll();
			// The 270368 key starts the countdown, and the 524288 key shows the controls 6010,
			// which also lead to the countdown.
			if (consumeKey(270368)) {
				setState(6004);
				return;
			} else if (consumeKey(524288)) {
				setState(6010);
				return;
			}
			break;
		case 6010:
			updateScrollOffset();
			if (consumeKey(270368)) {
				setState(6004);
				return;
			}
			break;
		case 7000:
			if (getCurrentProfile().isSnapshotCurrent()) {
				if (keyLocked) {
					weeklyChoice = selectMenuRow(LevelTables.weeklyMenu, 19);
					return;
				}

				weeklyChoice = selectMenuRow(LevelTables.weeklyMenuDone, 19);
				return;
			} else {
				weeklyChoice = selectMenuRow(LevelTables.weeklyMenu, 19);
				return;
			}
		// Weekly run: 7001 clears challengeCount and score, then 7010 rules, 7004 countdown, 7005
		// play. handleChallengeResult loops back to 7010 until the fourth round, then goes on to
		// 7006 and 7008.
		case 7001:
			updateScrollOffset();
			queueTransition(7010, 7000);
			return;
		case 7002:
			// Cursor movement is kept in trophyChoice, and only the 524288 key leaves, back to the
			// weekly menu.
			trophyChoice = selectRecordItem();
			queueTransition(-1, 7000);
			return;
		case 7003:
			updateScrollOffset();
			if (consumeKey(524288)) {
				setState(7000);
				return;
			}
			break;
		case 7004:
			tickWeeklyCountdown();
			return;
		case 7006:
			handleWeeklyResult();
			return;
		case 7007:
			updateScrollOffset();
			queueTransition(-1, 7000);
			return;
		case 7008:
			updateScrollOffset();
			if (consumeKey(270368)) {
				// The request URL carries the weekly score. "ex" gets WeekTable.currentValue(),
				// and "w" gets "f" for gender 0 and "m" otherwise.
				String url = GameScreen.buildRequestUrl(score);
				String fullUrl = new StringBuffer().append(url).append("&ex=").append(WeekTable.currentValue()).append("&w=").append(0 == getCurrentProfile().gender ? "f" : "m").toString();
				// With SMS support on, notifications are switched on before saveProgress, so the
				// saved settings include them.
				if (smsEnabled) {
					smsNotificationsOn = true;
					setPushRegistered(smsNotificationsOn);
				}

				saveProgress();
				openPlatformUrl(fullUrl);
				setState(8);
				return;
			} else if (consumeKey(524288)) {
				setState(7000);
				return;
			}
			break;
		case 7010:
			updateScroll();
			if (consumeKey(270368)) {
				setState(7004);
				return;
			} else if (consumeKey(524288)) {
				setState(7011);
				return;
			}
			break;
		case 7011:
			updateScrollOffset();
			if (consumeKey(270368)) {
				setState(7004);
				return;
			}
			break;
		case 8000:
			// Table chosen by bluetoothEnabled, as in setState(8000).
			if (bluetoothEnabled) {
				twoPlayerChoice = selectMenuRow(LevelTables.twoPlayerMenu, 19);
				return;
			} else {
				twoPlayerChoice = selectMenuRow(LevelTables.twoPlayerMenuNoBluetooth, 19);
				return;
			}
		case 8001:
			updateScrollOffset();
			if (consumeKey(270368)) {
				setState(8018);
				return;
			} else if (consumeKey(524288)) {
				setState(8000);
				return;
			}
			break;
		case 8002:
			// Bluetooth menu, whose 524288 key returns to the two-player menu.
			bluetoothChoice = selectMenuRow(LevelTables.bluetoothMenu, 8000);
			return;
		case 8003:
			updateScrollOffset();
			if (consumeKey(524288)) {
				setState(8000);
				return;
			}
			break;
		case 8004:
			// Two-player game lists, whose 524288 key returns to the category menu 8018.
			calculationChoice = selectGameRow(LevelTables.twoPlayerCalculationGames, 8018);
			return;
		case 8005:
			logicChoice = selectGameRow(LevelTables.twoPlayerLogicGames, 8018);
			return;
		case 8006:
			perceptionChoice = selectGameRow(LevelTables.twoPlayerPerceptionGames, 8018);
			return;
		case 8007:
			concentrationChoice = selectGameRow(LevelTables.twoPlayerConcentrationGames, 8018);
			return;
		case 8008:
			tickTwoPlayerCountdown();
			return;
		case 8009:
			handleTwoPlayerRound();
			return;
		// Text between the two turns of the one-device mode. Its 270368 key starts the second
		// turn's countdown.
		case 8010:
			updateScrollOffset();
			queueTransition(8008, -1);
			return;
		case 8011:
			handleTwoPlayerResult();
			return;
		case 8012:
			updateScrollOffset();
			// Back returns at once: entering 8002 stops the server and drops the manager.
			if (consumeKey(524288)) {
				setState(8002);
				return;
			}
			// The host stays here until a client connects, then shows 8016.
			if (bluetooth.isConnected()) {
				setState(8016);
				return;
			}
			break;
		case 8013:
			updateScrollOffset();
			if (consumeKey(524288)) {
				setState(8002);
				return;
			}
			// Nothing happens while deviceNames is null. An empty list leads to 8014. Otherwise a
			// completed inquiry (status zero) opens the device list in 8015, and any other status leads to
			// 8014.
			if (bluetooth.deviceNames != null) {
				if (bluetooth.deviceNames.length <= 0) {
					setState(8014);
					return;
				} else {
					switch (bluetooth.getInquiryStatus()) {
					case 0:
						setState(8015);
						return;
					default:
						setState(8014);
						return;
					}
				}
			}
			break;
		case 8014:
			updateScrollOffset();
			if (consumeKey(270368)) {
				setState(8002);
				return;
			}
			break;
		case 8015:
			pickedItem = selectMenuItem();
			if (consumeKey(270368)) {
				// A failed connection falls back to the Bluetooth menu, which also drops the
				// manager.
				if (bluetooth.connectToDevice(pickedItem)) {
					setState(8017);
					return;
				}

				setState(8002);
				return;
			} else if (consumeKey(524288)) {
				setState(8002);
				return;
			}
			break;
		case 8016:
			updateScrollOffset();
			if (consumeKey(270368)) {
				setState(8018);
				return;
			} else if (consumeKey(524288)) {
				setState(8002);
				return;
			}
			break;
		case 8017:
			updateScrollOffset();
			// Back returns at once: entering 8002 closes the link and drops the manager.
			if (consumeKey(524288)) {
				setState(8002);
				return;
			}
			if (bluetooth.isConnected()) {
				// The client waits here for the host's type 0 packet: one type byte and three
				// 4-byte values, 13 bytes in all.
				byte[] data = bluetooth.pollMessage();

				if (null != data && 0 < data.length) {
					switch (data[0]) {
					case 0:
						// The host sends the seed, the chosen game and its variant
						if (false == bluetooth.isServerMode() && 13 <= data.length) {
							// Values are read at offsets 1, 5 and 9. A packet whose category or
							// game row is not known is ignored, and the client keeps waiting.
							int seed = BluetoothManager.readInt(data, 1);
							int index = BluetoothManager.readInt(data, 5);
							int extra = BluetoothManager.readInt(data, 9);
							if (isKnownChallenge(index, extra)) {
								// The client takes over the host's seed, category and game row, so
								// its buildTwoPlayerScene in 8008 makes the same game.
								randomSeed = seed;
								twoPlayerCategory = index;
								setSlotValue(twoPlayerCategory, extra);
								setState(8008);
							}
						}
						break;
					default:
						break;
					}
				}
				return;
			}
			break;
		case 8018:
			// Column 1 of the two-player row is the state that row leads to. 8001 is the one-device
			// mode, whose back leads to 8000, while the linked mode goes back to 8016.
			if (LevelTables.twoPlayerMenu[twoPlayerChoice][1] == 8001) {
				twoPlayerCategory = selectMenuRow(LevelTables.twoPlayerCategories, 8000);
				return;
			}

			twoPlayerCategory = selectMenuRow(LevelTables.twoPlayerCategories, 8016);
			return;
		case 8019:
			updateScrollOffset();
			if (consumeKey(524288)) {
				setState(8002);
				return;
			}
			// Back returns at once, as entering 8002 drops the manager. The poll below moves the
			// state on, or to 8000 if the link has dropped.
			pollLink();
			// Once the opponent's final score is in, both roundScores slots are filled and the
			// result screen can compare them.
			if (opponentScoreReceived) {
				setState(8011);
			}
			break;
		case 9000:
			updateScrollOffset();
			if (consumeKey(270368)) {
				// Without demoUrl the 270368 key does nothing and the screen stays.
				if (null != GameScreen.demoUrl) {
					openPlatformUrl(GameScreen.demoUrl);
					setState(8);
					return;
				}
				break;
			} else if (consumeKey(524288)) {
				// Exiting stops the music first.
				pauseMusic();
				GameCanvas.exitApp();
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Polls one message from the link. Type 1 carries the opponent's live score for the running
	 * scene. Type 2 carries the opponent's final score and sets opponentScoreReceived. The server's own
	 * result lives in roundScores[0] and the client's in roundScores[1], so each side stores the
	 * received value in the other slot.
	 */
	private void pollLink() {
		// While linked, at most one message is handled per call.
		if (bluetooth.isConnected()) {
			byte[] data = bluetooth.pollMessage();
			if (null != data) {
				switch (data[0]) {
				case 1:
					if (null != currentScene) {
						currentScene.barValue = BluetoothManager.readInt(data, 1);
					}
					break;
				case 2:
					if (bluetooth.isServerMode()) {
						roundScores[1] = BluetoothManager.readInt(data, 1);
					} else {
						roundScores[0] = BluetoothManager.readInt(data, 1);
					}

					opponentScoreReceived = true;
					break;
				default:
					break;
				}
			}
			return;
		}
		// A lost link ends any running scene, lifts a pause and returns to the two-player menu.
		disposeScene();
		resumeScene();
		setState(8000);
	}

	/**
	 * Sends type 1 only while linked and only on a change. Since lastScore starts at 0, a progress
	 * of 0 sends nothing, a change to 3 sends 3 once, and a further 3 sends nothing.
	 */
	private void sendLiveScore() {
		if (bluetooth.isConnected() && null != currentScene && lastScore != currentScene.progress) {
			lastScore = currentScene.progress;
			bluetooth.sendInt((byte) 1, lastScore);
		}
	}

	/**
	 * Source of the device list shown in state 8015.
	 */
	private String[] getDeviceNames() {
		return bluetooth.deviceNames;
	}

	/**
	 * Accepts only an index inside twoPlayerCategories that is also one of the four categories 0 to 3,
	 * together with a choice that is a row of that category's table.
	 */
	private boolean isKnownChallenge(int index, int choice) {
		if (index < 0 || LevelTables.twoPlayerCategories.length <= index) {
			return false;
		}
		// The table is chosen by index, so any index above 3 leaves it null and the check fails.
		int[][] table = null;
		switch (index) {
		case 0:
			table = LevelTables.trainingCalculationGames;
			break;
		case 1:
			table = LevelTables.trainingLogicGames;
			break;
		case 2:
			table = LevelTables.trainingPerceptionGames;
			break;
		case 3:
			table = LevelTables.trainingConcentrationGames;
			break;
		default:
			break;
		}
		return null != table && 0 <= choice && choice < table.length;
	}

	/**
	 * The row under the cursor gives the next state from column 1 of the same table. The 270368
	 * key enters that state, and the 524288 key enters backState. The row is returned so the
	 * caller keeps it for the next visit.
	 */
	private int selectMenuRow(int[][] table, int backState) {
		int choice = selectMenuItem();
		queueTransition(table[choice][1], backState);
		return choice;
	}

	/**
	 * Same as selectMenuRow, but the row comes from the score list.
	 */
	private int selectGameRow(int[][] table, int backState) {
		int choice = selectScoreItem();
		queueTransition(table[choice][1], backState);
		return choice;
	}

	/**
	 * A value of -1 disables that side. The select side is tested first, so when both keys are
	 * queued only its key is consumed this update.
	 */
	private void queueTransition(int selectState, int backState) {
		if (-1 != selectState && consumeKey(270368)) {
			setState(selectState);
			return;
		} else if (-1 != backState && consumeKey(524288)) {
			setState(backState);
		}
	}

	/**
	 * These five states run a scene: processState sends them to their handlers, and paint draws
	 * the scene instead of a menu.
	 */
	private boolean isInGame() {
		if (5003 == currentState || 6005 == currentState || 7005 == currentState || 8009 == currentState || 4000 == currentState) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The intro backdrop goes behind menus and text screens. The rounds, countdowns, rules boxes
	 * and result screens listed here are drawn without it.
	 */
	private boolean hasIntroBackdrop() {
		if (false == isInGame() && 21 != currentState && 6001 != currentState && 6002 != currentState && 5004 != currentState && 7006 != currentState && 7010 != currentState && 7004 != currentState && 5001 != currentState
				&& 6009 != currentState && 5002 != currentState && 6004 != currentState && 8011 != currentState && 8008 != currentState) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * While loadProgress is above zero, only the background and the progress bar are drawn,
	 * without soft keys. Otherwise the soft keys are drawn last, on top of the screen.
	 */
	public final void paint(Graphics graphics) {
		drawBackground(graphics);
		if (0 < loadProgress) {
			drawProgressBar(graphics, screenHeight - 50, loadProgress, progressMax);
			return;
		}

		if (isInGame()) {
			switch (currentState) {
			case 4000:
				drawSudoku(graphics);
				break;
			case 5003:
			case 6005:
			case 7005:
			case 8009:
				currentScene.paint(graphics);
				// The pause menu is laid over the scene when the scene's own paused flag is set.
				if (currentScene.paused) {
					drawMenu(graphics, false);
				}
				break;
			default:
				break;
			}
		} else {
			if (hasIntroBackdrop() && loadProgress <= 0) {
				drawIntro(graphics);
			}
			switch (currentState) {
			case 4:
				drawMenuScreen(graphics);
				break;
			case 5:
			case 6:
			case 7:
			case 10:
			case 13:
			case 18:
			case 20:
			case 22:
			case 1000:
			case 2012:
			case 2013:
			case 2014:
			case 2015:
			case 2016:
			case 4001:
			case 4002:
			case 4004:
			case 5009:
			case 5013:
			case 5014:
			case 5015:
			case 6003:
			case 6006:
			case 6007:
			case 6008:
			case 6010:
			case 7001:
			case 7003:
			case 7007:
			case 7008:
			case 7009:
			case 7011:
			case 8001:
			case 8003:
			case 8010:
			case 8012:
			case 8013:
			case 8014:
			case 8016:
			case 8017:
			case 8019:
			case 9000:
				drawTextDialog(graphics);
				break;
			case 8:
			case 11:
			case 19:
			case 2009:
			case 4003:
			case 5000:
			case 6000:
			case 7000:
			case 8000:
			case 8002:
			case 8015:
			case 8018:
				drawMenuScreen(graphics);
				break;
			case 12:
				drawOptionsScreen(graphics);
				break;
			case 21:
			case 5001:
			case 6009:
			case 7010:
				drawMessageBox(graphics);
				break;
			case 1001:
				drawTable(graphics);
				break;
			case 2000:
			case 2010:
				drawList(graphics);
				break;
			case 2002:
				drawNameEntry(graphics);
				break;
			case 2003:
				drawCodeEntry(graphics);
				break;
			case 2004:
				drawOptionScreen(graphics);
				break;
			case 2005:
				drawTextScroll(graphics, listIndex);
				break;
			case 2006:
				drawPaletteScreen(graphics);
				break;
			case 2008:
				drawBackgroundScreen(graphics);
				break;
			case 5002:
			case 6004:
			case 7004:
			case 8008:
				paintCountdown(graphics);
				break;
			case 5004:
				paintRecords(graphics);
				break;
			case 5005:
			case 5006:
			case 5007:
			case 5008:
			case 8004:
			case 8005:
			case 8006:
			case 8007:
				drawScoreList(graphics);
				break;
			case 6001:
				paintStatsScreen(graphics);
				break;
			case 6002:
				paintRoundResult(graphics);
				break;
			case 7002:
				drawRecordTable(graphics);
				break;
			case 7006:
				paintSummary(graphics);
				break;
			case 8011:
				paintRankScreen(graphics);
				break;
			default:
				break;
			}
		}

		drawSoftKeys(graphics);
	}

	/**
	 * Pauses with the music stopped. A pause made here is lifted by resumeScene.
	 */
	public final void pauseGame() {
		suspendScene(false);
	}

	/**
	 * gamePaused is the paused flag, and a second call while paused does nothing. Only
	 * in-game states show the pause menu, and currentScene takes priority over sudokuScene.
	 * skipMusic leaves the music playing.
	 */
	public final void suspendScene(boolean skipMusic) {
		if (gamePaused) {
			return;
		}

		gamePaused = true;
		if (false == skipMusic) {
			pauseMusic();
		}

		if (isInGame()) {
			if (null != currentScene) {
				currentScene.pauseClock();
				setSoftKeys(262140, 262141);
				setMenuByKey(64, LevelTables.pauseMenu, 0);
				return;
			} else if (null != sudokuScene) {
				sudokuScene.pause();
				setSoftKeys(262140, 262141);
				setMenuByKey(64, LevelTables.pauseMenu, 0);
			}
		}
	}

	/**
	 * Undoes suspendScene. The early return keeps a second call from restarting the music, and the
	 * scene resumed is currentScene when present, otherwise sudokuScene.
	 */
	public final void resumeScene() {
		if (false == gamePaused) {
			return;
		}

		gamePaused = false;
		resumeMusic();
		if (isInGame()) {
			if (null != currentScene) {
				currentScene.resumeClock();
				return;
			} else if (null != sudokuScene) {
				sudokuScene.resume();
			}
		}
	}

	/**
	 * currentState is assigned before the switch so that nested setState calls, as in 2001 and 2011,
	 * leave the inner state in place. Every entry clears the highlight and both soft keys before
	 * the state sets its own.
	 */
	public final void setState(int state) {
		clearKeys();
		// Soft keys start blank, so states that set none, such as 0 and 1, show none.
		setSoftKeys(-1, -1);

		currentState = state;

		switch (state) {
		case 0:
			currentState = state;
			return;
		case 1:
			pauseMusic();
			// Stops the music and switches the canvas to phase 1. processState has no case for
			// state 1.
			canvas.setPhase(1);
			return;
		case 4:
			playTrack(-1);
			languageChoice = 0;
			// The language list starts on its first row.
			setMenuItems(null, GameScreen.languageNames, languageChoice);
			setSoftKeys(262140, -1);
			return;
		case 5:
			playTrack(-1);
			showMessageScreen();
			// Sound prompt built by showMessageScreen; toggleMusic reads the answer.
			beginTransition();
			return;
		case 6:
			playTrack(0);
			setSoftKeys(262140, -1);
			showTextPair(0, 196607);
			return;
		case 7:
			playTrack(0);
			// Entered after a new profile is saved, and makes the profile at listIndex the active
			// one.
			startProfile(listIndex);
			setSoftKeys(262140, -1);
			showTextPair(0, 196608);
			return;
		case 8: {
			playTrack(0);
			setSoftKeys(262140, 262142);
			// processState case 8 repeats this choice. The two must agree, because mainMenuChoice
			// is a row of this table.
			int[][] menu = LevelTables.mainMenu;
			if (null == GameScreen.portalUrl && null == GameScreen.communityUrl) {
				menu = LevelTables.mainMenuNoLinks;
			} else if (null == GameScreen.portalUrl) {
				menu = LevelTables.mainMenuNoPortal;
			} else if (null == GameScreen.communityUrl) {
				menu = LevelTables.mainMenuNoCommunity;
			}
			setMenuByKey(7, menu, mainMenuChoice);
			return;
		}
		case 10:
			playTrack(0);
			setSoftKeys(262140, 262141);
			startTextDialog(GameScreen.getText(10), GameScreen.infoUrl);
			return;
		case 11: {
			playTrack(0);
			setSoftKeys(262140, 262141);
			int[][] pairs = LevelTables.extrasMenu;
			if (null == GameScreen.communityUrl) {
				pairs = LevelTables.extrasMenuNoCommunity;
			}
			setMenuByKey(19, pairs, extrasChoice);
			return;
		}
		case 12:
			playTrack(0);
			setSoftKeys(262146, 262141);
			createOptionSprites();
			return;
		case 13: {
			playTrack(0);
			setSoftKeys(-1, 262141);
			// Layer.fillPlaceholder receives "Demo " or an empty string for the "<DEMO>" marker of
			// the first line of texts[5]. The later lines are appended after a "|", so lines A and
			// B become "A|B".
			String aboutText = Layer.fillPlaceholder(GameScreen.demoActive ? "Demo " : "", "<DEMO>", GameScreen.texts[5][0]);
			for (int i = 1; i < GameScreen.texts[5].length; i++) {
				aboutText = new StringBuffer().append(aboutText).append("|").append(GameScreen.texts[5][i]).toString();
			}
			// MIDlet-Version is the standard MIDP application attribute, and prefixVersion
			// combines it with the assembled text.
			String versionText = Layer.prefixVersion(GameCanvas.getMidlet().getAppProperty("MIDlet-Version"), aboutText);
			startTextDialog(GameScreen.getText(13), versionText);
			return;
		}
		case 18:
			playTrack(0);
			setSoftKeys(-1, 262141);
			showTextPair(0, 196608);
			return;
		case 19:
			// Both win counts restart whenever the play menu opens.
			roundWins[1] = roundWins[0] = 0;
			playTrack(0);
			setSoftKeys(262140, 262141);
			if (null != GameScreen.communityUrl) {
				setMenuByKey(8, LevelTables.playMenu, playMenuChoice);
				return;
			}

			setMenuByKey(8, LevelTables.playMenuNoWeeklyCup, playMenuChoice);
			return;
		case 20:
			playTrack(0);
			setSoftKeys(262140, 262141);
			startTextDialog(GameScreen.getText(11), GameScreen.moreUrl);
			return;
		case 21:
			playTrack(0);
			setSoftKeys(262144, 262145);
			// Message box whose 270368 key leads to state 1 and whose 524288 key goes back to the
			// main menu.
			startTextScrollDialog(GameScreen.getText(14), GameScreen.getText(196606));
			break;
		case 22: {
			setSoftKeys(262140, -1);
			String caption = GameScreen.getText(0);
			String message = GameScreen.getText(196609);
			// checkDate calls setState(22) before it raises birthdayIndex, so the index still
			// points at the profile this greeting is for.
			startTextDialog(caption, Layer.fillPlaceholder(getProfile(birthdayIndex).name, "<profile name>", message));
			return;
		}
		case 1000:
			playTrack(0);
			setSoftKeys(-1, 262141);
			// The title is the entry's first string, and the body is assembled by getEntryDetail.
			startTextDialog(getQuotationTitle(quotationIndex), getEntryDetail(quotationIndex));
			return;
		case 1001:
			playTrack(0);
			setSoftKeys(262140, 262141);
			setTableItems(GameScreen.getText(20), buildMenuRows(), quotationIndex);
			return;
		case 2000:
			playTrack(0);
			setSoftKeys(262140, 262141);
			setListItems(GameScreen.getText(9), getProfileNames(), getProfileScores(), listIndex);
			// The list has already taken listIndex as its start row. Zeroing it here leaves
			// confirmSelection to set it on the next update.
			listIndex = 0;
			return;
		case 2001:
			playTrack(0);
			resetNameEntry();
			// currentState ends as 2002, because the nested setState overwrites it.
			setState(2002);
			return;
		case 2002: {
			playTrack(0);
			String name = updateNameInput();
			// The left soft key appears only once the name is not empty, mirroring processState's
			// test.
			if (null != name && 0 < name.length()) {
				setSoftKeys(262140, 262153);
				return;
			}

			setSoftKeys(-1, 262153);
			return;
		}
		case 2003: {
			playTrack(0);
			if (SaveData.isValidDate(updateCodeInput())) {
				setSoftKeys(262140, 262153);
				return;
			}

			setSoftKeys(-1, 262153);
			return;
		}
		case 2004:
			playTrack(0);
			setSoftKeys(262140, 262153);
			return;
		case 2005:
			playTrack(0);
			setSoftKeys(262144, 262145);
			// Confirmation text for deleting a profile; deleteProfile handles the answer.
			startTextFromKeys();
			return;
		case 2006:
			playTrack(0);
			setSoftKeys(262140, 262153);
			return;
		case 2008:
			playTrack(0);
			setSoftKeys(262140, 262153);
			return;
		case 2009:
			playTrack(0);
			setSoftKeys(262140, 262141);
			// The profile menu is titled with the name of the profile at listIndex.
			setIndexedMenu(getProfile(listIndex).name, LevelTables.profileMenu, profileMenuChoice);
			return;
		case 2010:
			playTrack(0);
			setSoftKeys(262140, -1);
			setListItems(GameScreen.getText(9), getProfileNames(), getProfileScores(), listIndex);
			listIndex = 0;
			return;
		case 2011:
			playTrack(0);
			// Loads the fields of profile listIndex into the editor before the name step, so an
			// edit starts from the stored values.
			loadNameEntry(listIndex);
			setState(2002);
			return;
		case 2012:
			playTrack(0);
			setSoftKeys(-1, 262141);
			// Help text pairs for the five editor steps. Each returns to its step on the 524288
			// key.
			showTextPair(65535, 65555);
			return;
		case 2013:
			playTrack(0);
			setSoftKeys(-1, 262141);
			showTextPair(65536, 65556);
			return;
		case 2014:
			playTrack(0);
			setSoftKeys(-1, 262141);
			showTextPair(65537, 65557);
			return;
		case 2015:
			playTrack(0);
			setSoftKeys(-1, 262141);
			showTextPair(65538, 65558);
			return;
		case 2016:
			playTrack(0);
			setSoftKeys(-1, 262141);
			showTextPair(65539, 65559);
			return;
		case 4000: {
			playTrack(0);
			// Each requestRepaint call lets the progress bar show the new value while the scene is built
			// on this thread.
			loadProgress = 10;
			requestRepaint();
			sudokuScene = new GameState(this);
			loadProgress = 40;
			requestRepaint();
			int sudokuMode = sudokuChoice;
			// The value passed on is sudokuChoice plus one, unless hasSavedGame is set.
			if (false == GameState.hasSavedGame) {
				sudokuMode++;
			}
			sudokuScene.setupNewGame(screenWidth, screenHeight, sudokuMode, largeFont, smallFont);
			loadProgress = 100;
			requestRepaint();
			try {
				// Keeps the full bar visible for 100 ms before it is cleared. An interruption only
				// shortens the wait.
				Thread.sleep(100L);
			} catch (Exception ex) {
			}
			loadProgress = 0;
			return;
		}
		case 4001:
			playTrack(0);
			setSoftKeys(262140, 262141);
			showTextPair(59, 393251);
			return;
		case 4002:
			setSoftKeys(262140, -1);
			// Math.abs(random.nextInt() % 5) lies between 0 and 4, so one of five texts from
			// 196610 to 196614 is shown.
			showTextPair(58, Math.abs(random.nextInt() % 5) + 196610);
			return;
		case 4003:
			playTrack(0);
			setSoftKeys(262140, 262141);
			if (GameState.hasSavedGame) {
				setMenuByKey(58, LevelTables.sudokuMenuContinue, sudokuChoice);
				return;
			}

			setMenuByKey(58, LevelTables.sudokuMenu, sudokuChoice);
			return;
		case 4004:
			playTrack(0);
			setSoftKeys(-1, 262141);
			showTextPair(58, 393250);
			return;
		case 5000:
			playTrack(0);
			setSoftKeys(262140, 262141);
			setMenuByKey(15, LevelTables.trainingCategories, categoryChoice);
			return;
		case 5001:
			playTrack(0);
			setSoftKeys(262140, 262153);
			// Rules of the game picked in the current category's list.
			showTrainingRules();
			return;
		case 5002:
			playTrack(-1);
			setSoftKeys(-1, -1);
			startLevelSequence();
			countdown = 29;
			return;
		case 5003:
			setSoftKeys(-1, 262143);
			// Masking the clock to its low 28 bits gives a non-negative int, so Math.abs leaves it
			// unchanged.
			randomSeed = Math.abs((int) (0xfffffffL & System.currentTimeMillis()));
			// The scene was built when 5002 was entered. startRound picks the category's track,
			// reseeds the scene and prepares it.
			startRound(categoryChoice);
			return;
		case 5004:
			playTrack(0);
			setSoftKeys(262140, -1);
			// Stores the score and sets the meter for the result screen 5004.
			submitTrainingScore();
			return;
		case 5005:
			playTrack(0);
			setSoftKeys(262140, 262141);
			// Title key 22 and the category's best scores mark each game row. States 5006 to 5008
			// follow the same pattern with keys 23 to 25.
			buildStarList(22, LevelTables.trainingCalculationGames, getBestScores(categoryChoice), calculationChoice);
			return;
		case 5006:
			playTrack(0);
			setSoftKeys(262140, 262141);
			buildStarList(23, LevelTables.trainingLogicGames, getBestScores(categoryChoice), logicChoice);
			return;
		case 5007:
			playTrack(0);
			setSoftKeys(262140, 262141);
			buildStarList(24, LevelTables.trainingPerceptionGames, getBestScores(categoryChoice), perceptionChoice);
			return;
		case 5008:
			playTrack(0);
			setSoftKeys(262140, 262141);
			buildStarList(25, LevelTables.trainingConcentrationGames, getBestScores(categoryChoice), concentrationChoice);
			return;
		case 5009:
			playTrack(0);
			setSoftKeys(262140, 262141);
			showTextPair(15, 589815);
			return;
		case 5013:
			playTrack(0);
			setSoftKeys(262140, -1);
			showTrainingControls();
			return;
		case 5014: {
			playTrack(0);
			setSoftKeys(262140, -1);
			int rewardMessage = 0;
			// Reward text by score: 800 and above, 500 to 799, or 300 to 499, so 650 gives 524345.
			// handleRankReady enters 5014 only with at least 300, so the 0 case is not reached
			// from there.
			if (800 <= score) {
				rewardMessage = 524344;
			} else if (500 <= score) {
				rewardMessage = 524345;
			} else if (300 <= score) {
				rewardMessage = 524346;
			}
			showTextPair(15, rewardMessage);
			return;
		}
		case 5015:
			playTrack(0);
			setSoftKeys(-1, 262141);
			showTextPair(15, 589816);
			return;
		case 6000:
			playTrack(0);
			setSoftKeys(262140, 262141);
			if (getCurrentProfile().isSameDay()) {
				if (paused) {
					setMenuByKey(16, LevelTables.dailyMenu, dailyChoice);
					return;
				}

				setMenuByKey(16, LevelTables.dailyMenuDone, dailyChoice);
				return;
			}

			setMenuByKey(16, LevelTables.dailyMenu, dailyChoice);
			return;
		case 6001:
			playTrack(0);
			setSoftKeys(262140, -1);
			return;
		case 6002:
			playTrack(0);
			setSoftKeys(262140, -1);
			recordDailyScore();
			return;
		case 6003:
			playTrack(0);
			setSoftKeys(-1, 262141);
			showTextPair(16, 655352);
			return;
		case 6004:
			playTrack(-1);
			setSoftKeys(-1, -1);
			// buildDailyStage builds the scene for stage roundCount and then raises roundCount.
			buildDailyStage();
			countdown = 29;
			return;
		case 6005:
			setSoftKeys(-1, 262143);
			randomSeed = Math.abs((int) (0xfffffffL & System.currentTimeMillis()));
			// buildDailyStage already advanced roundCount on entering 6004, so the stage just
			// built is roundCount - 1.
			startRound(roundCount - 1);
			return;
		case 6006:
			playTrack(0);
			setSoftKeys(262140, -1);
			// The text depends on the profile's latest recent value and gender; see
			// pickRandomMessage.
			startTextDialog(GameScreen.getText(16), pickRandomMessage(getCurrentProfile().lastRecent(), getCurrentProfile().gender));
			return;
		case 6007:
			// Starting a daily run clears the stage count and the total.
			roundCount = 0;
			score = 0;
			playTrack(0);
			setSoftKeys(262140, 262141);
			showTextPair(16, 655350);
			return;
		case 6008:
			playTrack(0);
			setSoftKeys(-1, 262141);
			showTextPair(16, 655351);
			return;
		case 6009:
			playTrack(0);
			setSoftKeys(262140, 262153);
			showDailyRules();
			return;
		case 6010:
			playTrack(0);
			setSoftKeys(262140, -1);
			showDailyControls();
			return;
		case 7000:
			playTrack(0);
			setSoftKeys(262140, 262141);
			setMenuByKey(17, LevelTables.weeklyMenu, weeklyChoice);
			return;
		case 7001:
			// Starting a weekly run clears the challenge count and the total.
			challengeCount = 0;
			score = 0;
			playTrack(0);
			setSoftKeys(262140, 262141);
			showTextPair(17, 786420);
			return;
		case 7002:
			playTrack(0);
			setSoftKeys(-1, 262141);
			trophyChoice = 0;
			// The record table opens on its first row.
			setRecordTable(GameScreen.getText(30), trophyChoice);
			return;
		case 7003:
			playTrack(0);
			setSoftKeys(-1, 262141);
			showTextPair(17, 786422);
			return;
		case 7004:
			playTrack(-1);
			setSoftKeys(-1, -1);
			buildWeeklyRound();
			countdown = 29;
			return;
		case 7005:
			setSoftKeys(-1, 262143);
			randomSeed = Math.abs((int) (0xfffffffL & System.currentTimeMillis()));
			// buildWeeklyRound already advanced challengeCount on entering 7004, so the round just
			// built is challengeCount - 1.
			startRound(challengeCount - 1);
			return;
		case 7006:
			playTrack(0);
			setSoftKeys(262140, -1);
			recordWeeklyScore();
			return;
		case 7007:
			playTrack(0);
			setSoftKeys(-1, 262141);
			showTextPair(17, 786421);
			return;
		case 7008:
			playTrack(0);
			setSoftKeys(262140, 262145);
			showTextPair(17, 393252);
			return;
		case 7009: {
			setSoftKeys(262140, -1);
			// Defaults, kept when parsing fails before a title is picked.
			String trophyTitle = GameScreen.getText(524280);
			String name = GameScreen.getText(524283);
			String message;
			try {
				String[] parts;
				// parts[0] picks one of three titles, and other numbers keep the default. parts[1]
				// is the message, passed through Layer.fillPlaceholder for "<profile name>" with
				// text 524283 and then for "<trophy>" with the title.
				switch (Integer.valueOf((parts = parseSmsMessage(GameScreen.receivedSms))[0])) {
				case 0:
					trophyTitle = GameScreen.getText(524280);
					break;
				case 1:
					trophyTitle = GameScreen.getText(524281);
					break;
				case 2:
					trophyTitle = GameScreen.getText(524282);
					break;
				default:
					break;
				}
				message = Layer.fillPlaceholder(trophyTitle, "<trophy>", Layer.fillPlaceholder(parts[1], "<profile name>", name));
				saveProgress();
			} catch (Exception ex2) {
				// A bad message, such as a non-numeric first part or too few parts, is shown as
				// the exception text, and nothing is saved.
				message = ex2.toString();
			}
			startTextDialog(trophyTitle, message);
			return;
		}
		case 7010:
			playTrack(0);
			setSoftKeys(262140, 262153);
			showWeeklyRules();
			return;
		case 7011:
			playTrack(0);
			setSoftKeys(262140, -1);
			showWeeklyControls();
			return;
		case 8000:
			playTrack(0);
			setSoftKeys(262140, 262141);
			if (bluetoothEnabled) {
				setMenuByKey(18, LevelTables.twoPlayerMenu, twoPlayerChoice);
				return;
			}

			setMenuByKey(18, LevelTables.twoPlayerMenuNoBluetooth, twoPlayerChoice);
			return;
		case 8001:
			playTrack(0);
			setSoftKeys(262140, 262141);
			showTextPair(32, 720897);
			return;
		case 8002:
			playTrack(0);
			setSoftKeys(262140, 262141);
			// Returning to this menu closes any link, stops any hosting or search and drops the
			// manager, so the next match builds a fresh one.
			if (null != bluetooth) {
				bluetooth.disconnect();
				bluetooth = null;
			}

			roundWins[1] = roundWins[0] = 0;
			setMenuByKey(33, LevelTables.bluetoothMenu, bluetoothChoice);
			return;
		case 8003: {
			playTrack(0);
			setSoftKeys(-1, 262141);
			String modeMessage = GameScreen.getText(720885);
			if (bluetoothEnabled) {
				modeMessage = GameScreen.getText(720886);
			}
			startTextDialog(GameScreen.getText(18), modeMessage);
			return;
		}
		case 8004:
			playTrack(0);
			setSoftKeys(262140, 262141);
			buildStarList(22, LevelTables.twoPlayerCalculationGames, getBestScores(twoPlayerCategory), calculationChoice);
			return;
		case 8005:
			playTrack(0);
			setSoftKeys(262140, 262141);
			buildStarList(23, LevelTables.twoPlayerLogicGames, getBestScores(twoPlayerCategory), logicChoice);
			return;
		case 8006:
			playTrack(0);
			setSoftKeys(262140, 262141);
			buildStarList(24, LevelTables.twoPlayerPerceptionGames, getBestScores(twoPlayerCategory), perceptionChoice);
			return;
		case 8007:
			playTrack(0);
			setSoftKeys(262140, 262141);
			buildStarList(25, LevelTables.twoPlayerConcentrationGames, getBestScores(twoPlayerCategory), concentrationChoice);
			return;
		case 8008:
			playTrack(-1);
			// Any pause left over from the previous turn or round is lifted before the next scene
			// is built.
			resumeScene();
			setSoftKeys(-1, -1);
			countdown = 29;
			// Only a linked host sends the type 0 packet with seed, category and game row, then
			// waits 200 ms before building its own scene.
			if (LevelTables.twoPlayerMenu[twoPlayerChoice][1] == 8002 && bluetooth.isServerMode()) {
				bluetooth.sendPacket((byte) 0, randomSeed, twoPlayerCategory, getTwoPlayerChoice());
				try {
					Thread.sleep(200L);
				} catch (Exception ex) {
				}
			}

			opponentScoreReceived = false;
			lastScore = 0;
			buildTwoPlayerScene();
			if (LevelTables.twoPlayerMenu[twoPlayerChoice][1] == 8002) {
				// The linked mode shows the opponent's progress bar, which pollLink feeds through
				// barValue.
				currentScene.showBar = true;
			}

			// Raised after building, so the first countdown since 8018 leaves it at 1.
			attemptCount++;
			return;
		case 8009:
			setSoftKeys(-1, 262143);
			startRound(twoPlayerCategory);
			return;
		case 8010:
			playTrack(0);
			setSoftKeys(262140, -1);
			showTextPair(32, 720899);
			return;
		case 8011:
			playTrack(0);
			setSoftKeys(262140, -1);
			// Counts the round win and sets both meters from the two scores.
			updateTotals();
			return;
		case 8012:
			if (null != bluetooth) {
				bluetooth.disconnect();
			}
			// Any earlier manager is disconnected and replaced. If the server cannot start, state
			// 8002 is entered instead, and currentState ends there.
			bluetooth = new BluetoothManager();
			if (bluetooth.startServer()) {
				playTrack(0);
				setSoftKeys(-1, 262141);
				showTextPair(720889, 720891);
				return;
			} else {
				bluetooth = null;
				setState(8002);
				return;
			}
		case 8013:
			if (null != bluetooth) {
				bluetooth.disconnect();
			}
			// Same as 8012, but searching as a client.
			bluetooth = new BluetoothManager();
			if (bluetooth.startClient()) {
				playTrack(0);
				setSoftKeys(-1, 262141);
				showTextPair(720890, 720892);
				return;
			} else {
				bluetooth = null;
				setState(8002);
				return;
			}
		case 8014:
			playTrack(0);
			setSoftKeys(262140, -1);
			showTextPair(720894, 720895);
			return;
		case 8015:
			playTrack(0);
			setSoftKeys(262140, 262141);
			setMenuItems(GameScreen.getText(720893), getDeviceNames(), pickedItem);
			return;
		case 8016:
			playTrack(0);
			setSoftKeys(262140, 262141);
			showTextPair(720889, 720897);
			return;
		case 8017:
			playTrack(0);
			setSoftKeys(-1, 262141);
			showTextPair(720890, 720898);
			return;
		case 8018:
			playTrack(0);
			setSoftKeys(262140, 262141);
			setMenuByKey(18, LevelTables.twoPlayerCategories, twoPlayerCategory);
			// Each visit to the category menu gets a fresh seed and attempt count, so the next
			// countdown is turn one.
			randomSeed = Math.abs((int) (0xfffffffL & System.currentTimeMillis()));
			attemptCount = 0;
			return;
		case 8019:
			playTrack(0);
			setSoftKeys(-1, 262141);
			showTextPair(33, 720904);
			return;
		case 9000:
			startTextDialog("DEMO", GameScreen.demoMessage);
			if (null != GameScreen.portalUrl) {
				// The left soft key is shown only when portalUrl is set.
				setSoftKeys(262140, 262142);
				return;
			} else {
				setSoftKeys(-1, 262142);
				return;
			}
		default:
			break;
		}
	}

	/**
	 * Confirming a row sets the 1-based language index, reloads the texts and starts the greeting
	 * scan.
	 */
	private void selectSlot() {
		languageChoice = confirmSelection();
		if (consumeKey(270368)) {
			GameScreen.languageIndex = 1 + languageChoice;
			loadTexts();
			checkDate();
		}
	}

	private void showMessageScreen() {
		startTextDialog(GameScreen.getText(1), GameScreen.getText(196605));
		pauseMusic();
		playTrack(-1);
	}

	/**
	 * Chooses where to go after the sound prompt. With fromTitle, which callers pass as
	 * demoActive, more than three plays lead to 9000, so playCount 4 goes there. Otherwise no
	 * profiles lead to 6, exactly one is loaded straight into the main menu, and several open the
	 * chooser 2010.
	 */
	private void queueProfileEntry(boolean fromTitle) {
		if (fromTitle && 3 < playCount) {
			setState(9000);
			return;
		}

		if (null == profiles || 0 == profiles.size()) {
			setState(6);
			return;
		}

		if (1 == profiles.size()) {
			listIndex = 0;
			startProfile(listIndex);
			setState(8);
			return;
		}

		setState(2010);
	}

	/**
	 * The 270368 key turns music on and raises a volume of 0 to 3. The 524288 key turns it off
	 * with volume 0. Both then continue to queueProfileEntry.
	 */
	private void toggleMusic() {
		if (consumeKey(270368)) {
			musicOn = true;
			if (volume <= 0) {
				volume = 3;
			}

			setVolume(volume);
			playTrack(0);
			queueProfileEntry(GameScreen.demoActive);
			return;
		}
		if (consumeKey(524288)) {
			musicOn = false;
			volume = 0;
			setVolume(volume);
			queueProfileEntry(GameScreen.demoActive);
		}
	}

	private void handleStartPress() {
		if (consumeKey(270368)) {
			setState(6006);
		}
	}

	/**
	 * Stats panel of the daily run: meter labels, the profile name, stars, a line graph of recent
	 * results, a rating text and the latest value.
	 */
	private void paintStatsScreen(Graphics graphics) {
		int panelX = getPanelPosB(0);
		int panelY = getPanelPosB(1);
		graphics.setColor(9211020);
		graphics.fillRect(3 + panelX, 9 + panelY, 45, -18 + getPanelPosB(3));
		graphics.setColor(5526612);
		graphics.fillRect(48 + panelX, 9 + panelY, 2, -18 + getPanelPosB(3));
		drawCharacter(graphics, panelX, panelY, false);
		if (false == compactLayout) {
			largeFont.drawString(graphics, GameScreen.getText(27), screenWidth / 2, panelY - 2, 33);
		}

		smallFont.setStyle(1);
		smallFont.drawString(graphics, getCurrentProfile().name, panelX + 15, 9 + panelY, 6);
		drawScoreStars(graphics, 0, getCurrentProfile().lastRecent(), panelX + 95, panelY + 140);

		for (int i = 0; i < GameConstants.dailyMeterLabels.length; i++) {
			largeFont.drawString(graphics, GameConstants.dailyMeterLabels[i], 12 + panelX, 25 + panelY + 23 * i, 20);
			graphics.drawImage(images[19], 12 + panelX + 34, panelY + 25 + 23 * i + 7, 20);
		}

		// Line graph of the last (up to 30) results
		int entryCount = Math.min(30, getCurrentProfile().recentCount);
		int lastX = -1;
		int lastY = -1;
		for (int r = 0; r < entryCount; r++) {
			// recentValues must hold at least min(30, entryCount) values.
			short roundScore = getCurrentProfile().recentValues[r];
			// Points spread over about 70 pixels. With 30 entries, 70000 / 31 is 2258, so entry 0
			// sits 2 pixels and entry 29 sits 67 pixels right of panelX + 53.
			int x = panelX + (40 + 13) + 70000 / (1 + entryCount) * (r + 1) / 1000;
			// Heights are scaled so that 4000 reaches the top of an 84-pixel band. A value of 2000
			// plots at panelY + 72, and zero or below plots at panelY + 114.
			int y = 0 + (panelY + 30) + 84 - (roundScore <= 0 ? 0 : roundScore * 84 / 4000);
			if (0 <= lastX && 0 <= lastY) {
				graphics.setColor(16739328);
				// Two lines one pixel apart give the graph a 2-pixel stroke.
				graphics.drawLine(lastX + 1, lastY + 1, x + 1, y + 1);
				graphics.drawLine(lastX + 1, lastY + 2, x + 1, y + 2);
			}

			lastX = x;
			lastY = y;
		}

		// A second pass draws the point images over the finished lines and writes the value at the
		// last point.
		int xCursor = panelX + (40 + 13);
		for (int r = 0; r < entryCount; r++) {
			short roundScore = getCurrentProfile().recentValues[r];
			int x = xCursor + 70000 / (1 + entryCount) * (r + 1) / 1000;
			int y = 0 + (panelY + 30) + 84 - (roundScore <= 0 ? 0 : roundScore * 84 / 4000);
			graphics.drawImage(images[19], x - 1, y - 1, 20);
			if (entryCount - 1 == r) {
				largeFont.drawString(graphics, String.valueOf(roundScore), x, y, 33);
			}
		}

		smallFont.setStyle(1);
		String line = pickLevelMessage(getCurrentProfile().lastRecent(), getCurrentProfile().gender);
		// Text wider than the panel is shortened to the panel width less 10.
		if (getPanelPosB(2) < smallFont.textWidth(line)) {
			line = smallFont.truncate(pickLevelMessage(getCurrentProfile().lastRecent(), getCurrentProfile().gender), getPanelPosB(2) - 10);
		}

		smallFont.drawString(graphics, line, panelX + 15, panelY + 130, 20);
		smallFont.drawString(graphics, new StringBuffer().append(GameScreen.getText(72)).append(" ").append(getCurrentProfile().lastRecent()).toString(), panelX + 15, panelY + 130
				+ smallFont.getLineHeight(), 20);
	}

	/**
	 * A tie counts for nobody, and each meter is scaled against 1000.
	 */
	private void updateTotals() {
		if (roundScores[0] < roundScores[1]) {
			roundWins[1]++;
		}

		if (roundScores[1] < roundScores[0]) {
			roundWins[0]++;
		}

		updateMeters(roundScores[0], 1000, roundScores[1], 1000);
	}

	/**
	 * Two-player result: both meters, each player's score, the round winner when the scores
	 * differ, and the running win tally.
	 */
	private void paintRankScreen(Graphics graphics) {
		int panelX = getPanelPosB(0);
		int panelY = getPanelPosB(1);
		drawCharacter(graphics, panelX, panelY, false);
		if (false == compactLayout) {
			largeFont.drawString(graphics, GameScreen.getText(720902), screenWidth / 2, panelY - 2, 33);
		}

		smallFont.setStyle(1);
		smallFont.drawString(graphics, new StringBuffer().append(GameScreen.getText(720900)).append(" 1").toString(), panelX + 25, 9 + panelY, 6);
		smallFont.drawString(graphics, new StringBuffer().append(GameScreen.getText(720900)).append(" 2").toString(), panelX + 110, 9 + panelY, 10);
		paintList(graphics, GameConstants.gameMeterLabels, true);
		smallFont.setStyle(1);
		String left = new StringBuffer().append(GameScreen.getText(73)).append(" ").append(roundScores[0]).toString();
		String right = new StringBuffer().append(GameScreen.getText(74)).append(" ").append(roundScores[1]).toString();
		smallFont.drawString(graphics, left, panelX + 15, 127 + panelY, 20);
		smallFont.drawString(graphics, right, panelX + 81, 127 + panelY, 20);
		int lineGap = smallFont.getLineHeight() - 2;
		if (roundScores[0] < roundScores[1]) {
			smallFont.drawString(graphics, new StringBuffer().append(GameScreen.getText(720900)).append(" 2 ").append(GameScreen.getText(720905)).toString(), panelX + 15,
					123 + panelY + lineGap, 20);
		} else if (roundScores[1] < roundScores[0]) {
			smallFont.drawString(graphics, new StringBuffer().append(GameScreen.getText(720900)).append(" 1 ").append(GameScreen.getText(720905)).toString(), panelX + 15,
					123 + panelY + lineGap, 20);
		}

		smallFont.drawString(graphics, new StringBuffer().append(GameScreen.getText(720906)).append(": ").append(roundWins[0]).append(" : ").append(roundWins[1]).toString(), panelX + 15, 120
				+ panelY + lineGap * 2, 20);
	}

	/**
	 * On confirm, a linked host returns to its ready screen 8016 and a client to 8017, where it
	 * waits for the next packet. The one-device mode returns to the two-player menu.
	 */
	private void handleTwoPlayerResult() {
		meterSprites[0].update();
		meterSprites[1].update();
		if (consumeKey(270368)) {
			if (LevelTables.twoPlayerMenu[twoPlayerChoice][1] == 8002) {
				if (bluetooth.isServerMode()) {
					setState(8016);
					return;
				}

				setState(8017);
				return;
			}

			setState(8000);
		}
	}

	/**
	 * The meter is scaled to 4000 for the run total, and the total joins the recent results shown
	 * by the stats graph.
	 */
	private void recordDailyScore() {
		updateMeters(score, 4000, 0, 0);
		getCurrentProfile().addRecent(score);
		saveProgress();
	}

	/**
	 * Animates the meter until confirmed, then shows the stats screen 6001.
	 */
	private void handleDailyResult() {
		meterSprites[0].update();
		if (consumeKey(270368)) {
			setState(6001);
		}
	}

	private void paintRoundResult(Graphics graphics) {
		int panelX = getPanelPosB(0);
		int panelY = getPanelPosB(1);
		drawCharacter(graphics, panelX, panelY, true);
		if (false == compactLayout) {
			largeFont.drawString(graphics, GameScreen.getText(28), screenWidth / 2, panelY - 2, 33);
		}

		smallFont.setStyle(1);
		smallFont.drawString(graphics, getCurrentProfile().name, panelX + 15, panelY + 9, 6);
		paintList(graphics, GameConstants.dailyMeterLabels, false);
		drawScoreStars(graphics, 0, score, panelX + 95, panelY + 140);
		smallFont.setStyle(1);
		smallFont.drawString(graphics, new StringBuffer().append(smallFont.truncate(GameScreen.getText(70), getPanelPosB(2) / 2)).append(" ").append(score).toString(),
				panelX + 15, panelY + 130, 20);
		String line = pickLevelMessage(score, getCurrentProfile().gender);
		if (getPanelPosB(2) < smallFont.textWidth(line)) {
			line = smallFont.truncate(pickLevelMessage(score, getCurrentProfile().gender), getPanelPosB(2) - 10);
		}
		smallFont.drawString(graphics, line, panelX + 15, panelY + 130 + smallFont.getLineHeight(), 20);
	}

	/**
	 * Handles the pause menu while paused, and otherwise watches the running spin scene. Option
	 * 3000 resumes. Option 3001 quits to state 11 and saves with hasSavedGame set. A finished scene
	 * leads to 4002 and saves with hasSavedGame cleared.
	 */
	private void handleSudoku() {
		if (gamePaused) {
			pauseChoice = selectMenuItem();
			if (consumeKey(270368)) {
				switch (LevelTables.pauseMenu[pauseChoice][1]) {
				case 3000:
					resumeScene();
					break;
				case 3001:
					// Quitting frees the sprites, lifts the pause, stops the music and leaves to
					// 11. It then saves with hasSavedGame set, so the next 4003 offers the
					// continue menu.
					sudokuScene.deleteSprites();
					resumeScene();
					pauseMusic();
					setState(11);
					GameState.hasSavedGame = true;
					saveProgress();
					break;
				default:
					break;
				}
				return;
			}
			if (consumeKey(524288)) {
				resumeScene();
				return;
			}
		} else {
			// update returning false ends the game. The save clears hasSavedGame, so 4003 shows
			// the new-game menu.
			if (false == sudokuScene.update()) {
				setState(4002);
				GameState.hasSavedGame = false;
				saveProgress();
			}
			if (consumeKey(524288)) {
				pauseGame();
			}
		}
	}

	private void drawSudoku(Graphics graphics) {
		sudokuScene.paint(graphics);
		if (gamePaused) {
			drawMenu(graphics, false);
		}
	}

	/**
	 * On confirm, the profile at listIndex is removed and no profile stays active. The chooser
	 * opens if any profiles remain, otherwise the no-profile screen 6.
	 */
	private void deleteProfile() {
		if (consumeKey(270368)) {
			profiles.removeElementAt(listIndex);
			currentProfile = -1;
			saveProgress();
			if (null != profiles && 0 != profiles.size()) {
				setState(2010);
				return;
			}
			setState(6);
			return;
		}
		if (consumeKey(524288)) {
			setState(2009);
		}
	}

	/**
	 * Picks one of four tables by two tests: more than one language adds the language row, and SMS
	 * support together with communityUrl adds the notification row. One language with SMS off
	 * gives optionRowsNoSmsNoLanguage.
	 */
	private int[] getOptionIds() {
		if (GameScreen.languageCount <= 1) {
			if (smsEnabled && null != GameScreen.communityUrl) {
				return LevelTables.optionRowsNoLanguage;
			}
			return LevelTables.optionRowsNoSmsNoLanguage;
		}
		if (smsEnabled && null != GameScreen.communityUrl) {
			return LevelTables.optionRows;
		}
		return LevelTables.optionRowsNoSms;
	}

	private void handleOptions() {
		int[] ids = getOptionIds();
		if (consumeKey(524288)) {
			saveProgress();
			setState(8);
		} else if (consumeKey(270368)) {
			// The 270368 key acts on the id of the row under the cursor.
			switch (ids[cursorIndex]) {
			case 131070:
				vibrationOn = !vibrationOn;
				vibrate();
				buttonSprites[1] = createSprite(12, vibrationOn ? 13 : 14);
				buttonSprites[1].setAnimation(vibrationOn ? 13 : 14, false);
				break;
			case 131071:
				volume++;
				// Volume steps through 0 to 5 and wraps. From 5 it becomes 0, which turns music
				// off and shows frame 12.
				if (5 < volume) {
					volume = 0;
				}
				if (0 == volume) {
					musicOn = false;
					buttonSprites[0] = createSprite(12, 12);
					buttonSprites[0].setAnimation(12, false);
				} else {
					musicOn = true;
					buttonSprites[0] = createSprite(12, volume);
					buttonSprites[0].setAnimation(volume, false);
				}
				setVolume(volume);
				// Music restarts at the new volume, or stops when muted.
				if (musicOn) {
					pauseMusic();
					playTrack(0);
					break;
				}
				pauseMusic();
				break;
			case 131072:
				// Toggling music sets volume to 3 or 0 and shows frame 13 or 14.
				musicOn = !musicOn;
				if (musicOn) {
					pauseMusic();
					playTrack(0);
					volume = 3;
				} else {
					pauseMusic();
					volume = 0;
				}
				buttonSprites[0] = createSprite(12, musicOn ? 13 : 14);
				buttonSprites[0].setAnimation(musicOn ? 13 : 14, false);
				break;
			case 131073:
				// Registration follows the new setting at once.
				smsNotificationsOn = !smsNotificationsOn;
				setPushRegistered(smsNotificationsOn);
				buttonSprites[2] = createSprite(12, smsNotificationsOn ? 13 : 14);
				buttonSprites[2].setAnimation(smsNotificationsOn ? 13 : 14, false);
				break;
			case 131074:
				// Language cycles from languageCount back to 1, and the texts are reloaded in it.
				GameScreen.languageIndex++;
				if (GameScreen.languageCount < GameScreen.languageIndex) {
					GameScreen.languageIndex = 1;
				}
				loadTexts();
				break;
			default:
				break;
			}
		} else if (consumeKey(1028)) {
			// consumeKey(1028) moves the cursor back and consumeKey(65552) moves it forward, each
			// wrapping at the ends.
			cursorIndex--;
			if (cursorIndex < 0) {
				cursorIndex = ids.length - 1;
			}
		} else if (consumeKey(65552)) {
			cursorIndex++;
			if (ids.length <= cursorIndex) {
				cursorIndex = 0;
			}
		} else if (consumeKey(16392)) {
			switch (ids[cursorIndex]) {
			case 131071:
				volume++;
				if (5 < volume) {
					volume = 0;
				}
				if (0 == volume) {
					musicOn = false;
					buttonSprites[0] = createSprite(12, 12);
					buttonSprites[0].setAnimation(12, false);
				} else {
					musicOn = true;
					buttonSprites[0] = createSprite(12, volume);
					buttonSprites[0].setAnimation(volume, false);
				}
				setVolume(volume);
				if (musicOn) {
					pauseMusic();
					playTrack(0);
					break;
				}
				pauseMusic();
				break;
			case 131074:
				GameScreen.languageIndex++;
				if (GameScreen.languageCount < GameScreen.languageIndex) {
					GameScreen.languageIndex = 1;
				}
				loadTexts();
				break;
			default:
				break;
			}
		} else if (consumeKey(4098)) {
			// 4098 lowers the volume or picks the previous language. Volume wraps from 0 to 5, and
			// for 0 to 4 the frame is 10 - volume, so 4 gives frame 6.
			switch (ids[cursorIndex]) {
			case 131071:
				volume--;
				if (volume < 0) {
					volume = 5;
				}
				if (5 == volume) {
					musicOn = true;
					buttonSprites[0] = createSprite(12, 12);
					buttonSprites[0].setAnimation(11, false);
				} else {
					musicOn = true;
					if (0 == volume) {
						musicOn = false;
					}
					buttonSprites[0] = createSprite(12, 4 - volume + 6);
					buttonSprites[0].setAnimation(4 - volume + 6, false);
				}
				setVolume(volume);
				if (musicOn) {
					pauseMusic();
					playTrack(0);
					break;
				}
				pauseMusic();
				break;
			case 131074:
				// Language wraps from 1 back to languageCount.
				GameScreen.languageIndex--;
				if (GameScreen.languageIndex < 1) {
					GameScreen.languageIndex = GameScreen.languageCount;
				}
				loadTexts();
				break;
			default:
				break;
			}
		}
		// All three buttonSprites must exist by now, since every update releases them.
		buttonSprites[0].update();
		buttonSprites[1].update();
		buttonSprites[2].update();
	}

	/**
	 * Draws option rows 17 pixels apart from frameY + 26. The selected row sits on a small panel
	 * in style 1, and each setting's button sprite follows its label.
	 */
	private void drawOptionsScreen(Graphics graphics) {
		int frameX = getPanelPos(0);
		int frameY = getPanelPos(1);
		drawButtonPanel(graphics, frameX, frameY, false, false);
		largeFont.drawString(graphics, GameScreen.getText(12), screenWidth / 2, frameY + 9, 3);
		int x = frameX + 19;
		int y = frameY + 26;
		int selected = cursorIndex;
		int[] ids = getOptionIds();
		for (int row = 0; row < ids.length; row++) {
			if (row == selected) {
				drawPanelSmall(graphics, x, y, 124);
				smallFont.setStyle(1);
			} else {
				smallFont.setStyle(0);
			}
			switch (ids[row]) {
			case 131070:
				smallFont.drawString(graphics, GameScreen.getText(ids[row]), x + 16, y + 1, 20);
				buttonSprites[1].draw(graphics, x + smallFont.textWidth(GameScreen.getText(ids[row])) + 24, y + 3);
				break;
			case 131071:
				smallFont.drawString(graphics, smallFont.truncate(GameScreen.getText(ids[row]), 35), x + 16, y + 1, 20);
				buttonSprites[0].draw(graphics, x + smallFont.textWidth(smallFont.truncate(GameScreen.getText(ids[row]), 35)) + 24, y + 3);
				break;
			case 131072:
				smallFont.drawString(graphics, GameScreen.getText(ids[row]), x + 16, y + 1, 20);
				buttonSprites[0].draw(graphics, x + smallFont.textWidth(GameScreen.getText(ids[row])) + 24, y + 3);
				break;
			case 131073:
				smallFont.drawString(graphics, smallFont.truncate(GameScreen.getText(ids[row]), 80), x + 16, y + 1, 20);
				buttonSprites[2].draw(graphics, x + smallFont.textWidth(smallFont.truncate(GameScreen.getText(ids[row]), 80)) + 24, y + 3);
				break;
			case 131074: {
				String label = GameScreen.getText(ids[row]);
				// Label, language name and 40 pixels of spacing must fit within 124. A 70-pixel
				// label with a 40-pixel name needs 150, so the label is cut to 124 - 80 = 44.
				int width = smallFont.textWidth(label) + smallFont.textWidth(GameScreen.languageNames[GameScreen.languageIndex - 1]) + 16 + 24;
				if (124 < width) {
					width = smallFont.textWidth(GameScreen.languageNames[GameScreen.languageIndex - 1]) + 16 + 24;
					label = smallFont.truncate(label, 124 - width);
				}
				// If the name alone still exceeds 124, only the name is drawn.
				if (124 < width) {
					smallFont.drawString(graphics, GameScreen.languageNames[GameScreen.languageIndex - 1], x + smallFont.textWidth(label) + 1, y + 1, 20);
					break;
				}
				smallFont.drawString(graphics, label, x + 16, y + 1, 20);
				smallFont.drawString(graphics, GameScreen.languageNames[GameScreen.languageIndex - 1], x + smallFont.textWidth(label) + 24, y + 1, 20);
				break;
			}
			default:
				break;
			}
			y += 17;
		}
	}

	/**
	 * Countdown before a stage, shared in shape with tickTrainingCountdown, tickWeeklyCountdown and
	 * tickTwoPlayerCountdown. At zero the round begins. If the user paused during the countdown,
	 * gamePaused is cleared first, so that pauseGame, which ignores calls while paused, pauses
	 * the new scene at once. Above zero an effect plays at 29, 20 and 10.
	 */
	private void tickDailyCountdown() {
		if (countdown <= 0) {
			pauseMusic();
			setState(6005);
			if (gamePaused) {
				gamePaused = false;
				pauseGame();
				return;
			}
		} else {
			// countdown % 10 is 0 at 20 and 10 here. Zero itself takes the other branch, so three
			// effects sound.
			if ((29 == countdown || 0 == countdown % 10) && false == gamePaused) {
				playEffect(5);
			}
			countdown--;
		}
	}

	/**
	 * Same countdown as tickDailyCountdown, leading into the linked or one-device round 8009.
	 */
	private void tickTwoPlayerCountdown() {
		if (countdown <= 0) {
			pauseMusic();
			setState(8009);
			if (gamePaused) {
				gamePaused = false;
				pauseGame();
				return;
			}
		} else {
			if ((29 == countdown || 0 == countdown % 10) && false == gamePaused) {
				playEffect(5);
			}
			countdown--;
		}
	}

	/**
	 * pickDailyIndex gives the game row for stage roundCount, and the stage number doubles as the
	 * category. The four stages therefore play categories 0 to 3 in order.
	 */
	private void buildDailyStage() {
		int choice = pickDailyIndex(roundCount);
		createScene(roundCount, choice);
		roundCount++;
	}

	/**
	 * Same as buildDailyStage, with WeekTable.valueFor picking the row.
	 */
	private void buildWeeklyRound() {
		int choice = WeekTable.valueFor(challengeCount);
		createScene(challengeCount, choice);
		challengeCount++;
	}

	/**
	 * Training round handler. Pause option 3000 resumes, and 3001 frees the scene and returns to
	 * the game list. On resume the soft keys set in 5003 are restored, because the pause menu
	 * replaced them.
	 */
	private void handleRoundResult() {
		if (gamePaused) {
			pauseChoice = selectMenuItem();
			if (consumeKey(270368)) {
				switch (LevelTables.pauseMenu[pauseChoice][1]) {
				case 3000:
					setSoftKeys(-1, 262143);
					resumeScene();
					break;
				case 3001:
					resumeScene();
					disposeScene();
					routeAfterResult();
					break;
				default:
					break;
				}
				return;
			}
			if (consumeKey(524288)) {
				setSoftKeys(-1, 262143);
				resumeScene();
				return;
			}
		} else {
			// The score and time are read before disposeScene disposes the scene.
			if (false == currentScene.tick()) {
				score = currentScene.computeScore();
				// Prints the score to standard output.
				System.out.println(new StringBuffer().append("score ").append(score).toString());
				elapsedTime = currentScene.elapsedTime();
				// The result state is entered before the scene is freed, since score and
				// elapsedTime have already been copied out.
				setState(5004);
				disposeScene();
			}
			if (consumeKey(524288)) {
				pauseGame();
			}
		}
	}

	/**
	 * Same pause menu as the other rounds. Quitting a linked round also closes the link, then
	 * returns to 8000.
	 */
	private void handleTwoPlayerRound() {
		if (gamePaused) {
			pauseChoice = selectMenuItem();
			if (consumeKey(270368)) {
				switch (LevelTables.pauseMenu[pauseChoice][1]) {
				case 3000:
					setSoftKeys(-1, 262143);
					resumeScene();
					break;
				case 3001:
					if (LevelTables.twoPlayerMenu[twoPlayerChoice][1] == 8002) {
						bluetooth.disconnect();
					}
					resumeScene();
					disposeScene();
					setState(8000);
					break;
				default:
					break;
				}
				return;
			}
			if (consumeKey(524288)) {
				setSoftKeys(-1, 262143);
				resumeScene();
				return;
			}
		} else {
			boolean running = currentScene.tick();
			// In the linked mode, messages are read and the live score is sent on every update,
			// including the update on which the round ends.
			if (LevelTables.twoPlayerMenu[twoPlayerChoice][1] == 8002) {
				pollLink();
				sendLiveScore();
			}
			if (false == running) {
				if (LevelTables.twoPlayerMenu[twoPlayerChoice][1] == 8001) {
					// Two players taking turns on one device
					if (attemptCount <= 1) {
						// attemptCount 1 is player one's turn: the score goes to slot 0 and the
						// hand-over text 8010 follows. The second turn fills slot 1 and shows the
						// result.
						roundScores[0] = currentScene.computeScore();
						setState(8010);
					} else {
						roundScores[1] = currentScene.computeScore();
						setState(8011);
					}
				} else {
					// Each side stores its own score in its slot and sends it as type 2. The
					// result shows at once if the opponent's score is already in; otherwise 8019
					// waits for it.
					if (bluetooth.isServerMode()) {
						roundScores[0] = currentScene.computeScore();
					} else {
						roundScores[1] = currentScene.computeScore();
					}
					bluetooth.sendInt((byte) 2, currentScene.computeScore());
					if (opponentScoreReceived) {
						setState(8011);
					} else {
						setState(8019);
					}
				}
				// The scene is freed only after its score has been read.
				disposeScene();
			}
			if (consumeKey(524288)) {
				pauseGame();
			}
		}
	}

	/**
	 * A new slot gets a fresh SaveData from the editor values, is appended, and is welcomed in 7.
	 * An existing profile is updated in place, made active again and its menu 2009 reopened. Both
	 * paths save after the state change.
	 */
	private void saveProfile() {
		if (isNewSlot(listIndex)) {
			SaveData profile = new SaveData();
			profile.name = updateNameInput();
			profile.birthDate = updateCodeInput();
			profile.gender = updateOptionCursor();
			profile.color = updatePaletteCursor();
			profile.background = updateBackgroundCursor();
			profiles.addElement(profile);
			setState(7);
			saveProgress();
			return;
		}
		SaveData profile = (SaveData) profiles.elementAt(listIndex);
		profile.name = updateNameInput();
		profile.birthDate = updateCodeInput();
		profile.gender = updateOptionCursor();
		profile.color = updatePaletteCursor();
		profile.background = updateBackgroundCursor();
		startProfile(listIndex);
		setState(2009);
		saveProgress();
	}

	/**
	 * Column 0 of the category row holds 22 to 25, the same keys setState uses for the game list
	 * titles, and picks list 5005 to 5008. Any other value leaves the state unchanged.
	 */
	private void routeAfterResult() {
		switch (LevelTables.trainingCategories[categoryChoice][0]) {
		case 22:
			setState(5005);
			return;
		case 23:
			setState(5006);
			return;
		case 24:
			setState(5007);
			return;
		case 25:
			setState(5008);
			break;
		default:
			break;
		}
	}

	/**
	 * Same countdown as tickDailyCountdown, leading into the weekly round 7005.
	 */
	private void tickWeeklyCountdown() {
		if (countdown <= 0) {
			pauseMusic();
			setState(7005);
			if (gamePaused) {
				gamePaused = false;
				pauseGame();
				return;
			}
		} else {
			if ((29 == countdown || 0 == countdown % 10) && false == gamePaused) {
				playEffect(5);
			}
			countdown--;
		}
	}

	/**
	 * Weekly round handler of the same shape: quitting returns to the weekly menu 7000.
	 */
	private void handleChallengeResult() {
		if (gamePaused) {
			pauseChoice = selectMenuItem();
			if (consumeKey(270368)) {
				switch (LevelTables.pauseMenu[pauseChoice][1]) {
				case 3000:
					setSoftKeys(-1, 262143);
					resumeScene();
					break;
				case 3001:
					resumeScene();
					disposeScene();
					setState(7000);
					break;
				default:
					break;
				}
				return;
			}
			if (consumeKey(524288)) {
				setSoftKeys(-1, 262143);
				resumeScene();
				return;
			}
		} else {
			if (false == currentScene.tick()) {
				// buildWeeklyRound has already raised challengeCount before this scene started.
				if (1 <= challengeCount) {
					score += currentScene.computeScore();
				}
				disposeScene();
				// After the fourth challenge the summary 7006 opens; before that, the rules of the
				// next one.
				if (4 <= challengeCount) {
					setState(7006);
				} else {
					setState(7010);
				}
			}
			if (consumeKey(524288)) {
				pauseGame();
			}
		}
	}

	/**
	 * Daily round handler of the same shape. Quitting returns to 6000, a finished stage adds its
	 * score, and after the fourth stage the result 6002 opens.
	 */
	private void handleStageResult() {
		if (gamePaused) {
			pauseChoice = selectMenuItem();
			if (consumeKey(270368)) {
				switch (LevelTables.pauseMenu[pauseChoice][1]) {
				case 3000:
					setSoftKeys(-1, 262143);
					resumeScene();
					break;
				case 3001:
					resumeScene();
					disposeScene();
					setState(6000);
					break;
				default:
					break;
				}
				return;
			}
			if (consumeKey(524288)) {
				setSoftKeys(-1, 262143);
				resumeScene();
				return;
			}
		} else {
			if (false == currentScene.tick()) {
				if (1 <= roundCount) {
					score += currentScene.computeScore();
				}
				disposeScene();
				if (4 <= roundCount) {
					setState(6002);
				} else {
					setState(6009);
				}
			}
			if (consumeKey(524288)) {
				pauseGame();
			}
		}
	}

	/**
	 * Sets the meter from the run total against 4000 and marks the profile's snapshot, which state
	 * 7000 checks with isSnapshotCurrent.
	 */
	private void recordWeeklyScore() {
		updateMeters(score, 4000, 0, 0);
		getCurrentProfile().markSnapshot();
		saveProgress();
	}

	/**
	 * Animates the meter, then confirm leads to the score submission screen 7008.
	 */
	private void handleWeeklyResult() {
		meterSprites[0].update();
		if (consumeKey(270368)) {
			setState(7008);
		}
	}

	/**
	 * Weekly summary panel with the meter and the total.
	 */
	private void paintSummary(Graphics graphics) {
		int panelX = getPanelPosB(0);
		int panelY = getPanelPosB(1);
		drawCharacter(graphics, panelX, panelY, true);
		if (false == compactLayout) {
			largeFont.drawString(graphics, GameScreen.getText(28), screenWidth / 2, panelY - 2, 33);
		}
		smallFont.setStyle(1);
		smallFont.drawString(graphics, getCurrentProfile().name, panelX + 15, panelY + 9, 6);
		paintList(graphics, GameConstants.dailyMeterLabels, false);
		smallFont.setStyle(1);
		smallFont.drawString(graphics, new StringBuffer().append(GameScreen.getText(70)).append(" ").append(score).toString(), panelX + 15, panelY + 130, 20);
	}

	/**
	 * Confirming the daily message returns to the play menu.
	 */
	private void handleSummaryNext() {
		updateScrollOffset();
		if (consumeKey(270368)) {
			setState(19);
		}
	}

	/**
	 * Same countdown as tickDailyCountdown, leading into the training round 5003.
	 */
	private void tickTrainingCountdown() {
		if (countdown <= 0) {
			pauseMusic();
			setState(5003);
			if (gamePaused) {
				gamePaused = false;
				pauseGame();
				return;
			}
		} else {
			if ((29 == countdown || 0 == countdown % 10) && false == gamePaused) {
				playEffect(5);
			}
			countdown--;
		}
	}

	private void paintCountdown(Graphics graphics) {
		graphics.drawImage(images[17], screenWidth / 2, screenHeight / 2, 3);
		// Shows countdown / 10 + 1, so 29 to 20 show 3, 19 to 10 show 2, and 9 to 0 show 1.
		largeFont.drawString(graphics, String.valueOf(countdown / 10 + 1), screenWidth / 2, screenHeight / 2, 3);
	}

	/**
	 * Records first so that newRecord is set before the result screen reads it. The meter uses
	 * 1000 as full.
	 */
	private void submitTrainingScore() {
		recordLevelScore();
		updateMeters(score, 1000, 0, 0);
	}

	// Sets both meters to value / max, scaled to 39 frames
	private void updateMeters(int value1, int max1, int value2, int max2) {
		if (0 != max1) {
			// 500 of 1000 gives 500 * 39 / 1000 = 19, exactly max gives 39, and anything above is
			// capped at 39. A max of 0 leaves that meter unchanged.
			int frame = 0 == value1 ? 0 : max1 == value1 ? 39 : value1 * 39 / max1;
			meterSprites[0].setAnimation(Math.min(39, frame), false);
		}
		if (0 != max2) {
			int frame = 0 == value2 ? 0 : max2 == value2 ? 39 : value2 * 39 / max2;
			meterSprites[1].setAnimation(Math.min(39, frame), false);
		}
	}

	/**
	 * The reward text 5014 shows only for a new best of at least 300; otherwise the game list
	 * follows directly.
	 */
	private void handleRankReady() {
		meterSprites[0].update();
		if (consumeKey(270368)) {
			if (300 <= score && newRecord) {
				setState(5014);
				return;
			}
			routeAfterResult();
		}
	}

	private void paintRecords(Graphics graphics) {
		int panelX = getPanelPosB(0);
		int panelY = getPanelPosB(1);
		drawCharacter(graphics, panelX, panelY, true);
		if (false == compactLayout) {
			largeFont.drawString(graphics, GameScreen.getText(getLevelTitleId()), screenWidth / 2, panelY - 2, 33);
		}
		smallFont.setStyle(1);
		smallFont.drawString(graphics, getCurrentProfile().name, panelX + 15, panelY + 9, 6);
		paintList(graphics, GameConstants.gameMeterLabels, false);
		int seconds = (int) (elapsedTime / 1000L);
		// 12345 ms shows as 12.3.
		int tenths = (int) (elapsedTime / 100L) % 10;
		smallFont.drawString(graphics, new StringBuffer().append(GameScreen.getText(68)).append(" ").append(seconds).append(".").append(tenths).toString(),
				panelX + 15, panelY + 130, 20);
		smallFont.drawString(graphics, new StringBuffer().append(GameScreen.getText(67)).append(" ").append(score).toString(), panelX + 15,
				panelY + 130 + smallFont.getLineHeight(), 20);
	}

	/**
	 * Draws meter 0 with its label column and the labels 23 pixels apart. With twoColumns it also
	 * draws meter 1, 25 pixels further right, and a second label column after it.
	 */
	private void paintList(Graphics graphics, String[] labels, boolean twoColumns) {
		int x = getPanelPosB(0);
		int y = getPanelPosB(1);
		if (twoColumns) {
			y += 24;
			x += 50;
			meterSprites[0].draw(graphics, x, y);
			for (int i = 0; i < labels.length; i++) {
				largeFont.drawString(graphics, labels[i], x - 6, y - 4 + 23 * i, 24);
			}
			x += 25;
			meterSprites[1].draw(graphics, x, y);
			x += 30;
			for (int i = 0; i < labels.length; i++) {
				largeFont.drawString(graphics, labels[i], x - 6, y - 4 + 23 * i, 20);
			}
			return;
		}
		y += 24;
		x += 80;
		meterSprites[0].draw(graphics, x, y);
		for (int i = 0; i < labels.length; i++) {
			largeFont.drawString(graphics, labels[i], x - 6, y - 4 + 23 * i, 24);
		}
	}

	/**
	 * Title text id of the game chosen in the current training category.
	 */
	private int getLevelTitleId() {
		int level = this.categoryChoice;
		int choice = getCategoryChoice(level);
		return LevelTables.gameNames[level][choice];
	}

	private int getTitleId(int level, int choice) {
		return LevelTables.gameNames[level][choice];
	}

	/**
	 * Picks the row field matching column 0 of category row level, or -1 when that value is none
	 * of 22 to 25.
	 */
	private int getCategoryChoice(int level) {
		int choice = -1;
		switch (LevelTables.trainingCategories[level][0]) {
		case 22:
			choice = calculationChoice;
			break;
		case 23:
			choice = logicChoice;
			break;
		case 24:
			choice = perceptionChoice;
			break;
		case 25:
			choice = concentrationChoice;
			break;
		default:
			break;
		}
		return choice;
	}

	private void showTrainingRules() {
		int level = this.categoryChoice;
		int choice = getCategoryChoice(level);
		startTextScrollDialog(GameScreen.getText(getTitleId(level, choice)), GameScreen.getText(LevelTables.gameRules[level][choice]));
	}

	private void startLevelSequence() {
		int level = this.categoryChoice;
		createScene(level, getCategoryChoice(level));
	}

	private void recordLevelScore() {
		int level = this.categoryChoice;
		int choice = -1;
		switch (LevelTables.trainingCategories[level][0]) {
		case 22:
			choice = calculationChoice;
			break;
		case 23:
			choice = logicChoice;
			break;
		case 24:
			choice = perceptionChoice;
			break;
		case 25:
			choice = concentrationChoice;
			break;
		default:
			break;
		}
		// The comparison happens before updateBest, so newRecord means the new score beat
		// the previously stored one.
		newRecord = false;
		if (getBestScores(level)[getCategoryChoice(level)] < score) {
			newRecord = true;
		}
		getCurrentProfile().updateBest(score, level, choice);
		saveProgress();
	}

	/**
	 * createScene switches on index itself, so twoPlayerCategory must be 0 to 3. Column 0 of its
	 * row decides which field supplies the game row.
	 */
	private void buildTwoPlayerScene() {
		int index = twoPlayerCategory;
		int choice = -1;
		switch (LevelTables.twoPlayerCategories[index][0]) {
		case 22:
			choice = calculationChoice;
			break;
		case 23:
			choice = logicChoice;
			break;
		case 24:
			choice = perceptionChoice;
			break;
		case 25:
			choice = concentrationChoice;
			break;
		default:
			break;
		}
		createScene(index, choice);
	}

	/**
	 * The game row the host sends, read from the same field buildTwoPlayerScene uses.
	 */
	private int getTwoPlayerChoice() {
		int index = twoPlayerCategory;
		int choice = -1;
		switch (LevelTables.twoPlayerCategories[index][0]) {
		case 22:
			choice = calculationChoice;
			break;
		case 23:
			choice = logicChoice;
			break;
		case 24:
			choice = perceptionChoice;
			break;
		case 25:
			choice = concentrationChoice;
			break;
		default:
			break;
		}
		return choice;
	}

	/**
	 * Client side of the match: writes the received game row into the field that
	 * buildTwoPlayerScene reads for this category.
	 */
	private void setSlotValue(int index, int value) {
		switch (LevelTables.twoPlayerCategories[index][0]) {
		case 22:
			calculationChoice = value;
			return;
		case 23:
			logicChoice = value;
			return;
		case 24:
			perceptionChoice = value;
			return;
		case 25:
			concentrationChoice = value;
			break;
		default:
			break;
		}
	}

	/**
	 * Controls text of the current training game.
	 */
	private void showTrainingControls() {
		int level = this.categoryChoice;
		int choice = -1;
		switch (LevelTables.trainingCategories[level][0]) {
		case 22:
			choice = calculationChoice;
			break;
		case 23:
			choice = logicChoice;
			break;
		case 24:
			choice = perceptionChoice;
			break;
		case 25:
			choice = concentrationChoice;
			break;
		default:
			break;
		}
		startTextDialog(GameScreen.getText(LevelTables.gameNames[level][choice]), GameScreen.getText(LevelTables.gameKeys[level][choice]));
	}

	/**
	 * Runs before buildDailyStage raises roundCount, so it shows the stage about to be built.
	 */
	private void showDailyControls() {
		int stage = roundCount;
		int choice = pickDailyIndex(stage);
		startTextDialog(GameScreen.getText(LevelTables.gameNames[stage][choice]), GameScreen.getText(LevelTables.gameKeys[stage][choice]));
	}

	private void showDailyRules() {
		int stage = roundCount;
		int choice = pickDailyIndex(stage);
		startTextScrollDialog(GameScreen.getText(getTitleId(stage, choice)), GameScreen.getText(LevelTables.gameRules[stage][choice]));
	}

	/**
	 * Runs before buildWeeklyRound raises challengeCount, so it shows the coming round.
	 */
	private void showWeeklyControls() {
		int stage = challengeCount;
		int choice = WeekTable.valueFor(stage);
		startTextDialog(GameScreen.getText(LevelTables.gameNames[stage][choice]), GameScreen.getText(LevelTables.gameKeys[stage][choice]));
	}

	private void showWeeklyRules() {
		int stage = challengeCount;
		int choice = WeekTable.valueFor(stage);
		startTextScrollDialog(GameScreen.getText(getTitleId(stage, choice)), GameScreen.getText(LevelTables.gameRules[stage][choice]));
	}

	/**
	 * Effects play only while music is on.
	 */
	public final void playEffect(int effect) {
		if (musicOn && 0 <= effect && null != soundPlayer) {
			soundPlayer.playSound(effect);
		}
	}

	/**
	 * A negative track or a player status of 400 leaves currentTrack untouched. Otherwise the
	 * track plays looped and becomes the one resumeMusic restarts.
	 */
	private void playTrack(int track) {
		if (musicOn && 0 <= track && null != soundPlayer && 400 != soundPlayer.getPlayerStatus()) {
			this.currentTrack = track;
			if (-1 != this.currentTrack) {
				soundPlayer.playLooped(this.currentTrack);
			}
		}
	}

	/**
	 * Volume 0 to 5 maps to 0 to 100 in steps of 20, so 3 sends 60. Nothing changes while music is
	 * off.
	 */
	private void setVolume(int level) {
		if (musicOn && null != soundPlayer) {
			soundPlayer.setVolume(level * 20);
		}
	}

	private void resumeMusic() {
		if (musicOn && null != soundPlayer && -1 != currentTrack && 400 != soundPlayer.getPlayerStatus()) {
			soundPlayer.resume();
		}
	}

	/**
	 * Stops playback whether or not music is on.
	 */
	private void pauseMusic() {
		if (null != soundPlayer) {
			soundPlayer.stop();
		}
	}

	/**
	 * Stops the music, disposes and forgets the scene, calls loadPhase1 and shows a full bar for
	 * 100 ms. With no scene, only the music stops.
	 */
	private void disposeScene() {
		pauseMusic();
		if (null != currentScene) {
			currentScene.dispose();
			currentScene = null;
			loadPhase1();
			loadProgress = 100;
			requestRepaint();
			try {
				Thread.sleep(100L);
			} catch (Exception ex) {
			}
			loadProgress = 0;
		}
	}

	/**
	 * Shows the bar, frees sprites and builds the scene class named by column 0 of the chosen game
	 * row in category 0 to 3. Two ids share ArithmeticQuiz, with difficulty 0 or 1.
	 */
	private void createScene(int category, int choice) {
		loadProgress = 1;
		requestRepaint();
		releaseSprites();
		switch (category) {
		case 0:
			switch (LevelTables.trainingCalculationGames[choice][0]) {
			case 37:
				currentScene = new ArithmeticQuiz();
				((ArithmeticQuiz) currentScene).difficulty = 0;
				break;
			case 38:
				currentScene = new ArithmeticQuiz();
				((ArithmeticQuiz) currentScene).difficulty = 1;
				break;
			case 39:
				currentScene = new LockPuzzleScene();
				break;
			case 40:
				currentScene = new MemoryGameScreen();
				break;
			case 41:
				currentScene = new ReelScene();
				break;
			default:
				break;
			}
			break;
		case 1:
			switch (LevelTables.trainingLogicGames[choice][0]) {
			case 42:
				currentScene = new MazeScreen();
				break;
			case 43:
				currentScene = new BlockStackScene();
				break;
			case 44:
				currentScene = new RoutePuzzleScene();
				break;
			case 45:
				currentScene = new PairScreen();
				break;
			case 46:
				currentScene = new RotatePuzzleScene();
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (LevelTables.trainingPerceptionGames[choice][0]) {
			case 47:
				currentScene = new GameLevel();
				break;
			case 48:
				currentScene = new BattleScreen();
				break;
			case 49:
				currentScene = new PairMatchScreen();
				break;
			case 50:
				currentScene = new PuzzleScreen();
				break;
			case 51:
				currentScene = new LevelScreen();
				break;
			default:
				break;
			}
			break;
		case 3:
			switch (LevelTables.trainingConcentrationGames[choice][0]) {
			case 52:
				currentScene = new WheelScene();
				break;
			case 53:
				currentScene = new CupGameScreen();
				break;
			case 54:
				currentScene = new PuzzleScreen2();
				break;
			case 55:
				currentScene = new MemoryMatchScene();
				break;
			case 56:
				currentScene = new SequenceScreen();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		loadProgress = 20;
		requestRepaint();
		// Round one is built in initialize, so the shared seed must be in place before it.
		currentScene.setRandomSeed(randomSeed);
		currentScene.initialize(this, largeFont, smallFont, soundPlayer, screenWidth, screenHeight);
		loadProgress = 100;
		requestRepaint();
		try {
			Thread.sleep(100L);
		} catch (Exception ex) {
		}
		loadProgress = 0;
	}

	/**
	 * Categories 0 to 3 select tracks 1, 3, 2 and 4, and other values keep the current music. The
	 * seed is set again before prepare, so the round sees the same seed as initialize.
	 */
	private void startRound(int index) {
		switch (index) {
		case 0:
			playTrack(1);
			break;
		case 1:
			playTrack(3);
			break;
		case 2:
			playTrack(2);
			break;
		case 3:
			playTrack(4);
			break;
		default:
			break;
		}
		currentScene.setRandomSeed(randomSeed);
		currentScene.prepare();
	}

	/**
	 * After the base class has loaded, a language fallback opens the language list first;
	 * otherwise the greeting scan starts at once. Returns the base result.
	 */
	public final boolean loadAssets() {
		if (super.loadAssets()) {
			if (GameScreen.languageFallback) {
				setState(4);
			} else {
				checkDate();
			}
			return true;
		}
		return false;
	}

	/**
	 * texts[7] holds three strings per entry. Each row shows the first string and, after text 71,
	 * the second. Nine strings give 3 rows, and a trailing one or two strings are left out.
	 */
	private String[][] buildMenuRows() {
		String[][] rows = new String[GameScreen.texts[7].length / 3][2];
		for (int i = 0; i < rows.length; i++) {
			rows[i][0] = GameScreen.texts[7][i * 3];
			rows[i][1] = new StringBuffer().append(GameScreen.getText(71)).append("  ").append(GameScreen.texts[7][i * 3 + 1]).toString();
		}
		return rows;
	}

	private String getQuotationTitle(int index) {
		return GameScreen.texts[7][index * 3];
	}

	/**
	 * Body of an entry: its third string, a fixed attribution line, then text 71 and the second
	 * string.
	 */
	private String getEntryDetail(int index) {
		return new StringBuffer().append(GameScreen.texts[7][index * 3 + 2]).append("||- A.Einstein").append("|").append(GameScreen.getText(71))
				.append("  ").append(GameScreen.texts[7][index * 3 + 1]).toString();
	}

	/**
	 * The base depends on gender, each band of 400 covers two texts, and a random bit picks one of
	 * them. A value of 850 gives (849 / 400) * 2 = 4, so offset 4 or 5, while values up to 400
	 * stay in band 0.
	 */
	private String pickRandomMessage(int value, int gender) {
		return GameScreen.getText((0 == gender ? 524324 : 524304) + (Math.max(0, value - 1) / 400 * 2 + Math.abs(random.nextInt()) % 2));
	}

	/**
	 * One text per band of 400: a value of 400 gives offset 0 and 401 gives offset 1.
	 */
	private String pickLevelMessage(int value, int gender) {
		return GameScreen.getText((0 == gender ? 524294 : 524284) + Math.max(0, value - 1) / 400);
	}
}
