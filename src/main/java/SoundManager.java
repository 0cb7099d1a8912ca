/*
 * Plays music and sound effects through MMAPI Players, loading one set of files at a time and
 * keeping one track playing. A file's index in FILE_NAMES is also its track index, and only the
 * entries of the loaded set have a Player. The constructor checks the tables and starts a thread
 * that, every 50 ms, takes one pending request from the request fields and steps any volume fade.
 * Callers post a request only when requestType is 0, and the thread resets it to 0 after handling,
 * so at most one request waits at a time.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager extends Object
  implements Runnable
{
  public static SoundManager instance;
  public static Thread thread;
  public static volatile boolean stopRequested;
  public static volatile boolean threadRunning;
  public static final int SET_TITLE = 0;
  public static final int SET_IN_GAME_1 = 1;
  public static final int SET_IN_GAME_2 = 2;
  public static final int SET_IN_GAME_3 = 3;
  public static final int FORMAT_MIDI = 0;
  public static final int FORMAT_WAV = 1;
  public static final int FORMAT_AMR = 2;
  public static final int MAX_VOLUME = 99;
  public static final String[] FILE_NAMES = { "title.mid", "inGame01.mid", "inGame02.mid", "inGame03.mid", "inGame04.mid", "pickup02.amr", "Explosion01.amr", "highBeep02.amr", "lowBeep01.amr", "missleShoot05.amr", "acc01.amr", "collide02.amr", "releaseGrenade01.amr", "genericExplosion.amr" };
  // Format of each file, an index into CONTENT_TYPES
  public static final int[] FILE_FORMATS = { 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
  // Set each file belongs to
  public static final int[] FILE_SETS = { 0, 1, 2, 3, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
  // Whether a file may interrupt the track that is currently playing
  public static final boolean[] FILE_INTERRUPTS = { true, true, true, true, true, false, true, false, false, false, false, false, false, false };
  public static final String[] CONTENT_TYPES = { "audio/midi", "audio/x-wav", "audio/amr" };
  public static final boolean[] FORMAT_SUPPORTED = { true, true, true };
  public static boolean initialized = false;
  /**
   * Volumes run from 0 to 256. The level sent to a VolumeControl is MAX_VOLUME * MASTER_VOLUME *
   * NORMAL_VOLUME >> 16, so 256 and 256 give 99, and 128 and 256 give 49.
   */
  public static int MASTER_VOLUME = 256;
  public static int NORMAL_VOLUME = 256;
  public static boolean setLoaded;
  public static int currentSet;
  public static int currentTrack;
  public static Player[] players = null;
  public static VolumeControl volumeControl;
  public static boolean fading;
  public static int fadeStep;
  public static boolean queuedAfterFade;
  public static boolean queuedLoop;
  public static int queuedTrack;
  // Pending request for the sound thread: 0 none, 1 play with volume, 2 play, 3 fade then play
  public static int requestType;
  public static int requestTrack;
  public static int requestVolume;
  public static int requestFadeStep;
  public static boolean requestLoop;

  /**
   * Runs once. It fails early if the per-file tables differ in length, then probes the MIDI device
   * by prefetching and releasing a player; a failure there is only printed.
   */
  private static void init()
    throws Exception
  {
    if (!initialized)
    {
      currentSet = -1;
      if ((FILE_NAMES.length != FILE_FORMATS.length) || (FILE_NAMES.length != FILE_SETS.length) || (FILE_NAMES.length != FILE_INTERRUPTS.length))
        throw new Exception("Incosistant audio resource arrays");
      currentTrack = -1;
      initialized = true;
      setLoaded = false;
      players = new Player[FILE_NAMES.length];
      try
      {
        Player tmpPlayer = Manager.createPlayer("device://midi");
        tmpPlayer.prefetch();
        tmpPlayer.deallocate();
        tmpPlayer = null;
      }
      catch (Exception midiEx)
      {
        System.out.println("exception: " + midiEx.toString());
      }
    }
  }

  /**
   * Stops the current track, asks the thread to end and spins until run clears threadRunning, then
   * releases every player.
   */
  public static void shutdown()
  {
    stopCurrent();
    stopRequested = true;
    while (threadRunning)
    {
      System.out.println("waiting for sound thread to end");
      Thread.yield();
    }
    stopPlayers();
    players = null;
  }

  /**
   * Loading the set that is already loaded only stops the current track and keeps the players.
   * Otherwise the previous set is released, and every supported file of the new set is opened from
   * /res/, realized and prefetched. A set with no supported file throws, and so does a call made
   * before the constructor has run.
   */
  public static void playSet(int setIndex)
    throws Exception
  {
    if (!initialized)
      throw new Exception("KAudio not initialized");
    if (setLoaded)
    {
      if (currentSet == setIndex)
      {
        stopCurrent();
        return;
      }
      stopPlayers();
    }
    int setCount = 0;
    for (int m = 0; m < FILE_SETS.length; m++)
      if ((FILE_SETS[m] == setIndex) && (FORMAT_SUPPORTED[FILE_FORMATS[m]]))
        setCount++;
    if (setCount > 0)
    {
      currentSet = setIndex;
      for (int m = 0; m < FILE_NAMES.length; m++)
        if ((FILE_SETS[m] == setIndex) && (FORMAT_SUPPORTED[FILE_FORMATS[m]]))
        {
          Resources.setProgress(128, true);
          // instance supplies the class used for the resource lookup, so the constructor must have
          // run.
          InputStream tmpStream = instance.getClass().getResourceAsStream(new StringBuffer().append("/res/").append(FILE_NAMES[m]).toString());
          Resources.setProgress(256, true);
          players[m] = Manager.createPlayer(tmpStream, CONTENT_TYPES[FILE_FORMATS[m]]);
          players[m].realize();
          players[m].prefetch();
          Resources.advanceStep();
        }
      setLoaded = true;
    }
    else
    {
      throw new Exception(new StringBuffer().append("Set ").append(setIndex).append(" is empty").toString());
    }
  }

  /**
   * Deallocates and closes every Player and marks no set as loaded; nothing is released when
   * currentSet is already -1.
   */
  public static void stopPlayers()
  {
    stopCurrent();
    if (currentSet != -1)
    {
      for (int m = 0; m < players.length; m++)
        if (players[m] != null)
        {
          players[m].deallocate();
          players[m].close();
          players[m] = null;
        }
      currentSet = -1;
      setLoaded = false;
    }
  }

  /**
   * Counts all files of the set without checking FORMAT_SUPPORTED.
   */
  public static int countInSet(int setIndex)
  {
    int setCount = 0;
    for (int m = 0; m < FILE_SETS.length; m++)
      if (FILE_SETS[m] == setIndex)
        setCount++;
    return setCount;
  }

  /**
   * True when the set is the loaded one, whether or not a track is sounding.
   */
  public static boolean isSetPlaying(int setIndex)
  {
    if (currentSet == setIndex)
      return true;
    return false;
  }

  public static int getPlayerCount()
  {
    if (players != null)
      return players.length;
    return 0;
  }

  /**
   * Returns the file names of the loaded set in table order, or null when no set is loaded or the
   * players array is gone.
   */
  public static String[] getTrackNames()
  {
    int trackCount = players != null ? countInSet(currentSet) : 0;
    if (trackCount > 0)
    {
      String[] trackNames = new String[trackCount];
      int j = 0;
      for (int m = 0; m < FILE_NAMES.length; m++)
        if ((currentSet == FILE_SETS[m]) && (FORMAT_SUPPORTED[FILE_FORMATS[m]]))
          trackNames[(j++)] = FILE_NAMES[m];
      return trackNames;
    }
    return null;
  }

  /**
   * Returns false and drops the request when another is still pending; the other request methods
   * drop it silently in that case.
   */
  public static boolean requestPlay(int index, int playVolume, boolean loop)
  {
    if (requestType == 0)
    {
      requestTrack = index;
      requestVolume = playVolume;
      requestLoop = loop;
      requestType = 1;
      return true;
    }
    return false;
  }

  public static void requestPlayTrack(int trackIndex, boolean loop)
  {
    if (requestType == 0)
    {
      requestTrack = trackIndex;
      requestLoop = loop;
      requestType = 2;
    }
  }

  public static void requestPlayFaded(int trackIndex, boolean loop, int fadeSteps)
  {
    if (requestType == 0)
    {
      requestTrack = trackIndex;
      requestFadeStep = fadeSteps;
      requestLoop = loop;
      requestType = 3;
    }
  }

  /**
   * Starts fading the current track and records the track to start once the volume reaches zero;
   * see updateFade.
   */
  public static void queueAfterFade(int trackIndex, boolean loop, int fadeFactor)
  {
    startFade(fadeFactor);
    queuedAfterFade = true;
    queuedTrack = trackIndex;
    queuedLoop = loop;
  }

  public static void playTrack(int trackIndex, boolean loop)
  {
    playTrackWithVolume(trackIndex, 256, loop);
  }

  /**
   * Returns false only when no set is loaded or the track has no Player. A track flagged in
   * FILE_INTERRUPTS and played at least at the current NORMAL_VOLUME stops whatever is playing.
   * Any other track is skipped while something plays, though the method still returns true.
   * Starting a track cancels fading and any queued track, and makes playVolume the new
   * NORMAL_VOLUME.
   */
  public static boolean playTrackWithVolume(int trackIndex, int playVolume, boolean loop)
  {
    if ((!initialized) || (!setLoaded) || (trackIndex >= players.length) || (players[trackIndex] == null))
      return false;
    if ((FILE_INTERRUPTS[trackIndex]) && (playVolume >= NORMAL_VOLUME))
    {
      stopCurrent();
    }
    else if ((currentTrack != -1) && (players[currentTrack].getState() == Player.STARTED))
    {
      return true;
    }
    fading = false;
    if (players[trackIndex] != null)
    {
      try
      {
        queuedAfterFade = false;
        NORMAL_VOLUME = playVolume;
        volumeControl = (VolumeControl)players[trackIndex].getControl("VolumeControl");
        if (volumeControl != null)
          volumeControl.setLevel(MAX_VOLUME * MASTER_VOLUME * NORMAL_VOLUME >> 16);
        players[trackIndex].setMediaTime(0L);
        // A loop count of -1 repeats without end, and 1 plays once. Errors while starting are
        // ignored and leave currentTrack unchanged.
        players[trackIndex].setLoopCount(loop ? -1 : 1);
        players[trackIndex].start();
        currentTrack = trackIndex;
      }
      catch (Exception trackEx)
      {
      }
    }
    else
    {
      currentTrack = -1;
    }
    return true;
  }

  /**
   * Yields until the player leaves the STARTED state, so the track has stopped on return;
   * currentTrack and volumeControl are cleared only when no exception occurs.
   */
  public static void stopCurrent()
  {
    if (currentTrack != -1)
      try
      {
        if (players[currentTrack].getState() == Player.STARTED)
        {
          players[currentTrack].stop();
          while (players[currentTrack].getState() == Player.STARTED)
            Thread.yield();
        }
        currentTrack = -1;
        volumeControl = null;
      }
      catch (Exception stopEx)
      {
        Main.reportError(stopEx.toString());
      }
  }

  /**
   * Takes a level from 0 to 5 and maps each step to 256/5, so 3 gives 153 and 5 gives 256; results
   * outside 0 to 256 are clamped. The new level applies at once to the playing track.
   */
  public static void setMasterVolume(int volumePercent)
  {
    int newVolume = volumePercent * 256 / 5;
    if (newVolume > 256)
      MASTER_VOLUME = 256;
    else if (newVolume < 0)
      MASTER_VOLUME = 0;
    else
      MASTER_VOLUME = newVolume;
    if (volumeControl != null)
      volumeControl.setLevel(MAX_VOLUME * MASTER_VOLUME * NORMAL_VOLUME >> 16);
  }

  public static void startFade(int fadeStep)
  {
    fading = true;
    SoundManager.fadeStep = fadeStep;
  }

  /**
   * Called from the thread loop, so each 50 ms tick lowers NORMAL_VOLUME by fadeStep; AMR tracks
   * are not faded. Example: fadeStep 32 takes 256 to 0 after 8 ticks. At zero, a queued track
   * starts through playTrack at full volume, which stops the faded track when the queued file is
   * flagged in FILE_INTERRUPTS; with no queued track, the current one is stopped.
   */
  public static void updateFade()
  {
    if ((currentTrack == -1) || (!initialized) || (!fading) || (FILE_FORMATS[currentTrack] == 2))
      return;
    NORMAL_VOLUME -= fadeStep;
    if (NORMAL_VOLUME > 0)
    {
      if (volumeControl != null)
        volumeControl.setLevel(MAX_VOLUME * MASTER_VOLUME * NORMAL_VOLUME >> 16);
    }
    else if (queuedAfterFade)
    {
      fading = false;
      playTrack(queuedTrack, queuedLoop);
    }
    else
    {
      stopCurrent();
      fading = false;
    }
  }

  public static boolean isPlaying()
  {
    if ((currentTrack != -1) && (players[currentTrack] != null) && (players[currentTrack].getState() == Player.STARTED))
      return true;
    return false;
  }

  public void run()
  {
    int pendingType = 0;
    while (!stopRequested)
    {
      // requestType stays non-zero while the request runs, which keeps callers from overwriting
      // the request fields until it is reset below.
      pendingType = requestType;
      if (pendingType != 0)
      {
        switch (pendingType)
        {
        case 1:
          playTrackWithVolume(requestTrack, requestVolume, requestLoop);
          break;
        case 2:
          playTrack(requestTrack, requestLoop);
          break;
        case 3:
          queueAfterFade(requestTrack, requestLoop, requestFadeStep);
          break;
        }
        requestType = 0;
      }
      updateFade();
      try
      {
        Thread.sleep(50L);
      }
      catch (Exception ignored)
      {
      }
    }
    // Clearing this lets the wait loop in shutdown finish.
    threadRunning = false;
  }

  /**
   * Registers the instance, runs init (which throws if the tables are inconsistent) and starts the
   * polling thread at normal priority, 5.
   */
  public SoundManager()
    throws Exception
  {
    instance = this;
    init();
    stopRequested = false;
    threadRunning = true;
    thread = new Thread(this);
    thread.start();
    thread.setPriority(5);
  }
}
