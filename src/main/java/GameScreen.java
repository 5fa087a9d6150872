/*
 * Runs the menu side of a J2ME game. It keeps settings, profiles and received scores in one
 * record-store record. It loads per-language text and URL tables, decodes palette-tinted sprites
 * and images, and draws and steers the menu, list, text and entry screens. start must run first:
 * it stores the canvas that the key and repaint helpers call, loads saved progress, settles the
 * language and reads a pending score SMS. loadAssets and startProfile then build the sprites and
 * images that the draw methods index into. Each list screen works in three steps: a set method
 * fills selectedIndex, heading and the item arrays, a select or update method moves the cursor
 * from consumed keys, and the matching draw method reads both.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;

/**
 * Implementing GameConstants and LevelTables gives unqualified access to the constants used below,
 * such as soundSources, smallFontPalette and backgroundColors.
 */
public class GameScreen implements GameConstants, LevelTables
{
	private static String pushClassName;			// The MIDlet class registered for SMS push
	private static String pushAllowedSender = "*";	// Allowed sender filter for the SMS push registration
	/**
	 * Raw payload of the SMS read by start, or null when none was pending or it could not be read;
	 * smsReceived turns true only when that payload's key field resolves to a known profile name.
	 */
	public static String receivedSms = null;
	public boolean smsReceived = false;
	
	/**
	 * Clip saved by saveClip and read by intersectClip and restoreClip; being static, it is shared
	 * by all callers, so one save, intersect and restore sequence must finish before another
	 * begins.
	 */
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	
	
	/**
	 * Name of the record store whose record 1 holds the whole blob written by saveProgress.
	 */
	private String recordStoreName = "EBG_1";
	/**
	 * sessionStamp, sessionSalt and sessionKey form the identity that buildSessionKey prints as 16
	 * + 8 + 8 hex digits; loadProgress creates them on first run, saveProgress stores them, and
	 * loadPhase2 replaces sessionStamp with the active profile's start time.
	 */
	public static long sessionStamp = 0;
	public static int sessionSalt = 0;
	public static int sessionKey = 0;
	/**
	 * XOR key for encodeChecksum; buildRequestUrl overwrites it from the session key and the
	 * community URL's GID before encoding.
	 */
	private static int checksumKey = 1086498103;
	public static String communityUrl = null;
	public static String infoUrl;
	/**
	 * State of the small generator behind seededValue: seedRng derives all three values from a
	 * seed and nextRandom advances rngState.
	 */
	private static int rngState;
	private static int rngAddend;
	private static int rngMultiplier;
	public static String demoUrl = null;
	/**
	 * Set true by loadLanguage when the demo section has a non-empty message for the language; it
	 * picks the title animation and makes recordPlay count plays.
	 */
	public static boolean demoActive = false;
	public static String demoMessage = null;
	public static String portalUrl;
	public static String moreUrl;
	/**
	 * Text sections filled by loadTexts in a fixed order; getText picks the section with key /
	 * 65535 and the line with key % 65535.
	 */
	public static String[][] texts = null;
	public static TextResource textResource = null;
	/**
	 * 1-based index into languageCodes, with 0 meaning no language chosen yet; loadProgress
	 * restores it from the saved record.
	 */
	public static int languageIndex = 0;
	public static int languageCount;
	public static String[] languageCodes = null;
	public static String[] languageNames = null;
	/**
	 * True when start could not settle a language without asking, so texts were left unloaded.
	 */
	public static boolean languageFallback = false;
	public static int loadingPhase = 0;
	
	
	public boolean paused = false;
	public boolean keyLocked = false;
	public int currentState = 0;
	
	public boolean smsEnabled = false;
	public boolean bluetoothEnabled = false;
	
	public GameCanvas canvas = null;
	
	public Layer smallFont = null;
	public Layer largeFont = null;
	public SoundPlayer soundPlayer = null;
	
	
	/**
	 * SaveData objects in saved order; currentProfile indexes them, with -1 meaning none, and the
	 * profile screens offer at most 5.
	 */
	public Vector profiles = new Vector();
	public int currentProfile;
	
	public Sprite[] menuSprites = null;
	public Sprite[] starSprites = new Sprite[ 5 ];
	public Sprite[] meterSprites = null;
	private Sprite[] backgroundSprites = new Sprite[ 4 ];
	public Sprite[] buttonSprites = new Sprite[ 3 ];
	public Sprite[] medalSprites = new Sprite[ 21 ];
	/**
	 * The 22 images read from /menu.bin by loadPhase2; drawProgressBar may create the array
	 * holding only slot 0.
	 */
	public Image[] images = null;
	
	public int screenWidth = 0;
	public int screenHeight = 0;
	
	
	public boolean vibrationOn = true;
	public boolean musicOn = true;
	public int currentTrack = -1;
	/**
	 * Volume level, reset to 3 by loadProgress on first run and saved with the other settings.
	 */
	public int volume = 3;
	public boolean smsNotificationsOn = false;
	
	/**
	 * Incremented only by recordPlay while demo mode is active.
	 */
	public int playCount;
	public boolean gamePaused;
	
	/**
	 * Percentage shown by the loading bar; each step adds to it with a cap of 100, and 0 hides the
	 * bar.
	 */
	public int loadProgress;
	public int progressMax = 100;
	
	
	
	
	/**
	 * State of the current text dialog: lines come from smallFont.wrap and scrollPos counts whole
	 * lines scrolled.
	 */
	private String title;
	private String[] lines;
	private int scrollPos;
	
	/**
	 * Soft key codes drawn by drawSoftKeys; -1 hides that side.
	 */
	private int leftSoftKey;
	private int rightSoftKey;
	
	/**
	 * Values being edited on the entry screens; playerCode holds 8 characters with '_' for an
	 * empty slot.
	 */
	private String playerName;
	private String playerCode;
	private int nameCursor;
	/**
	 * Shared by the set, select and draw methods of whichever list is showing, so a set call must
	 * come before the first draw or select.
	 */
	private int selectedIndex;
	private String heading;
	private String[] menuItems;
	private String[][] rowItems;
	private int[] itemValues;
	
	/**
	 * Scroll state carried between frames by updateScrollPhysics and read by getScrollOffset while
	 * drawing.
	 */
	private boolean upWasHeld;
	private boolean downWasHeld;
	private boolean scrollingUp;
	private boolean scrollingDown;
	private int scrollStep;
	private int scrollOffset;
	private int scrollTarget;
	private int scrollSpeed;
	private int scrollDelta;
	private int maxScroll;
	private int autoScrollTicks;
	private long lastKeyTime;
	
	/**
	 * Per-step weights out of 10000 for the eased scroll; the ten entries sum to 10001, so
	 * stepping through the whole table moves about one scrollTarget, most of it in the fifth step.
	 */
	private static final int[] easeTable =
	{
		0x1,
		0xd,
		0xd6,
		0x54f,
		0x1aaa,
		0x54f,
		0xd6,
		0xd,
		0x1,
		0x1,
	};
	
	/**
	 * False while the title transition plays; the draw methods hide list content until it turns
	 * true.
	 */
	public boolean menuReady;
	/**
	 * Frames left in the title transition: beginTransition sets 30, drawIntro counts down, and the
	 * character head is drawn 3 px further right per remaining frame.
	 */
	private int transitionTimer;
	private int digitCursor;
	private int codeSlot;
	private int optionCursor;
	private int optionChoice;
	/**
	 * Cursors for the entry screens; the matching choice fields copy them after each update.
	 */
	private int paletteCursor;
	private int paletteChoice;
	private int backgroundCursor;
	private int backgroundChoice;
	/**
	 * Shared generator for mouth frames; pickDailyIndex replaces it with a day-seeded one, which
	 * later draws then continue from.
	 */
	public Random random;
	/**
	 * Number of times the opening mouth animation replays in drawTextDialog before random frames
	 * begin.
	 */
	private int introTimer;
	
	/**
	 * Index into backgroundColors and progressBarColors: 0 without a profile, profile.color + 1
	 * once loadPhase2 runs with one.
	 */
	private int colorScheme = 0;
	/**
	 * Raw SMS strings, oldest first, saved with the progress record; start drops the oldest when
	 * an addition takes the list past 20.
	 */
	public Vector recentScores = new Vector();
	/**
	 * Fifteen type-14 sprites, one per animation index, rebuilt by loadPhase1 and loadPhase2 and
	 * used by the entry screens.
	 */
	public Sprite[] keyboardSprites;
	/**
	 * Vertical shift added to panel positions; negative in the compact layout.
	 */
	public int yOffset = 0;
	public boolean compactLayout = false;
	
	
	public final void requestRepaint()
	{
		canvas.requestRepaint();
	}
	
	
	
	/**
	 * Reads the SMS and Bluetooth flags from /lang.txt first; canvas is still null here, so key
	 * and repaint helpers must wait for start.
	 */
	public GameScreen()
	{
		readSmsFlag();
		readBluetoothFlag();
		
		random = new Random();
	}
	
	
	
	
	
	/**
	 * listConnections(true) lists only push connections with input waiting, so start reads an SMS
	 * only when one is pending.
	 */
	private static boolean hasAvailableSmsPush()
	{
		boolean alreadyRegistered = false;
		
		String[] connections = PushRegistry.listConnections(true);
		if (connections != null)
		{
			for (int i = 0; i < connections.length; i++)
				if (connections[i].equals("sms://:51233"))
					return true;
		}
		
		return alreadyRegistered;
	}
	/**
	 * Opens the fixed SMS server connection and waits for one message; only binary payloads count,
	 * turned into a String with the platform's default encoding. A text message or any exception
	 * yields null, and the connection is closed on every path.
	 */
	private String receiveSms()
	{
		String payload = null;
		MessageConnection conn = null;
		try
		{
			conn = (MessageConnection) Connector.open("sms://:51233");
			Message msg = conn.receive();
			
			if (msg instanceof BinaryMessage)
			{
				BinaryMessage tmsg = (BinaryMessage) msg;
				byte[] data = tmsg.getPayloadData();
				payload = new String(data);
			}
			else
			{
				return null;
			}
		}
		catch (Exception e)
		{
			payload = null;
		}
		finally
		{
			try
			{
				if (conn != null)
				{
					conn.close();
				}
			}
			catch (IOException e) {}
		}
		
		return payload;
	}
	/**
	 * Registers this MIDlet's class for incoming SMS with the "*" sender filter when on, or
	 * removes the registration when off; nothing is done when the registration already matches,
	 * and registration errors are swallowed.
	 */
	public final void setPushRegistered(boolean on)
	{
		if (on)
		{
			if (isSmsPushRegistered())
			{
				return;
			}
			
			try
			{
				pushClassName = GameCanvas.getMidlet().getClass().getName();
				PushRegistry.registerConnection("sms://:51233", pushClassName, pushAllowedSender);
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			if (!isSmsPushRegistered())
			{
				return;
			}
			
			// Unregister the SMS push connection
			PushRegistry.unregisterConnection("sms://:51233");
		}
		
		isSmsPushRegistered();
	}
	
	/**
	 * listConnections(false) lists every registered connection, with or without pending input.
	 */
	private static boolean isSmsPushRegistered()
	{
		boolean alreadyRegistered = false;
		
		String[] connections = PushRegistry.listConnections(false);
		if (connections != null)
		{
			for (int i = 0; i < connections.length; i++)
				if (connections[i].equals("sms://:51233"))
					return true;
		}
		
		return alreadyRegistered;
	}
	/**
	 * Splits "score|key|date" into three fields and swaps the key for a profile name; for
	 * "5|-1111|d" with at least one profile the result is {"5", name of profile 0, "d"}.
	 */
	public final String[] parseSmsMessage(String smsMessage)
	{
		String[] ret = new String[ 3 ];
		int offset = 0;
		try
		{
			
			int limit = 0;
			for (int i = 0; i < 3; i++)
			{
				// A field with no later separator runs to the end; with fewer than two separators
				// the next start offset passes the end, substring throws, and the catch installs
				// all three defaults.
				if ((limit = smsMessage.indexOf('|', offset)) < 0)
					limit = smsMessage.length();
				ret[ i ] = smsMessage.substring(offset, limit);
				offset = offset + ret[ i ].length() + 1;
			}
			// The key becomes "" when no profile matches, which start uses to drop the message.
			ret[ 1 ] = resolveProfileName(ret[ 1 ]);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ret[ 0 ] = "0";
			ret[ 1 ] = "ID.name";
			ret[ 2 ] = "ID.date";
		}
		return ret;
	}
	/**
	 * Matches the key against each profile's formatted session key first, then the two fixed codes
	 * for profiles 0 and 1; returns "" when nothing matches.
	 */
	public final String resolveProfileName(String key)
	{
		for (int i = 0; i < profiles.size(); i++)
		{
			SaveData profile = getProfile(i);
			if (0 == key.compareTo(formatSessionKey(profile.startTime)))
				return profile.name;
		}
		if (0 == key.compareTo("-1111") && 0 < profiles.size())
		{
			SaveData profile = getProfile(0);
			return profile.name;
		}
		if (0 == key.compareTo("-2222") && 1 < profiles.size())
		{
			SaveData profile = getProfile(1);
			return profile.name;
		}
		return "";
	}
	
	
	/**
	 * Same 32-character layout as buildSessionKey but with the given start time in place of
	 * sessionStamp; since loadPhase2 sets sessionStamp to the active profile's start time, a key
	 * built while a profile was active matches that profile here.
	 */
	private String formatSessionKey(long key)
	{
		char[] result = new char[ 16 + 8 + 8 ];
		writeHex(result, 0, 16, key);
		writeHex(result, 16, 8, sessionSalt);
		writeHex(result, 24, 8, sessionKey);
		return new String(result);
	}
	
	/**
	 * Vibrates for 300 ms when enabled; display errors are printed, not thrown.
	 */
	public final void vibrate()
	{
		if (vibrationOn)
		{
			try
			{
				GameCanvas.getDisplay().vibrate(300);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public final void clearKeys()
	{
		canvas.clearKeys();
	}
	
	public final int getQueuedKeys()
	{
		return canvas.queuedKeys;
	}
	public final boolean isKeyHeld(int key)
	{
		return canvas.isKeyHeld(key);
	}
	public final boolean consumeKey(int key)
	{
		return canvas.consumeKey(key);
	}
	
	/**
	 * Every resource read this way begins with an int that is read and dropped; the caller reads
	 * the rest and closes the stream with closeStream.
	 */
	public final DataInputStream openResource(String name) throws Exception
	{
		DataInputStream in = null;
		in = new DataInputStream(getClass().getResourceAsStream(name));
		@SuppressWarnings("unused")
		int version = in.readInt();
		return in;
	}
	/**
	 * Each image is stored as a length int followed by that many bytes; the index i decides in
	 * decodeImage whether the profile palette is applied.
	 */
	public final Image readImage(DataInputStream in, int i) throws Exception
	{
		int length = in.readInt();
		byte[] data = new byte[ length ];
		in.readFully(data);
		return decodeImage(i, data);
	}
	/**
	 * Always tints with the current profile's palette, so a profile must be active.
	 */
	public final Image readPlainImage(DataInputStream in, int i) throws Exception
	{
		int length = in.readInt();
		byte[] data = new byte[ length ];
		in.readFully(data);
		return decodeImageForProfile(i, data);
	}
	public final void closeStream(DataInputStream in) throws Exception
	{
		if (null != in)
		{
			in.close();
		}
	}
	
	
	
	public static final void saveClip(Graphics g)
	{
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}
	public static final void restoreClip(Graphics g)
	{
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	/**
	 * Intersects the box with the saved clip and sets it; a box at x 10 with width 20 against a
	 * clip from 0 to 100 gives 10 to 30. With no overlap the width or height goes negative, the
	 * clip is left as it was and false is returned.
	 */
	private static final boolean intersectClip(Graphics g, int x, int y, int width, int height)
	{
		int ax = Math.max(x, clipX);
		int ay = Math.max(y, clipY);
		int bx = Math.min(x + width, clipX + clipWidth);
		int by = Math.min(y + height, clipY + clipHeight);
		
		width = bx - ax;
		height = by - ay;
		
		if (width >= 0 && height >= 0)
		{
			g.setClip(ax, ay, width, height);
			return true;
		}
		return false;
	}
	public static final void drawImageAt(Graphics g, Image img, int x, int y, int anchor)
	{
		g.drawImage(img, x, y, anchor);
	}
	/**
	 * Each fd row holds a frame's top-left inside the sheet image followed by its width and
	 * height; the sheet is drawn shifted so that frame lands at x, y while the clip hides the
	 * rest.
	 */
	public final void drawFrame(Graphics g, int index, int x, int y, int[][] fd, int frame)
	{
		saveClip(g);
		
		if (intersectClip(g, x, y, fd[ frame ][ 2 ], fd[ frame ][ 3 ]))
		{
			drawImageAt(g, images[ index ], x - fd[ frame ][ 0 ], y - fd[ frame ][ 1 ], Graphics.LEFT | Graphics.TOP);
		}
		
		restoreClip(g);
	}
	/**
	 * Writes all settings, profiles and recent scores as one record; any failure is printed and
	 * the previous record stays.
	 */
	public final void saveProgress()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			byte[] data = null;
			
			try
			{
				// loadProgress reads these fields in this exact order, so both methods must change
				// together.
				dos.writeInt(languageIndex);
				dos.writeLong(sessionStamp);
				dos.writeInt(sessionSalt);
				dos.writeInt(sessionKey);
				dos.writeBoolean(musicOn);
				dos.writeBoolean(vibrationOn);
				dos.writeInt(volume);
				dos.writeBoolean(smsNotificationsOn);
				dos.writeInt(playCount);
				dos.writeInt(currentProfile);
				dos.writeInt(profiles.size());
				for (int h = 0; h < profiles.size(); h++)
				{
					SaveData profile = (SaveData) profiles.elementAt(h);
					profile.writeTo(dos);
				}
				dos.writeInt(recentScores.size());
				for (int h = 0; h < recentScores.size(); h++)
				{
					String message = (String) recentScores.elementAt(h);
					dos.writeUTF(message);
				}
				dos.flush();
				data = baos.toByteArray();
				// setRecord fails with InvalidRecordIDException on a store that has no record yet,
				// and the addRecord in the handler then creates it; in an empty RMS store the
				// first added record gets ID 1.
				rs.setRecord(1, data, 0, data.length);
			}
			catch (InvalidRecordIDException e)
			{
				rs.addRecord(data, 0, data.length);
			}
			finally
			{
				// Closed also when writing fails, for example on a full store.
				rs.closeRecordStore();
			}
			
			dos.close();
			baos.close();
			System.gc();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Returns true on every path; read errors are printed and leave fields as far as they were
	 * read.
	 */
	public final boolean loadProgress()
	{
		byte[] data = null;
		DataInputStream dis = null;
		boolean init = false;
		
		try
		{
			try
			{
				RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
				try
				{
					// A missing or empty record jumps to the handler, which marks a first run and
					// supplies 1024 zero bytes so the first readInt yields languageIndex 0.
					if ((data = rs.getRecord(1)) == null || data.length == 0)
					{
						throw new IllegalStateException();
					}
				}
				catch (Exception e) // new install, first run
				{
					init = true;
					data = new byte[ 1024 ];
				}
				rs.closeRecordStore();
				System.gc();
			}
			catch (Exception e) {}
			
			try
			{
				dis = new DataInputStream(new ByteArrayInputStream(data));
				
				// Read on both paths, so a first run leaves languageIndex at 0, the not-chosen
				// value.
				languageIndex = dis.readInt();
				
				if (!init)
				{
					sessionStamp = dis.readLong();
					sessionSalt = dis.readInt();
					sessionKey = dis.readInt();
					musicOn = dis.readBoolean();
					vibrationOn = dis.readBoolean();
					volume = dis.readInt();
					smsNotificationsOn = dis.readBoolean();
					playCount = dis.readInt();
					currentProfile = dis.readInt();
					int length = dis.readInt();
					// Profiles are replaced by the saved list, while recent scores are added to
					// whatever the list already holds.
					profiles.removeAllElements();
					for (int h = 0; h < length; h++)
					{
						SaveData profile = new SaveData();
						profile.readFrom(dis);
						profiles.addElement(profile);
					}
					length = dis.readInt();
					for (int h = 0; h < length; h++)
					{
						String message = dis.readUTF();
						recentScores.addElement(message);
					}
				}
				else
				{
					musicOn = true;
					vibrationOn = true;
					volume = 3;
					
					// A second first-run pass keeps an identity that already exists; only a zero
					// sessionStamp triggers a new stamp, key and salt.
					if (sessionStamp == 0)
					{
						sessionStamp = System.currentTimeMillis();
						Random random = (new Random(System.currentTimeMillis()));
						sessionKey = random.nextInt();
						sessionSalt = (int) System.currentTimeMillis() + (Math.abs(random.nextInt() % 10000)) + 0x3039;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (null != dis)
					dis.close();
				System.gc();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return true;
	}
	
	
	/**
	 * Returns the integer after "GID=" up to the next '&' or the end, so "a?GID=42&b=1" gives 42;
	 * without "GID=" the result is 0, and non-digits make parseInt throw.
	 */
	private static int parseGid(String url)
	{
		int gid;
		int index = 0;
		if ((index = url.indexOf("GID=")) < 0)
		{
			return 0;
		}
		index += 4;
		int end;
		if ((end = url.indexOf("&", index)) < 0)
		{
			end = url.length();
		}
		gid = Integer.parseInt(url.substring(index, end));
		return gid;
	}
	
	/**
	 * Produces communityUrl + "=" + 32-hex session key + "&l=" + language code + "&s=" + checksum;
	 * it needs communityUrl set and languageIndex of 1 or more.
	 */
	public static final String buildRequestUrl(int score)
	{
		String key;
		// The checksum key is the GID-th value of the generator seeded from the session key, so it
		// changes whenever the key or the GID changes.
		checksumKey = seededValue(key = buildSessionKey(), parseGid(communityUrl));
		String checksum = encodeChecksum(score);
		return new StringBuffer().append(communityUrl).append("=").append(key).append("&l=").append(languageCodes[ languageIndex - 1 ]).append("&s=").append(checksum).toString();
	}
	/**
	 * Same URL as buildRequestUrl without the checksum part.
	 */
	public static final String buildBaseUrl()
	{
		String key = buildSessionKey();
		return new StringBuffer().append(communityUrl).append("=").append(key).append("&l=").append(languageCodes[ languageIndex - 1 ]).toString();
	}
	
	
	/**
	 * XORs the value with checksumKey, then prefixes two hex digits that make the four byte values
	 * plus the prefix sum to 0 mod 256. For an XORed value of 0x102 the bytes sum to 3, the prefix
	 * is 0x100 - 3 = 0xfd, and the result is "fd102"; a zero sum gives the prefix "00".
	 */
	public static final String encodeChecksum(int value)
	{
		int sum = 0x100;
		int encoded = value ^ checksumKey;
		sum &= 0xff;
		sum += (encoded & 0xff);
		sum += (encoded >> 8) & 0xff;
		sum += (encoded >> 16) & 0xff;
		sum += (encoded >> 24) & 0xff;
		sum = (sum & 0xff);
		sum = 0x100 - sum;
		sum &= 0xff;
		
		String string;
		StringBuffer buffer = new StringBuffer();
		if ((string = Integer.toHexString(sum)).length() != 2)
		{
			buffer.append('0');
		}
		buffer.append(string);
		buffer.append(Integer.toHexString(encoded));
		
		return buffer.toString();
	}
	
	/**
	 * Prints sessionStamp as 16 hex digits, then salt and key as 8 each; stamp 0x1f, salt 1 and
	 * key -1 give "000000000000001f" + "00000001" + "ffffffff".
	 */
	public static final String buildSessionKey()
	{
		char[] result = new char[ 16 + 8 + 8 ];
		writeHex(result, 0, 16, sessionStamp);
		writeHex(result, 16, 8, sessionSalt);
		writeHex(result, 24, 8, sessionKey);
		return new String(result);
	}
	
	/**
	 * Writes length digits most significant first; the unsigned shift means a negative int, once
	 * widened, prints as its 32-bit pattern in the low 8 digits.
	 */
	private static void writeHex(char[] buffer, int index, int length, long value)
	{
		String digits = "0123456789abcdef";
		for (int h = length - 1; h >= 0; h--)
			buffer[ index++ ] = digits.charAt((int) (value >>> 4 * h) & 0xf);
	}
	
	/**
	 * Reads at most the first 16 characters, the stamp part of a session key; a character outside
	 * lowercase hex makes indexOf return -1, which the mask turns into 15.
	 */
	private static long parseHex(String string)
	{
		long value = 0;
		String digits = "0123456789abcdef";
		for (int h = 0; h < string.length(); h++)
		{
			if (h >= 16)
				break;
			// each digit is merged before the shift, so the result ends with an extra empty nibble
			value |= (0xf & digits.indexOf(string.charAt(h)));
			value <<= 4;
		}
		return value;
	}
	
	/**
	 * Seeds from the text and returns the n-th generated value, so n = 3 discards two values and
	 * returns the third; n of 1 or less returns the first.
	 */
	public static final int seededValue(String text, int n)
	{
		long l = parseHex(text);
		seedRng(l);
		for (int h = 0; h < n - 1; h++)
		{
			nextRandom();
		}
		return nextRandom();
	}
	/**
	 * Only the low 32 bits of the seed are used; a zero state is replaced so the generator does
	 * not start at zero, and the multiplier and addend wrap with int overflow.
	 */
	private static void seedRng(long seed)
	{
		rngState = (int) seed + 19760418;
		if (0 == rngState)
			rngState = 19760418;
		rngMultiplier = ((rngState * rngState * 3) + rngState);
		rngAddend = ((rngState * rngState * 7) + rngState);
	}
	/**
	 * The signed shift keeps the sign of the wrapped product, so results can be negative.
	 */
	private static int nextRandom()
	{
		rngState *= rngMultiplier;
		rngState += rngAddend;
		rngState >>= 4;
		return rngState;
	}
	
	
	
	
	
	
	
	/**
	 * Exits the application on every path, including a null URL or a failing platform request.
	 */
	public final void openPlatformUrl(String url)
	{
		try
		{
			if (null != url)
			{
				Thread.sleep(100);
				GameCanvas.getMidlet().platformRequest(url);
			}
		}
		catch (Exception e) {}
		GameCanvas.exitApp();
	}
	
	public static final String getText(int key)
	{
		if (262140 == key) { return "OK"; }
		
		try
		{
			return texts[ key / 65535 ][ key % 65535 ];
		}
		catch (Exception e)
		{
		}
		
		return "NO TEXT";
		
	}
	
	
	/**
	 * Loads the text file for the chosen language, then the demo and URL settings, then the title
	 * animation that depends on both.
	 */
	public final void loadTexts()
	{
		try
		{
			String language = languageCodes[ languageIndex - 1 ];
			
			try
			{
				texts = null;
				System.gc();
				
				textResource = new TextResource(new StringBuffer().append("/text__").append(language).append(".txt").toString());
				
				// This order fixes getText's section numbers: 0 menu through 13 game messages.
				texts = new String[ 14 ][];
				texts[ 0 ] = textResource.getSection("menu");
				texts[ 1 ] = textResource.getSection("profiles");
				texts[ 2 ] = textResource.getSection("options");
				texts[ 3 ] = textResource.getSection("messages");
				texts[ 4 ] = textResource.getSection("softkeys");
				texts[ 5 ] = textResource.getSection("about");
				texts[ 6 ] = textResource.getSection("help");
				texts[ 7 ] = textResource.getSection("quotations");
				texts[ 8 ] = textResource.getSection("trophys");
				texts[ 9 ] = textResource.getSection("free_training");
				texts[ 10 ] = textResource.getSection("daily_exercises");
				texts[ 11 ] = textResource.getSection("multiplayer");
				texts[ 12 ] = textResource.getSection("weekly_competition");
				texts[ 13 ] = textResource.getSection("game_messages");
				
				textResource = null;
				System.gc();
			}
			catch (Exception e)
			{
				System.out.println(new StringBuffer().append("loadStrings ").append(e).toString());
			}
			
			// Runs even when the text file failed, so demo and URL settings are still refreshed.
			loadLanguage(languageIndex - 1);
			
			// Needs menuSprites; when start calls this before the sprites exist, the outer handler
			// catches the failure after texts and language data are already loaded.
			menuSprites[ 0 ].setAnimation(languageVariant(false, demoActive), false);
			
		}
		catch (Exception e)
		{
			System.out.println(new StringBuffer().append("loadStrings ").append(e).toString());
		}
	}
	
	
	/**
	 * Takes a 0-based language index, unlike languageIndex; a missing /lang.txt returns at once
	 * and keeps the earlier URLs.
	 */
	public static final void loadLanguage(int i)
	{
		try
		{
			textResource = new TextResource("/lang.txt");
		}
		catch (Exception e)
		{
			return;
		}
		
		demoUrl = null;
		
		try
		{
			String[] messages = textResource.getSection("demo");
			for (int h = 0; h < messages.length; h++)
			{
				// Lines match when "msg__" or "url__" plus the code appears anywhere in them, not
				// only at the start.
				if (-1 != messages[ h ].indexOf(new StringBuffer().append("msg__").append(languageCodes[ i ]).toString()))
				{
					demoMessage = valueAfterEquals(messages[ h ]);
					if (demoMessage.length() > 0)
					{
						demoActive = true;
					}
				}
				if (-1 != messages[ h ].indexOf(new StringBuffer().append("url__").append(languageCodes[ i ]).toString()))
				{
					demoUrl = resolveJadUrl(valueAfterEquals(messages[ h ]));
				}
			}
		}
		catch (Exception e)
		{
			// Any failure in the demo scan sets a default message only if none was set before.
			if (demoMessage == null)
				demoMessage = "Demo is over";
		}
		
		// Cleared before the scan, so a language without these entries leaves them null.
		portalUrl = null;
		communityUrl = null;
		
		try
		{
			String[] urls;
			if ((urls = textResource.getSection("urls")) != null)
			{
				for (int h = 0; h < urls.length; h++)
				{
					if (0 == urls[ h ].indexOf("portal="))
					{
						portalUrl = resolveJadUrl(valueAfterEquals(urls[ h ]));
					}
					if (0 == urls[ h ].indexOf("community="))
					{
						communityUrl = resolveJadUrl(valueAfterEquals(urls[ h ]));
					}
				}
			}
		}
		catch (Exception e) {}
		
		releaseTextResource();
		
		try
		{
			moreUrl = getText(393254);
			infoUrl = getText(393252);
		}
		catch (Exception e)
		{
			return;
		}
		
		releaseTextResource();
		
	}
	
	public static final void releaseTextResource()
	{
		if (textResource != null)
		{
			textResource.sections.clear();
			textResource = null;
			System.gc();
		}
	}
	
	
	/**
	 * For "jad:K|a?x=1" returns "a?x=1&url=p" when the app property K is "p", or just "a?x=1" when
	 * K is not set; a value without the "jad:" prefix passes through. If the joined string exceeds
	 * 128 characters only the property value is returned.
	 */
	public static final String resolveJadUrl(String url)
	{
		String prefix = "jad:";
		int index;
		if ((index = url.indexOf(prefix)) != 0)
		{
			return url;
		}
		String property = null;
		int separator = url.indexOf('|');
		String key = url.substring(index + prefix.length(), separator);
		String fallback = url.substring(separator + 1);
		if ((property = GameCanvas.getMidlet().getAppProperty(key)) == null)
		{
			return fallback;
		}
		String extended;
		if ((extended = new StringBuffer().append(fallback).append("&url=").append(property).toString()).length() > 128)
		{
			return property;
		}
		return extended;
	}
	
	/**
	 * With no '=' the index becomes 0 and the whole string is returned.
	 */
	public static final String valueAfterEquals(String string)
	{
		return string.substring(string.indexOf("=") + 1, string.length());
	}
	
	
	/**
	 * Returns false only on a first run with several languages, after detectLocale picked a
	 * starting language; true means the language is settled and texts can load.
	 */
	public final boolean selectLanguage()
	{
		readLanguages();
		
		if (languageCount <= 1)
		{
			languageIndex = 1;
			return true;
		}
		
		if (languageIndex == 0)
		{
			detectLocale();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Builds the language list from "code,name" lines in /lang.txt, keeping only languages whose
	 * text file opens.
	 */
	public final void readLanguages()
	{
		TextResource langFile = null;
		try
		{
			try
			{
				langFile = new TextResource("/lang.txt");
			}
			catch (Exception e) // file not found
			{
				System.out.println("file lang.txt not found");
			}
			String[] langs = langFile.getSection("lang");
			languageCodes = new String[ langs.length ];
			languageNames = new String[ langs.length ];
			int k = 0;
			@SuppressWarnings("unused")
			int pos = -1;
			Vector available = new Vector();
			for (int h = 0; h < langs.length; h++)
			{
				pos = langs[ h ].indexOf(",");
				// A line without a comma makes substring throw, ending the scan through the outer
				// handler with the arrays only partly built.
				languageCodes[ k ] = langs[ h ].substring(0, pos);
				languageNames[ k ] = langs[ h ].substring(pos + 1, langs[ h ].length());
				DataInputStream txt = null;
				try
				{
					// A missing file gives a null stream, so close throws and the language is
					// skipped; k does not advance, so the next language overwrites this slot.
					txt = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/text__").append(languageCodes[ k ]).append(".txt").toString()));
					txt.close();
				}
				catch (Exception e)
				{
					System.out.println(new StringBuffer().append("/text__").append(languageCodes[ k ]).append(".txt NOT FOUND").toString());
					continue;
				}
				
				available.addElement(languageNames[ k ]);
				k++;
			}
			// languageCodes keeps its original length with valid entries in the first
			// languageCount slots, while languageNames is rebuilt to exactly that length.
			languageCount = k;
			languageNames = new String[ languageCount ];
			k = 0;
			for (Enumeration names = available.elements(); names.hasMoreElements();)
			{
				String name = (String) names.nextElement();
				languageNames[ k ] = name;
				k++;
			}
		}
		catch (Exception e) { return; }
		
	}
	
	/**
	 * Picks the first language whose code starts the device locale, so locale "pt-BR" with codes
	 * {"en", "pt"} gives index 2; no match or no locale gives 1.
	 */
	public final void detectLocale()
	{
		String locale = System.getProperty("microedition.locale");
		if (locale == null)
		{
			languageIndex = 1;
			return;
		}
		languageIndex = 1;
		while (languageIndex <= languageCount && !locale.startsWith(languageCodes[ languageIndex - 1 ]))
			languageIndex++;
		if (languageIndex >= languageCount + 1)
			languageIndex = 1;
	}
	
	
	
	public void start(GameCanvas canvas, int width, int height)
	{
		this.canvas = canvas;
		this.screenWidth = width;
		this.screenHeight = height;
		// Screens 180 px high or less use the compact layout, shifting panels up; a 176 px screen
		// gets yOffset -24.
		if (screenHeight <= 180)
		{
			yOffset = (height - 200);
			compactLayout = true;
		}
		
		languageFallback = false;
		
		loadProgress();
		
		if (selectLanguage())
		{
			loadTexts();
		}
		else
		{
			// A first run with several languages has already detected the locale inside
			// selectLanguage, so texts stay unloaded here and the flag records that.
			languageFallback = true;
			if (languageIndex == 0)
				languageIndex = 1;
		}
		
		loadProgress = 0;
		menuReady = true;
		transitionTimer = 0;
		// Resets the value loadProgress just restored, so no profile is active and
		// getCurrentProfile returns null until startProfile picks one.
		currentProfile = -1;
		
		// check for SMS receiving profile requests
		
		receivedSms = null;
		smsReceived = false;
		
		try
		{
			// Only a pending message is read, and it joins recentScores only when its key field
			// resolves to a known profile.
			if (hasAvailableSmsPush())
			{
				receivedSms = receiveSms();
				
				// if SMS was received, add its profile in the recent users list
				
				if (null != receivedSms)
				{
					String[] msg = parseSmsMessage(receivedSms);
					if (null != msg && 0 < msg[ 1 ].length())
					{
						recentScores.addElement(receivedSms);
						smsReceived = true;
					}
				}
				
				// Removes the oldest entry when the addition takes the list past 20.
				if (20 < recentScores.size())
					recentScores.removeElementAt(0);
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Counts and saves plays only in demo mode.
	 */
	public final void recordPlay()
	{
		if (demoActive)
		{
			playCount++;
			saveProgress();
		}
	}
	
	
	
	public final void setSoftKeys(int left, int right)
	{
		if (leftSoftKey != left || rightSoftKey != right)
		{
			leftSoftKey = left;
			rightSoftKey = right;
		}
	}
	
	
	/**
	 * Both keys are drawn 3 px from the side and the bottom edge; a -1 code skips that side.
	 */
	public final void drawSoftKeys(Graphics g)
	{
		int margin = 3;
		if (-1 != leftSoftKey)
		{
			drawSoftKey(g, leftSoftKey, margin, screenHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
		}
		
		if (-1 != rightSoftKey)
		{
			drawSoftKey(g, rightSoftKey, screenWidth - margin, screenHeight - 3, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}
	
	
	/**
	 * Maps a soft key code to a frame of sprite 13; unlisted codes keep frame 0. Right and bottom
	 * anchors are applied by subtracting the frame's width or height from the sprite's bounds
	 * before drawing at the top-left.
	 */
	private void drawSoftKey(Graphics g, int key, int x, int y, int align)
	{
		int frame = 0;
		switch (key)
		{
			case 262144:
				frame = 0x3;
				break;
			
			case 262151:
				frame = 0;
				break;
			case 262152:
				frame = 1;
				break;
			case 262148:
				frame = 2;
				break;
			case 262149:
				frame = 2;
				break;
			case 262145:
				frame = 4;
				break;
			
			case 262141:
				frame = 0x7;
				break;
			case 262147:
				frame = 10;
				break;
			
			case 262153:
				frame = 0xb;
				break;
			
			case 262146:
				frame = 3;
				break;
			
			case 262143:
				frame = 9;
				break;
			
			case 262150:
				frame = 5;
				break;
			
			case 262140:
				frame = 3;
				break;
			
			case 262142:
				frame = 4;
				break;
		}
		menuSprites[ 13 ].setAnimation(frame, false);
		menuSprites[ 13 ].applyFrame();
		
		int ww = (menuSprites[ 13 ].getMaxX()) - menuSprites[ 13 ].getMinX();
		int hh = (menuSprites[ 13 ].getMaxY()) - menuSprites[ 13 ].getMinY();
		
		if (0 != (Graphics.RIGHT & align))
		{
			x -= ww;
		}
		if (0 != (Graphics.BOTTOM & align))
		{
			y -= hh;
		}
		
		menuSprites[ 13 ].draw(g, x, y);
	}
	
	/**
	 * Releases each non-null sprite and nulls its slot; a null array is ignored.
	 */
	private void disposeSprites(Sprite[] sprites)
	{
		if (null == sprites)
			return;
		for (int h = 0; h < sprites.length; h++)
		{
			if (null != sprites[ h ])
			{
				sprites[ h ].releaseFrames();
				sprites[ h ].dispose();
				sprites[ h ] = null;
			}
		}
	}
	
	
	
	
	/**
	 * Builds the music, vibration and SMS toggles from sprite type 12, each on frame 13 when
	 * enabled and 14 when disabled.
	 */
	public final void createOptionSprites()
	{
		buttonSprites[ 0 ] = createSprite(12, (musicOn) ? 13 : 14);
		buttonSprites[ 0 ].setAnimation(musicOn ? 13 : 14, false);
		buttonSprites[ 1 ] = createSprite(12, vibrationOn ? 13 : 14);
		buttonSprites[ 2 ] = createSprite(12, smsNotificationsOn ? 13 : 14);
		buttonSprites[ 1 ].setAnimation(vibrationOn ? 13 : 14, false);
		buttonSprites[ 2 ].setAnimation(smsNotificationsOn ? 13 : 14, false);
	}
	
	/**
	 * Leaves every sprite slot null, so nothing that draws sprites may run until loadPhase2
	 * rebuilds them.
	 */
	public final void disposeAll()
	{
		disposeSprites(menuSprites);
		disposeSprites(meterSprites);
		disposeSprites(backgroundSprites);
		disposeSprites(buttonSprites);
		disposeSprites(starSprites);
		disposeSprites(medalSprites);
		
		Sprite.clearCache();
		System.gc();
	}
	
	
	public final Sprite createSprite(int type, int anim)
	{
		prepareSprite(type);
		
		return Sprite.create(type, anim);
	}
	
	
	/**
	 * Types 5, 14, 15, 16 and 27 draw with no palette; other types take the current profile's
	 * palette, and with no profile the palette set by the previous call stays. Returns whether the
	 * type is palette-tinted.
	 */
	private boolean prepareSprite(int type)
	{
		if (type != 5 &&
				type != 15 &&
				type != 16 &&
				type != 27 &&
				type != 14)
		{
			SaveData profile = getCurrentProfile();
			
			if (null != profile)
			{
				Sprite.setPalette(GameConstants.palettes[ profile.color ]);
			}
			return true;
		}
		Sprite.setPalette(null);
		return false;
		
	}
	
	
	/**
	 * Images 4, 6, 17, 19, 20 and 21 are tinted with the profile palette when a profile is active;
	 * every other index, or no profile, decodes as a plain image.
	 */
	private Image decodeImage(int image_id, byte[] buff) throws Exception
	{
		Image img = null;
		SaveData profile = getCurrentProfile();
		if (null == profile || image_id == 0 || image_id == 1 || image_id == 2 || image_id == 3 || image_id == 5 || image_id == 7 || image_id == 8 || image_id == 9 || image_id == 10 || image_id == 11 || image_id == 12 || image_id == 13 || image_id == 14 || image_id == 15 || image_id == 16 || image_id == 18)
		{
			img = Image.createImage(buff, 0, buff.length);
		}
		else
		{
			img = Layer.createImage(buff, GameConstants.palettes[ profile.color ]);
		}
		return img;
	}
	private Image decodeImageForProfile(int image_id, byte[] buff) throws Exception
	{
		SaveData profile = getCurrentProfile();
		return Layer.createImage(buff, GameConstants.palettes[ profile.color ]);
	}
	
	/**
	 * Frees the sprite data for types 0, 2 and 14 and clears the cache.
	 */
	public final void releaseSprites()
	{
		Sprite.release(0);
		Sprite.release(2);
		Sprite.release(14);
		Sprite.clearCache();
		System.gc();
	}
	
	
	/**
	 * Needs the menuSprites array from an earlier loadPhase2; otherwise the failure is logged and
	 * no sprite is made. Each of its three steps adds 20 to the bar.
	 */
	public final void loadPhase1()
	{
		try
		{
			loadingPhase = 1;
			prepareSprite(2);
			menuSprites[ 2 ] = (createSprite(2, 0));
			menuSprites[ 2 ].setOffset(-14, -74);
			loadProgress = Math.min(loadProgress + 20, 100);
			requestRepaint();
			
			loadingPhase = 0;
			prepareSprite(0);
			menuSprites[ 0 ] = (createSprite(0, languageVariant(false, demoActive)));
			menuSprites[ 0 ].setOffset(0, menuSprites[ 0 ].getMinY());
			loadProgress = Math.min(loadProgress + 20, 100);
			requestRepaint();
			
			loadingPhase = 0;
			
			keyboardSprites = new Sprite[ 15 ];
			for (int h = 0; h < keyboardSprites.length; h++)
			{
				keyboardSprites[ h ] = (createSprite(14, h));
				keyboardSprites[ h ].setAnimation(h, true);
			}
			
			loadProgress = Math.min(loadProgress + 20, 100);
			requestRepaint();
			
		}
		catch (Exception e)
		{
			logError(e);
		}
	}
	
	
	
	/**
	 * Offsets are set after all sprites exist. Background pieces depend on profile.background and the
	 * palette on profile.color, so the current profile must be selected first. The stream must
	 * contain 22 images.
	 */
	public final void loadPhase2()
	{
		SaveData profile = null;
		try
		{
			loadingPhase = 0;
			// A null profile is allowed: common sprites and images still load, and only the
			// profile-dependent pieces below are skipped.
			profile = getCurrentProfile();
			
			if (Sprite.cache == null)
			{
				Sprite.initCache();
			}
			// startProfile calls disposeAll before this, so the earlier sprites are released
			// before the array is replaced.
			menuSprites = (new Sprite[ 16 ]);
			for (int h = 0; h < 16; h++)
			{
				// loadingPhase stays at 1 from type 2 to the end of the loop.
				if (2 == h)
				{
					loadingPhase = 1;
				}
				
				prepareSprite(h);
				
				menuSprites[ h ] = (createSprite(h, 0));
				// Type 3 also gets two separate copies for the meters, sharing one offset.
				if (h == 3)
				{
					meterSprites = new Sprite[ 2 ];
					meterSprites[ 0 ] = (createSprite(h, 0));
					meterSprites[ 1 ] = (createSprite(h, 0));
					meterSprites[ 0 ].setOffset(-9, -90);
					meterSprites[ 1 ].setOffset(-9, -90);
				}
				if (0 == h)
				{
					menuSprites[ 0 ].setAnimation(languageVariant(false, demoActive), false);
					menuSprites[ 0 ].setOffset(0, menuSprites[ 0 ].getMinY());
				}
			}
			
			
			keyboardSprites = new Sprite[ 15 ];
			for (int h = 0; h < keyboardSprites.length; h++)
			{
				keyboardSprites[ h ] = (createSprite(14, h));
				keyboardSprites[ h ].setAnimation(h, true);
			}
			
			menuSprites[ 1 ].setOffset(-81, -125);
			menuSprites[ 2 ].setOffset(-14, -74);
			menuSprites[ 6 ].setOffset(-70, -85);
			
			loadProgress = Math.min(loadProgress + 20, 100);
			requestRepaint();
			
			if (null != profile)
			{
				largeFont.setPalette(GameConstants.palettes[ profile.color ], 0);
				// The profile's start time becomes the session stamp, which buildSessionKey then
				// prints and resolveProfileName can match.
				sessionStamp = profile.startTime;
				colorScheme = profile.color + 1;
				for (int h = 0; h < backgroundSprites.length; h++)
				{
					backgroundSprites[ h ] = (createSprite(GameConstants.backgroundSpriteTypes[ profile.background ], h));
				}
				// Pieces 2 and 3 take their min Y as vertical offset, and pieces 1 and 3 take
				// piece 3's max X as horizontal offset, matching the corner points drawBackground
				// draws them at.
				backgroundSprites[ 2 ].setOffset(0, backgroundSprites[ 2 ].getMinY());
				backgroundSprites[ 3 ].setOffset(backgroundSprites[ 3 ].getMaxX(), backgroundSprites[ 3 ].getMinY());
				backgroundSprites[ 0 ].setOffset(0, 0);
				backgroundSprites[ 1 ].setOffset(backgroundSprites[ 3 ].getMaxX(), 0);
				for (int h = 0; h < starSprites.length; h++)
					starSprites[ h ] = (createSprite(5, 0));
				
				for (int h = 0; h < medalSprites.length; h++)
					medalSprites[ h ] = (createSprite(15, 0));
				
			}
			loadProgress = Math.min(loadProgress + 20, 100);
			requestRepaint();
			// The 22 reads must match the image count in /menu.bin, since each read consumes a
			// length and its bytes in sequence.
			images = new Image[ 22 ];
			DataInputStream in = openResource("/menu.bin");
			
			for (int h = 0; h < 22; h++)
			{
				images[ h ] = (readImage(in, h));
			}
			closeStream(in);
			loadProgress = Math.min(loadProgress + 20, 100);
			requestRepaint();
			
		}
		catch (Exception e)
		{
			logError(e);
		}
		
	}
	/**
	 * Fonts load before loadPhase2 because it sets largeFont's palette. Returns true on every
	 * path, and the progress is set back to 0 at the end to hide the bar.
	 */
	public boolean loadAssets()
	{
		try
		{
			loadProgress = Math.min(loadProgress + 10, 100);
			requestRepaint();
			
			soundPlayer = (new SoundPlayer());
			soundPlayer.loadSources(soundSources);
			loadProgress = Math.min(loadProgress + 10, 100);
			requestRepaint();
			
			smallFont = (new Layer(smallFontPalette));
			largeFont = (new Layer());
			smallFont.load("/sfont");
			largeFont.load("/mfont");
			loadProgress = Math.min(loadProgress + 20, 100);
			requestRepaint();
			
			if (Sprite.cache == null)
			{
				Sprite.initCache();
			}
			loadProgress = Math.min(loadProgress + 20, 100);
			requestRepaint();
			loadPhase2();
			loadProgress = 100;
			requestRepaint();
			Thread.sleep(100);
			loadProgress = 0;
			
		}
		catch (Exception e)
		{
			logError(e);
		}
		return true;
	}
	
	
	public final void drawBackground(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(GameConstants.backgroundColors[ colorScheme ]);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		// Any missing piece leaves just the colour fill, as happens without an active profile.
		if (null == backgroundSprites || null == backgroundSprites[ 0 ] || null == backgroundSprites[ 1 ] || null == backgroundSprites[ 2 ] || null == backgroundSprites[ 3 ])
			return;
		backgroundSprites[ 2 ].draw(g, 0, 0);
		backgroundSprites[ 3 ].draw(g, screenWidth, 0);
		backgroundSprites[ 0 ].draw(g, 0, screenHeight);
		backgroundSprites[ 1 ].draw(g, screenWidth, screenHeight);
	}
	
	public final int getBackgroundColor()
	{
		
		return GameConstants.backgroundColors[ colorScheme ];
	}
	
	public final void drawScrollingBackground(Graphics g, int offset)
	{
		// Draws two copies of the corner pieces, one screenHeight higher, so the pattern wraps:
		// with height 200 and offset 250, y is 50, and the top pieces are drawn at -150 and 50.
		int y = offset % screenHeight;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(backgroundColors[ colorScheme ]);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		if (null == backgroundSprites[ 0 ])
			return;
		backgroundSprites[ 2 ].draw(g, 0, 0 + y - (screenHeight));
		backgroundSprites[ 3 ].draw(g, screenWidth, 0 + y - (screenHeight));
		backgroundSprites[ 0 ].draw(g, 0, (screenHeight) + y - (screenHeight));
		backgroundSprites[ 1 ].draw(g, screenWidth, (screenHeight) + y - (screenHeight));
		
		backgroundSprites[ 2 ].draw(g, 0, 0 + y);
		backgroundSprites[ 3 ].draw(g, screenWidth, 0 + y);
		backgroundSprites[ 0 ].draw(g, 0, (screenHeight) + y);
		backgroundSprites[ 1 ].draw(g, screenWidth, (screenHeight) + y);
	}
	
	
	
	/**
	 * In the compact layout the title shows only while the transition runs; otherwise it is drawn
	 * every frame. When transitionTimer reaches 0 the menu becomes ready, the soft keys appear and
	 * the mouth switches to animation 1.
	 */
	public final void drawIntro(Graphics g)
	{
		int x = screenWidth / 2;
		int y = 0;
		if (compactLayout)
		{
			if (null == menuSprites || null == menuSprites[ 0 ])
				return;
			
			if (0 < transitionTimer)
			{
				transitionTimer--;
				if (0 == transitionTimer)
				{
					menuReady = true;
					setSoftKeys(262140, 262145);
					if (null != menuSprites[ 2 ])
						menuSprites[ 2 ].setAnimation(1, false);
				}
			}
			if (false == menuReady)
			{
				menuSprites[ 0 ].update();
				menuSprites[ 0 ].draw(g, x, 2);
				return;
			}
		}
		else
		{
			if (null == menuSprites || null == menuSprites[ 0 ])
				return;
			menuSprites[ 0 ].update();
			menuSprites[ 0 ].draw(g, x, 2);
			if (0 < transitionTimer)
			{
				transitionTimer--;
				if (0 == transitionTimer)
				{
					menuReady = true;
					setSoftKeys(262140, 262145);
					if (null != menuSprites[ 2 ])
						menuSprites[ 2 ].setAnimation(1, false);
				}
			}
		}
	}
	
	
	/**
	 * The title animation depends on language and demo mode. For an unlisted language, demo mode
	 * wins over alternate, which picks the frame used while transitioning.
	 */
	private int languageVariant(boolean alternate, boolean demoMode)
	{
		// Index 0 serves both an unset languageIndex of 0 and the first language, so the lookup
		// stays in range before a language is chosen.
		String code = languageCodes[ (0 < languageIndex - 1) ? languageIndex - 1 : 0 ];
		if (0 == "es".compareTo(code))
		{
			return demoMode ? 0x4 : 0x3;
		}
		else if (0 == "pt".compareTo(code))
		{
			return demoMode ? 0x6 : 0x5;
		}
		else if (0 == "it".compareTo(code))
		{
			return demoMode ? 0x8 : 0x7;
		}
		else if (0 == "pl".compareTo(code))
		{
			return demoMode ? 0xa : 0x9;
		}
		return demoMode ? 1 : alternate ? 2 : 0;
	}
	/**
	 * Plays the alternate title animation with the normal one queued, moves the panel and mouth
	 * animations, and hides list content for 30 frames of drawIntro.
	 */
	public final void beginTransition()
	{
		menuSprites[ 0 ].setAnimation(languageVariant(true, demoActive), false);
		menuSprites[ 0 ].queueAnimation(languageVariant(false, demoActive), false);
		
		if (compactLayout)
		{
			menuSprites[ 1 ].setAnimation(0, false);
			menuSprites[ 0 ].update();
		}
		else
		{
			menuSprites[ 1 ].setAnimation(1, false);
			menuSprites[ 1 ].queueAnimation(0, true);
		}
		menuSprites[ 2 ].setAnimation(4, true);
		menuReady = false;
		transitionTimer = 30;
	}
	/**
	 * The bar sits 50 px above the bottom edge.
	 */
	public final void drawMain(Graphics g)
	{
		drawBackground(g);
		drawProgressBar(g, screenHeight - 50, loadProgress, progressMax);
	}
	
	
	/**
	 * The bar image is loaded lazily if the menu images are not there yet. Its inner width minus 4
	 * px scales to value out of max.
	 */
	public final void drawProgressBar(Graphics g, int y, int value, int max)
	{
		
		// Visibility follows the loadProgress field, not the value argument, so the bar disappears
		// whenever loading is reset to 0.
		if (loadProgress <= 0)
			return;
		
		// A new array keeps only image 0; the other slots stay null until loadPhase2 reads the
		// full set.
		if (null == images || null == images[ 0 ])
			try
			{
				images = new Image[ 22 ];
				DataInputStream in = openResource("/menu.bin");
				
				images[ 0 ] = (readImage(in, 0));
				closeStream(in);
			}
			catch (Exception e) {}
		
		// With a 104 px image the inner width is 100, so value 40 of max 100 fills 40 px starting
		// 2 px in, with x at (screenWidth - 100) / 2; max must not be 0.
		int fillWidth = (images[ 0 ].getWidth() - 4) * value / max;
		
		int x = (screenWidth - (images[ 0 ].getWidth() - 4)) / 2;
		
		drawImageAt(g, images[ 0 ], x, y, Graphics.LEFT | Graphics.TOP);
		g.setColor(GameConstants.progressBarColors[ colorScheme ]);
		g.fillRect(x + 2, y + 2, fillWidth, 2);
	}
	
	
	
	public final void setPaletteColor(Graphics g)
	{
		g.setColor(GameConstants.progressBarColors[ colorScheme ]);
		return;
	}
	
	
	/**
	 * Resets every scroll field and wraps the text to width 92; a null text leaves lines null.
	 */
	public final void startTextDialog(String caption, String text)
	{
		scrollPos = 0;
		title = caption;
		scrollStep = 0;
		scrollOffset = 0;
		autoScrollTicks = 0;
		lastKeyTime = (System.currentTimeMillis());
		scrollingUp = false;
		scrollingDown = false;
		introTimer = 10;
		
		if (null != text)
		{
			lines = (smallFont.wrap(text, 92));
		}
		else
		{
			lines = null;
		}
		menuSprites[ 2 ].setAnimation(1, false);
	}
	
	/**
	 * Both arguments are text keys resolved through getText.
	 */
	public final void showTextPair(int first, int second)
	{
		startTextDialog(getText(first), getText(second));
	}
	
	
	/**
	 * When the mouth animation ends, a roll from 0 to 99 picks the next one: 0–30 gives frame 0
	 * (31 %), 31–70 frame 1 (40 %), 71–80 frame 2 (10 %) and 81–99 frame 3 (19 %).
	 */
	public final void drawCharacter(Graphics g, int x, int y, boolean mouthAnimation)
	{
		menuSprites[ 6 ].update();
		menuSprites[ 6 ].draw(g, x, y);
		if (mouthAnimation)
		{
			menuSprites[ 2 ].update();
			if (menuSprites[ 2 ].isFinished())
			{
				int roll = Math.abs(random.nextInt() % 100);
				int frame = 0;
				if (roll <= 30)
					frame = 0;
				else if (roll <= 70)
					frame = 1;
				else if (roll <= 80)
					frame = 2;
				else if (roll <= 100)
					frame = 3;
				menuSprites[ 2 ].setAnimation(frame, false);
			}
			
			// transitionTimer * 3 slides the mouth in, 90 px right at the start of a 30-frame
			// transition and in place at 0.
			menuSprites[ 2 ].draw(g, x + 0x6e + transitionTimer * 3, y + 0x30);
		}
	}
	
	/**
	 * Hidden in the compact layout while the transition runs; the inner frame is 111 px wide with
	 * the arrow and 127 px without, and 86 px high.
	 */
	public final void drawButtonPanel(Graphics g, int x, int y, boolean showButtonState, boolean withArrow)
	{
		if (false == menuReady && compactLayout)
			return;
		menuSprites[ 1 ].update();
		menuSprites[ 1 ].draw(g, x, y);
		if (menuReady && showButtonState)
		{
			int width = (withArrow) ? 0x6f : 0x7f;
			if (withArrow)
				drawPanel(g, x + 0x11, y + 0x18, width, 0x56, true);
			else
				drawPanel(g, x + 0x11, y + 0x18, width, 0x56, false);
		}
	}
	
	public final void drawCharacterHead(Graphics g, int x, int y)
	{
		menuSprites[ 2 ].update();
		menuSprites[ 2 ].draw(g, x + 0x7b + transitionTimer * 3, y + 0x30);
	}
	
	
	
	/**
	 * Plays the opening mouth animation introTimer times, then random frames, and draws only the
	 * text lines that fit in the 130 by 80 clip.
	 */
	public final void drawTextDialog(Graphics g)
	{
		int x = getPanelPos(0);
		int y = getPanelPos(1);
		int lineHeight = smallFont.getLineHeight();
		
		if (0 < introTimer)
		{
			if (menuReady && menuSprites[ 2 ].isFinished())
			{
				menuSprites[ 2 ].setAnimation(1, false);
				introTimer--;
			}
		}
		if (0 == introTimer)
		{
			if (menuReady && menuSprites[ 2 ].isFinished())
			{
				int roll = Math.abs(random.nextInt() % 100);
				int frame = 0;
				if (roll <= 30)
					frame = 0;
				else if (roll <= 70)
					frame = 1;
				else if (roll <= 80)
					frame = 2;
				else if (roll <= 100)
					frame = 3;
				menuSprites[ 2 ].setAnimation(frame, false);
			}
		}
		
		drawButtonPanel(g, x, y, true, true);
		
		if (null != lines)
		{
			if (menuReady)
			{
				largeFont.drawString(g, title, screenWidth / 2, y + 9, Graphics.HCENTER | Graphics.VCENTER);
				
				int x1 = x + 23;
				int y1 = y + 0x1a;
				
				// The text starts scrollPos lines above the view, and getScrollOffset adds the
				// in-between pixel shift of an eased or automatic scroll.
				int lineY = y1 - lineHeight * scrollPos;
				
				g.setClip(x1, y1, 0x82, 0x50);
				
				smallFont.setStyle(1);
				
				for (int j = 0; j < lines.length && lines.length > j; j++)
				{
					// Drawing stops at the first line starting more than 87 px below the top of
					// the text area.
					if (y1 + 0x57 < lineY + getScrollOffset(lineHeight))
						break;
					smallFont.drawString(g, lines[ j ], x1, lineY + getScrollOffset(lineHeight), Graphics.TOP | Graphics.LEFT);
					lineY += lineHeight;
				}
				g.setClip(0, 0, screenWidth, screenHeight);
			}
		}
		// Reads lines.length outside the null check, so the dialog must have text.
		drawScrollBar(g, getPanelPos(0), getPanelPos(1), 0x59, scrollPos * lineHeight - getScrollOffset(lineHeight), lines.length * lineHeight, lineHeight, false);
		drawCharacterHead(g, getPanelPos(0), getPanelPos(1));
	}
	
	
	public final void startTextFromKeys()
	{
		scrollPos = 0;
		title = getText(4);
		scrollStep = 0;
		scrollOffset = 0;
		autoScrollTicks = 0;
		lastKeyTime = (System.currentTimeMillis());
		scrollingUp = false;
		scrollingDown = false;
		introTimer = 10;
		
		if (null != getText(65554))
		{
			lines = (smallFont.wrap(getText(65554), 115));
		}
		else
		{
			lines = null;
		}
		menuSprites[ 2 ].setAnimation(1, false);
	}
	
	/**
	 * Shows the dialog text above a card for the given profile, which must exist, with its name,
	 * last score and star rating.
	 */
	public final void drawTextScroll(Graphics g, int index)
	{
		int step = 0x11;
		int x = getPanelPos(0);
		int y = getPanelPos(1);
		drawButtonPanel(g, x, y, false, false);
		SaveData profile = getProfile(index);
		
		largeFont.drawString(g, title, screenWidth / 2, y + 9, Graphics.HCENTER | Graphics.VCENTER);
		
		int x1 = x + 20;
		int y1 = y + 24;
		
		int h = y1 - step * scrollPos;
		
		g.setClip(x1, y1, 0x82, 80);
		
		smallFont.setStyle(0);
		
		for (int j = 0; j < lines.length && lines.length > j; j++)
		{
			if (y1 + 0x57 < h + getScrollOffset(step))
				break;
			smallFont.drawString(g, lines[ j ], x1, h + getScrollOffset(step), Graphics.TOP | Graphics.LEFT);
			
			h += smallFont.getLineHeight();
		}
		
		g.setClip(0, 0, screenWidth, screenHeight);
		
		h = 0;
		x = getPanelPos(0);
		y = getPanelPos(1);
		h += 13 + 4;
		x += 19;
		y += 0x4d;
		
		int score = profile.lastRecent();
		drawPanel(g, x, y, 124, 34, false);
		g.drawImage(images[ 19 ], x + 3, y + step, Graphics.LEFT | Graphics.VCENTER);
		g.drawImage(images[ 19 ], x + 121, y + step, Graphics.RIGHT | Graphics.VCENTER);
		smallFont.setStyle(1);
		drawScoreStars(g, 0, score, x + 66, y + 1 + 8);
		smallFont.drawString(g, getProfile(index).name, x + 16, y + 1, Graphics.LEFT | Graphics.TOP);
		y += step;
		smallFont.drawString(g, new StringBuffer().append(getText(72)).append(score).toString(), x + 16, y + 1, Graphics.LEFT | Graphics.TOP);
	}
	
	
	
	/**
	 * Same reset as startTextDialog, with a wrap width of 125.
	 */
	public final void startTextScrollDialog(String title, String text)
	{
		scrollPos = 0;
		this.title = title;
		scrollStep = 0;
		scrollOffset = 0;
		autoScrollTicks = 0;
		lastKeyTime = (System.currentTimeMillis());
		scrollingUp = false;
		scrollingDown = false;
		introTimer = 10;
		if (null != text)
		{
			this.lines = (smallFont.wrap(text, 125));
		}
		else
		{
			this.lines = null;
		}
		
		menuSprites[ 2 ].setAnimation(1, false);
	}
	
	/**
	 * The key mask 1028 drives upward and 65552 downward scrolling; the view is 87 px high and
	 * text lines never wrap around.
	 */
	public final void updateScroll()
	{
		scrollPos = updateScrollPhysics(scrollPos, isKeyHeld(1028), isKeyHeld(65552), lines.length, smallFont.getLineHeight(), 0x57, false);
	}
	
	
	/**
	 * Draws a 150 by 100 box centred on screen with the title and as many lines as fit, without
	 * scrolling.
	 */
	public final void drawMessageBox(Graphics g)
	{
		int totalW = 150;
		int totalH = 100;
		
		int x = (screenWidth - totalW) / 2;
		int y = (screenHeight - totalH) / 2;
		
		drawPanel(g, x, y, totalW, totalH, false);
		if (null != lines)
		{
			if (menuReady)
			{
				y += 18;
				largeFont.drawString(g, title, screenWidth / 2, y + 9, Graphics.HCENTER | Graphics.VCENTER);
				
				int x1 = x + 15;
				int y1 = y + 0x1a;
				int step = smallFont.getLineHeight();
				int lineY = y1;
				
				smallFont.setStyle(1);
				
				for (int j = 0; j < lines.length && lines.length > j; j++)
				{
					if (y1 + 0x57 < lineY)
						break;
					smallFont.drawString(g, lines[ j ], x1, lineY, Graphics.TOP | Graphics.LEFT);
					lineY += step;
				}
			}
		}
	}
	
	
	
	
	
	
	
	public final void updateScrollOffset()
	{
		scrollPos = updateScrollPhysics(scrollPos, isKeyHeld(1028), isKeyHeld(65552), lines.length, smallFont.getLineHeight(), 0x57, false);
	}
	
	/**
	 * Each row holds a name and a second line, drawn as two 17 px lines.
	 */
	public final void setTableItems(String title, String[][] items, int currentIndex)
	{
		selectedIndex = currentIndex;
		heading = title;
		rowItems = items;
	}
	
	public final void drawTable(Graphics g)
	{
		int step = 0x11;
		int x = getPanelPos(0);
		int y = getPanelPos(1);
		int h = 0;
		drawButtonPanel(g, x, y, false, false);
		if (null != rowItems && menuReady)
		{
			largeFont.drawString(g, heading, screenWidth / 2, y + 9, Graphics.HCENTER | Graphics.VCENTER);
			// Shows two rows, keeping the selection in the lower one: with 5 rows and selection 3
			// rows 2 and 3 are shown.
			int maxRows = Math.min(rowItems.length, 2);
			int firstItem = Math.max(0, selectedIndex - (maxRows - 1));
			
			x += 19;
			y += 0x1a;
			
			g.setClip(x, y, 0x82, 80);
			
			for (int j = 0; j < maxRows; j++)
			{
				if (j + firstItem == selectedIndex)
				{
					
					drawPanel(g, x, y, 124, 34, false);
					g.drawImage(images[ 19 ], x + 3, y + step, Graphics.LEFT | Graphics.VCENTER);
					g.drawImage(images[ 19 ], x + 121, y + step, Graphics.RIGHT | Graphics.VCENTER);
					
					smallFont.setStyle(1);
				}
				else
				{
					smallFont.setStyle(0);
				}
				smallFont.drawString(g, rowItems[ j + firstItem ][ 0 ], x + 16, y + 1, Graphics.LEFT | Graphics.TOP);
				y += step;
				smallFont.drawString(g, rowItems[ j + firstItem ][ 1 ], x + 16, y + 1, Graphics.LEFT | Graphics.TOP);
				y += step;
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// Reads rowItems.length outside the null check, so a table must be set before drawing.
		drawScrollBar(g, getPanelPos(0), getPanelPos(1), 0x59, selectedIndex * (step * 2), rowItems.length * (step * 2), step * 2, true);
	}
	
	
	
	public final void setListItems(String title, String[] items, int[] scores, int index)
	{
		selectedIndex = index;
		heading = title;
		menuItems = items;
		itemValues = scores;
	}
	/**
	 * Up and down keys wrap the selection from last to first and back.
	 */
	public final int confirmSelection()
	{
		selectedIndex = moveIndex(selectedIndex, consumeKey(1028), consumeKey(65552), menuItems.length, true);
		return selectedIndex;
	}
	public final void drawList(Graphics g)
	{
		int step = 0x11;
		int x = getPanelPos(0);
		int y = getPanelPos(1);
		int h = 0;
		drawButtonPanel(g, x, y, false, false);
		if (null != menuItems && menuReady)
		{
			largeFont.drawString(g, heading, screenWidth / 2, y + 9, Graphics.HCENTER | Graphics.VCENTER);
			int maxRows = Math.min(menuItems.length, 2);
			int firstItem = Math.max(0, selectedIndex - (maxRows - 1));
			
			x += 19;
			y += 0x1a;
			
			g.setClip(x, y, 0x82, 80);
			
			for (int j = 0; j < maxRows; j++)
			{
				// With fewer than 5 profiles the last item is the create-new entry from
				// getProfileNames, drawn on one line with the small highlight instead of a score.
				if (menuItems.length - 1 == firstItem + j && profiles.size() < 5)
				{
					if (j + firstItem == selectedIndex)
					{
						drawPanelSmall(g, x, y, 124);
						smallFont.setStyle(1);
					}
					else
					{
						smallFont.setStyle(0);
					}
					smallFont.drawString(g, menuItems[ j + firstItem ], x + 16, y + 1, Graphics.LEFT | Graphics.TOP);
					y += step;
				}
				else
				{
					if (j + firstItem == selectedIndex)
					{
						drawPanel(g, x, y, 124, 34, false);
						g.drawImage(images[ 19 ], x + 3, y + step, Graphics.LEFT | Graphics.VCENTER);
						g.drawImage(images[ 19 ], x + 121, y + step, Graphics.RIGHT | Graphics.VCENTER);
						smallFont.setStyle(1);
					}
					else
					{
						smallFont.setStyle(0);
					}
					drawScoreStars(g, j, itemValues[ j + firstItem ], x + 66, y + 1 + 8);
					smallFont.drawString(g, menuItems[ j + firstItem ], x + 16, y + 1, Graphics.LEFT | Graphics.TOP);
					y += step;
					smallFont.drawString(g, new StringBuffer().append(getText(72)).append(" ").append(itemValues[ j + firstItem ]).toString(), x + 16, y + 1, Graphics.LEFT | Graphics.TOP);
					y += step;
				}
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		drawScrollBar(g, getPanelPos(0), getPanelPos(1), 0x59, selectedIndex * (step * 2), menuItems.length * (step * 2), step * 2, true);
	}
	
	
	
	
	
	
	/**
	 * Scores 1 to 4000 map to frames 0–9 through (score - 1) * 10 / 4000, so 2000 gives 4; zero or
	 * below shows frame 10.
	 */
	public final void drawScoreStars(Graphics g, int row, int score, int x, int y)
	{
		
		if (0 < score)
		{
			int frame = (score - 1) * 0xa / 4000;
			menuSprites[ 4 ].setAnimation(frame, false);
			menuSprites[ 4 ].applyFrame();
			menuSprites[ 4 ].draw(g, x, y);
		}
		else
		{
			menuSprites[ 4 ].setAnimation(0xa, false);
			menuSprites[ 4 ].applyFrame();
			menuSprites[ 4 ].draw(g, x, y);
		}
	}
	
	/**
	 * Sets each star animation from the score: 0 for 800 and up, 1 for 500 and up, 2 for 300 and
	 * up; lower scores keep frame 0 but drawStar skips them. At most 5 items fit, one per star
	 * sprite.
	 */
	public final void buildStarList(int title, int[][] items, int[] scores, int index)
	{
		String[] buffer = new String[ items.length ];
		for (int h = 0; h < buffer.length; h++)
		{
			buffer[ h ] = smallFont.truncate(getText(items[ h ][ 0 ]), (5) * 16);
			int anim = 0;
			if (800 <= scores[ h ])
				anim = 0;
			else if (500 <= scores[ h ])
				anim = 1;
			else if (300 <= scores[ h ])
				anim = 2;
			starSprites[ h ].setAnimation(anim, true);
		}
		setScoreItems(getText(title), buffer, scores, index);
	}
	
	
	public final void setScoreItems(String title, String[] items, int[] scores, int index)
	{
		selectedIndex = index;
		heading = title;
		menuItems = items;
		itemValues = scores;
	}
	
	public final int selectScoreItem()
	{
		selectedIndex = moveIndex(selectedIndex, consumeKey(1028), consumeKey(65552), menuItems.length, true);
		return selectedIndex;
	}
	
	public final void drawScoreList(Graphics g)
	{
		int step = 0x11;
		int x = getPanelPos(0);
		int y = getPanelPos(1);
		int h = 0;
		drawButtonPanel(g, x, y, false, false);
		if (null != menuItems && menuReady)
		{
			largeFont.drawString(g, heading, screenWidth / 2, y + 9, Graphics.HCENTER | Graphics.VCENTER);
			int maxRows = Math.min(menuItems.length, 2);
			int firstItem = Math.max(0, selectedIndex - (maxRows - 1));
			
			x += 19;
			y += 0x1a;
			
			g.setClip(x, y, 0x82, 80);
			
			for (int j = 0; j < maxRows; j++)
			{
				if (j + firstItem == selectedIndex)
				{
					drawPanel(g, x, y, 124, 34, false);
					g.drawImage(images[ 19 ], x + 3, y + step, Graphics.LEFT | Graphics.VCENTER);
					g.drawImage(images[ 19 ], x + 121, y + step, Graphics.RIGHT | Graphics.VCENTER);
					smallFont.setStyle(1);
				}
				else
				{
					smallFont.setStyle(0);
				}
				drawStar(g, j + firstItem, itemValues[ j + firstItem ], x + 68, y + 1 + 8);
				smallFont.drawString(g, menuItems[ j + firstItem ], x + 16, y + 1, Graphics.LEFT | Graphics.TOP);
				y += step;
				smallFont.drawString(g, new StringBuffer().append(getText(67)).append(" ").append(itemValues[ j + firstItem ]).toString(), x + 16, y + 1, Graphics.LEFT | Graphics.TOP);
				y += step;
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		drawScrollBar(g, getPanelPos(0), getPanelPos(1), 0x59, selectedIndex * (step * 2), menuItems.length * (step * 2), step * 2, true);
	}
	
	/**
	 * Scores below 300 draw no star.
	 */
	private void drawStar(Graphics g, int index, int score, int x, int y)
	{
		
		if (300 <= score)
		{
			starSprites[ index ].update();
			starSprites[ index ].draw(g, x, y);
		}
	}
	
	
	/**
	 * Rows list the newest SMS first. A medal frame is capped at 2, and a score field that is not
	 * an int counts as 0.
	 */
	public final void setRecordTable(String heading, int currentIndex)
	{
		selectedIndex = currentIndex;
		this.heading = heading;
		rowItems = new String[ recentScores.size() ][ 2 ];
		itemValues = new int[ recentScores.size() ];
		for (int h = 0; h < recentScores.size(); h++)
		{
			// Reading from the end puts the newest message in row 0; with 3 messages row 0 takes
			// element 2 and row 2 element 0.
			String[] msg = parseSmsMessage((String) recentScores.elementAt(recentScores.size() - 1 - h));
			rowItems[ h ][ 0 ] = msg[ 1 ];
			rowItems[ h ][ 1 ] = msg[ 2 ];
			try
			{
				itemValues[ h ] = Integer.valueOf(msg[ 0 ]).intValue();
			}
			catch (NumberFormatException e)
			{
				// A score field that is not a number counts as 0, as parseSmsMessage's defaults do.
				itemValues[ h ] = 0;
			}
			// Each row needs its own medal sprite, so at most 21 messages fit.
			medalSprites[ h ].setAnimation(Math.min(itemValues[ h ], 2), true);
		}
		menuReady = true;
	}
	
	/**
	 * Returns 0 while no table has been set.
	 */
	public final int selectRecordItem()
	{
		if (null == rowItems)
			return 0;
		selectedIndex = moveIndex(selectedIndex, consumeKey(1028), consumeKey(65552), rowItems.length, true);
		return selectedIndex;
	}
	
	/**
	 * Unlike the other lists, rows are drawn even while the transition runs.
	 */
	public final void drawRecordTable(Graphics g)
	{
		
		int step = 0x11;
		int x = getPanelPos(0);
		int y = getPanelPos(1);
		int h = 0;
		drawButtonPanel(g, x, y, false, false);
		
		if (null != rowItems)
		{
			largeFont.drawString(g, heading, screenWidth / 2, y + 9, Graphics.HCENTER | Graphics.VCENTER);
			int maxRows = Math.min(rowItems.length, 2);
			int firstItem = Math.max(0, selectedIndex - (maxRows - 1));
			
			x += 19;
			y += 0x1a;
			
			g.setClip(x, y, 0x82, 80);
			
			for (int j = 0; j < maxRows; j++)
			{
				if (j + firstItem == selectedIndex)
				{
					
					drawPanel(g, x, y, 124, 34, false);
					g.drawImage(images[ 19 ], x + 3, y + step, Graphics.LEFT | Graphics.VCENTER);
					g.drawImage(images[ 19 ], x + 121, y + step, Graphics.RIGHT | Graphics.VCENTER);
					smallFont.setStyle(1);
				}
				else
				{
					smallFont.setStyle(0);
				}
				
				drawMedal(g, j + firstItem, itemValues[ j + firstItem ], x + 74, y + 1 + 5);
				
				smallFont.drawString(g, rowItems[ j + firstItem ][ 0 ], x + 16, y + 1, Graphics.LEFT | Graphics.TOP);
				y += step;
				
				smallFont.drawString(g, rowItems[ j + firstItem ][ 1 ], x + 16, y + 1, Graphics.LEFT | Graphics.TOP);
				y += step;
			}
			
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if (null != rowItems)
		{
			drawScrollBar(g, getPanelPos(0), getPanelPos(1), 0x59, selectedIndex * (step * 2), rowItems.length * (step * 2), step * 2, true);
		}
	}
	
	public final int selectTableItem()
	{
		selectedIndex = moveIndex(selectedIndex, consumeKey(1028), consumeKey(65552), rowItems.length, true);
		return selectedIndex;
	}
	
	private void drawMedal(Graphics g, int index, int score, int x, int y)
	{
		
		medalSprites[ index ].update();
		medalSprites[ index ].draw(g, x, y);
	}
	
	
	
	
	/**
	 * Also restarts the mouth on animation 0.
	 */
	public final void setMenuItems(String heading, String[] items, int currentIndex)
	{
		selectedIndex = currentIndex;
		this.heading = heading;
		menuItems = items;
		menuSprites[ 2 ].setAnimation(0, false);
	}
	
	/**
	 * Each label is truncated to width 80; the title is already a string.
	 */
	public final void setIndexedMenu(String title, int[][] items, int currentIndex)
	{
		String[] strings = new String[ items.length ];
		for (int h = 0; h < strings.length; h++)
		{
			strings[ h ] = smallFont.truncate(getText(items[ h ][ 0 ]), (5) * 16);
		}
		setMenuItems(title, strings, currentIndex);
	}
	
	/**
	 * Same as setIndexedMenu except the title is also a text key.
	 */
	public final void setMenuByKey(int titleKey, int[][] items, int currentIndex)
	{
		String[] strings = new String[ items.length ];
		for (int h = 0; h < strings.length; h++)
		{
			strings[ h ] = smallFont.truncate(getText(items[ h ][ 0 ]), 80);
		}
		setMenuItems(getText(titleKey), strings, currentIndex);
	}
	
	/**
	 * With the character, a finished mouth animation gets a random next frame using the same odds
	 * as drawCharacter; without it, the full background is drawn first.
	 */
	public final void drawMenu(Graphics g, boolean withCharacter)
	{
		int step = 0x11;
		int x = getPanelPos(0);
		int y = getPanelPos(1);
		int h = 0;
		
		if (withCharacter)
		{
			if (menuSprites[ 2 ].isFinished() && menuSprites[ 2 ].isFinished())
			{
				h = Math.abs(random.nextInt() % 100);
				int frame = 0;
				if (h <= 30)
					frame = 0;
				else if (h <= 70)
					frame = 1;
				else if (h <= 80)
					frame = 2;
				else if (h <= 100)
					frame = 3;
				menuSprites[ 2 ].setAnimation(frame, false);
			}
		}
		if (false == withCharacter)
			drawBackground(g);
		drawButtonPanel(g, x, y, false, withCharacter);
		if (null != menuItems && menuReady)
		{
			if (null != heading)
				largeFont.drawString(g, heading, screenWidth / 2, y + 9, Graphics.HCENTER | Graphics.VCENTER);
			
			// Shows up to 5 rows, keeping the selection in the lowest: 8 items with selection 6
			// show items 2 to 6.
			int maxRows = Math.min(menuItems.length, ((compactLayout) ? 0x5 : 0x5));
			int firstItem = Math.max(0, selectedIndex - (maxRows - 1));
			
			x += 19;
			y += 0x1a;
			
			g.setClip(x, y, 0x82, 80);
			
			for (h = 0; h < maxRows; h++)
			{
				
				if (h + firstItem == selectedIndex)
				{
					drawPanelSmall(g, x, y, 110);
					smallFont.setStyle(1);
				}
				else
				{
					smallFont.setStyle(0);
				}
				
				smallFont.drawString(g, menuItems[ h + firstItem ], x + 16, y + 1, Graphics.LEFT | Graphics.TOP);
				y += step;
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		drawScrollBar(g, getPanelPos(0), getPanelPos(1), 0x59, selectedIndex * (step), menuItems.length * (step), step, true);
		
		if (withCharacter)
			drawCharacterHead(g, getPanelPos(0), getPanelPos(1));
	}
	
	
	public final void drawMenuScreen(Graphics g)
	{
		drawMenu(g, true);
	}
	
	/**
	 * Draws just the top edge strip from images 4 to 6, as no side or bottom pieces are passed.
	 */
	public final void drawPanelSmall(Graphics g, int x, int y, int totalW)
	{
		drawFrame9Slice(g, x, y, totalW, screenHeight, images[ 4 ], images[ 5 ], images[ 6 ], null, null, null, null, null, null);
	}
	
	/**
	 * Full frame from images 7 to 15; the arrow image sits just past the right edge, half a
	 * top-right corner height down.
	 */
	public final void drawPanel(Graphics g, int x, int y, int totalW, int totalH, boolean drawArrow)
	{
		drawFrame9Slice(g, x, y, totalW, totalH, images[ 9 ], images[ 12 ], images[ 15 ], images[ 8 ], images[ 11 ], images[ 14 ], images[ 7 ], images[ 10 ], images[ 13 ]);
		if (drawArrow)
		{
			int ax = x + totalW - 1;
			int ay = y + (images[ 15 ].getHeight() / 2);
			
			g.drawImage(images[ 16 ], ax, ay, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	public final int selectMenuItem()
	{
		selectedIndex = moveIndex(selectedIndex, consumeKey(1028), consumeKey(65552), menuItems.length, true);
		return selectedIndex;
	}
	
	/**
	 * Starts an eased scroll of two lines on the press edge of up or down. A key held more than
	 * four steps triggers the faster path. With no key held for over 2.5 s the text auto-scrolls
	 * through autoScrollTicks. The last two blocks clamp the result between 0 and maxScroll.
	 */
	private int updateScrollPhysics(int position, boolean scrollUpHeld, boolean scrollDownHeld, int listSize, int step, int viewport, boolean isListMenu)
	{
		// Lines that cannot all fit set the scroll limit: 20 lines of 10 px in an 87 px view give
		// 20 - 8 = 12.
		maxScroll = Math.max(0, listSize - viewport / step);
		boolean triggerAuto = false;
		if (false == scrollingDown)
		{
			// Holding the key after the eased scroll has passed its fifth step takes the fast
			// path; a fresh press starts a two-line eased scroll only when there is room to
			// scroll.
			if (upWasHeld == scrollUpHeld && true == scrollUpHeld)
			{
				if (4 < scrollStep)
				{
					triggerAuto = true;
				}
			}
			else if (scrollingUp && true == scrollUpHeld)
			{
				
			}
			else if (upWasHeld != scrollUpHeld && true == scrollUpHeld)
			{
				if (0 < position)
				{
					scrollSpeed = 2;
					scrollTarget = (scrollSpeed * step);
					scrollDelta = 0;
					scrollingUp = true;
					scrollStep = 0;
					scrollOffset = 0;
				}
			}
			else if (upWasHeld != scrollUpHeld && false == scrollUpHeld)
			{
				// Releasing the key resets scrollStep, so an unfinished eased scroll restarts from
				// the first table entry.
				scrollStep = 0;
			}
		}
		upWasHeld = scrollUpHeld;
		if (false == scrollingUp)
		{
			if (downWasHeld == scrollDownHeld && true == scrollDownHeld)
			{
				if (4 < scrollStep)
				{
					triggerAuto = true;
				}
			}
			else if (scrollingDown && true == scrollDownHeld && false == triggerAuto)
			{
				
			}
			else if (downWasHeld != scrollDownHeld && true == scrollDownHeld)
			{
				if (0 < maxScroll)
				{
					scrollSpeed = 2;
					scrollTarget = (scrollSpeed * step);
					scrollDelta = 0;
					scrollingDown = true;
					scrollStep = 0;
					scrollOffset = 0;
				}
			}
			else if (downWasHeld != scrollDownHeld && false == scrollDownHeld)
			{
				scrollStep = 0;
			}
		}
		downWasHeld = scrollDownHeld;
		if (!scrollUpHeld && !scrollDownHeld)
		{
			if (0 < maxScroll)
			{
				if (2500L < (System.currentTimeMillis() - lastKeyTime))
				{
					autoScrollTicks++;
				}
				int count = getScrollStep() / step;
				for (int h = 0; h < count; h++)
				{
					position = moveIndex(position, false, true, listSize, isListMenu);
					autoScrollTicks -= step * 3;
				}
				if (maxScroll <= position)
				{
					autoScrollTicks = 0;
				}
			}
		}
		else
		{
			int count = getScrollStep() / step;
			for (int h = 0; h < count; h++)
			{
				position = moveIndex(position, false, true, listSize, isListMenu);
				autoScrollTicks -= step * 3;
			}
			if (scrollingUp)
				scrollOffset -= getScrollStep() % step;
			if (scrollingDown)
				scrollOffset += getScrollStep() % step;
			// Any held key restarts the 2.5 s idle timer and cancels the drift.
			lastKeyTime = (System.currentTimeMillis());
			autoScrollTicks = 0;
		}
		
		if (triggerAuto)
		{
			// Fast path: a whole scrollTarget is added per frame, and scrollDelta counts the lines
			// passed.
			scrollOffset += scrollTarget;
			scrollDelta = scrollOffset / step;
			
		}
		else if (scrollingUp || scrollingDown)
		{
			// With 10 px lines scrollTarget is 20, and successive table entries add 1, 1, 1, 2, 13
			// and 2 px; the sixth reaches 20 and commits scrollDelta = 2 lines.
			scrollOffset += Math.max(1, scrollTarget * easeTable[ scrollStep++ ] / 10000);
			scrollDelta = scrollOffset / step;
			if (easeTable.length <= (scrollStep) || scrollTarget <= scrollOffset)
			{
				scrollStep = 0;
				scrollOffset = 0;
				for (int h = 0; h < scrollDelta; h++)
					position = moveIndex(position, scrollingUp, scrollingDown, listSize, isListMenu);
				scrollingUp = false;
				scrollingDown = false;
			}
		}
		
		// Commits only the lines left before the limit and ends the scroll, so the position cannot
		// pass maxScroll.
		if (scrollingDown && maxScroll <= position + scrollDelta)
		{
			scrollDelta = (maxScroll - position);
			scrollStep = 0;
			scrollOffset = 0;
			for (int h = 0; h < scrollDelta; h++)
				position = moveIndex(position, scrollingUp, scrollingDown, listSize, isListMenu);
			scrollingUp = false;
			scrollingDown = false;
		}
		
		// Commits exactly position lines upward, stopping at 0.
		if (scrollingUp && position - scrollDelta <= 0)
		{
			scrollDelta = position;
			scrollStep = 0;
			scrollOffset = 0;
			for (int h = 0; h < scrollDelta; h++)
				position = moveIndex(position, scrollingUp, scrollingDown, listSize, isListMenu);
			scrollingUp = false;
			scrollingDown = false;
		}
		
		return position;
	}
	/**
	 * Pixels of automatic drift: a third of the tick count.
	 */
	private int getScrollStep()
	{
		return (autoScrollTicks / 3);
	}
	/**
	 * Pixel shift added to line positions: positive while scrolling up, negative while scrolling
	 * down or drifting, and 0 once the position is beyond maxScroll.
	 */
	private int getScrollOffset(int step)
	{
		if (scrollingUp)
			return scrollOffset;
		else if (scrollingDown)
		{
			if (Math.max(0, maxScroll) * step < scrollPos * step)
			{
				return 0;
			}
			return -scrollOffset;
		}
		else
		{
			if (Math.max(0, maxScroll) * step < scrollPos * step)
			{
				return 0;
			}
			return -getScrollStep();
		}
	}
	
	/**
	 * Sprites are disposed and rebuilt so they pick up the new profile's palette and background;
	 * the bar climbs by 20 twice, jumps to 100 and is then hidden.
	 */
	public final void startProfile(int index)
	{
		
		currentProfile = index;
		loadProgress = Math.min(loadProgress + 20, 100);
		requestRepaint();
		disposeAll();
		loadProgress = Math.min(loadProgress + 20, 100);
		requestRepaint();
		loadPhase2();
		loadProgress = 100;
		requestRepaint();
		loadProgress = 0;
	}
	
	
	/**
	 * Bounds-checked lookups that return null outside the list, including for currentProfile -1.
	 */
	public final SaveData getCurrentProfile()
	{
		if (null != profiles && profiles.size() > currentProfile && currentProfile >= 0)
		{
			return (SaveData) profiles.elementAt(currentProfile);
		}
		return null;
	}
	public final SaveData getProfile(int index)
	{
		if (null != profiles && profiles.size() > index && index >= 0)
		{
			return (SaveData) profiles.elementAt(index);
		}
		return null;
	}
	
	/**
	 * Clears the name and sets eight empty code slots for a new profile.
	 */
	public final void resetNameEntry()
	{
		nameCursor = 0;
		digitCursor = 0;
		codeSlot = 0;
		playerName = "";
		playerCode = "________";
		optionCursor = 0;
		paletteCursor = 0;
		backgroundCursor = 0;
	}
	
	
	/**
	 * Copies the profile's values into the entry screens; the index must be valid, as elementAt
	 * throws otherwise.
	 */
	public final void loadNameEntry(int index)
	{
		SaveData profile = (SaveData) profiles.elementAt(index);
		nameCursor = 0;
		digitCursor = 0;
		codeSlot = 0;
		playerName = new String(profile.name);
		playerCode = new String(profile.birthDate);
		optionCursor = profile.gender;
		paletteCursor = profile.color;
		backgroundCursor = profile.background;
	}
	
	
	
	/**
	 * Moves through a grid of rows with different lengths, numbered row by row. Up and down wrap
	 * and skip rows too short for the column, and left and right wrap within the row. With rows
	 * {3, 3, 1}, down from item 5 skips the one-item row and lands on item 2. An item not in the
	 * grid gives 0.
	 */
	private int moveCursorInList(int activeItem, int[] row_lengths, boolean moveUp, boolean moveDown, boolean moveLeft, boolean moveRight)
	{
		if (!moveUp && !moveDown && !moveLeft && !moveRight)
			return activeItem;
		int item = 0;
		int currentRow = 0, currentCol = 0;
		for (int i = 0; i < row_lengths.length; i++)
		{
			boolean found = false;
			for (int j = 0; j < row_lengths[ i ]; j++)
			{
				if (item == activeItem)
				{
					found = true;
					
					currentRow = i;
					currentCol = j;
					
					if (moveUp)
					{
						currentRow--;
						
						if (currentRow < 0)
							currentRow = row_lengths.length - 1;
						
						for (int l = 0; l < row_lengths.length; l++)
						{
							
							if (currentCol >= row_lengths[ currentRow ])
							{
								
								currentRow--;
								if (currentRow < 0)
									currentRow = row_lengths.length - 1;
							}
							else
								break;
						}
					}
					else if (moveDown)
					{
						
						currentRow++;
						
						if (row_lengths.length <= currentRow)
							currentRow = 0;
						
						for (int l = 0; l < row_lengths.length; l++)
						{
							
							if (currentCol >= row_lengths[ currentRow ])
							{
								
								currentRow++;
								if (row_lengths.length <= currentRow)
									currentRow = 0;
							}
							else
								break;
						}
					}
					else if (moveLeft)
					{
						currentCol--;
						
						if (currentCol < 0)
							currentCol = row_lengths[ currentRow ] - 1;
					}
					else if (moveRight)
					{
						currentCol++;
						
						if (row_lengths[ currentRow ] <= currentCol)
							currentCol = 0;
					}
					
					
					break;
				}
				item++;
			}
			if (found)
				break;
		}
		int result = 0;
		for (int i = 0; i < currentRow; i++)
			result += row_lengths[ i ];
		result += currentCol;
		
		return result;
	}
	
	
	
	/**
	 * All four direction masks are consumed on every call, since Java evaluates every argument
	 * before moveCursorInList runs.
	 */
	public final String updateNameInput()
	{
		
		nameCursor = moveCursorInList(nameCursor, GameConstants.letterRowLengths, consumeKey(1028), consumeKey(65552), consumeKey(4098), consumeKey(16392));
		
		// The last of the 40 characters, '<', deletes the final letter; any other is appended
		// while the name has fewer than 6 letters. The left soft key hides once the name is empty
		// and shows after each append.
		if (consumeKey(8224))
		{
			if ('<' == "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 !.<".charAt(nameCursor))
			{
				if (0 < playerName.length())
				{
					playerName = playerName.substring(0, playerName.length() - 1);
					if (playerName.length() <= 0)
						setSoftKeys(-1, 262153);
				}
			}
			else
			{
				if (playerName.length() < 6)
				{
					playerName = new StringBuffer().append(playerName).append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 !.<".charAt(nameCursor)).toString();
					setSoftKeys(262140, 262153);
				}
			}
		}
		return playerName;
	}
	
	
	
	/**
	 * Up and down together cancel out. Past an end the index wraps or stops at that end, so with 5
	 * items and wrapping, up from 0 gives 4.
	 */
	private int moveIndex(int index, boolean moveUp, boolean moveDown, int size, boolean wrapAround)
	{
		if (moveUp)
			index--;
		if (moveDown)
			index++;
		if (index < 0)
		{
			if (wrapAround)
				index = size - 1;
			else
				index = 0;
		}
		if (size <= index)
		{
			if (wrapAround)
				index = 0;
			else
				index = size - 1;
		}
		return index;
	}
	
	
	
	/**
	 * The grid walks letterRowLengths row by row, so their total must stay within the 40
	 * characters; columns are 10 px apart and rows 12 px.
	 */
	public final void drawNameEntry(Graphics g)
	{
		int x = getPanelPos(0);
		int y = getPanelPos(1);
		int h = 0;
		int c = 0;
		int j = nameCursor;
		
		drawButtonPanel(g, x, y, false, true);
		largeFont.drawString(g, getText(65535), screenWidth / 2, y + 9, Graphics.HCENTER | Graphics.VCENTER);
		
		x += 12;
		y += 0x1b;
		
		int maxChars = 0;
		int char_index = 0;
		
		for (int i = 0; i < GameConstants.letterRowLengths.length; i++)
		{
			int iy = y + 6 + i * 12;
			for (int i2 = 0; i2 < GameConstants.letterRowLengths[ i ]; i2++)
			{
				int ix = x + 14 + i2 * 10;
				if (char_index == j)
				{
					g.drawImage(images[ 0x12 ], ix, iy - 1, Graphics.HCENTER | Graphics.VCENTER);
					smallFont.setStyle(1);
				}
				else
				{
					smallFont.setStyle(0);
				}
				
				smallFont.drawString(g, String.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 !.<".charAt(char_index)), ix, iy, Graphics.HCENTER | Graphics.VCENTER);
				
				char_index++;
			}
		}
		
		drawSideFrame(g, getPanelPos(0) + 20, getPanelPos(1) + 52 + 35, 92);
		smallFont.setStyle(1);
		
		smallFont.drawString(g, playerName, getPanelPos(0) + 20 + 10, getPanelPos(1) + 52 + 35 + 14, Graphics.HCENTER | Graphics.LEFT);
		
		drawCharacterHead(g, getPanelPos(0), getPanelPos(1));
		
	}
	
	/**
	 * Shows an 11-key pad of 18 px buttons on a 20 px grid and the 8 code slots below it, with '_'
	 * drawn as a white dash and the current slot underlined.
	 */
	public final void drawCodeEntry(Graphics g)
	{
		int x = getPanelPos(0);
		int y = getPanelPos(1);
		int h = 0;
		int c = 0;
		int j = digitCursor;
		
		drawButtonPanel(g, x, y, false, true);
		largeFont.drawString(g, getText(65536), screenWidth / 2, y + 9, Graphics.HCENTER | Graphics.VCENTER);
		x += 12;
		y += 0x1b;
		
		int maxChars = 0;
		int char_index = 0;
		smallFont.setStyle(1);
		
		for (int i = 0; i < GameConstants.digitRowLengths.length; i++)
		{
			int iy = y + 9 + i * 20;
			for (int i2 = 0; i2 < GameConstants.digitRowLengths[ i ]; i2++)
			{
				int ix = x + 24 + i2 * 20;
				
				{
					
					keyboardSprites[ 13 ].update();
					
					keyboardSprites[ 13 ].draw(g, ix - 9, iy - 9);
					
					if (char_index == j)
					{
						keyboardSprites[ 14 ].update();
						keyboardSprites[ 14 ].draw(g, ix - 9, iy - 9);
					}
					smallFont.setStyle(0);
					smallFont.drawString(g, String.valueOf("1234560789<".charAt(char_index)), ix + 0, iy + 0, Graphics.HCENTER | Graphics.VCENTER);
					
					char_index++;
				}
				
			}
		}
		
		smallFont.setStyle(1);
		
		drawSideFrame(g, getPanelPos(0) + 20, getPanelPos(1) + 52 + 35, 92);
		int ax = 0;
		// Slots are 6 px apart with an extra 6 px after slots 1 and 3, giving offsets 0, 6, 18,
		// 24, 36, 42, 48 and 54 in groups of 2, 2 and 4.
		for (int i2 = 0; i2 < playerCode.length(); i2++)
		{
			if ('_' == playerCode.charAt(i2))
			{
				g.setColor(0xffffff);
				g.fillRect(getPanelPos(0) + 20 + ax + 8, getPanelPos(1) + 52 + 35 + (4 + 9) + 0, 5, 1);
			}
			else
			{
				smallFont.drawString(g, String.valueOf(playerCode.charAt(i2)), getPanelPos(0) + 20 + ax + 10, getPanelPos(1) + 52 + 35 + 14, Graphics.HCENTER | Graphics.RIGHT);
			}
			if (i2 == codeSlot)
			{
				g.setColor(0xff6600);
				g.fillRect(getPanelPos(0) + 20 + ax + 8, getPanelPos(1) + 52 + 35 + (4 + 11) + 0, 5, 1);
			}
			ax += 6;
			if (1 == i2)
				ax += 6;
			if (3 == i2)
				ax += 6;
		}
		
		drawCharacterHead(g, getPanelPos(0), getPanelPos(1));
		
	}
	
	
	/**
	 * The code has 8 slots, with '_' marking an empty one, and codeSlot is the next slot to fill.
	 * The confirm key is shown only when SaveData.isValidDate accepts the code.
	 */
	public final String updateCodeInput()
	{
		
		// This screen moves with masks 4, 16, 2 and 8 rather than the masks the name grid uses.
		digitCursor = moveCursorInList(digitCursor, GameConstants.digitRowLengths, consumeKey(4), consumeKey(16), consumeKey(2), consumeKey(8));
		
		if (consumeKey(32))
		{
			// Erases the slot before codeSlot and moves back onto it: "12______" with codeSlot 2
			// becomes "1_______" with codeSlot 1; an empty code stays unchanged.
			if ('<' == "1234560789<".charAt(digitCursor))
			{
				if (0 < codeSlot)
				{
					codeSlot--;
					playerCode = playerCode.substring(0, codeSlot) + "_" +
							playerCode.substring(codeSlot + 1, playerCode.length());
				}
			}
			else
			{
				
				// Once all 8 slots are filled, further keys are ignored until one is erased.
				if (codeSlot < 8)
				{
					playerCode = playerCode.substring(0, codeSlot) + "1234560789<".charAt(digitCursor) +
							playerCode.substring(codeSlot + 1, playerCode.length());
					codeSlot++;
					if (SaveData.isValidDate(playerCode))
					{
						setSoftKeys(262140, 262153);
					}
					else
						setSoftKeys(-1, 262153);
					
				}
			}
		}
		// A number key moves the cursor to that digit's place in the pad string, so 0 puts it at 6
		// and 1 at 0, then writes the digit like a grid pick.
		int digit = pressedDigit();
		if (0 <= digit && codeSlot < 8)
		{
			digitCursor = "1234560789<".indexOf(String.valueOf(digit));
			playerCode = playerCode.substring(0, codeSlot) + "1234560789<".charAt(digitCursor) +
					playerCode.substring(codeSlot + 1, playerCode.length());
			codeSlot++;
			if (SaveData.isValidDate(playerCode))
			{
				setSoftKeys(262140, 262153);
			}
			else
				setSoftKeys(-1, 262153);
		}
		return playerCode;
	}
	
	/**
	 * The chain stops at the first key it consumes, so keys after it stay queued; with none
	 * pressed all ten are tried and -1 returned.
	 */
	public final int pressedDigit()
	{
		return (consumeKey(256)) ? 0 : (consumeKey(512)) ? 1 : (consumeKey(1024)) ? 2 : (consumeKey(2048)) ? 3 : (consumeKey(4096)) ? 4 : (consumeKey(8192)) ? 5 : (consumeKey(16384)) ? 6 : (consumeKey(32768)) ? 7 : (consumeKey(65536)) ? 8 : (consumeKey(131072)) ? 9 : -1;
	}
	
	
	public final void drawOptionScreen(Graphics g)
	{
		int x = getPanelPos(0);
		int y = getPanelPos(1);
		int h = 0;
		int c = 0;
		int j = optionCursor;
		drawButtonPanel(g, x, y, false, true);
		
		largeFont.drawString(g, getText(65537), screenWidth / 2, y + 9, Graphics.HCENTER | Graphics.VCENTER);
		
		
		{
			h = 0;
			x += 0xf + 20;
			y += 46;
			keyboardSprites[ 10 ].update();
			
			keyboardSprites[ 10 ].draw(g, x, y);
			
			keyboardSprites[ 11 ].update();
			
			keyboardSprites[ 11 ].draw(g, x + 27 * 1, y);
			keyboardSprites[ 0xc ].update();
			// The highlight is drawn at 27 * (j % 3), over option 0 at x or option 1 27 px to the
			// right.
			keyboardSprites[ 0xc ].draw(g, x + 27 * (j % 3), y);
			
			
			drawSideFrame(g, getPanelPos(0) + 20, getPanelPos(1) + 52 + 35, 92);
			
			smallFont.setStyle(1);
			
			smallFont.drawString(g, getText(LevelTables.genderNames[ j ]), getPanelPos(0) + 20 + 10, getPanelPos(1) + 52 + 35 + 14, Graphics.HCENTER | Graphics.LEFT);
			drawCharacterHead(g, getPanelPos(0), getPanelPos(1));
		}
	}
	
	/**
	 * Both the left/right and the up/down keys step through the two options with wrapping.
	 */
	public final int updateOptionCursor()
	{
		{
			optionCursor = moveIndex(optionCursor, consumeKey(4098), consumeKey(16392), 2, true);
		}
		
		if (consumeKey(1028))
		{
			
			for (int h = 0; h < 1; h++)
			{
				optionCursor = moveIndex(optionCursor, true, false, 2, true);
			}
		}
		else if (consumeKey(65552))
		{
			
			for (int h = 0; h < 1; h++)
			{
				optionCursor = moveIndex(optionCursor, false, true, 2, true);
			}
		}
		
		optionChoice = optionCursor;
		return optionChoice;
	}
	
	
	/**
	 * paletteFrames maps each grid slot to a keyboard sprite frame, so the grid total must stay
	 * within paletteFrames and colorNames.
	 */
	public final void drawPaletteScreen(Graphics g)
	{
		int x = getPanelPos(0);
		int y = getPanelPos(1);
		int h = 0;
		int c = 0;
		int j = paletteCursor;
		drawButtonPanel(g, x, y, false, true);
		
		largeFont.drawString(g, getText(65538), screenWidth / 2, y + 9, Graphics.HCENTER | Graphics.VCENTER);
		
		x += 26;
		y += 30;
		
		int maxChars = 0;
		int char_index = 0;
		smallFont.setStyle(1);
		for (int i = 0; i < GameConstants.paletteRowLengths.length; i++)
		{
			int iy = y + i * 27;
			for (int i2 = 0; i2 < GameConstants.paletteRowLengths[ i ]; i2++)
			{
				int ix = x + i2 * 27;
				{
					keyboardSprites[ GameConstants.paletteFrames[ char_index ] ].update();
					keyboardSprites[ GameConstants.paletteFrames[ char_index ] ].draw(g, ix, iy);
					
					if (char_index == j)
					{
						keyboardSprites[ 0xc ].update();
						keyboardSprites[ 0xc ].draw(g, ix, iy);
					}
				}
				
				char_index++;
			}
		}
		drawSideFrame(g, getPanelPos(0) + 20, getPanelPos(1) + 52 + 35, 92);
		
		smallFont.setStyle(1);
		
		smallFont.drawString(g, getText(LevelTables.colorNames[ j ]), getPanelPos(0) + 20 + 10, getPanelPos(1) + 52 + 35 + 14, Graphics.HCENTER | Graphics.LEFT);
		
		drawCharacterHead(g, getPanelPos(0), getPanelPos(1));
	}
	
	
	public final int updatePaletteCursor()
	{
		
		paletteCursor = moveCursorInList(paletteCursor, GameConstants.paletteRowLengths, consumeKey(1028), consumeKey(65552), consumeKey(4098), consumeKey(16392));
		
		paletteChoice = paletteCursor;
		return paletteChoice;
	}
	
	
	/**
	 * Same layout as the palette screen, using backgroundFrames and backgroundNames.
	 */
	public final void drawBackgroundScreen(Graphics g)
	{
		int x = getPanelPos(0);
		int y = getPanelPos(1);
		int h = 0;
		int c = 0;
		int j = backgroundCursor;
		drawButtonPanel(g, x, y, false, true);
		
		largeFont.drawString(g, getText(65539), screenWidth / 2, y + 9, Graphics.HCENTER | Graphics.VCENTER);
		
		x += 26;
		y += 30;
		
		int maxChars = 0;
		int char_index = 0;
		smallFont.setStyle(1);
		for (int i = 0; i < GameConstants.backgroundRowLengths.length; i++)
		{
			int iy = y + i * 27;
			for (int i2 = 0; i2 < GameConstants.backgroundRowLengths[ i ]; i2++)
			{
				int ix = x + i2 * 27;
				{
					keyboardSprites[ GameConstants.backgroundFrames[ char_index ] ].update();
					keyboardSprites[ GameConstants.backgroundFrames[ char_index ] ].draw(g, ix, iy);
					
					if (char_index == j)
					{
						keyboardSprites[ 0xc ].update();
						keyboardSprites[ 0xc ].draw(g, ix, iy);
					}
				}
				
				char_index++;
			}
		}
		drawSideFrame(g, getPanelPos(0) + 20, getPanelPos(1) + 52 + 35, 92);
		
		smallFont.setStyle(1);
		
		smallFont.drawString(g, getText(LevelTables.backgroundNames[ j ]), getPanelPos(0) + 20 + 10, getPanelPos(1) + 52 + 35 + 14, Graphics.HCENTER | Graphics.LEFT);
		
		drawCharacterHead(g, getPanelPos(0), getPanelPos(1));
	}
	
	public final int updateBackgroundCursor()
	{
		
		backgroundCursor = moveCursorInList(backgroundCursor, GameConstants.backgroundRowLengths, consumeKey(1028), consumeKey(65552), consumeKey(4098), consumeKey(16392));
		
		backgroundChoice = backgroundCursor;
		return backgroundChoice;
	}
	
	
	/**
	 * Draws only the top strip from images 1 to 3, as no side or bottom pieces are passed.
	 */
	private void drawSideFrame(Graphics g, int x, int y, int totalW)
	{
		drawFrame9Slice(g, x, y, totalW, screenHeight, images[ 1 ], images[ 2 ], images[ 3 ], null, null, null, null, null, null);
	}
	
	/**
	 * The side, centre and right pieces must be given together, as must the three bottom pieces.
	 */
	private void drawFrame9Slice(Graphics g, int x, int y, int totalW, int totalH,
			Image topLeft, Image top, Image topRight, Image left, Image center, Image right,
			Image bottomLeft, Image bottom, Image bottomRight)
	{
		g.setClip(x, y, totalW, totalH);
		
		// The top edge is tiled from the left corner until x1 reaches totalW minus both corner
		// widths; the corners and one edge tile set against the right corner are drawn after it,
		// so any gap is covered and the clip trims overflow.
		int x1 = x + topLeft.getWidth();
		int maxX1 = (x + totalW) - (topLeft.getWidth() + topRight.getWidth());
		
		// top border
		while (x1 < maxX1)
		{
			
			drawImageAt(g, top, x1, y, Graphics.LEFT | Graphics.TOP);
			x1 += top.getWidth();
		}
		
		// top corners
		drawImageAt(g, topLeft, x, y, Graphics.LEFT | Graphics.TOP);
		drawImageAt(g, topRight, x + totalW, y, Graphics.RIGHT | Graphics.TOP);
		drawImageAt(g, top, x + totalW - topRight.getWidth(), y, Graphics.RIGHT | Graphics.TOP);
		
		if (null != left)
		{
			// middle rows
			int h = 0;
			
			if (null != bottomLeft)
				h = bottomLeft.getHeight();
			
			int y1 = y + topLeft.getHeight();
			int maxX2 = (x + totalW) - (left.getWidth() + right.getWidth());
			int maxY = (y + totalH) - h;
			// Rows step by the centre tile's height from under the top-left corner down to the
			// bottom edge; each row draws the left piece, tiled centres, the right piece and one
			// centre tile set against it.
			while (y1 < maxY)
			{
				
				drawImageAt(g, left, x, y1, Graphics.LEFT | Graphics.TOP);
				x1 = x + topLeft.getWidth();
				
				while (x1 < maxX2)
				{
					drawImageAt(g, center, x1, y1, Graphics.LEFT | Graphics.TOP);
					x1 += center.getWidth();
				}
				
				// right borders
				drawImageAt(g, right, x + totalW, y1, Graphics.RIGHT | Graphics.TOP);
				drawImageAt(g, center, x + totalW - right.getWidth(), y1, Graphics.RIGHT | Graphics.TOP);
				
				y1 += center.getHeight();
			}
		}
		if (null != bottomLeft)
		{
			x1 = x + bottomLeft.getWidth();
			maxX1 = (x + totalW) - (bottomLeft.getWidth() + bottomRight.getWidth());
			while (x1 < maxX1)
			{
				
				drawImageAt(g, bottom, x1, y + totalH, Graphics.LEFT | Graphics.BOTTOM);
				x1 += bottom.getWidth();
			}
			
			// bottom corners
			drawImageAt(g, bottomLeft, x, y + totalH, Graphics.LEFT | Graphics.BOTTOM);
			drawImageAt(g, bottomRight, x + totalW, y + totalH, Graphics.RIGHT | Graphics.BOTTOM);
			drawImageAt(g, bottom, x + totalW - bottomRight.getWidth(), y + totalH, Graphics.RIGHT | Graphics.BOTTOM);
		}
		
		// Resets the clip to the whole screen, not to the caller's earlier clip.
		g.setClip(0, 0, screenWidth, screenHeight);
		
	}
	
	
	public final String[] getProfileNames()
	{
		
		// With 2 profiles this returns 3 entries, the last being text 5 truncated; with 5 profiles
		// it returns just the 5 names.
		String[] items = new String[ Math.min(5, profiles.size() + 1) ];
		for (int h = 0; h < profiles.size(); h++)
			items[ h ] = ((SaveData) profiles.elementAt(h)).name;
		if (profiles.size() < 5)
			items[ profiles.size() ] = smallFont.truncate(getText(5), (5) * 16);
		return items;
	}
	public final int[] getProfileScores()
	{
		// Has one slot more than there are profiles, left 0, so drawList can read a value for the
		// create-new entry.
		int[] items = new int[ profiles.size() + 1 ];
		for (int h = 0; h < profiles.size(); h++)
			items[ h ] = ((SaveData) profiles.elementAt(h)).lastRecent();
		return items;
	}
	
	/**
	 * bestValues holds 5 entries per group, and this returns the slice of group. It needs an
	 * active profile.
	 */
	public final int[] getBestScores(int group)
	{
		int[] bonus = new int[ 5 ];
		short[] best = getCurrentProfile().bestValues;
		for (int h = 0; h < bonus.length; h++)
		{
			// Group 2 copies bestValues[10] to [14].
			bonus[ h ] = best[ group * 5 + h ];
		}
		return bonus;
	}
	/**
	 * True only for the slot just past the last profile while fewer than 5 exist, matching the
	 * extra entry getProfileNames adds.
	 */
	public final boolean isNewSlot(int index)
	{
		if (profiles.size() == index && profiles.size() < 5)
		{
			return true;
		}
		return false;
	}
	
	public final void logError(Exception e)
	{
		e.printStackTrace();
	}
	
	/**
	 * Index 0 centres a 153 px panel, so x is 11 on a 176 px screen; index 1 is 68 px plus
	 * yOffset; 2 and 3 are fixed values; anything else gives 0.
	 */
	public final int getPanelPos(int index)
	{
		switch (index)
		{
			case 0:
				return (screenWidth - 153) / 2;
			case 1:
				return 68 + yOffset;
			case 2:
				return 92;
			case 3:
				return 52;
		}
		return 0;
	}
	
	/**
	 * Same scheme for a 141 px panel; in the compact layout the top gets 7 px more.
	 */
	public final int getPanelPosB(int index)
	{
		switch (index)
		{
			case 0:
				return (screenWidth - 141) / 2;
			case 1:
				if (compactLayout)
				{
					return 32 + yOffset + 7;
				}
				else
					return 32 + yOffset;
				
			case 2:
				return 141;
			case 3:
				return 165;
		}
		return 0;
	}
	
	
	
	/**
	 * Days since the epoch seed the shared generator, so the same day and modVal give the same
	 * index from 0 to 4.
	 */
	public final int pickDailyIndex(int modVal)
	{
		
		int dayVal = (int) (System.currentTimeMillis() / (86400 * 1000));
		random = new Random(modVal + dayVal + 419);
		return Math.abs(random.nextInt()) % 5;
	}
	
	
	
	
	public final void drawImageIndex(Graphics g, int index, int x, int y, int anchor)
	{
		g.drawImage(images[ index ], x, y, anchor);
	}
	
	
	
	/**
	 * Starts true and turns false only when a "bluetooth=" line in the urls section carries the
	 * exact opt-out value; the last such line wins, and a missing file leaves true.
	 */
	public final void readBluetoothFlag()
	{
		try
		{
			bluetoothEnabled = true;
			String[] urls;
			
			TextResource langFile = new TextResource("/lang.txt");
			if ((urls = langFile.getSection("urls")) != null)
			{
				for (int h = 0; h < urls.length; h++)
				{
					if (0 == urls[ h ].indexOf("bluetooth="))
					{
						if (0 == urls[ h ].substring(urls[ h ].indexOf("=") + 1, urls[ h ].length()).compareTo("http://no-bluetooth"))
						{
							bluetoothEnabled = false;
						}
						else
							bluetoothEnabled = true;
					}
				}
			}
			langFile.dispose();
		}
		catch (Exception e)
		{
			bluetoothEnabled = true;
		}
	}
	
	/**
	 * Same scan as readBluetoothFlag for the "sms=" line and its own opt-out value.
	 */
	public final void readSmsFlag()
	{
		try
		{
			smsEnabled = true;
			String[] urls;
			
			TextResource langFile = new TextResource("/lang.txt");
			if ((urls = langFile.getSection("urls")) != null)
			{
				for (int h = 0; h < urls.length; h++)
				{
					if (0 == urls[ h ].indexOf("sms="))
					{
						if (0 == urls[ h ].substring(urls[ h ].indexOf("=") + 1, urls[ h ].length()).compareTo("http://no-sms"))
						{
							smsEnabled = false;
						}
						else
							smsEnabled = true;
					}
				}
			}
			langFile.dispose();
		}
		catch (Exception e)
		{
			smsEnabled = true;
		}
	}
	
	/**
	 * Draws thumb image 21 beside the panel and returns 1 at the top, 2 when scrolled and 3 when
	 * clamped; it returns 0 and draws nothing when the content fits.
	 */
	private int drawScrollBar(Graphics g, int window_x, int window_y, int window_w, int window_scroll_position, int list_length, int list_cell_size, boolean isInteractive)
	{
		int pos = 0, borderSize = 0;
		int maxScroll;
		
		if (isInteractive)
		{
			// Lists pass pixel positions and a cell size, and every call here passes a window of
			// 89 px, so a table of two 34 px rows shows no bar while three rows do.
			maxScroll = Math.max(0, list_length - list_cell_size);
			if (list_length < window_w)
				return 0;
		}
		else
		{
			// Text dialogs use the fixed 87 px view as the visible part.
			maxScroll = Math.max(0, list_length - 0x57);
			if (list_length < 0x57)
				return 0;
		}
		
		if (0 == window_scroll_position)
			borderSize = 0x1;
		else
			borderSize = 0x2;
		
		
		if (0 < window_scroll_position && 0 < maxScroll)
		{
			// For a menu of 8 rows of 17 px the limit is 136 - 17 = 119, and selection 3 at 51 px
			// puts the thumb 51 * 89 / 119 = 38 px down.
			pos = (window_w * window_scroll_position) / (maxScroll);
		}
		
		// A position past the window is clamped just below it and reported as 3.
		if (window_w < pos)
		{
			borderSize = 3;
			pos = window_w + 1;
		}
		
		g.drawImage(images[ 21 ], window_x + 5, 20 + window_y + pos, Graphics.LEFT | Graphics.TOP);
		
		return borderSize;
		
	}
	
	
	
}
