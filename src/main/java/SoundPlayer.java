import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays sound resources with one JSR 135 player
 */

public final class SoundPlayer implements PlayerListener{

// Hidden ----------------------------------------------------------------------------------------

	/** true, if the current sound is played once (not looped) */
	private boolean		playOnce = true;

	/** enable or disable music */
	private boolean		enabled = true;

// Class -----------------------------------------------------------------------------------------

	/** status array entry : status */
	public  static int 	statusIndex = 1;
	/** number of last music that's set to play */
	public  int 		currentSource = -1;

// Public ----------------------------------------------------------------------------------------

	/** the player volume */
	private int 			volume = 100;
	/** status array of the player */
	public int[] 			playerStatus;
	/** for loop allocation */
	private int 			loopSource = 0;
	/** names of music sources */
	private String[]		sourceNames = null;
	/** music data */
	private byte[][] 		sourceData = null;
	/** reusable JSR 135 interface to play the sources */
	private Player			player;

// Public ----------------------------------------------------------------------------------------

	public final synchronized boolean loadSources(String[] sources){
		try{
			sourceNames = new String[sources.length];
			for (int i=0; i<sources.length; i++){
				// make sure every name starts with a slash
				if (sources[i].indexOf('/') != 0 ){
					sourceNames[i] = "/" + sources[i];
				}
				else{
					sourceNames[i] = sources[i];
				}
				// add .mid to names without a known ending
				if (true == needsMidiSuffix(sourceNames[i])){
					sourceNames[i]+=".mid";
				}
				new StringBuffer().append("sound player: ").append(sourceNames[i]).toString();
			}

			// Size 3 so that index statusIndex (1) is valid.
			playerStatus = new int[3];

			// key is the nr of sound, value is data in byte[]
			sourceData = new byte[sourceNames.length][];

			// store data for all sources
			for (int i=0; i<sourceNames.length; i++){
				sourceData[i] = readResource(sourceNames[i]);
			}
			return true;
		}
		catch (Exception e){
			new StringBuffer().append("Error: SoundPlayer, no sources: ").append(e).toString();
		}
		return false;
	}

// Public ----------------------------------------------------------------------------------------

	public final synchronized boolean allocatePlayer(int sourceNumber){
		try{
			InputStream is = openStream(sourceNumber);
			player = Manager.createPlayer(is, mimeTypeFor(sourceNumber));
			// A new player counts as allocated, so closeCurrentPlayer closes it even if it never starts.
			playerStatus[statusIndex] = PLAYER_PREFETCHED;

			try
			{
				player.realize();
			}
			catch (Exception e)
			{
			}

			try
			{
				player.prefetch();
			}
			catch (Exception e)
			{
			}

			try
			{
				player.addPlayerListener(this);
			}
			catch (Exception e)
			{
			}

			// try to close the InputStream completely
			try
			{
				is.close();
			}
			catch (Exception e)
			{
			}

			// The stored volume is applied again to every new player, because each player is
			// created fresh.
			setVolume(volume);

			// let other threads run
			Thread.yield();

			return true;
		}
		catch (Exception e){
			new StringBuffer().append("Error: playerAllocate(").append(sourceNumber).append("), no sources: ").append(e).toString();
		}
		return false;
	  }


	/**
	 * Returns true without playing when sound is disabled. It always closes the current player
	 * first, so the PLAYER_STARTED check below is never true after stop().
	 */
	synchronized private boolean startPlayback(int nr, int loopCount){
		// if sound should be muted
		if (!enabled) return true;
		// stop player if one else is running
		stop();

		try
		{
			// if sound is already playing, just don't start it 2nd time
			if(PLAYER_STARTED == getPlayerStatus())
			{
				return false;
			}
			// if the requested sound is not yet allocated, close the old one so we can start with an new one
			if(currentSource != nr)
			{
				closeCurrentPlayer();
			}
			// allocate the player if still not allocated or if player is currently deallocated
			if ( null==player ||  (PLAYER_STARTED!=getPlayerStatus() && PLAYER_PREFETCHED!=getPlayerStatus()) )
			{
				// allocate player with desired sound
				if (!allocatePlayer(nr)) return false;
			}
			// set loop count
			player.setLoopCount(loopCount);
			// start desired player
			player.start();
			// set status as running
			playerStatus[statusIndex] = PLAYER_STARTED;
			// requested source. remember this for other methods
			currentSource = nr;
			return true;
		}
		catch (Exception e){
			closeCurrentPlayer();
			new StringBuffer().append("Error: play(): ").append(e).toString();
		}
		return false;
	}


	/**
	* stop playing sounds
	*
	*/
	public final synchronized void stop(){
			closeCurrentPlayer();
	}

	/**
	 * stops and closes the current player
	 *
	 */
	public final synchronized void closeCurrentPlayer(){
		try
		{
			// check if player is currently allocated
			if ( null != player  &&  null != playerStatus  &&  PLAYER_UNKNOWN != getPlayerStatus() )
			{
				// check if we started and stops it
				if ( PLAYER_STARTED == getPlayerStatus() )
				{
					try
					{
						player.stop();
					}
					catch (Exception e)
					{
					}
				}
				try
				{
					player.removePlayerListener(this);
				}
				catch (Exception e)
				{
				}
				// deallocate player
				try
				{
					player.deallocate();
				}
				catch (Exception e)
				{
				}
				try
				{
					player.close();
				}
				catch (Exception e)
				{
				}

				// try to help garbage collection
				player = null;

				// save the new status
				playerStatus[statusIndex] = PLAYER_UNKNOWN;
			}
		}
		catch (Exception e)
		{
			new StringBuffer().append("Error: close(int playerNr): ").append(e).toString();
		}
	}

  // ----------------------------------------------------- player status
	public final static int PLAYER_UNKNOWN		= 0;
	public final static int PLAYER_PREFETCHED		= 300;
	public final static int PLAYER_STARTED	= 400;

	public final int getPlayerStatus()
	{
	  if (null == player) return PLAYER_UNKNOWN;
	  return playerStatus[statusIndex];
	}

	/**
	 * Changes sound volume
	 *
	 */
	public final synchronized void setVolume(int vol){
		try
		{
			volume = vol;
			// Does nothing while player is null. The volume is still stored for the next
			// allocation.
			VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
			vc.setLevel(volume);
		}
		catch (Exception e) { }
	}

  /**
   * playSound
   */
  public final boolean playSound(int nowSound){
      // Negative numbers are rejected. Numbers at or above the source count fail inside
      // allocatePlayer and return false.
      if (nowSound < 0) {return false;}
      playOnce = true;
      return startPlayback(nowSound, 1);
  }
  /**
   * playLooped
   */
  public final boolean playLooped(int nowSound){
      if (nowSound < 0) {return false;}
      loopSource=nowSound;
	  playOnce = false;
      return startPlayback(loopSource, -1);
  }

  /**
   * plays the looped sound again
   */
  public final boolean resume() {
      return startPlayback(loopSource, -1);
  }

  /**
   * stop
   */
  public final void release() {
      closeCurrentPlayer();
  }

  public final int getCurrentStatus() {
      return getPlayerStatus();
  }

  public final void playerUpdate(Player player, String event, Object eventData)
  {
    new StringBuffer().append("event: ").append(event).toString();
    try
    {
      // check for endOfMedia
      if ( event == PlayerListener.END_OF_MEDIA )
      {
		// Only for sounds started with playSound (playOnce true) is the status set to prefetched at
		// the end. Looped playback keeps the started status.
		if (playOnce) {playerStatus[statusIndex] = PLAYER_PREFETCHED;}
      }
	  if ( event == PlayerListener.DEVICE_UNAVAILABLE )
	  {
		// if a device went unusable,
		// we should close the sound,
		// set status to null (initialized) and
		// wait 1 sec for the system to reallocate the device
		try
		{
		  closeCurrentPlayer();
		  // Blocks the listener thread for one second so the device can become available again.
		  Thread.sleep(1000);
		  // let other threads run
		  Thread.yield();
		}
		catch (Exception e) {}
	  }
    }
    catch (Exception e) { }
  }

// -----------------------------------------------------------------------------

	/**
	 * Read bytes from JAR.
	 */
	private byte[] readResource(String resource){
		byte[] data = null;
		try{
			InputStream is = SoundPlayer.class.getResourceAsStream(resource);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int ch;
			while ((ch = is.read()) >= 0){
				bos.write(ch);
			}
			data = bos.toByteArray();
			is.close();
			System.gc();
		}
		catch (Exception e){
			new StringBuffer().append("Error: readDataFromJar(").append(resource).append("): ").append(e).toString();
		}
		return data;
	}

	/** open input stream for the source data
	 */
	private InputStream openStream(int nr){
		// Throws if the data could not be read, because it is null. allocatePlayer catches this.
		return new ByteArrayInputStream(sourceData[nr]);
	}

	/**
	 *  Determine Mime-Type.
	 */
	private String mimeTypeFor(int nr) throws Exception{
		String mimeType;
		String source = sourceNames[nr];
		if (source.endsWith(".wav")) { mimeType = "audio/x-wav"; }
		else if (source.endsWith(".jts")) { mimeType = "audio/x-tone-seq"; }
		else if (source.endsWith(".mid")) { mimeType = "audio/midi"; }
		else if (source.endsWith(".mp3")) { mimeType = "audio/mpeg"; }
		else { mimeType = "audio/midi"; }
		return mimeType;
	}

	/**
	 * check if .mid ending must be added
	 */
	private boolean needsMidiSuffix(String filename){
		if (filename.endsWith(".wav")) { return false; }
		else if (filename.endsWith(".jts")) { return false; }
		else if (filename.endsWith(".mid")) { return false; }
		else if (filename.endsWith(".mp3")) { return false; }
		else {  return true; }
	}
}
