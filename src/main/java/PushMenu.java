/*
 * Runs the menu side of a MIDP game: it saves and restores settings, profiles and received SMS
 * texts in one record store record, loads language texts and art, and draws the menus, lists and
 * entry screens. start() runs once graphics exist; it restores saved data, picks a language, loads
 * texts and keeps an SMS that launched the application through the push registry. Draw methods
 * read state left by matching setup and update methods, for example setupMenuValues, then
 * selectMenuItem and drawMenuList each frame, all sharing selectedIndex, listScroll and the
 * scroller fields. Session values and the language index feed URL building, where a seeded
 * generator and a byte checksum go into the query.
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

public class PushMenu implements GameConstants, ResourceTables {
    /**
     * Name of the MIDlet class handed to PushRegistry.registerConnection; it is filled only when
     * setPushRegistered(true) actually registers.
     */
    private static String pushClassName;

    // ------------------------------
    // Constants
    // ------------------------------
    private static final String PUSH_RECORDSTORE_NAME = "sms://:51233";

    // characters offered by the name entry keyboard, '<' deletes
    private static final String NAME_CODES = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 !.<";

    // ------------------------------
    // Temporary variables, not saved to RMS
    // ------------------------------
    private static int clipX;
    /**
     * With clipX, these hold the rectangle stored by saveClip; intersectClip and restoreClip read
     * them, so saveClip must run before either, and being static they are shared by all instances.
     */
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;

    /**
     * Record store name used by saveRecordStore and loadRecordStore; all saved values live in its
     * record 1.
     */
    private String recordStoreName = "EBG_1";

    /**
     * Sender filter handed to the push registry; "*" accepts messages from any sender.
     */
    private static String pushFilter = "*";

    /**
     * Payload of the binary SMS read in start() when the push registry had one waiting, otherwise
     * null.
     */
    public static String incomingSms;
    public boolean hasSms;

    // ------------------------------
    // Saved to RMS
    // ------------------------------
    public static long sessionStart = 0;
    /**
     * Saved session values; with sessionStart they form the 32 hex digit id built by
     * buildSessionKey and formatSessionId. loadRecordStore creates them when no saved data exists
     * and sessionStart is still 0.
     */
    public static int sessionSeed = 0;
    public static int sessionKey = 0;

    public boolean unusedFlagA = false;
    public boolean recordFlag = false;
    public int pendingCount = 0;

    // ------------------------------
    // REFERENCES
    // ------------------------------
    public MainCanvas midlet = null;

    /**
     * Key folded into buildChecksum; buildSmsUrl replaces it with the result of deriveKey before
     * computing the checksum, so the order of those two calls matters.
     */
    private static int checksumSeed = 1086498103;

    public boolean smsSupported = false;
    public boolean bluetoothSupported = false;

    public static String communityUrl = null;
    public static String helpUrl;

    /**
     * Generator state shared by seedGenerator and nextRandom; deriveKey reseeds it on each call,
     * so no sequence carries over between calls.
     */
    private static int lcgState;
    private static int lcgAdd;
    private static int lcgMul;

    // ------------------------ languages

    public static String demoUrl;
    public static boolean demoActive = false;
    public static String demoMessage;
    public static String portalUrl;
    public static String aboutText;
    // texts.txt
    public static String [][] texts;

    public static TextFile textFile = null;

    /**
     * One-based index into langCodes; 0 means no language came from the saved data, which makes
     * checkLanguage fall back to the device locale.
     */
    public static int langIndex = 0;
    /**
     * Number of languages whose text file exists, counted by readLanguageList; langNames has
     * exactly this length, while langCodes keeps one slot per line of the list.
     */
    public static int langCount;
    // contains languages codes: en, es ...
    public static String [] langCodes = null;
    // contains languages names
    public static String [] langNames = null;

    // set when no language could be taken from the saved data
    public static boolean languageChosen = false;

    /**
     * Set to 1 while loadMenuStage builds sprite type 2, and by loadGameStage from sprite 2 to the
     * end of its sprite loop.
     */
    public static int loadingPhase;

    static {
        System.currentTimeMillis();
    }

    // ------------------------ Data objects
    public Vector records = new Vector();

    /**
     * Index of the chosen profile in records, or -1; start() sets -1 after loading, so
     * getSelectedRecord returns null until loadRecord picks one.
     */
    public int selectedRecord;

    // ------------------------ Sprites

    public Sprite[] sprites = null;

    public Sprite[] extraSprites = null;
    /**
     * Four corner pieces of the profile's background style, built in loadGameStage; drawBackground
     * places piece 2 top left, 3 top right, 0 bottom left and 1 bottom right.
     */
    private Sprite[] cornerSprites = new Sprite[4];

    /**
     * One animated star per item of setupMenuKeyed, so that menu may hold at most five items.
     */
    public Sprite[] starSprites = new Sprite[5];

    public Sprite[] buttons = new Sprite[3];

    /**
     * One rank sprite per SMS history row, indexed by row in loadSmsHistory and drawSmsRow, so
     * loadSmsHistory can handle at most 21 stored messages.
     */
    public Sprite[] rankSprites = new Sprite[21];

    // ------------------------ Images

    public Image[] menuImages = null;

    // ------------------------ Resources

    private static final String RESOURCE_FILE = "/menu.bin";

    // ------------------------ Fonts

    public BitmapFont smallFont = null;
    public BitmapFont largeFont = null;

    // ------------------------ Resources

    public ResourceManager resources = null;

    public int screenWidth = 0;
    public int screenHeight = 0;
    public boolean vibrationOn = true;
    public boolean soundEnabled = true;
    public int lastKey = -1;
    /**
     * Saved setting; loadButtons uses it directly as the animation frame of buttons[0], and the
     * defaults in loadRecordStore reset it to 3.
     */
    public int attempts = 3;
    public boolean hintEnabled = false;

    public int playCount;
    public boolean optionFlag;

    public int loadProgress;
    /**
     * Divisor for the splash bar; every step of loadProgress is capped at 100 to match.
     */
    public int progressMax = 100;

    // ------------------------ text input variables
    private String listTitle;
    private String[] listItems;
    private int listScroll;

    // softkeys
    private int softKeyLeft;
    private int softKeyRight;

    /**
     * Position of the highlighted key in NAME_CODES, moved by updateName and read by
     * drawNameEntry.
     */
    private int charIndex;
    private String nameInput;
    /**
     * Eight characters where '_' marks an empty slot; updateCode writes digits at digitCursor and
     * drawCodeEntry draws them.
     */
    private String codeInput;
    private int numericSelA_unused;
    private int selectedIndex;
    private String menuTitle;
    private String[] menuItems;
    private String[][] menuRows;
    /**
     * Numbers shown beside menuItems or menuRows at the same index: scores, trophy values or SMS
     * ids, depending on which setup method ran last.
     */
    private int[] menuValues;

    // ------------------------ Scroller

    private boolean upWasHeld;
    private boolean downWasHeld;
    private boolean scrollingUp;
    private boolean scrollingDown;
    /**
     * Counts ticks a scroll key stays held and also indexes easingTable while a slide runs;
     * updateSlide resets it when a slide ends or a key is released.
     */
    private int holdTicks;
    /**
     * Pixels covered so far by the current slide, compared against slideTotal, which is two
     * entries; scrollOffset turns it into the drawing offset.
     */
    private int slideDist;
    private int slideTotal;
    private int slideSteps;
    private int slideStep;
    private int maxScroll;

    /**
     * Grows by one per frame once the list has been idle for 2.5 seconds; three units count as one
     * pixel of drift, see dragStep.
     */
    private int dragAccum;

    private long scrollStartTime;

    /**
     * Per-tick steps in ten-thousandths of slideTotal; they add up to 10001, and updateSlide ends
     * the slide when the distance reaches slideTotal or after the tenth step.
     */
    private static final int[] easingTable = {
        1, 13, 214, 1359, 6826, 1359, 214, 13, 1, 1
    };

    /**
     * False while the intro animation plays; drawIntro sets it when introTimer reaches 0, and the
     * panel and list methods draw their contents only once it is true.
     */
    public boolean screenReady;
    /**
     * Frames left in the intro; startPlay sets 30, and the character is drawn 3 pixels further
     * right per remaining frame.
     */
    private int introTimer;

    private int digitIndex;
    /**
     * Slot of codeInput that the next digit fills, from 0 to 8; 8 means all slots are filled.
     */
    private int digitCursor;

    private int optionCursor;
    private int optionChoice;
    private int paletteCursor;
    private int paletteChoice;
    private int backgroundCursor;
    private int backgroundChoice;

    /**
     * Shared generator for the character's facial animations; randomTip replaces it with a
     * day-seeded instance.
     */
    public Random random;

    /**
     * Number of finished animations that still replay frame 1 before the list screens start
     * picking random faces.
     */
    private int autoSpeakTicks;

    /**
     * Index into BACKGROUND_COLORS and BAR_COLORS; 0 until a profile loads, then the profile
     * colour plus one.
     */
    private int colorIndex = 0;

    // SMS text
    public Vector smsHistory = new Vector();
    public Sprite[] iconSprites;

    /**
     * Negative shift for short screens, set in start(); layoutX(1) and layoutY(1) add it to the
     * panel top.
     */
    public int menuYOffset = 0;
    public boolean compactLayout = false;

    /**
     * Asks the canvas to repaint immediately, so loading steps can show progress between expensive
     * calls.
     */
    public final void refreshScreen()
    {
        midlet.repaintNow();
    }

    /**
     * Each support check reads lang.txt on its own before any graphics exist; the facial
     * animations start from this default-seeded Random.
     */
    public PushMenu() {
        checkSmsSupport();
        checkBluetoothSupport();

        random = new Random();
    }

    /**
     * listConnections(true) lists only connections with input waiting, so this is true when a
     * message is pending on the SMS port named by PUSH_RECORDSTORE_NAME.
     */
    private static boolean hasPushConnection() {
        String[] pushConnections = PushRegistry.listConnections(true);
        boolean hasPush = false;

        if (pushConnections != null) {
            for (int i = 0; i < pushConnections.length; i++) {
                if (pushConnections[i].equals(PUSH_RECORDSTORE_NAME)) {
                    hasPush = true;
                    break;
                }
            }
        }
        return hasPush;
    }

    /**
     * Opens the SMS port, takes one message and returns its payload as a String in the platform
     * default encoding; a non-binary message or any exception gives null. receive blocks until a
     * message arrives, so start() calls this only after hasPushConnection has seen one waiting.
     * The connection is closed in the finally block whenever it was opened.
     */
    private String readSmsPayload() {

        MessageConnection mcon = null;
        try {
            mcon = (MessageConnection)
                Connector.open(PUSH_RECORDSTORE_NAME);

            Message m = mcon.receive();
            if (m instanceof BinaryMessage) {
                BinaryMessage bm = (BinaryMessage)m;
                return new String(bm.getPayloadData());
            }
        }
        catch(Exception e) {
        }
        finally {
            try {
                if (mcon != null) {
                    mcon.close();
                }
            }
            catch(IOException ioe) {
            }
        }
        return null;
    }

    /**
     * Registers the running MIDlet class for the SMS port with the "*" filter, or removes that
     * registration; each direction returns early when the registry is already in the wanted state.
     * Registration errors are ignored, so the call can end with nothing registered.
     */
    public final void setPushRegistered(boolean set) {
        if (set) {
            // already registered?
            if (false != hasPushRegistration()) {
                return;
            }
            try {
                // The class name comes from the running MIDlet object, so the push registry later
                // starts the same class that is running now.
                pushClassName = ((Object)(MainCanvas.getMidlet())).getClass().getName();

                PushRegistry.registerConnection(
                    PUSH_RECORDSTORE_NAME,
                    pushClassName,
                    pushFilter);
            }
            catch (Exception e) { }
        } else {
            if (false == hasPushRegistration()) {
                return;// Was not registered
            }
            PushRegistry.unregisterConnection(PUSH_RECORDSTORE_NAME);
        }
        hasPushRegistration();
    }

    /**
     * listConnections(false) returns each connection registered for this suite, whether input is
     * pending or not.
     */
    private static boolean hasPushRegistration() {
        boolean check = false;
        // check if this connection was registered for the push registry
        String[] pushConnections = PushRegistry.listConnections(false);

        if (pushConnections != null) {
            for (int i = 0; i < pushConnections.length; i++) {
                if (pushConnections[i].equals(PUSH_RECORDSTORE_NAME)) {
                    check  = true;
                    break;
                }
            }
        }

        return check;
    }

    /**
     * The running start index skips each field and its separator, so "7|A|B" yields 7, A and B
     * before the alias is resolved. With only two fields the third substring begins past the end
     * and throws, so such a message, like a null one, falls back to the three default strings. The
     * alias resolves to "" when no profile matches, which callers read as an unknown sender.
     */
    public final String[] parseSmsFields(String sms) {
        // split the sms in fields
        // message id, name alias, and date
        String[] smsFields = new String[3];
        try {
            int split = 0;
            int start = 0;

            for (int i = 0; i < 3; i++) {
                split = sms.indexOf('|', start);
                if (split >= 0) {
                    smsFields[i] = sms.substring(start, split);
                } else {
                    smsFields[i] = sms.substring(start, sms.length());
                }
                start += smsFields[i].length() + 1;
            }
            // resolve name alias
            smsFields[1] = resolveSmsName(smsFields[1]);
        }
        catch (Exception e) {
            // wrong format
            e.printStackTrace();
            // Defaults keep all three slots non-null for callers; loadSmsHistory turns "0" into
            // the value 0.
            smsFields[0] = "0";
            smsFields[1] = "ID.name";
            smsFields[2] = "ID.date";
        }
        return smsFields;
    }

    /**
     * Matches the alias against each profile's session id as formatSessionId builds it, so a
     * message carrying a profile's id resolves to that profile's name. The aliases -1111 and -2222
     * stand for the first and second profile when those exist. An unmatched alias returns "",
     * which start() uses to drop the message.
     */
    public final String resolveSmsName(String resolveName) {
        // look up alias in all records
        for (int i = 0; i < records.size(); i++) {
            Profile record = getRecord(i);
            String name = formatSessionId(record.sessionTime);
            if (0 == resolveName.compareTo(name)) {
                // look up name by alias
                return record.name;
            }
        }
        // "-"+1111 concatenates to "-1111"; it matches only when at least one profile exists.
        if (0 == resolveName.compareTo("-"+1111)
                && 0 < records.size()) {
            Profile record = getRecord(0);
            return record.name;
        }
        if (0 == resolveName.compareTo("-"+2222)
                && 1 < records.size()) {
            Profile record = getRecord(1);
            return record.name;
        }
        // nothing found
        return "";
    }

    /**
     * Builds the 32 hex digit id for a given time: 16 digits of sessionTime, then 8 each of the
     * static sessionSeed and sessionKey. Only the time part differs between profiles; the other
     * two parts are shared by all of them.
     */
    private String formatSessionId(long sessionTime) {
        char[] digits = new char[32];
        writeHex(digits, 0, 16, sessionTime);
        writeHex(digits, 16, 8, sessionSeed);
        writeHex(digits, 24, 8, sessionKey);
        String sessionId = new String (digits);
        return sessionId;
    }

    /**
     * Vibrates for 300 ms while the vibration option is on; the Display comes from MainCanvas and
     * failures are only printed.
     */
    public final void vibrate() {
        if (vibrationOn) {
            try {
                MainCanvas.getDisplay().vibrate(300);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void clearInput()
    {
        midlet.clearKeys();
    }

    public final int getKeyState()
    {
        return midlet.keyState;
    }

    /**
     * Key state comes from the canvas; the menu code passes bit masks such as 1028 or 65552, while
     * isPhaseDone asks isKeyPressed with the same masks.
     */
    public final boolean isKeyHeld(int i)
    {
        return midlet.isKeyDown(i);
    }


    public final boolean isPhaseDone(int i)
    {
        return midlet.isKeyPressed(i);
    }

    /**
     * Opens a bundled resource and reads past its leading int, leaving the stream at the first
     * length-prefixed image. For a missing resource getResourceAsStream returns null and that
     * first read throws to the caller.
     */
    public final DataInputStream openResourceStream(String resName)
    throws Exception {
        DataInputStream dis = null;
        dis = new DataInputStream(getClass().getResourceAsStream(resName));
        int length = dis.readInt();
        return dis;
    }

    /**
     * Reads one record, an int byte count followed by that many bytes, and decodes it through
     * createImage, which may recolour it with the profile palette.
     */
    public final Image readImage(DataInputStream dis, int imgType)
    throws Exception {
        Image img = null;
        // copy into temporary buffer
        int length = dis.readInt();
        byte[] temp = new byte[length];
        dis.readFully(temp);
        img = createImage(imgType, temp);
        temp = null;
        return img;
    }

    /**
     * Same record format as readImage, but the image is always recoloured, so a profile must be
     * selected.
     */
    public final Image readRecolorImage(DataInputStream dis, int imgType)
    throws Exception {
        Image img = null;
        // copy into temporary buffer
        int length = dis.readInt();
        byte[] temp = new byte[length];
        dis.readFully(temp);
        img = createRecolorImage(imgType, temp);
        temp = null;
        return img;
    }

    public final void closeStream(DataInputStream dis)
    throws Exception {
        if (null != dis) {
            dis.close();
        }
    }

    /**
     * The clip goes into static fields, so nested saveClip calls overwrite each other and
     * restoreClip puts back only the last one saved.
     */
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
     * Intersects the given rectangle with the saved clip and sets the result as the new clip. With
     * a saved clip of 0,0,240,320 and a rectangle 230,10,20,20 the new clip is 230,10,10,20. A
     * negative width or height means no overlap and leaves the clip untouched with false; an
     * overlap of zero width still sets an empty clip and returns true.
     */
    private static final boolean intersectClip(Graphics g, int x, int y, int width, int height)
    {
        int clipRight;
        int x2 = Math.max(x, clipX);

        int clipBottom;
        int y2 = Math.max(y, clipY);

        clipRight = Math.min(x + width, clipX + clipWidth);
        clipBottom = Math.min(y + height, clipY + clipHeight);

        width = clipRight - x2;
        height = clipBottom - y2;
        if(width < 0 || height < 0)
        {
            return false;
        } else
        {
            g.setClip(x2, y2, width, height);
            return true;
        }
    }

    public static final void drawImage(Graphics g, Image img, int x, int y, int anchor)
    {
        g.drawImage(img, x, y, anchor);
    }

    /**
     * Draws one cell of a sheet image, where section[sectionIndex] holds source x, source y, width
     * and height. The whole image is drawn shifted back by the source position (anchor 20 is
     * TOP|LEFT) while clipped to the cell's size at x, y, so only that cell shows; the caller's
     * clip is restored afterwards.
     */
    public final void drawFrameAt(Graphics g, int imageIndex, int x, int y, int section[][], int sectionIndex)
    {
        saveClip(g);
        if(intersectClip(g, x, y, section[sectionIndex][2], section[sectionIndex][3]))
        {
            drawImage(g, menuImages[imageIndex], x - section[sectionIndex][0], y - section[sectionIndex][1], 20);
        }
        restoreClip(g);
    }

    /**
     * Serialises the saved values into one byte array for record 1. The write order here must
     * match the read order in loadRecordStore field for field; both lists are stored as a count
     * followed by their entries.
     */
    public final void saveRecordStore() {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            ByteArrayOutputStream temp = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(temp);
            byte[] contents = null;
            try
            {
                dos.writeInt(langIndex);
                dos.writeLong(sessionStart);
                dos.writeInt(sessionSeed);
                dos.writeInt(sessionKey);
                dos.writeBoolean(soundEnabled);
                dos.writeBoolean(vibrationOn);
                dos.writeInt(attempts);
                dos.writeBoolean(hintEnabled);

                dos.writeInt(playCount);

                dos.writeInt(selectedRecord);

                // Save records
                dos.writeInt(records.size());
                for (int i = 0; i < records.size(); i++) {
                    Profile rec = (Profile)records.elementAt(i);
                    rec.write(dos);
                }

                // SMS text
                dos.writeInt(this.smsHistory.size());
                for (int i = 0; i < smsHistory.size(); i++) {
                  String sms = (String)smsHistory.elementAt(i);
                  dos.writeUTF(sms);
                }

                // ========== MUST BE LAST =============
                dos.flush();
                contents = temp.toByteArray();
                // setRecord throws InvalidRecordIDException while record 1 does not exist; the
                // bytes are built before the call, so the catch can add them instead, which in an
                // empty store creates record 1.
                rs.setRecord(1, contents, 0, contents.length);
                // =====================================
            }
            catch (InvalidRecordIDException e)
            {
                rs.addRecord(contents, 0, contents.length);
            }
            finally
            {
                // Closed also when writing fails, for example on a full store.
                rs.closeRecordStore();
            }
            dos.close();
            temp.close();
            temp = null;
            System.gc();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Restores saved values from record 1 in the order saveRecordStore wrote them. A missing or
     * empty record is replaced by 1024 zero bytes and flagged, so langIndex reads as 0 and
     * defaults are set instead of reading on. If the store cannot even open, the null array makes
     * the stream fail and the exception is printed. Both return paths give true; a read that fails
     * midway leaves the later fields as they were.
     */
    public final boolean loadRecordStore(){
        try
        {
            boolean errors = false;
            DataInputStream dis = null;
            byte[] contents = null;
            try
            {
                RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
                try
                {
                    contents = rs.getRecord(1);
                    if (contents == null || contents.length == 0)
                    {
                        throw new IllegalStateException();
                    }
                }
                catch (Exception e)
                {
                    // All-zero bytes make the first readInt return 0, the value meaning that no
                    // language was chosen.
                    contents = new byte[1024];
                    errors = true;
                }
                rs.closeRecordStore();
                System.gc();

            }
            catch (Exception e) {
            }
            try {
              dis = new DataInputStream(new ByteArrayInputStream(contents));
              langIndex = dis.readInt();
              if (errors) {
                // no saved data: just initialize the values
                soundEnabled = true;
                vibrationOn = true;
                attempts = 3;

                // Just Once set the session parameters
                if (0 == sessionStart) {
                  // The guard above creates the session only while sessionStart is still 0, so an
                  // id made earlier in this process is kept.
                  sessionStart = System.currentTimeMillis();

                  Random rnd = new Random(System.currentTimeMillis());
                  sessionKey = rnd.nextInt();

                  // Sums the low 32 bits of the clock, a value from 0 to 9999 and 12345, with int
                  // wraparound.
                  sessionSeed = (int)System.currentTimeMillis()
                  + Math.abs(rnd.nextInt() % 10000)
                  + 12345;
                }
              }
              else {
                sessionStart = dis.readLong();
                sessionSeed = dis.readInt();
                sessionKey = dis.readInt();

                soundEnabled = dis.readBoolean();
                vibrationOn = dis.readBoolean();
                attempts = dis.readInt();
                hintEnabled = dis.readBoolean();
                playCount = dis.readInt();
                selectedRecord = dis.readInt();
                int size = dis.readInt();

                // Load records
                records.removeAllElements();
                // The profile list is cleared before reading, but the SMS history below is
                // appended to whatever the vector already holds.
                for (int i = 0; i < size; i++) {
                  Profile rec = new Profile();
                    rec.read(dis);
                    records.addElement(rec);
                }

                // SMS text
                int size2 = dis.readInt();

                for (int i = 0; i < size2; i++) {
                    String name = dis.readUTF();
                    smsHistory.addElement(name);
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
            return true;
        }
        catch(Exception e)
        {
          e.printStackTrace();

        }
        return true;
    }

    /**
     * Builds the community URL with the session id, language code and a checksum of seed.
     * communityUrl must be set and langIndex at least 1; a GID value that is not a number makes
     * parseInt throw to the caller. The checksum key comes from deriveKey advanced as many steps
     * as the game id.
     */
    public static final String buildSmsUrl(int seed) {
      String sessionId = buildSessionKey();
      int id = parseGameId(communityUrl);
      // Must come before buildChecksum, which reads the checksumSeed set here.
      checksumSeed = deriveKey(sessionId, id);

      String sessionIdUrl = sessionId;
      String checksum = buildChecksum(seed);

      // The id follows communityUrl directly after "=", so communityUrl is expected to end with
      // its parameter name.
      String url = communityUrl
      +"="+sessionIdUrl
      +"&l="+langCodes[langIndex-1]
      +"&s="+checksum;

      return url;
    }

    /**
     * Same URL as buildSmsUrl without the checksum part, and it leaves the generator and
     * checksumSeed untouched.
     */
    public static final String buildBaseUrl() {
      String sessionId = buildSessionKey();

      String sessionIdUrl = sessionId;

      String url = communityUrl
      +"="+sessionIdUrl
      +"&l="+langCodes[langIndex-1];

      return url;
    }

    /**
     * XORs seed with checksumSeed, adds the four bytes of the result and takes the byte that
     * brings that sum to a multiple of 256. For sum0 0x01020304 the bytes add to 10, the checksum
     * is 246, and the result is "f6" followed by "1020304". The checksum is padded to two digits;
     * sum0 follows unpadded as toHexString prints it, negative values as eight digits.
     */
    public static final String buildChecksum(int seed) {
      int sum0 = seed ^ checksumSeed;
      int sum = (sum0 & 0xff)
          + ((sum0>>>8) & 0xff)
          + ((sum0>>>16) & 0xff)
          + ((sum0>>>24) & 0xff);
      int checksum = (256 - (sum&0xff)) & 0xff;

      StringBuffer buf = new StringBuffer();

      String cs = Integer.toHexString(checksum);
      // The & 0xff keeps the checksum below 256, so at most one leading zero is needed, for values
      // below 16.
      if (2 != cs.length()) {
        buf.append('0');
      }
      buf.append(cs);
      buf.append(Integer.toHexString(sum0));

      return buf.toString();
    }

  /**
   * Current session id from sessionStart, sessionSeed and sessionKey as 16, 8 and 8 hex digits.
   * loadGameStage sets sessionStart to the selected profile's time, so after a profile loads this
   * equals that profile's alias in resolveSmsName.
   */
  public static final String buildSessionKey() {
    char[] digits = new char[32];
    writeHex(digits, 0, 16, sessionStart);
    writeHex(digits, 16, 8, sessionSeed);
    writeHex(digits, 24, 8, sessionKey);
    String sessionId = new String(digits);
    return sessionId;
  }

    // writes the lowest digits of value as hex into buf
    private static void writeHex(char[] buf, int startPos, int digits, long value) {
        // Walks from the most significant wanted digit down, so value 0x1a with 4 digits writes
        // "001a"; sign extension of int arguments has no effect, since 8 digits read only the low
        // 32 bits.
        for (int i = digits - 1; 0 <= i; i--) {
            int b = (int)(value >>> 4*i) & 0xf;
            char hex = "0123456789abcdef".charAt(b);
            buf[startPos++] = hex;
        }
    }

    /**
     * Reads up to 16 characters as hex digits; each is ORed in before the shift, so the result
     * ends one nibble higher than the text: "12" gives 0x120. A character outside the table gives
     * indexOf -1, which the mask turns into 15.
     */
    private static long parseHexLong(String sessionId) {
      long value = 0;
      for (int i = 0; i < sessionId.length()
      && i < 16; i++) {
        value |= 0xf & "0123456789abcdef".indexOf(sessionId.charAt(i));
        value <<= 4;
      }
      return value;
    }

    /**
     * Seeds the generator from the hex id and returns its deriveMax-th output; deriveMax 0 and 1
     * both return the first output.
     */
    public static final int deriveKey(String sessionId, int deriveMax) {
        long keyHex = parseHexLong(sessionId);
        int max = deriveMax;

        seedGenerator(keyHex);
        for (int i = 0; i < max-1; i++) {
          nextRandom();
        }
        return nextRandom();
    }

  /**
   * Seeds with the low 32 bits of the id plus a fixed offset, and a state of 0 is replaced by the
   * offset alone. Multiplier and increment are both derived from the state squared, with int
   * overflow wrapping.
   */
  private static void seedGenerator(long seed) {
    lcgState = (int)seed + 19760418;
    if (0 == lcgState) {
      lcgState = 19760418;
    }
    lcgMul = (lcgState * lcgState * 3) + lcgState;
    lcgAdd = (lcgState * lcgState * 7) + lcgState;
  }

  /**
   * One step: multiply, add, then an arithmetic right shift by 4, which keeps the sign bit.
   */
  private static int nextRandom() {
    lcgState *= lcgMul;
    lcgState += lcgAdd;

    lcgState >>= 4;
    return lcgState;
  }

  /**
   * Reads the number after "GID=" up to the next '&' or the end, so "...GID=42&x=1" gives 42, and
   * a URL without GID gives 0. A non-numeric value throws NumberFormatException to the caller.
   */
  private static int parseGameId(String url) {
    final String prefix = "GID=";
    int pos = url.indexOf(prefix);
    if (0 > pos) {
      return 0;
    }
    pos += prefix.length();
    int end = url.indexOf("&", pos);
    if (0 > end) {
      end = url.length();
    }
    int gameId = Integer.parseInt(url.substring(pos, end));

    return gameId;
  }

  /**
   * Waits 100 ms, then asks the platform to open the url; null is ignored and failures are
   * swallowed.
   */
  public final void openPlatformUrl(String url)
  {
      try
      {
          if (null != url)
          {
              Thread.sleep(100);
              MainCanvas.getMidlet().platformRequest(url);
          }
      }
      catch(Exception e)
      {
      }
  }


  // retrieves a text label by id (page * 65535 + index)
  public static final String getText(int labelId)
  {
      // Label 262140 is page 4 entry 0, answered with "OK" without looking at texts.
      if(262140 == labelId)
      {
          return "OK";
      }
      else
      {
        try {
            // Page and entry divide by 65535, not 65536: 65554 is page 1 entry 19 and 393254 is
            // page 6 entry 44. A missing page or entry, or texts still null, gives "NO TEXT".
            return texts[labelId / 65535][labelId % 65535];
        } catch (Exception e) {
            return "NO TEXT";
        }
      }
  }

  // Plain Strings (displayed Strings)
  public final void loadTexts()
  {
      // Loads the texts of langCodes[langIndex - 1] into the 14 pages that getText reads, then the
      // demo and URL settings of the same language. langIndex must be at least 1; with 0 the first
      // line throws and the exception is only printed. The last step sets the title frame on
      // sprites[0], so while no sprites exist yet that step throws into the outer handler after
      // the texts are already in place.
      try
      {
          String langCode = langCodes[langIndex - 1];
          try
          {
              // Dropping the old pages before reading lets their memory be collected first.
              texts = null;
              System.gc();
              textFile = new TextFile((new StringBuffer()).append("/text__").append(langCode).append(".txt").toString());
              // The page order fixes the text ids: page n holds ids from n * 65535 upward, so
              // reordering the sections changes the labels throughout the menus.
              texts = new String[14][];
              texts[0] = textFile.getSection("menu");
              texts[1] = textFile.getSection("profiles");
              texts[2] = textFile.getSection("options");
              texts[3] = textFile.getSection("messages");
              texts[4] = textFile.getSection("softkeys");
              texts[5] = textFile.getSection("about");
              texts[6] = textFile.getSection("help");
              texts[7] = textFile.getSection("quotations");
              texts[8] = textFile.getSection("trophys");
              texts[9] = textFile.getSection("free_training");
              texts[10] = textFile.getSection("daily_exercises");
              texts[11] = textFile.getSection("multiplayer");
              texts[12] = textFile.getSection("weekly_competition");
              texts[13] = textFile.getSection("game_messages");
              textFile = null;
              System.gc();
          }
          catch(Exception exception2)
          {
              System.out.println((new StringBuffer()).append("loadStrings ").append(exception2).toString());
          }
          loadLanguageStrings(langIndex - 1);

          sprites[0].setAnimation(layoutLabel(false, demoActive), false);
      }
      catch(Exception exception)
      {
          System.out.println((new StringBuffer()).append("loadStrings ").append(exception).toString());
      }
  }

    /**
     * Reads lang.txt for language i, zero-based, and sets the demo message and URL, the portal and
     * community URLs, and the about and help texts. demoUrl, portalUrl and communityUrl are
     * cleared first, so a missing entry leaves them null; demoActive is only set here, never
     * cleared. If lang.txt cannot be read, nothing changes.
     */
    public static final void loadLanguageStrings(int i)
    {
        try
        {
            textFile = new TextFile("/lang.txt");
        }
        catch(Exception exception)
        {
            return;
        }
        demoUrl = null;
        try
        {
            String as1[] = textFile.getSection("demo");
            for(int j1 = 0; j1 < as1.length; j1++)
            {
                // The test passes whenever the key occurs anywhere in the line: -indexOf equals 1
                // only when indexOf returns -1.
                if(1!=-as1[j1].indexOf(new StringBuffer().append("msg__").append(langCodes[i]).toString())) {
                    demoMessage = getValue(as1[j1]);
                    if(demoMessage.length() > 0) {
                      demoActive = true;
                    }
                }
                if(1!=-as1[j1].indexOf(new StringBuffer().append("url__").append(langCodes[i]).toString())) {
                    // Demo and URL values may be "jad:" references resolved against the
                    // application properties.
                    demoUrl = resolveJadUrl(getValue(as1[j1]));
                }
            }

        }
        catch(Exception exception1)
        {
            // Reached when the demo section is missing or a line is malformed; a message found
            // before the failure is kept.
            if(demoMessage == null) {
              demoMessage = "Demo is over";
            }
        }

        portalUrl = null;
        communityUrl = null;
        try
        {
            String as2[] = textFile.getSection("urls");
            if(as2 != null)
            {
                for(int k2 = 0; k2 < as2.length; k2++)
                {
                    if(0 == ((as2[k2]).indexOf("portal=")))
                      portalUrl = resolveJadUrl(getValue(as2[k2]));
                    if(0 == ((as2[k2]).indexOf("community=")))
                      communityUrl = resolveJadUrl(getValue(as2[k2]));
                }

            }
        }
        catch(Exception exception2) { }
        // textFile is released before reading labels, so the getText calls below use only the
        // pages loaded by loadTexts, and the second release finds nothing left.
        releaseTextFile();
        try
        {
            // Ids 393254 and 393252 are page 6 entries 44 and 42.
            aboutText = getText(393254);
            helpUrl = getText(393252);
        }
        catch(Exception exception3)
        {
            return;
        }
        releaseTextFile();
    }


    /**
     * Empties the sections of the shared textFile and drops it; a second call does nothing, since
     * the field is then null.
     */
    public static final void releaseTextFile()
    {
        if(textFile != null)
        {
            textFile.sections.clear();
            textFile = null;
            System.gc();
        }
    }

    // "jad:Property|default" is replaced by the default url with the jad property appended
    public static final String resolveJadUrl(String s)
    {
        // For "jad:P|D" the result is D when property P is absent, otherwise D followed by "&url="
        // and the property value; when that exceeds 128 characters the property value alone is
        // returned. A "jad:" string without '|' throws StringIndexOutOfBoundsException to the
        // caller.
        int i = s.indexOf("jad:");
        if(i == 0)
        {
            int j = s.indexOf('|');
            String s1 = s.substring(i + "jad:".length(), j);
            String s2 = s.substring(j + 1);
            String s3;
            if((s3 = MainCanvas.getMidlet().getAppProperty(s1)) == null)
                return s2;
            String s4;
            if((s4 = new StringBuffer().append(s2).append("&url=").append(s3).toString()).length() > 128)
                return s3;
            else
                return s4;
        } else
        {
            return s;
        }
    }

    // returns the text after the first '='
    public static final String getValue(String s)
    {
        // Without '=', indexOf gives -1, so the whole string comes back.
        return s.substring(s.indexOf("=") + 1, s.length());
    }

  /**
   * Returns false only when several languages exist and none was saved; start() then marks the
   * choice as still open. With zero or one usable language, language 1 is forced and true
   * returned.
   */
  public final boolean checkLanguage()
  {

      readLanguageList();
      if(langCount <= 1)
      {
          langIndex = 1;
          return true;
      }
      if(langIndex == 0)
      {
          detectLocale();
          return false;
      } else
      {
          return true;
      }
  }

  // reads the languages located within lang.txt file
  public final void readLanguageList()
  {
      // Reads the "lang" section of code,name lines and keeps each language whose text__code.txt
      // resource exists. Kept codes are packed to the front, since j advances only for kept
      // entries: for en, xx, es with xx missing, langCodes becomes en, es, null and langNames
      // holds two names. langNames is rebuilt at exactly langCount entries. A missing lang.txt
      // aborts before any list changes; a line without a comma aborts midway with langCount
      // unchanged.
      TextFile readFile = null;
      String langList[];
      try
      {
          try
          {
              readFile = new TextFile("/lang.txt");
          }
          catch(Exception exception)
          {
              System.out.println("file lang.txt not found");
          }
          // proceed to read the language list
          langList = readFile.getSection("lang");
          langCodes = new String[langList.length];
          langNames = new String[langList.length];
          int j = 0;
          Vector v = new Vector();
          for(int k = 0; k < langList.length; k++)
          {
              int delimPos = langList[k].indexOf(",");
              langCodes[j] = (langList[k]).substring(0, delimPos);
              langNames[j] = (langList[k]).substring(delimPos + 1, (langList[k]).length());
              // check if exists the file text__LANGCODE.txt
              try
              {
                  // A missing resource gives a null stream, close then fails on it, and the catch
                  // skips the language without advancing j.
                  DataInputStream is = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append("/text__").append(langCodes[j]).append(".txt").toString()));
                  is.close();
              }
              catch(Exception exception3)
              {
                  System.out.println((new StringBuffer()).append("/text__").append(langCodes[j]).append(".txt").append(" NOT FOUND").toString());
                  continue;
              }

              v.addElement(langNames[j]);
              j++;
          }

          langCount = j;
          langNames = new String[langCount];
          j = 0;
          for(Enumeration e = v.elements(); e.hasMoreElements();)
          {
              langNames[j] = (String)e.nextElement();
              j++;
          }
          return;
      }
      catch(Exception exception2)
      {
      }
  }

  // detects the language by the microedition.locale property
  public final void detectLocale()
  {
      // Picks the first language whose code begins the locale, so "es-ES" matches "es"; no locale
      // property or no match selects language 1. langIndex stays one-based throughout.
      String locale;
      if((locale = System.getProperty("microedition.locale")) == null)
      // no language is set by the device to detect the matching
      {
          langIndex = 1;
          return;
      }
      // look for some language that matchs detected locale.
      langIndex = 1;
      // The empty-bodied loop stops at the first match or at langCount + 1.
      for(; langIndex <= langCount && !locale.startsWith(langCodes[langIndex - 1]); langIndex++);
      if(langIndex >= langCount + 1)
      // default language is the first located at the lang list
      {
          langIndex = 1;
          return;
      } else
      {
          return;
      }
  }

    // Called once we have access to graphics etc
  public void start(MainCanvas midlet, int screenWidth, int screenHeight) {
      // Startup order matters: saved data first, because checkLanguage needs the saved langIndex,
      // then texts, then any pushed SMS, whose alias lookup needs the loaded profiles.
      this.midlet = midlet;
      this.screenWidth = screenWidth;
      this.screenHeight = screenHeight;
      // Screens up to 266 pixels tall use the compact layout; a 240 pixel tall screen shifts
      // panels by 240 - 305 = -65.
      if (this.screenHeight <= 266) {
        menuYOffset = screenHeight - 305;
        compactLayout = true;
      }

      languageChosen = false;

      loadRecordStore();

      // Set Language Index, Select Language
      if (!checkLanguage()) {
        // No saved language: the locale guess stands, the choice is flagged as open and texts are
        // not loaded here.
        languageChosen = true;
        if (0 == langIndex) {
          langIndex = 1;
        }
      }
      else {
        loadTexts();
      }

      loadProgress = 0;
      screenReady = true;
      introTimer = 0;
      // Overwrites the saved selection, so no profile is active until loadRecord runs.
      selectedRecord = -1;

      incomingSms = null;
      hasSms = false;
      try {
        // keep a message that started the application through the push registry
        if (hasPushConnection()) {
          incomingSms = readSmsPayload();
          if (null != incomingSms) {
            String[] fields = parseSmsFields(incomingSms);
            // Only messages whose alias resolved to a profile name enter the history.
            if (null != fields && 0 < fields[1].length()) {
              smsHistory.addElement(incomingSms);
              hasSms = true;
            }
          }
          // The oldest entry is removed once the history passes 20; this check runs only when a
          // message was waiting at start.
          if (20 < smsHistory.size()) {
            smsHistory.removeElementAt(0);
          }
        }
      }
      catch (Exception e) {
      }
  }

  /**
   * Counts a play and saves at once, but only while the demo setting from lang.txt is active.
   */
  public final void countDemoPlay() {
    if (demoActive) {
      playCount++;
      saveRecordStore();
    }
  }

  // Looks after soft keys and handles display updating
  public final void setSoftKeys(int left, int right) {
      // Stores the page 4 text ids shown as soft keys; -1 hides a key. drawSoftKeys reads them on
      // each frame.
      if (softKeyLeft != left
      || softKeyRight != right) {
          softKeyLeft = left;
          softKeyRight = right;
      }
  }

  // Renders soft keys
  public final void drawSoftKeys(Graphics g) {
      // Render key if required
      if (-1 != softKeyLeft) {
          // Anchor 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM, pinning the keys to the lower corners
          // with a 3 pixel margin.
          drawKey(g, softKeyLeft, 3, this.screenHeight - 3, 36);
      }
      // Render key if required
      if (-1 != softKeyRight) {
          drawKey(g, softKeyRight, this.screenWidth - 3, this.screenHeight - 3, 40);
      }
  }

  // Renders individual soft key
  private void drawKey(Graphics g, int command, int x, int y, int anchor) {

      // Maps soft key ids 262140 to 262153 to frames of sprites[13]; several ids share a frame,
      // and an unlisted id shows frame 0.
      int imgIdx = 0;

      switch (command) {
          case 262140: {
              imgIdx = 3;
              break;
          }
          case 262141: {
              imgIdx = 7;
              break;
          }
          case 262142: {
              imgIdx = 4;
              break;
          }
          case 262143: {
              imgIdx = 9;
              break;
          }
          case 262144: {
              imgIdx = 3;
              break;
          }
          case 262145: {
              imgIdx = 4;
              break;
          }
          case 262146: {
              imgIdx = 3;
              break;
          }
          case 262147: {
              imgIdx = 10;
              break;
          }
          case 262148: {
              imgIdx = 2;
              break;
          }
          case 262149: {
              imgIdx = 2;
              break;
          }
          case 262150: {
              imgIdx = 5;
              break;
          }
          case 262151: {
              imgIdx = 0;
              break;
          }
          case 262152: {
              imgIdx = 1;
              break;
          }
          case 262153: {
              imgIdx = 11;
              break;
          }
      }

      // Set frame
      sprites[13].setAnimation(imgIdx, false);
      sprites[13].refreshBounds();
      int w = sprites[13].getRight() - sprites[13].getLeft();
      int h = sprites[13].getBottom() - sprites[13].getTop();
      // The sprite draws from its top left, so the RIGHT (8) and BOTTOM (32) anchor bits are
      // applied by moving back by the frame's width and height, which refreshBounds has just
      // measured for the new frame.
      if (0 != (8 & anchor)) {
          x -= w;
      }
      if (0 != (32 & anchor)) {
          y -= h;
      }
      sprites[13].draw(g, x, y);
  }


  // Helper method for freeing an array of sprites
  private void disposeSprites(Sprite[] toDispose) {
      // Quit if null
      if (null == toDispose) {
          return;
      }

      // Step through free'ing up each sprite
      for (int i = 0; i < toDispose.length; i++) {
          // Each slot is cleared, disposed and set to null, so the array can be refilled and a
          // second pass skips it.
          if (null != toDispose[i]) {
              toDispose[i].clear();
              toDispose[i].dispose();
              toDispose[i] = null;
          }
      }
  }

  public final void loadButtons() {
      // The attempts value doubles as the frame number of buttons[0].
      buttons[0] = createSprite(12, attempts);
      buttons[0].setAnimation(attempts, false);

      // Frame 13 is used when the option is on and 14 when it is off, for both vibration and hint.
      int vibrationFrame = (vibrationOn)
      ? 13
      : 14;
      int hintFrame = (hintEnabled)
      ? 13
      : 14;

      buttons[1] = createSprite(12, vibrationFrame);
      buttons[2] = createSprite(12, hintFrame);

      buttons[1].setAnimation(vibrationFrame, false);
      buttons[2].setAnimation(hintFrame, false);
  }

  // Disposes of all sprites
  public final void disposeAll() {
      // Disposes the sprite arrays listed below and then the shared images; loadGameStage must run
      // again before the draw methods use these sprites.
      disposeSprites(sprites);
      disposeSprites(extraSprites);
      disposeSprites(cornerSprites);
      disposeSprites(buttons);
      disposeSprites(starSprites);
      disposeSprites(rankSprites);

      // Free up static image
      Sprite.releaseImages();

      // Do GC
      System.gc();
  }

  /**
   * prepareSprite sets the static palette that Sprite.load uses, so it has to run first.
   */
  public final Sprite createSprite(int type, int frame) {
      prepareSprite(type);
      return Sprite.load(type, frame);
  }

  // sets the palette of the selected profile for the recolourable sprite types
  private boolean prepareSprite(int type) {
      // Types 5, 14, 15, 16 and 27 load without a palette. Other types take the selected profile's
      // palette; with no profile selected, whatever palette was set before stays in force.
      if (type != 5 && type != 15 && type != 16 && type != 27 && type != 14) {
          Profile prof = getSelectedRecord();
          if (null != prof) {
              Sprite.setPalette(GameConstants.PALETTES[prof.color]);
          }
          return true;
      }
      Sprite.setPalette((byte[]) null);
      return false;
  }

  // images outside the fixed set are recoloured with the profile palette
  private Image createImage(int imgType, byte[] data) throws Exception {
      // Of the 22 menu images, types 4, 6, 17, 19, 20 and 21 are recoloured when a profile is
      // selected; the rest, and any image while no profile is selected, are decoded unchanged.
      Profile prof = getSelectedRecord();
      Image image;
      if (null != prof && imgType != 0 && imgType != 1 && imgType != 2 && imgType != 3 && imgType != 5
              && imgType != 7 && imgType != 8 && imgType != 9 && imgType != 10 && imgType != 11
              && imgType != 12 && imgType != 13 && imgType != 14 && imgType != 15 && imgType != 16
              && imgType != 18) {
          image = BitmapFont.createRecoloredImage(data, GameConstants.PALETTES[prof.color]);
      } else {
          image = Image.createImage(data, 0, data.length);
      }
      return image;
  }

  /**
   * A profile must be selected, since its colour is read without a check.
   */
  private Image createRecolorImage(int imgType, byte[] data) throws Exception {
      Profile prof = getSelectedRecord();
      Image image;
      image = BitmapFont.createRecoloredImage(data, GameConstants.PALETTES[prof.color]);
      return image;
  }

  /**
   * Releases the sprite types that loadMenuStage creates, 0, 2 and 14, together with the shared
   * images.
   */
  public final void releaseMenuSprites() {
      Sprite.releaseType(0);
      Sprite.releaseType(2);
      Sprite.releaseType(14);
      Sprite.releaseImages();
      System.gc();
  }

  /**
   * Loads only the title-screen sprites and icons, raising loadProgress by 20 and repainting after
   * each group; an exception is logged and ends the stage.
   */
  public final void loadMenuStage() {
      try {

          loadingPhase=1;
          prepareSprite(2);
          sprites[2] = createSprite(2, 0);
          sprites[2].setOffset(-14, -74);
          loadProgress = Math.min(loadProgress + 20, 100);
          refreshScreen();
          loadingPhase=0;

          prepareSprite(0);
          // The title sprite starts on the language label frame, and its offset moves its origin
          // to its top edge.
          sprites[0] = createSprite(0, layoutLabel(false, demoActive));
          sprites[0].setOffset(0, sprites[0].getTop());
          loadProgress = Math.min(loadProgress + 20, 100);
          refreshScreen();
          loadingPhase=0;

          iconSprites = new Sprite[15];
          for (int i = 0; i < iconSprites.length; i++) {
            iconSprites[i] = createSprite(14, i);
            iconSprites[i].setAnimation(i,true);
          }
          loadProgress = Math.min(loadProgress + 20, 100);
          refreshScreen();
      }
      catch (Exception e) {
          logException(e);
      }
  }

  /**
   * Builds sprites 0 to 15, the icons, the profile sprites and the 22 menu images, repainting
   * progress between groups. Any exception is logged and skips the remaining steps, leaving the
   * later arrays as they were.
   */
  public final void loadGameStage() {
      try {

          loadingPhase=0;

          Profile prof = getSelectedRecord();

          if (null == Sprite.sharedData) {
              Sprite.initShared();
          }

          // Sprites

          sprites = new Sprite[16];

          for (int i = 0; i < 16; i++)
          {
            if (2 == i) {
              // From sprite 2 onward the loading phase stays 1 for the rest of the loop.
              loadingPhase = 1;
            }
            prepareSprite(i);
            sprites[i] = createSprite(i, 0);
            if (i==3){
              // Sprite type 3 gets two more instances with the same offset, kept in extraSprites.
              extraSprites = new Sprite[2];
              extraSprites[0] = createSprite(i, 0);
              extraSprites[1] = createSprite(i, 0);

              extraSprites[0].setOffset(-9, -90);
              extraSprites[1].setOffset(-9, -90);
            }
            if (0==i) {
              sprites[0].setAnimation(layoutLabel(false, demoActive), false);
              sprites[0].setOffset(0, sprites[0].getTop());
            }
          }

          iconSprites = new Sprite[15];
          for (int i = 0; i < iconSprites.length; i++) {
            iconSprites[i] = createSprite(14, i);
            iconSprites[i].setAnimation(i,true);
          }
          sprites[1].setOffset(-110, -102);
          sprites[2].setOffset(-14, -74);
          sprites[6].setOffset(-92, -122);
          loadProgress = Math.min(loadProgress + 20, 100);
          refreshScreen();

          // Profile dependent sprites

          if (null != prof) {
            largeFont.applyPalette(GameConstants.PALETTES[prof.color], 0);

            // Making the profile's time the current session start lets buildSessionKey produce
            // this profile's id.
            sessionStart = prof.sessionTime;

            // Colour index 0 is kept for the no-profile state, so profile colours start at 1.
            colorIndex = prof.color+1;

            for (int i = 0; i < cornerSprites.length; i++)
            {
                  cornerSprites[i] = createSprite(GameConstants.STYLE_SPRITES[prof.style], i);
            }
            // Pieces 2 and 3 take their y offset from their top, and pieces 1 and 3 their x offset
            // from the right edge of piece 3, so drawBackground can place each at a screen corner.
            cornerSprites[2].setOffset(0, cornerSprites[2].getTop());
            cornerSprites[3].setOffset(cornerSprites[3].getRight(), cornerSprites[3].getTop());
            cornerSprites[0].setOffset(0, 0);
            cornerSprites[1].setOffset(cornerSprites[3].getRight(), 0);

            // Star and rank sprites are created only while a profile is selected; with none, those
            // arrays keep their previous contents.
            for (int i = 0; i < starSprites.length; i++)
            {
                starSprites[i] = createSprite(5, 0);
            }

            for (int i = 0; i < rankSprites.length; i++) {
                rankSprites[i] = createSprite(15, 0);
            }

          }

          loadProgress = Math.min(loadProgress + 20, 100);
          refreshScreen();

          menuImages = new Image[22];
          DataInputStream dis = null;
          // /menu.bin holds 22 length-prefixed images in index order; drawFrame, drawBox,
          // drawInputBox, drawProgressBar and drawScroller depend on those positions.
          dis = openResourceStream(RESOURCE_FILE);
          for (int i = 0; i < 22; i++) {
            menuImages[i] = readImage(dis, i);
          }
          closeStream(dis);

          loadProgress = Math.min(loadProgress + 20, 100);
          refreshScreen();

      }
      catch (Exception e) {
          logException(e);
      }
  }

  // Loads all assets
  public boolean loadAll() {
      // Loads resources, fonts, shared sprite data and then loadGameStage, stepping loadProgress
      // by 10, 10, 20 and 20 before loadGameStage adds its own capped steps. The bar is shown full
      // for 100 ms, then reset to 0 so drawProgressBar hides it. The result is true whether or not
      // loading failed; failures are only logged.
      try {
          // Resource manager
          loadProgress = Math.min(loadProgress + 10, 100);
          refreshScreen();
          resources = new ResourceManager();
          resources.load(GameConstants.RESOURCES);
          loadProgress = Math.min(loadProgress + 10, 100);
          refreshScreen();

          // Fonts
          smallFont = new BitmapFont(GameConstants.SMALL_FONT);
          largeFont = new BitmapFont();
          smallFont.load("/sfont");
          largeFont.load("/mfont");
          loadProgress = Math.min(loadProgress + 20, 100);
          refreshScreen();

          // Sprite static draw routines
          if (null == Sprite.sharedData) {
              Sprite.initShared();
          }
          loadProgress = Math.min(loadProgress + 20, 100);
          refreshScreen();

          loadGameStage();
          loadProgress = 100;
          refreshScreen();
          Thread.sleep(100);
          loadProgress = 0;
          // Done
      }
      catch(Exception e) {
          logException(e);
      }
      return true;
  }


  // Backgrounds

  public final void drawBackground(Graphics g) {
      // Prepare
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      // Background color
      g.setColor(GameConstants.BACKGROUND_COLORS[colorIndex]);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);

      // Corners are drawn only when all four exist, which happens once a profile has loaded.
      if (null != cornerSprites
              && null != cornerSprites[0]
              && null != cornerSprites[1]
              && null != cornerSprites[2]
              && null != cornerSprites[3]) {
          cornerSprites[2].draw(g, 0, 0);
          cornerSprites[3].draw(g, this.screenWidth,
                  0);
          cornerSprites[0].draw(g,
                  0,
                  this.screenHeight);
          cornerSprites[1].draw(g,
                  this.screenWidth,
                  this.screenHeight);
      }
  }

  public final int getBackgroundColor() {
      return GameConstants.BACKGROUND_COLORS[colorIndex];
  }

  /**
   * Draws two copies of the corner set one screen height apart, both shifted by offsetY modulo the
   * height, so the pattern wraps without a gap; at offsetY 0 the second set sits in place and the
   * first lies one screen above. A negative offsetY keeps its sign under %, moving both sets up.
   */
  public final void drawScrollingBackground(Graphics g, int offsetY) {
      int scrollY = offsetY % this.screenHeight;

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      // Color
      g.setColor(GameConstants.BACKGROUND_COLORS[colorIndex]);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);

      // Only piece 0 is checked; loadGameStage creates the four pieces together.
      if (null != cornerSprites[0]) {
          cornerSprites[2].draw(g, 0, 0
                  +scrollY -this.screenHeight);
          cornerSprites[3].draw(g,
                  this.screenWidth, 0
                          +scrollY -this.screenHeight);
          cornerSprites[0].draw(g, 0,
                  this.screenHeight
                          +scrollY -this.screenHeight);
          cornerSprites[1].draw(g,
                  this.screenWidth, this.screenHeight
                          +scrollY -this.screenHeight);

          // SET 1
          cornerSprites[2].draw(g, 0, 0
                  +scrollY);
          cornerSprites[3].draw(g,
                  this.screenWidth, 0
                          +scrollY);
          cornerSprites[0].draw(g, 0,
                  this.screenHeight
                          +scrollY);
          cornerSprites[1].draw(g,
                  this.screenWidth, this.screenHeight
                          +scrollY);
      }
  }

  /**
   * Advances the intro countdown by one per call. In the compact layout only the title sprite is
   * drawn, and only until the countdown ends; otherwise the title is drawn on each call. When
   * introTimer reaches 0 the screen becomes ready, the soft keys switch to ids 262140 and 262145
   * and the character changes to animation 1.
   */
  public final void drawIntro(Graphics g) {
      int xc = this.screenWidth / 2;

      if (compactLayout)
      {
          if (null != sprites && null != sprites[0]) {
              if (0 < introTimer) {
                  introTimer--;
                  if (0 == introTimer) {
                      screenReady = true;
                      setSoftKeys(262140, 262145);
                      if (null != sprites[2]) {
                          sprites[2].setAnimation(1, false);
                      }
                  }
              }
              if (false == screenReady) {
                  sprites[0].update();
                  sprites[0].draw(g, xc, 0+8);
                  return;
              }
          }
      }
      else if (null != sprites && null != sprites[0]) {
          sprites[0].update();
          sprites[0].draw(g, xc, 0+8);

          if (0 < introTimer) {
              introTimer--;

              if (0 == introTimer) {
                  screenReady = true;
                  setSoftKeys(262140, 262145);

                  if (null != sprites[2]) {
                      sprites[2].setAnimation(1, false);
                  }
              }
          }
      }
  }

  private int layoutLabel(boolean copyright, boolean demo) {

      String lg = langCodes[Math.max(0,langIndex-1)];

      if (0 == "es".compareTo(lg)) {
          if (demo) {
              return 4;
          }
          return 3;
      }
      if (0 == "pt".compareTo(lg)) {
          if (demo) {
              return 6;
          }
          return 5;
      }
      if (0 == "it".compareTo(lg)) {
          if (demo) {
              return 8;
          }
          return 7;
      }
      if (0 == "pl".compareTo(lg)) {
          if (demo) {
              return 10;
          }
          return 9;
      }
      if (demo) {
          return 1;
      }
      if (copyright) {
          return 2;
      }
      return 0;
    }

    public final void startPlay() {
        sprites[0].setAnimation(layoutLabel(true, demoActive), false);
        sprites[0].setNextAnimation(layoutLabel(false, demoActive), false);

        if (compactLayout) {
          sprites[1].setAnimation(0, false);
          sprites[0].update();
        }
        else {
          sprites[1].setAnimation(1, false);
          sprites[1].setNextAnimation(0, true);
        }
        sprites[2].setAnimation(4, true);

        screenReady = false;
        introTimer = 30;

    }

  public final void drawSplash(Graphics g) {
      drawBackground(g);
      drawProgressBar(g, this.screenHeight - 50,
      loadProgress, progressMax);
  }

  /**
   * Draws nothing while loadProgress is 0 or less, whatever progress is passed. If the bar frame
   * is not loaded yet, only image 0 is read from /menu.bin into a fresh menuImages array. The fill
   * is the frame width less 6 pixels, scaled by progress / progressMax: a 150 pixel frame at
   * progress 40 gives 144 * 40 / 100 = 57 pixels.
   */
  public final void drawProgressBar(Graphics g, int offsetY,
          int progress,
          int progressMax) {
      // Quit if no progress made
      if (loadProgress <= 0) {
          return;
      }
      // Restore frame if not loaded
      if (null == menuImages
              || null == menuImages[0]) {
          try {
              menuImages= new Image[22];
              DataInputStream dis = null;
              dis = openResourceStream(RESOURCE_FILE);
              menuImages[0] = readImage(dis, 0);
              closeStream(dis);
          }
          catch (Exception e) {
          }
      }
      // Reserve margin of 3 pixels
      int progressBarSize = menuImages[0].getWidth() - 2 * 3;
      // Determine width
      int barWidth = progressBarSize * progress
              / progressMax;
      // The frame is drawn at this x and the fill 3 pixels inside it.
      int center = (this.screenWidth - progressBarSize) / 2;
      // Render
      drawImage(g, menuImages[0],
              center, offsetY, 20);
      g.setColor(GameConstants.BAR_COLORS[colorIndex]);
      g.fillRect(center + 3,
              offsetY + 3,
              barWidth, 4);
  }

  public final void setBarColor(Graphics g) {
      g.setColor(GameConstants.BAR_COLORS[colorIndex]);
  }

  // ------------------------------------------------------------------------
  // entry panel methods
  // ------------------------------------------------------------------------

  public final void initNarrowList(String listTitle, String items) {
      // Resets the scroll state for a new text; scrollStartTime restarts the 2.5 second idle wait
      // before the slow drift. The text is wrapped at 115 pixels, narrower than initList's 170,
      // and the character starts animation 1.
      listScroll = 0;
      this.listTitle = listTitle;
      // Configure scroller
      holdTicks = 0;
      slideDist = 0;
      dragAccum = 0;
      scrollStartTime = System.currentTimeMillis();
      scrollingUp = false;
      scrollingDown = false;
      autoSpeakTicks = 10;
      if (null != items) {
          listItems = smallFont.wrap(items, 115);
      }
      else {
          listItems = null;
      }
      sprites[2].setAnimation(1, false);
  }

  /**
   * Both arguments are getText label ids, resolved once here.
   */
  public final void initTextList(int title, int text) {
      initNarrowList(getText(title), getText(text));
  }

  /**
   * Draws the panel sprite and, when animate is set, the character, choosing a new random face
   * each time its animation finishes.
   */
  public final void drawCharacterPanel(Graphics g, int x, int y, boolean animate) {
      sprites[6].update();
      sprites[6].draw(g, x, y);
      if (animate) {
          sprites[2].update();
          if (sprites[2].isFinished()) {
              // Speak
              int idx = Math.abs(random.nextInt() % 100);
              int facialIndex = 0;
              if (idx <= 30) {
                  facialIndex = 0;
              } else if (idx <= 70) {
                  facialIndex = 1;
              } else if (idx <= 80) {
                  facialIndex = 2;
              } else if (idx <= 100) {
                  facialIndex = 3;
              }
              sprites[2].setAnimation(facialIndex, false);
          }
          // The character starts 90 pixels to the right while introTimer is 30 and reaches its
          // place as the timer hits 0.
          sprites[2].draw(g, x + 170 + introTimer * 3, y + 120);
      }
  }

  /**
   * In the compact layout nothing is drawn until the intro ends. The narrow frame is 140 pixels
   * wide with its arrow, the wide one 170 without.
   */
  public final void drawPanel(Graphics g, int x, int y, boolean showFrame, boolean narrow) {
      if (false == screenReady && compactLayout) {
          return;
      }
      sprites[1].update();
      sprites[1].draw(g, x, y);
      if (screenReady && showFrame) {
          if (narrow) {
              drawFrame(g, x + 27, y + 40, 140, 128, true);
              return;
          }
          drawFrame(g, x + 27, y + 40, 170, 128, false);
      }
  }

  public final void drawCharacter(Graphics g, int x, int y) {
      sprites[2].update();
      sprites[2].draw(g, x + 170 + introTimer * 3, y + 100);
  }

  /**
   * Draws the text list screen: character animation, panel, title, the visible wrapped lines and
   * the scroll marker. Lines are drawn from listScroll on, shifted by scrollOffset and clipped to
   * 170 by 120 pixels, and the loop stops at the first line below the box.
   */
  public final void drawScrollList(Graphics g) {
      int x = layoutX(0);
      int y = layoutX(1);
      int th = smallFont.getLineHeight();

      // Auto speak
      if (0 < autoSpeakTicks
              && screenReady
              && sprites[2].isFinished()) {
          // For the first 10 finished animations the character replays animation 1; only then does
          // the block below pick random faces.
          sprites[2].setAnimation(1, false);
          autoSpeakTicks--;
      }
      if (0 == autoSpeakTicks
              && screenReady
              && sprites[2].isFinished()) {
          // Speak
          int idx = Math.abs(random.nextInt() % 100);
          int facialIndex = 0;
          if (idx <= 30) {
              facialIndex = 0;
          } else if (idx <= 70) {
              facialIndex = 1;
          } else if (idx <= 80) {
              facialIndex = 2;
          } else if (idx <= 100) {
              facialIndex = 3;
          }
          sprites[2].setAnimation(facialIndex, false);
      }
      drawPanel(g, x, y, true, true);

      if (null != listItems
              && screenReady) {
          largeFont.drawString(g, listTitle, this.screenWidth / 2, y + 15, 3);
          int lx = x + 38;
          int top = y + 46;
          // ly starts above top by the scrolled lines, so entry listScroll lands on top.
          int ly = top - th * listScroll;
          g.setClip(lx, top, 170, 120);
          smallFont.setStyle(1);
          for (int i = 0; i < listItems.length
                  && top + 119 >= ly + scrollOffset(th); ly += th, i++) {
              smallFont.drawString(g,
                      listItems[i],
                      lx,
                      ly + scrollOffset(th),
                      20);// Left Aligned
          }
          g.setClip(0, 0, this.screenWidth, this.screenHeight);
      }
      // Non-paged mode compares the scrolled pixel distance with the wrapped text height.
      drawScroller(
              g,
              layoutX(0), layoutX(1),
              132,
              listScroll * th - scrollOffset(th),
              listItems.length * th,
              th, false);
      drawCharacter(g, layoutX(0), layoutX(1));
  }

  /**
   * Like initList, with the help text from page 1 entry 19 and the page 0 entry 4 title, wrapped
   * at 160 pixels.
   */
  public final void initHelpList() {
      listScroll = 0;
      listTitle = getText(4);
      holdTicks = 0;
      slideDist = 0;
      dragAccum = 0;
      scrollStartTime = System.currentTimeMillis();
      scrollingUp = false;
      scrollingDown = false;
      autoSpeakTicks = 10;
      if (null != getText(65554)) {
          listItems = smallFont.wrap(getText(65554), 160);
      }
      else {
          listItems = null;
      }
      sprites[2].setAnimation(1, false);
  }

  /**
   * Shows the wrapped text of listItems above a 48 pixel box with the profile's name, rating and
   * total score. The scroll offset assumes 24 pixel lines while the lines advance by the font
   * height. index must name an existing profile, since getRecord returns null otherwise.
   */
  public final void drawProfileDetails(Graphics g, int index) {
      int x = layoutX(0);
      int y = layoutX(1);
      drawPanel(g, x, y, false, false);
      largeFont.drawString(g, listTitle, this.screenWidth / 2, y + 15, 3);
      int lx = x + 30;
      int top = y + 44;
      int ly = top - 24 * listScroll;
      g.setClip(lx, top, 170, 120);
      smallFont.setStyle(0);
      for (int i = 0; i < listItems.length
              && top + 119 >= ly + scrollOffset(24); ly += smallFont.getLineHeight(), i++) {
          smallFont.drawString(g, listItems[i], lx, ly + scrollOffset(24), 20);
      }
      g.setClip(0, 0, this.screenWidth, this.screenHeight);

      int bx = layoutX(0) + 26;
      int by = layoutX(1) + 117;
      int score = getRecord(index).getTotalScore();
      drawFrame(g, bx, by, 170, 48, false);
      // Image 19 marks both ends of the box, vertically centred: anchor 6 is LEFT|VCENTER and 10
      // is RIGHT|VCENTER.
      g.drawImage(menuImages[19], bx + 6, by + 24, 6);
      g.drawImage(menuImages[19], bx + 164, by + 24, 10);
      smallFont.setStyle(1);
      drawRating(g, 0, score, bx + 103, by + 5 + 16);
      smallFont.drawString(g, getRecord(index).name, bx + 16, by + 5, 20);
      smallFont.drawString(g, getText(72) + score, bx + 16, by + 24 + 5, 20);
  }

  public final void initList(String listTitle, String items) {

      listScroll = 0;
      this.listTitle = listTitle;
      // Configure scroller
      holdTicks = 0;
      slideDist = 0;
      dragAccum = 0;
      scrollStartTime = System.currentTimeMillis();
      scrollingUp = false;
      scrollingDown = false;
      autoSpeakTicks = 10;
      if (null != items) {
          listItems = smallFont.wrap(items, 170);
      }
      else {
          listItems = null;
      }
      sprites[2].setAnimation(1, false);
  }

  /**
   * Feeds the up and down masks 1028 and 65552 into updateSlide with a 119 pixel view and no wrap,
   * so listScroll stays within the text.
   */
  public final void scrollList() {
      // Determine scroller drag
      listScroll = updateSlide(
              listScroll,
              isKeyHeld(1028),
              isKeyHeld(65552),
              listItems.length,
              smallFont.getLineHeight(),
              120 - 1,
              false);
  }

  /**
   * Draws listItems without scrolling inside a 200 by 150 frame centred on screen, stopping at the
   * first line that starts below top + 119.
   */
  public final void drawList(Graphics g) {

      int x = (this.screenWidth-200)/2;
      int y = (this.screenHeight-150)/2;

      drawFrame(g, x, y, 200, 150, false);

      if (null != listItems
              && screenReady) {
          int ty = y + 18;
          largeFont.drawString(g, listTitle,
                  this.screenWidth / 2, ty + 15, 3);

          int lx = x+15;
          int top = ty + 30;
          int th = smallFont.getLineHeight();
          int ly = top;

          smallFont.setStyle(1);

          for (int i = 0; i < listItems.length
                  && listItems.length > i; i++) {
              if (top + 120 - 1 < ly) {
                  return;
              }
              smallFont.drawString(g,
                      listItems[i],
                      lx,
                      ly,
                      20);// Left Aligned
              ly += th;
          }
      }
  }

  public final void scrollList2() {
      // Determine scroller drag
      listScroll = updateSlide(
              listScroll,
              isKeyHeld(1028),
              isKeyHeld(65552),
              listItems.length,
              smallFont.getLineHeight(),
              120 - 1,
              false);
  }

  /**
   * Stores the title and two-line rows for drawRecordList; each row holds its first and second
   * line.
   */
  public final void setupMenuTitle(String title,
          String[][] items,
          int startItem) {
      selectedIndex = startItem;
      this.menuTitle = title;
      this.menuRows = items;
  }

  /**
   * Each row is two 24 pixel lines and two rows fit; the first shown row keeps the selection last
   * on screen, so five rows with selection 3 show rows 2 and 3. The selected row gets a 48 pixel
   * frame and the bold style.
   */
  public final void drawRecordList(Graphics g) {
      int x = layoutX(0);
      int y = layoutX(1);

      drawPanel(g, x, y, false, false);

      if (null != menuRows
              && screenReady) {
          int xc = this.screenWidth / 2;

          largeFont.drawString(g, menuTitle, xc, y+15, 3);

          int rowsToShow = Math.min(menuRows.length, 2);
          // Selections 0 and 1 both show rows 0 and 1; from there the window follows the
          // selection.
          int firstShown =
              Math.max(0, selectedIndex - (rowsToShow - 1));

          x += 25;
          y += 45;
          // Set clip
          g.setClip(x, y, 170, 120);
          // Show items
          for (int i = 0; i < rowsToShow; i++) {
              if (i + firstShown == selectedIndex) {
                  drawFrame(g, x, y, 170, 24*2, false);
                  g.drawImage(menuImages[19], x+ 6, y+ 24, 6);
                  g.drawImage(menuImages[19], x+ 164, y+ 24, 10);
                  smallFont.setStyle(1);
              }
              else {
                  smallFont.setStyle(0);
              }
              smallFont.drawString(g,
                      menuRows[i + firstShown][0],
                      x+ 20,
                      y+ 5,
                      20);// Left Aligned
              y+= 24;
              smallFont.drawString(g,
                      menuRows[i + firstShown][1],
                      x+ 20,
                      y+ 5,
                      20);// Left Aligned
              y+= 24;
          }
      }

      // Draw scroller
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      // Paged mode with 48 pixel rows: the marker stays hidden while the rows total under 132
      // pixels, that is for two rows or fewer.
      drawScroller(
              g,
              layoutX(0),layoutX(1),
              132,
              selectedIndex * 24 * 2,
              menuRows.length * 24 * 2,
              24*2, true);
  }

  /**
   * Stores the items and their numbers for drawMenuList; selectMenuItem then moves selectedIndex
   * with wraparound.
   */
  public final void setupMenuValues(String title, String[] items, int[] rank, int index) {
    selectedIndex = index;
    this.menuTitle = title;
    this.menuItems = items;
    this.menuValues = rank;

  }

  /**
   * Moves the selection by one for the up (1028) and down (65552) masks, wrapping at both ends.
   */
  public final int selectMenuItem() {
    selectedIndex = clampIndex(
        selectedIndex, isPhaseDone(1028), isPhaseDone(65552),
        menuItems.length, true);

        return selectedIndex;
  }

  /**
   * Draws the profile menu: each profile shows name, rating and score over two lines, and while
   * fewer than five profiles exist the last item is the single-line slot that getNames appends.
   */
  public final void drawMenuList(Graphics g) {

    int x = layoutX(0);
    int y = layoutX(1);

    drawPanel(g, x, y, false, false);

    if (null != menuItems
        && screenReady) {
      int xc = this.screenWidth / 2;

      largeFont.drawString(g, menuTitle, xc, y+15, 3);

      int rowsToShow = Math.min(menuItems.length, 2);
      int firstShown =
          Math.max(0, selectedIndex - (rowsToShow - 1));

      x += 25;
      y += 45;
      // Set clip
      g.setClip(x, y, 170, 120);
      // Show items
      for (int i = 0; i < rowsToShow; i++)
      {
        // last entry is the single-line "new" slot while records are free
        if(menuItems.length -1
            == (firstShown + i)
            && 5 > records.size())
        {
          // The single-line slot uses drawBox's top strip instead of the two-line frame and
          // advances y by one line only.
          if (i + firstShown == selectedIndex) {
            drawBox(g, x, y, 170);
            smallFont.setStyle(1);
          }
          else {
            smallFont.setStyle(0);
          }

          smallFont.drawString(g,
              menuItems[i + firstShown],
              x+ 20,
              y+ 5,
              20);// Left Aligned

          y += 24;

          continue;
        }

        if (i + firstShown == selectedIndex) {
          drawFrame(g, x, y, 170, 24*2, false);
          g.drawImage(menuImages[19], x+ 6, y+ 24, 6);
          g.drawImage(menuImages[19], x+ 164, y+ 24, 10);
          smallFont.setStyle(1);
        }
        else {
          smallFont.setStyle(0);
        }

        // The rating sits on the first line at x + 103, 21 pixels down.
        drawRating(g, i,menuValues[i + firstShown], x+ 103, y+ 5+16);

        smallFont.drawString(g,
            menuItems[i + firstShown],
            x+ 20,
            y+ 5,
            20);// Left Aligned
        y+= 24;
        smallFont.drawString(g,getText(72)
            +" "+menuValues[i + firstShown],
            x+ 20,
            y+ 5,
            20);// Left Aligned
        y+= 24;
      }
    }

    // Draw scroller
    g.setClip(0, 0, this.screenWidth, this.screenHeight);

    drawScroller(
        g,
        layoutX(0),layoutX(1),
        132,
        selectedIndex * 24 * 2,
        menuItems.length * 24 * 2,
        24*2, true);
  }

  /**
   * Picks a frame of sprites[4] from the score: level = (xp - 1) * 10 / 4000, so 1 to 400 gives 0,
   * 401 to 800 gives 1 and 3601 to 4000 gives 9. Scores of zero or below show frame 10.
   */
  public final void drawRating(Graphics g, int item, int xpPoints, int x, int y) {

      if (0 < xpPoints) {
        int level = ((xpPoints - 1) * 10) / 4000;
          sprites[4].setAnimation(level, false);
          sprites[4].refreshBounds();
          sprites[4].draw(g, x, y);
      }
      else {
          sprites[4].setAnimation(10, false);
          sprites[4].refreshBounds();
          sprites[4].draw(g, x, y);
      }
  }

  /**
   * Builds labels from text ids truncated to 120 pixels and sets each star: trophy values from 800
   * give level 0, from 500 level 1, from 300 level 2, and below 300 level 0, which drawStar does
   * not draw. trophy needs one entry per item.
   */
  public final void setupMenuKeyed(int title, int[][] items, int[] trophy, int startItem) {
    String[] labels = new String[items.length];
    for (int i = 0; i < labels.length; i++) {
      labels[i] = smallFont.truncate(getText(items[i][0]), 160-40);

        int level = 0;
        if (800 <= trophy[i]) {
            level = 0;
        } else if (500 <= trophy[i]) {
            level = 1;
        } else if (300 <= trophy[i]) {
            level = 2;
        }
        starSprites[i].setAnimation(level, true);

    }
    setupMenuValues2(getText(title), labels, trophy, startItem);
  }

  public final void setupMenuValues2(String title, String[] items, int[] values, int startItem) {
    selectedIndex = startItem;
    this.menuTitle = title;
    this.menuItems = items;
    this.menuValues = values;
  }

  /**
   * Same wrapping move as selectMenuItem, over the items set by setupMenuValues2.
   */
  public final int selectMenuItem2() {
    selectedIndex = clampIndex(
      selectedIndex, isPhaseDone(1028), isPhaseDone(65552),
      menuItems.length, true);

    return selectedIndex;
  }

  /**
   * Like drawMenuList without the single-line slot: each item takes two lines, with a star for
   * values from 300 and the page 0 entry 67 label before the value.
   */
  public final void drawRecordRows(Graphics g) {

    int x = layoutX(0);
    int y = layoutX(1);

    drawPanel(g, x, y, false, false);

    if (null != menuItems
        && screenReady) {
      int xc = this.screenWidth / 2;

      largeFont.drawString(g, menuTitle, xc, y+15, 3);

      int rowsToShow = Math.min(menuItems.length, 2);
      int firstShown =
          Math.max(0, selectedIndex - (rowsToShow - 1));

      x += 25;
      y += 45;
      // Set clip
      g.setClip(x, y, 170, 120);
      // Show items
      for (int i = 0; i < rowsToShow; i++)
      {
        if (i + firstShown == selectedIndex) {
          drawFrame(g, x, y, 170, 24*2, false);
          g.drawImage(menuImages[19], x+ 6, y+ 24, 6);
          g.drawImage(menuImages[19], x+ 164, y+ 24, 10);
          smallFont.setStyle(1);
        }
        else {
          smallFont.setStyle(0);
        }
        drawStar(
            g,
            i + firstShown,
            menuValues[i + firstShown],
            x + 105,
            y + 5+5);
        smallFont.drawString(g,
            menuItems[i + firstShown],
            x+ 20,
            y+ 5,
            20);// Left Aligned
        y+= 24;
        smallFont.drawString(g,getText(67)
            +" "+menuValues[i + firstShown],
            x+ 20,
            y+ 5,
            20);// Left Aligned
        y+= 24;
      }
    }

    // Draw scroller
    g.setClip(0, 0, this.screenWidth, this.screenHeight);

    drawScroller(
        g,
        layoutX(0),layoutX(1),
        132,
        selectedIndex * 24 * 2,
        menuItems.length * 24 * 2,
        24*2, true);
  }

  private void drawStar(
                  Graphics g,
                  int index,
                  int trophy,
                  int x,
                  int y)
  {

    if (300 <= trophy) {
        starSprites[index].update();
        starSprites[index].draw(g, x, y);
    }
  }

  // load HistorySms: newest message first
  public final void loadSmsHistory(String title, int startItem) {
    // Fills each row with the sender name and date of a stored message, last stored first, and
    // parses the id into menuValues. The rank sprite of row i gets frame min(id, 2), so ids above
    // 2 share frame 2. The screen is marked ready at once, since this screen has no intro.
    selectedIndex = startItem;
    this.menuTitle = title;
    this.menuRows = new String[smsHistory.size()][2];
    this.menuValues = new int[smsHistory.size()];

    for (int i = 0; i < smsHistory.size(); i++) {

      // Reading from the end reverses the order without copying the vector.
      String sms = (String)smsHistory.elementAt(smsHistory.size()-1-i);
      String[] fields = parseSmsFields(sms);

      menuRows[i][0] = fields[1];
      menuRows[i][1] = fields[2];
      try {
        menuValues[i] = Integer.valueOf(fields[0]).intValue();
      }
      catch (NumberFormatException e) {
        // A non-numeric id counts as 0, as the parse defaults do.
        menuValues[i] = 0;
      }

      rankSprites[i].setAnimation(Math.min(menuValues[i],2), true);
    }
    screenReady = true;
  }

  /**
   * Returns 0 while no history was set up; otherwise moves with wraparound like the other menus.
   */
  public final int selectRecordRow() {
    if (null == this.menuRows) {
      return 0;
    }

    selectedIndex = clampIndex(
        selectedIndex, isPhaseDone(1028), isPhaseDone(65552),
        menuRows.length, true);
    return selectedIndex;
  }

  /**
   * Draws the SMS history like drawRecordList, adding each row's rank sprite at x + 110; the rows
   * appear even before the intro ends, as screenReady is not checked here.
   */
  public final void drawSmsHistory(Graphics g) {
    int x = layoutX(0);
    int y = layoutX(1);

    drawPanel(g, x, y, false, false);
    if (null != this.menuRows) {
      largeFont.drawString(g, menuTitle, this.screenWidth / 2, y+15, 3);

      int rowsToShow = Math.min(menuRows.length, 2);
      int firstShown =
          Math.max(0, selectedIndex - (rowsToShow - 1));

      x += 25;
      y += 45;
      // Set clip
      g.setClip(x, y, 170, 120);
      // Show items
      for (int i = 0; i < rowsToShow; i++)
      {
        if (i + firstShown == selectedIndex) {

          drawFrame(g, x, y, 170, 24 * 2, false);
          g.drawImage(menuImages[19], x + 6, y + 24, Graphics.LEFT | Graphics.VCENTER);
          g.drawImage(menuImages[19], x + 164, y + 24, Graphics.RIGHT | Graphics.VCENTER);
          smallFont.setStyle(1);
        }
        else {
          smallFont.setStyle(0);
        }

        drawSmsRow(
            g,
            i + firstShown,
            menuValues[i + firstShown],
            x + 110,
            y + 5+5);

        smallFont.drawString(g,
            menuRows[i + firstShown][0],
            x + 20,
            y + 5,
            20);// Left Aligned
        y+= 24;
        smallFont.drawString(g,
            menuRows[i + firstShown][1],
            x + 20,
            y + 5,
            20);// Left Aligned

        y+= 24;
      }
    }

    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    // Show scroller if necessary
    if (null != menuRows) {
      drawScroller(
          g,
          layoutX(0),layoutX(1),
          132,
          selectedIndex * 24 * 2,
          menuRows.length * 24 * 2,
          24*2, true);
    }

  }

  /**
   * menuRows must be set; a null array throws here.
   */
  public final int selectIndex() {

    selectedIndex = clampIndex(
        selectedIndex, isPhaseDone(1028), isPhaseDone(65552),
        menuRows.length, true);

    return selectedIndex;
  }

  /**
   * Only the sprite at index is drawn; its frame was chosen in loadSmsHistory.
   */
  private void drawSmsRow(
                  Graphics g,
                  int index,
                  int rank,
                  int x,
                  int y)
  {
    rankSprites[index].update();
    rankSprites[index].draw(g, x, y);
  }

  /**
   * Sets plain text items for drawMenuPanel and restarts the character's animation 0.
   */
  public final void setupMenuNamed(String title, String[] items, int startItem) {
    selectedIndex = startItem;
    this.menuTitle = title;
    this.menuItems = items;

    sprites[2].setAnimation(0, false);
  }

  /**
   * Labels are truncated to 120 pixels, the 160 pixel width less 40.
   */
  public final void setupMenuNamed2(String title, int[][] items, int startItem) {
    String[] labels = new String[items.length];
    for (int i = 0; i < labels.length; i++) {
      labels[i] = smallFont.truncate(getText(items[i][0]), 160-40);
    }
    setupMenuNamed(title, labels, startItem);
  }

  // items = {{text_id, ...}}
  public final void setupMenuKeyed2(int title, int[][] items, int startItem) {
    String[] labels = new String[items.length];
    for (int i = 0; i < labels.length; i++) {
      labels[i] = smallFont.truncate(getText(items[i][0]), 160-40);
    }
    setupMenuNamed(getText(title), labels, startItem);
  }

  /**
   * Draws up to five 24 pixel rows with the selection boxed and kept last on screen, as in
   * drawRecordList. Without the character the screen background is drawn first; with it the face
   * changes whenever its animation ends. The marker stays hidden for five items or fewer, since 5
   * * 24 = 120 is under 132.
   */
  public final void drawMenuPanel(Graphics g, boolean withCharacter) {
        int x = layoutX(0);
        int y = layoutX(1);

        int xc = this.screenWidth / 2;

        if (withCharacter && sprites[2].isFinished()) {
            // Speak
            if(sprites[2].isFinished()) {

                int idx = Math
                        .abs(random.nextInt() % 100);
                int facialIndex = 0;
                if (idx <= 30) {
                    facialIndex = 0;
                } else if (idx <= 70) {
                    facialIndex = 1;
                } else if (idx <= 80) {
                    facialIndex = 2;
                } else if (idx <= 100) {
                    facialIndex = 3;
                }
                sprites[2].setAnimation(facialIndex, false);
            }
        }

    if (false == withCharacter) {
          drawBackground(g);
    }

    drawPanel(g, x, y, false, withCharacter);

    if (null != menuItems
            && screenReady) {
      // Title (large)
      if (null != menuTitle) {
        largeFont.drawString(g, menuTitle, xc, y+15, 3);
      }

      int rowsToShow = Math.min(menuItems.length, 5);
      int firstShown =
              Math.max(0, selectedIndex - (rowsToShow - 1));

      x += 25;
      y += 45;

      // Set clip
      g.setClip(x, y, 170, 120);
      // Show items
      for (int i = 0; i < rowsToShow; i++)
      {
        if (i + firstShown == selectedIndex) {
          drawBox(g, x, y, 160);
          smallFont.setStyle(1);
        }
        else {
          smallFont.setStyle(0);
        }

        smallFont.drawString(g,
              menuItems[i + firstShown],
              x+ 20,
              y+ 5,
              20);// Left Aligned

        y+=24;
      }
    }

    g.setClip(0, 0, this.screenWidth, this.screenHeight);

    drawScroller(
        g,
        layoutX(0),layoutX(1),
        132,
        selectedIndex * 24,
        menuItems.length * 24,
        24,true);

    if (withCharacter) {
        drawCharacter(g, layoutX(0), layoutX(1));
    }

  }

  public final void drawMenu(Graphics g) {
      drawMenuPanel(g, true);
  }

  /**
   * Draws only the top strip of a box from images 4, 5 and 6; the clip reaches to the screen
   * height, so the images alone decide its lower edge.
   */
  public final void drawBox(Graphics g, int x, int y, int width) {
        drawBorder(
                g,
                x,
                y,
                width,
                this.screenHeight,
                menuImages[4], // topBorderImage
                menuImages[5], // topBorderFillImage
                menuImages[6], // topBorderRightImage
                null, // leftBorderImage
                null, // centreImage
                null, // rightBorderImage
                null, // botBorderLeftImage
                null, // botBorderImage
                null);// botBorderRightImage
  }

  /**
   * Draws a nine-part frame from images 7 to 15 and, when drawArrow is set, image 16 near the top
   * right corner. drawBorder resets the clip to the whole screen, so a caller that needs its own
   * clip afterwards must set it again.
   */
  public final void drawFrame(Graphics g, int x, int y, int width, int height, boolean drawArrow) {
        drawBorder(
                g,
                x,
                y,
                width,
                height,
                // Top left
                menuImages[9],
                // Top
                menuImages[12],
                // Top right
                menuImages[15],
                // Left
                menuImages[8],
                // Center
                menuImages[11],
                // Right
                menuImages[14],
                // Bottom left
                menuImages[7],
                // Bottom
                menuImages[10],
                // Bottom right
                menuImages[13]);
        if (drawArrow) {
            int xx = x
                    + width - 3;
            int yy = y
                    + menuImages[15].getHeight()
                    / 2;
            g.drawImage(
                    menuImages[16],
                    xx, yy, 20);
        }
  }

  // Chooses a menu option
  public final int chooseIndex() {
    // Calculate new selected index
    selectedIndex = clampIndex(
        selectedIndex,
        isPhaseDone(1028),
        isPhaseDone(65552),
            menuItems.length,
            true);

        return selectedIndex;
    }

  // Drives the eased scrolling of a list; returns the new top entry
  private int updateSlide(int topEntry, boolean scrollUpHeld,
    boolean scrollDownHeld, int maxEntries, int entryHeight,
    int viewportHeight, boolean wrapAround) {
    // Each call handles one frame for maxEntries entries of entryHeight pixels in a viewportHeight
    // pixel view. A fresh press of up or down starts a two-entry slide eased by easingTable; a key
    // held for more than four ticks adds the whole slideTotal per tick. Without input the list
    // drifts down one entry per 3 * entryHeight frames once 2.5 seconds have passed. The committed
    // top entry is returned, while the partial slide stays in slideDist for scrollOffset.
    int newEntry = topEntry;

    // Determine max scrolling position
    maxScroll = Math.max(0, maxEntries - viewportHeight / entryHeight);

    // maxScroll is the last top entry that still fills the view: 20 lines of 12 pixels in 119
    // pixels fit 9 lines, giving 11.
    boolean nowFling = false;

    // Up is handled only while no down slide runs, and down only while no up slide runs, so at
    // most one slide is active.
    if (false == scrollingDown) {
        if (upWasHeld == scrollUpHeld
                && true == scrollUpHeld) {
            // Up held, determine if accelerating
            if (4 < holdTicks) {
                nowFling = true;
            }
        } else if (!scrollingUp || true != scrollUpHeld) {
            if (upWasHeld != scrollUpHeld
                    && true == scrollUpHeld) {
                // Up press, start scrolling
                if (0 < newEntry) {
                    // An up slide starts only when the list is not at the top.
                    slideSteps = 2;
                    slideTotal = slideSteps * entryHeight;
                    slideStep = 0;
                    scrollingUp = true;
                    holdTicks = 0;
                    slideDist = 0;
                }
            } else if (upWasHeld != scrollUpHeld
                    && false == scrollUpHeld) {
                // Up released, reset timer
                holdTicks = 0;
            }
        }
    }
    upWasHeld = scrollUpHeld;

    if (false == scrollingUp) {
        if (downWasHeld == scrollDownHeld
                && true == scrollDownHeld) {
            // Down held, determine if accelerating
            if (4 < holdTicks) {
                nowFling = true;
            }
        } else if (!scrollingDown || true != scrollDownHeld || nowFling) {
            if (downWasHeld != scrollDownHeld
                    && true == scrollDownHeld) {
                // Down press, start scrolling
                if (0 < maxScroll) {
                    // A down slide starts only when the text is longer than the view.
                    slideSteps = 2;
                    slideTotal = slideSteps * entryHeight;
                    slideStep = 0;
                    scrollingDown = true;
                    holdTicks = 0;
                    slideDist = 0;
                }
            } else if (downWasHeld != scrollDownHeld
                    && false == scrollDownHeld) {
                // Down released, reset timer
                holdTicks = 0;
            }
        }
    }
    downWasHeld = scrollDownHeld;

    if (!scrollUpHeld && !scrollDownHeld) {
        // No user input: slowly scroll down after 2.5 sec
        if (0 < maxScroll) {
            // The idle timer restarts whenever a key is held, so drift begins 2.5 seconds after
            // the last input.
            if (2500 < System.currentTimeMillis() - scrollStartTime) {
                dragAccum++;
            }
            int steps = dragStep() / entryHeight;
            for (int i = 0; i < steps; i++) {
                newEntry = clampIndex(newEntry, false, true, maxEntries, wrapAround);
                dragAccum -= entryHeight * 3;
            }
            // At the bottom the accumulator is cleared, so drift stops there.
            if (maxScroll <= newEntry) {
                dragAccum = 0;
            }
        }
    } else {
        // While a key is held the drift accumulator is spent and then zeroed.
        int steps = dragStep() / entryHeight;
        for (int i = 0; i < steps; i++) {
            newEntry = clampIndex(newEntry, false, true, maxEntries, wrapAround);
            dragAccum -= entryHeight * 3;
        }
        if (scrollingUp) {
            slideDist -= dragStep() % entryHeight;
        }
        if (scrollingDown) {
            slideDist += dragStep() % entryHeight;
        }
        scrollStartTime = System.currentTimeMillis();
        dragAccum = 0;
    }

    if (nowFling) {
        slideDist += slideTotal;
        slideStep = slideDist / entryHeight;
    } else if (scrollingUp || scrollingDown) {
        // With entryHeight 12 the slide covers 24 pixels: the ticks add 1, 1, 1, 3, 16 and 3,
        // reaching 25 on the sixth tick, which commits 25 / 12 = 2 entries.
        slideDist += Math.max(
                1,
                slideTotal * easingTable[holdTicks++] / 10000);// Easing
        slideStep = slideDist / entryHeight;
        // A slide also ends when the table runs out, which bounds it to ten ticks.
        if (easingTable.length <= holdTicks
                || slideTotal <= slideDist) {
            holdTicks = 0;
            slideDist = 0;
            for (int i = 0; i < slideStep; i++) {
                newEntry = clampIndex(newEntry, scrollingUp, scrollingDown, maxEntries, wrapAround);
            }
            scrollingUp = false;
            scrollingDown = false;
        }
    }

    // A slide that would pass maxScroll stops exactly at maxScroll; the up case below stops at 0
    // the same way.
    if (scrollingDown
            && maxScroll <= newEntry + slideStep) {
        slideStep = maxScroll - newEntry;
        holdTicks = 0;
        slideDist = 0;
        for (int i = 0; i < slideStep; i++) {
            newEntry = clampIndex(newEntry, scrollingUp, scrollingDown, maxEntries, wrapAround);
        }
        scrollingUp = false;
        scrollingDown = false;
    }
    if (scrollingUp
            && newEntry - slideStep <= 0) {
        slideStep = newEntry;
        holdTicks = 0;
        slideDist = 0;
        for (int i = 0; i < slideStep; i++) {
            newEntry = clampIndex(newEntry, scrollingUp, scrollingDown, maxEntries, wrapAround);
        }
        scrollingUp = false;
        scrollingDown = false;
    }
    return newEntry;
  }

  /**
   * Three accumulator units make one pixel of drift.
   */
  private int dragStep() {
    return dragAccum / 3;
  }

  /**
   * Pixel offset of the list while a slide or drift is partway: positive while sliding up,
   * negative while sliding down or drifting, and 0 when listScroll is already past maxScroll.
   */
  private int scrollOffset(int entryHeight) {
      if (scrollingUp) {
          return slideDist;
      }
      if (scrollingDown) {
          if (Math.max(0, maxScroll) * entryHeight < listScroll * entryHeight) {
              return 0;
          }
          return -slideDist;
      }
      if (Math.max(0, maxScroll) * entryHeight < listScroll * entryHeight) {
          return 0;
      }
      return -dragStep();
  }


    //----------------------------------------------------------------------
    //  Records
    //----------------------------------------------------------------------

    public final Profile getSelectedRecord() {
        // Returns null for -1 or any index outside the list.
        if (null != records
                && records.size() > selectedRecord
                && selectedRecord >= 0) {
            return (Profile)records.elementAt(selectedRecord);
        }
        return null;
    }

    public final Profile getRecord(int index) {
        if (null != records
                && records.size() > index
                && index >= 0) {
            return (Profile)records
                    .elementAt(index);
        }
        return null;
    }

    // This is applied whenever a new record is selected
    public final void loadRecord(int index) {
        // Selecting a profile rebuilds the sprites and menu images, since palettes, corner style
        // and colours depend on it. The bar steps 20 and 20, then loadGameStage's own steps, then
        // shows 100 before dropping back to 0.
        this.selectedRecord=index;
        loadProgress = Math.min(loadProgress + 20, 100);
        refreshScreen();

        disposeAll();
        loadProgress = Math.min(loadProgress + 20, 100);
        refreshScreen();

        loadGameStage();
        loadProgress = 100;
        refreshScreen();

        loadProgress = 0;
    }

    /**
     * Clears the entry screens for a new profile: empty name, eight empty code slots and the first
     * choice of each option.
     */
    public final void resetNameInput() {

            charIndex = 0;
            digitIndex = 0;
            digitCursor = 0;

            nameInput = "";
            codeInput = "________";

            optionChoice = 0;
            paletteChoice = 0;
            backgroundChoice = 0;
    }

    /**
     * Copies a profile's name, code, choice, colour and style into the entry fields; recordIndex
     * must exist, as elementAt throws otherwise. The cursors restart at 0 whatever the stored
     * values are.
     */
    public final void loadNameFromRecord(int recordIndex) {
            Profile record =
                    (Profile)records
                    .elementAt(recordIndex);

            charIndex = 0;
            digitIndex = 0;
            digitCursor = 0;

            nameInput = new String(record.name);
            codeInput = new String(record.code);

            optionChoice
                    = record.choice;
            paletteChoice = record.color;
            backgroundChoice = record.style;
    }

  // ------------------------------------------------------------------------
  // circular navigation of grouped elements
  // currentIndex: index of the element in the whole element group
  // arrangement: the number of elements in each row
  // ------------------------------------------------------------------------

    private int moveCursorCircular(
    int currentIndex,
    int[] arrangement,
    boolean up, boolean down,
    boolean left, boolean right) {

        // Finds the row and column of currentIndex by walking the rows of arrangement, then
        // applies one move, with up taking priority over down, left and right. Up and down keep
        // the column and skip rows too short for it, wrapping around; left and right wrap within
        // the row. With rows {3, 3, 2}, index 5 is row 1 column 2; down skips row 2, which holds
        // only two items, and lands on row 0, index 2.
        if (!up && !down && !left && !right) {
            return currentIndex;
        }

        int paintedIndex = 0;
        int column = 0;
        int row = 0;
        search:
        while (row < arrangement.length) {
            column = 0;
            while (true) {
                if (column >= arrangement[row]) {
                    row++;
                    continue search;
                }
                if (paintedIndex == currentIndex) {
                    if (up) {
                        if (--row < 0) {
                            row = arrangement.length - 1;
                        }
                        // skip rows without an item at this column
                        for (int loop = 0; loop < arrangement.length && column >= arrangement[row]; loop++) {
                            if (--row < 0) {
                                row = arrangement.length - 1;
                            }
                        }
                        break;
                    }
                    if (down) {
                        row++;
                        if (arrangement.length <= row) {
                            row = 0;
                        }
                        // skip rows without an item at this column
                        for (int loop = 0; loop < arrangement.length && column >= arrangement[row]; loop++) {
                            row++;
                            if (arrangement.length <= row) {
                                row = 0;
                            }
                        }
                        break;
                    }
                    if (left) {
                        if (--column < 0) {
                            column = arrangement[row] - 1;
                        }
                        break;
                    }
                    if (right) {
                        column++;
                        if (arrangement[row] <= column) {
                            column = 0;
                        }
                    }
                    break;
                }
                paintedIndex++;
                column++;
            }
            break;
        }

        // calculate new index from row and column
        int newIndex = 0;
        // The new index is the sum of the row lengths above plus the column.
        for (int i = 0; i < row; i++) {
            newIndex += arrangement[i];
        }
        return newIndex + column;
    }

  /**
   * Moves the letter cursor over the NAME_ROWS grid and, on the select mask 8224, deletes with '<'
   * or appends the letter while the name is under six characters. The left soft key is hidden once
   * the name becomes empty and shown as OK after a letter is added.
   */
  public final String updateName() {
        charIndex = moveCursorCircular(
                charIndex,
                GameConstants.NAME_ROWS,
                isPhaseDone(1028),
                isPhaseDone(65552),
                isPhaseDone(4098),
                isPhaseDone(16392));

        if (isPhaseDone(8224)) {
            // selection: Back
            if ('<' == NAME_CODES.charAt(charIndex)) {
                if (0 < nameInput.length()) {
                    nameInput = nameInput.substring(
                            0,
                            nameInput.length() - 1);
                    if (nameInput.length() <= 0) {
                        setSoftKeys(-1, 262153);
                    }
                }
            }
            // selection: this value
            else if (nameInput.length() < 6) {
                nameInput
                        += NAME_CODES.charAt(charIndex);
                setSoftKeys(262140, 262153);
            }
        }
        return nameInput;
  }

    /**
     * Moves index by -1 and/or +1 and keeps it in 0 to length - 1, wrapping to the other end or
     * stopping at the end; up and down together cancel. Index 0 moved up in a list of 5 gives 4
     * with wrap and 0 without. With length 0, moving up while wrapping returns -1.
     */
    private int clampIndex(
            int index,
            boolean moveUp,
            boolean moveDown,
            int length, boolean wrapAround) {
        int newIndex = index;

        if (moveUp) {
            newIndex--;
        }
        if (moveDown) {
            newIndex++;
        }

        if (newIndex < 0) {
            if (wrapAround) {
                newIndex = length - 1;
            } else {
                newIndex = 0;
            }
        }

        if (length <= newIndex) {
            if (wrapAround) {
                newIndex = 0;
            } else {
                newIndex = length - 1;
            }
        }
        return newIndex;
    }

  /**
   * Draws the letter grid, one NAME_CODES character per cell at 13 by 22 pixel spacing, with the
   * glow image behind the current cell; NAME_ROWS must not add up to more than the characters in
   * NAME_CODES. The name appears in the input box below.
   */
  public final void drawNameEntry(Graphics g) {

    int x0 = layoutX(0);
    int y0 = layoutX(1);

    int pickedElement = charIndex;

    drawPanel(g, x0, y0, false, true);

    largeFont.drawString(g, getText(65535), this.screenWidth / 2, y0+15, 3);

    x0+= 25;
    y0+= 45;

    int paintedElement = 0;
    for (int line = 0; line < GameConstants.NAME_ROWS.length; line++) {
        int letterY = y0 + 6 + line * 22;

        for (int i = 0; i < GameConstants.NAME_ROWS[line]; i++) {
            int letterX = x0 + 14 + i * 13;

            // Check if selected
            if (paintedElement == pickedElement) {
                // render selected glow
                g.drawImage(menuImages[18], letterX, letterY + 1, 3);
                smallFont.setStyle(1);
            }
            else {
                smallFont.setStyle(0);
            }
            smallFont.drawString(g,
                    String.valueOf(NAME_CODES.charAt(paintedElement)),
                    letterX, letterY, 3);

            paintedElement++;
        }
    }

    drawInputBox(g,
        layoutX(0)+35, layoutX(1)+52+80, 100+15  );

    smallFont.setStyle(1);
    smallFont.drawString(g, nameInput, layoutX(0)+35+10, layoutX(1)+52+80+24, 5);

    drawCharacter(g, layoutX(0), layoutX(1));
  }

    /**
     * Draws the keypad from CODE_ROWS, 27 pixels per key, with labels taken in order from
     * "1234560789<", so CODE_ROWS must total at most 11 keys.
     */
    public final void drawCodeEntry(Graphics g) {

        int x0 = layoutX(0);
        int y0 = layoutX(1);

        int paintedElement = 0;
        int pickedElement = digitIndex;

        drawPanel(g, x0, y0, false, true);

        largeFont.drawString(g, getText(65536), this.screenWidth / 2, y0+15, 3);

        x0+= 25;
        y0+= 45;

      smallFont.setStyle(1);
      for (int line = 0; line < GameConstants.CODE_ROWS.length; line++) {
        int lineY = y0 + 9 + line * 27;

        for (int i = 0; i < GameConstants.CODE_ROWS[line]; i++) {
          int lineX = x0 + 24 + i * 27;

          iconSprites[13].update();
          iconSprites[13].draw(g, lineX-12, lineY-11);

          // Check if selected
          if (paintedElement == pickedElement) {
            // render selected glow
            iconSprites[14].update();
            iconSprites[14].draw(g, lineX-12, lineY-11);
          }

          smallFont.setStyle(0);
          smallFont.drawString(g,
                  String.valueOf("1234560789<".charAt(paintedElement)),
                  lineX+0,
                  lineY+0, 3);
          paintedElement++;
        }

      }
      smallFont.setStyle(1);
      drawInputBox(g,layoutX(0)+35, layoutX(1)+52+80, 100+15  );

      // draw typed digits and cursor
        int lineX = 0;
        // Slots are 8 pixels apart with an extra 8 after slots 1 and 3, grouping them 2, 2 and 4:
        // slots start at 0, 8, 24, 32, 48, 56, 64 and 72. An empty slot shows a white line and the
        // cursor an orange line two pixels lower.
        for (int i = 0; i < codeInput.length(); i++) {
            // draw value
            if ('_' == codeInput.charAt(i)) {
                g.setColor(0xffffff);
                g.fillRect(
                        layoutX(0)+35+lineX+12,
                        layoutX(1)+52+80+23,
                        7, 1);
            } else {
                smallFont.drawString(g,
                        String.valueOf(codeInput.charAt(i)),
                        layoutX(0)+35+lineX+15,
                        layoutX(1)+52+80+24,
                        9);
            }
            // draw cursor
            if (i == digitCursor) {
                g.setColor(0xff6600);
                g.fillRect(
                        layoutX(0)+35+lineX+12,
                        layoutX(1)+52+80+25,
                        7, 1);
            }
            lineX += 8;
            if (1 == i) {
                lineX += 8;
            }
            if (3 == i) {
                lineX += 8;
            }
        }

        drawCharacter(g, layoutX(0), layoutX(1));
    }

    /**
     * Moves the keypad cursor with masks 4, 16, 2 and 8 and enters on mask 32; number keys also
     * enter their digit directly and move the cursor onto that key. '<' clears the slot before
     * digitCursor. Each entry sets the left soft key to OK only while Profile.isValidCode accepts
     * the code; deleting leaves the soft keys as they were.
     */
    public final String updateCode() {
        // iterate displayed characters
        digitIndex = moveCursorCircular(
                digitIndex,
                GameConstants.CODE_ROWS,
                isPhaseDone(4),
                isPhaseDone(16),
                isPhaseDone(2),
                isPhaseDone(8));

        // selection: OK
        if (isPhaseDone(32)) {
            // delete last typed digit
            if ('<' == "1234560789<".charAt(digitIndex)) {
                if (0 < digitCursor) {
                    digitCursor--;
                    codeInput
                            = new StringBuffer().
                            append(codeInput.substring(0, digitCursor)).
                            append('_').
                            append(codeInput.substring(digitCursor + 1, codeInput.length())).
                            toString();
                }
            }
            // selection: this value
            else if (digitCursor < 8) {
                // Replaces the character at digitCursor, so the string stays eight characters
                // long.
                codeInput
                        = new StringBuffer().
                        append(codeInput.substring(0, digitCursor)).
                        append("1234560789<".charAt(digitIndex)).
                        append(codeInput.substring(digitCursor + 1, codeInput.length())).
                        toString();
                digitCursor++;

                if (Profile.isValidCode(codeInput)) {
                    setSoftKeys(262140, 262153);
                } else {
                    setSoftKeys(-1, 262153);
                }
            }
        }
        final int digit = readDigitKey();

        if (0 <= digit && digitCursor < 8) {
          // The digit is looked up in the keypad string, so digit 0 maps to position 6, its place
          // after 6.
          this.digitIndex = "1234560789<".indexOf(String.valueOf(digit));
            codeInput
                    = new StringBuffer().
                    append(codeInput.substring(0, digitCursor)).
                    append("1234560789<".charAt(digitIndex)).
                    append(codeInput.substring(digitCursor + 1, codeInput.length())).
                    toString();
            digitCursor++;

            if (Profile.isValidCode(codeInput)) {
                setSoftKeys(262140, 262153);
            } else {
                setSoftKeys(-1, 262153);
            }
        }

        return codeInput;
    }

    // returns the pressed number key, or -1
    public final int readDigitKey() {
        // Checks the masks 256 to 131072 for digits 0 to 9, doubling each time; the lowest pressed
        // mask wins.
        int digit = -1;

        if (isPhaseDone(256)) {
            digit= 0;
        }
        else if (isPhaseDone(512)) {
            digit= 1;
        }
        else if (isPhaseDone(1024)) {
            digit= 2;
        }
        else if (isPhaseDone(2048)) {
            digit= 3;
        }
        else if (isPhaseDone(4096)) {
            digit= 4;
        }
        else if (isPhaseDone(8192)) {
            digit= 5;
        }
        else if (isPhaseDone(16384)) {
            digit= 6;
        }
        else if (isPhaseDone(32768)) {
            digit= 7;
        }
        else if (isPhaseDone(65536)) {
            digit= 8;
        }
        else if (isPhaseDone(131072)) {
            digit= 9;
        }

        return digit;
    }

     /**
      * Shows two option icons 36 pixels apart with the cursor over the current one and its text
      * from choiceTexts below.
      */
     public final void drawOptionScreen(Graphics g) {

        int x0 = layoutX(0);
        int y0 = layoutX(1);

        int pickedElement = optionCursor;

        drawPanel(g, x0, y0, false, true);

        largeFont.drawString(g, getText(65537), this.screenWidth / 2, y0+15, 3);

        x0 += 25+34;
        y0 += 45+25;

        iconSprites[10].update();
        iconSprites[10].draw(g, x0, y0);
        iconSprites[11].update();
        iconSprites[11].draw(g, x0+36, y0);

        iconSprites[12].update();// cursor
        iconSprites[12].draw(g, x0+ ((pickedElement%3)*36), y0 );

        drawInputBox(g, layoutX(0)+35, layoutX(1)+52+80, 100+15  );

        smallFont.setStyle(1);
        smallFont.drawString(g, getText(ResourceTables.choiceTexts[pickedElement]),
        layoutX(0)+35+10, layoutX(1)+52+80+24, 5);

        drawCharacter(g, layoutX(0), layoutX(1));
    }

    /**
     * Toggles between the two options: left/right and up/down each move with wraparound over two
     * entries, so one press flips the choice, and pressing one of each in the same frame flips it
     * back.
     */
    public final int updateOptionCursor() {
       optionCursor = clampIndex(
              optionCursor, isPhaseDone(4098), isPhaseDone(16392), 2, true);

        if (isPhaseDone(1028)) {
            for (int i = 0; i < 1; i++)
            {
                optionCursor = clampIndex(
                        optionCursor,
                        true, false, 2, true);
            }
        }
        else if (isPhaseDone(65552)) {
            for (int i = 0; i < 1; i++) {
                optionCursor = clampIndex(
                        optionCursor,
                        false, true, 2, true);
            }
        }

        optionChoice = optionCursor;
        return optionChoice;
    }

    /**
     * Draws the colour grid from COLOR_ROWS in 36 pixel cells, each cell's icon taken from
     * COLOR_ICONS, with icon 12 over the current cell and its name from colorNames.
     */
    public final void drawPaletteScreen(Graphics g) {

        int x = layoutX(0);
        int y = layoutX(1);

        int paintedElement = 0;
        int pickedElement = paletteCursor;

        drawPanel(g, x, y, false, true);

        largeFont.drawString(g, getText(65538), this.screenWidth / 2, y+15, 3);

        x += 36;
        y += 50;

        smallFont.setStyle(1);
        for (int line = 0; line < GameConstants.COLOR_ROWS.length; line++) {
            int lineY = y + line * 36;

            for (int i = 0; i < GameConstants.COLOR_ROWS[line]; i++) {
                int lineX = x + i * 36;

                iconSprites[GameConstants.COLOR_ICONS[paintedElement]].update();
                iconSprites[GameConstants.COLOR_ICONS[paintedElement]].draw(g, lineX, lineY);

                // Check if selected
                if (paintedElement == pickedElement) {
                    // render selected glow
                    iconSprites[12].update();
                    iconSprites[12].draw(g, lineX, lineY );
                }

                paintedElement++;
            }
        }

        drawInputBox(g, layoutX(0)+35, layoutX(1)+52+80, 100+15  );

        smallFont.setStyle(1);
        smallFont.drawString(g, getText(ResourceTables.colorNames[pickedElement]),
        layoutX(0)+35+10, layoutX(1)+52+80+24, 5);

        drawCharacter(g, layoutX(0), layoutX(1));
    }

    /**
     * Moves over the COLOR_ROWS grid; the result is the index that loadNameFromRecord takes from a
     * profile's color.
     */
    public final int updatePaletteCursor(){
        paletteCursor = moveCursorCircular(
                paletteCursor,
                GameConstants.COLOR_ROWS,
                isPhaseDone(1028),
                isPhaseDone(65552),
                isPhaseDone(4098),
                isPhaseDone(16392));

        paletteChoice = paletteCursor;
        return paletteChoice;
    }

    /**
     * Draws the style grid from STYLE_ROWS like the colour screen, with icons from STYLE_ICONS and
     * names from backgroundNames.
     */
    public final void drawBackgroundScreen(Graphics g) {

        int x = layoutX(0);
        int y = layoutX(1);

        int paintedElement = 0;
        int pickedElement = backgroundCursor;

        drawPanel(g, x, y, false, true);

        largeFont.drawString(g, getText(65539), this.screenWidth / 2, y+15, 3);

        x += 36;
        y += 50;

        smallFont.setStyle(1);
        for (int line = 0; line < GameConstants.STYLE_ROWS.length; line++) {
            int lineY = y + line * 36;

            for (int i = 0; i < GameConstants.STYLE_ROWS[line]; i++) {
                int lineX = x + i * 36;

                iconSprites[GameConstants.STYLE_ICONS[paintedElement]].update();
                iconSprites[GameConstants.STYLE_ICONS[paintedElement]].draw(g, lineX, lineY);

                // Check if selected
                if (paintedElement == pickedElement) {
                    // render selected glow
                    iconSprites[12].update();
                    iconSprites[12].draw(g, lineX, lineY );
                }

                paintedElement++;
            }
        }

        drawInputBox(g, layoutX(0)+35, layoutX(1)+52+80, 100+15  );

        smallFont.setStyle(1);

        smallFont.drawString(g, getText(ResourceTables.backgroundNames[pickedElement]),
        layoutX(0)+35+10, layoutX(1)+52+80+24, 5);

        drawCharacter(g, layoutX(0), layoutX(1));
    }

    /**
     * Moves over the STYLE_ROWS grid; the result is the index that loadNameFromRecord takes from a
     * profile's style.
     */
    public final int updateBackgroundCursor(){
        backgroundCursor = moveCursorCircular(
                backgroundCursor,
                GameConstants.STYLE_ROWS,
                isPhaseDone(1028),
                isPhaseDone(65552),
                isPhaseDone(4098),
                isPhaseDone(16392));

        backgroundChoice = backgroundCursor;
        return backgroundChoice;
    }

    /**
     * Draws only the top strip from images 1 to 3, used as the field for name, code and option
     * texts.
     */
    private void drawInputBox(Graphics g, int x, int y, int width) {
        drawBorder(
                g,
                x,
                y,
                width,
                this.screenHeight,
        // topBorderImage
                menuImages[1],
        // topBorderFillImage
                menuImages[2],
        // topBorderRightImage
                menuImages[3],

        // leftBorderImage
                null,
        // centreImage
                null,
        // rightBorderImage
                null,

        // botBorderLeftImage
                null,
        // botBorderImage
                null,
        // botBorderRightImage
                null);
    }

    // Draws a bordered rectangle
    private void drawBorder(
        Graphics g,
        int x, int y, int width, int height,
        Image topBorderImage,
        Image topBorderFillImage,
        Image topBorderRightImage,

        Image leftBorderImage,
        Image centreImage,
        Image rightBorderImage,

        Image botBorderLeftImage,
        Image botBorderImage,
        Image botBorderRightImage) {
        // Set clip
        g.setClip(x, y, width, height);

        // Top border
        {
            // The top row puts the left cap at x, tiles the fill from its right edge up to the
            // start of the right cap, anchors the right cap at x + width (anchor 24 is TOP|RIGHT)
            // and lays one more fill tile against it to close any gap the tiling leaves.
            int centreX = x
                    + width
                    - (topBorderImage.getWidth() + topBorderRightImage.getWidth());
            for (int i = x + topBorderImage
                    .getWidth(); i < centreX; i += topBorderFillImage.getWidth()) {
                drawImage(g,
                        topBorderFillImage,
                        i, y, 20);
            }
            drawImage(g,
                    topBorderImage,
                    x, y, 20);
            drawImage(g,
                    topBorderRightImage,
                    x + width, y, 24);
            drawImage(g,
                    topBorderFillImage,
                    x
                            + width
                            - topBorderRightImage
                            .getWidth(), y, 24);
        }

        // Middle rows
        if (null != leftBorderImage) {
            // Middle rows repeat every centreImage height from below the top row down to the
            // bottom row's height above y + height, and centre tiles start after the top-left
            // image's width. A non-null leftBorderImage needs the right and centre images as well.
            int rightOffset
                    = null != botBorderLeftImage
                    ? botBorderLeftImage
                    .getHeight()
                    : 0;
            int centreX
                    = x
                    + width
                    - (leftBorderImage
                    .getWidth() + rightBorderImage
                    .getWidth());
            for (int currY
                    = y
                    + topBorderImage
                    .getHeight(); currY < y + height
                    - rightOffset; currY += centreImage
                    .getHeight()) {
                // Left
                drawImage(g,
                        leftBorderImage,
                        x, currY, 20);

                // Centre
                for (int i = x + topBorderImage
                        .getWidth(); i < centreX; i += centreImage
                        .getWidth()) {
                    drawImage(g,
                            centreImage,
                            i, currY, 20);
                }

                // Right
                drawImage(g,
                        rightBorderImage,
                        x + width,
                        currY, 24);
                drawImage(g,
                        centreImage,
                        x
                                + width
                                - rightBorderImage
                                .getWidth(),
                        currY, 24);
            }
        }

        // Bottom border
        if (null != botBorderLeftImage) {
            // The bottom row mirrors the top at y + height with anchors 36 (BOTTOM|LEFT) and 40
            // (BOTTOM|RIGHT).
            int centreX
                    = x
                    + width
                    - (botBorderLeftImage
                    .getWidth() + botBorderRightImage
                    .getWidth());
            for (int i
                    = x
                    + botBorderLeftImage
                    .getWidth(); i < centreX; i += botBorderImage
                    .getWidth()) {
                drawImage(g,
                        botBorderImage,
                        i,
                        y + height, 36);
            }
            drawImage(g,
                    botBorderLeftImage,
                    x,
                    y + height, 36);
            drawImage(g,
                    botBorderRightImage,
                    x + width,
                    y + height, 40);
            drawImage(g,
                    botBorderImage,
                    x
                            + width
                            - botBorderRightImage
                            .getWidth(),
                    y + height, 40);
        }

        // Restore clip
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

  // ------------------------------------------------------------------------
  // accessors
  // ------------------------------------------------------------------------

    public final String[] getNames() {
        // Profile names plus, while fewer than five profiles exist, the page 0 entry 5 label
        // truncated to 120 pixels as the last item: three profiles give four names.
        String[] names = new String[Math.min(5, records.size() + 1)];

        for (int i = 0; i < records.size(); i++) {
            names[i] = ((Profile)records.elementAt(i)).name;
        }

        if (records.size() < 5) {
            names[records.size()] = smallFont.truncate(getText(5), 160-40);
        }

        return names;
    }

    public final int[] getScores() {
        // One score per profile plus a trailing 0 for the extra slot in drawMenuList.
        int[] scores = new int[records.size() + 1];

        for (int i = 0; i < records.size(); i++) {
            scores[i] = ((Profile)records.elementAt(i)).getTotalScore();
        }
        return scores;
    }

    /**
     * Copies entries index * 5 to index * 5 + 4 of the selected profile's results; a profile must
     * be selected.
     */
    public final int[] getFlags(int  index) {
        int[] flags = new int[5];
        short[] src = getSelectedRecord().results;

        for (int i = 0; i < flags.length; i++) {
            flags[i] = src[index * 5 + i];
        }
        return flags;
    }

    /**
     * True only for the position just after the last profile while fewer than five exist, the slot
     * that getNames adds.
     */
    public final boolean isSlotFree(int index) {
        if (records.size() == index
                && records.size() < 5) {
            return true;
        }
        return false;
    }

  public final void logException(Exception e)
    {
        e.printStackTrace();
    }

  // ------------------------------------------------------------------------
  // layout
  // ------------------------------------------------------------------------
  public final int layoutX(int id)
  {
    // Ids 0 and 1 give the left and top of the 214 pixel panel: on a 240 pixel wide screen x is
    // 13, and y is 89 plus menuYOffset. Ids 2 and 3 are fixed values and other ids give 0.
    switch(id)
    {
      case 0:
      return (this.screenWidth-214)/2;
      case 1:
      return 89+menuYOffset;
      case 2:
      return 115;
      case 3:
      return 52;
    }
    return 0;
  }

  /**
   * Same ids for a 210 pixel wide area; the compact layout moves its top 7 pixels lower.
   */
  public final int layoutY(int id) {
    switch(id) {
      case 0:
      return (this.screenWidth-210)/2;
      case 1:
      if (compactLayout) {
        return 38+menuYOffset+7;
      }
      return 38+menuYOffset;
      case 2:
      return 210;
      case 3:
      return 248;
    }
    return 0;
  }
  // ------------------------------------------------------------------------
  // daily Quotations
  // ------------------------------------------------------------------------

    public final int randomTip(int seed) {
        // constant during playing day
        int dayVal
                = (int)(System.currentTimeMillis()
                / 86400000L);

        // Whole days since the epoch in UTC change the seed once a day, so the same seed gives the
        // same index from 0 to 4 all day.
        seed
                += dayVal
                + 419;

        // This replaces the shared random, so the facial choices that follow come from this seeded
        // sequence.
        random
                = new Random(seed);

        int tipIndex
                = Math.abs(random.nextInt()) % 5;
        return tipIndex;
    }

  // ------------------------------------------------------------------------
  // images
  // ------------------------------------------------------------------------

    public final void drawMenuImage(Graphics g, int index, int x, int y, int anchor) {
        g.drawImage(menuImages[index], x, y, anchor);
    }

    /**
     * Starts true and turns false only when a line in the urls section of lang.txt starts with
     * bluetooth= and holds one fixed value; read errors leave it true. When several lines match,
     * the last one decides.
     */
    public final void checkBluetoothSupport(){
        try{

            bluetoothSupported = true;

            TextFile file = new TextFile("/lang.txt");
            String[] strings = file.getSection("urls");

            if(strings != null) {
                for(int i=0; i < strings.length; i++) {
                    {
                        if(0==((strings[i]).indexOf("bluetooth=")))
                        {
                            int idx = strings[i].indexOf("=");
                            String aux = (strings[i]).substring(idx+1,  strings[i].length());
                            if(0 == aux.compareTo("http://no-bluetooth")) {
                                bluetoothSupported = false;
                            }
                            else{

                                bluetoothSupported = true;
                            }
                        }
                    }
                }
            }


            file.close();
            file = null;
        }
        catch (Exception exception) {
            bluetoothSupported = true;
        }
    }


    /**
     * Same scheme as checkBluetoothSupport for lines starting with sms= and their own fixed value;
     * read errors leave it true.
     */
    public final void checkSmsSupport(){
        try{
            smsSupported = true;

            TextFile file = new TextFile("/lang.txt");
            String[] strings = file.getSection("urls");
            if(strings != null) {
                for(int i=0; i < strings.length; i++) {
                    {
                        if(0==((strings[i]).indexOf("sms=")))
                        {
                            int idx = strings[i].indexOf("=");
                            String aux = (strings[i]).substring(idx+1,  strings[i].length());
                            if(0 == aux.compareTo("http://no-sms")) {
                              smsSupported = false;
                            }
                            else{

                                smsSupported = true;
                            }
                        }
                      }
                    }
                }


            file.close();
            file = null;
        }
        catch (Exception exception) {
            smsSupported = true;
        }

    }

    // Draws the scroll marker; returns 0 when nothing is drawn, else 1 (top), 2 or 3 (end)
    private int drawScroller(Graphics g, int x, int y, int trackHeight, int viewPos, int contentHeight, int pageHeight, boolean paged) {
        int scrollRange;

        // Paged lists hide the marker while the content is shorter than the track, non-paged ones
        // while it is under the 119 pixel view. The position is trackHeight * viewPos /
        // scrollRange, drawn 35 pixels below y: a 240 pixel text with range 121 scrolled by 60
        // pixels puts it at 132 * 60 / 121 = 65.
        if (paged) {
            scrollRange = Math.max(0, contentHeight - pageHeight);
            if (contentHeight < trackHeight) {
                return 0;
            }
        } else {
            scrollRange = Math.max(0, contentHeight - 119);
            if (contentHeight < 119) {
                return 0;
            }
        }

        // Determine frame
        int frame;
        if (0 == viewPos) {
            frame = 1;
        }
        else {
            frame = 2;
        }

        int scrollerPos = 0;
        if (0 < viewPos && 0 < scrollRange) {
            scrollerPos = trackHeight * viewPos / scrollRange;
        }
        // Positions past the track are pinned one pixel below it and reported as frame 3.
        if (trackHeight < scrollerPos) {
            scrollerPos = trackHeight + 1;
            frame = 3;
        }

        g.drawImage(menuImages[21], x+8, y+scrollerPos+35, 20);

        return frame;
    }

}
