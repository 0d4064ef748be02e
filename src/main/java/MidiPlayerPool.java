/*
 * Holds a fixed number of media players, one per slot, and plays at most one of them at a time.
 * loadTrack builds and prefetches a player for a slot from loader data. queueTrack records a
 * pending slot after weighing its priority against the pending and the playing track. run, when
 * executed, stops whatever is playing and starts the pending slot with its loop count and the pool
 * volume. release and shutdown close players, and once closed is set no further loading or
 * playback happens; all methods except isActive and queueTrack lock on the pool.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayerPool
  implements PlaybackController, Runnable
{
  private GameCanvas host;
  private int playerCount;
  private int[] loopCounts;
  private int[] priorities;
  private int volume = 100;
  private int currentIndex;
  private int pendingIndex;
  /**
   * Declared volatile, so isActive and queueTrack, which take no lock, still see a shutdown made
   * by another thread.
   */
  private volatile boolean closed;
  private Player[] players;
  private Player currentPlayer;
  private int lastIndex = -1;
  private int stoppedIndex = -1;
  
  public synchronized void shutdown()
  {
    // The flag makes a second shutdown a no-op; release(-1) then stops playback and closes every
    // slot.
    if (!this.closed)
    {
      this.closed = true;
      release(-1);
    }
  }
  
  public boolean isActive()
  {
    // The display is refreshed before audioEnabled is read; playback needs both an open pool and
    // audio enabled.
    this.host.refreshAudio(false);
    if ((!this.closed) && (this.host.audioEnabled)) {
      return true;
    }
    return false;
  }
  
  public MidiPlayerPool(GameCanvas display, int count)
  {
    this.host = display;
    this.currentIndex = -1;
    this.pendingIndex = -1;
    this.playerCount = count;
    this.loopCounts = new int[count];
    this.priorities = new int[count];
    this.players = new Player[count];
    // Registers the pool on the display so it can be reached from there.
    display.playerPool = this;
  }
  
  String mimeTypeFor(byte type)
  {
    // Type byte 8 selects a tone sequence and 10 selects SMAF; every other value falls back to
    // MIDI.
    return type == 8 ? "audio/x-tone-seq" : type == 10 ? "audio/x-smaf" : "audio/midi";
  }
  
  private static Player createPlayer(byte[] data, int offset, int length, String mime)
    throws IOException, MediaException
  {
    return Manager.createPlayer(new ByteArrayInputStream(data), mime);
  }
  
  public synchronized void run()
  {
    if (!isActive()) {
      return;
    }
    // Consumes the slot chosen by queueTrack; with nothing pending, the current track is left
    // untouched.
    int index = this.pendingIndex;
    if (index < 0) {
      return;
    }
    if (this.currentIndex >= 0) {
      // stopPlayback also clears pendingIndex, which is why the index was copied into a local
      // first.
      stopPlayback(0);
    }
    this.pendingIndex = -1;
    Player player = this.players[index];
    try
    {
      // A failed prefetch abandons the start, and since the previous track was already stopped,
      // nothing is left playing.
      player.prefetch();
    }
    catch (Throwable e)
    {
      return;
    }
    try
    {
      // Rewinding and the loop count are best effort: their failures are ignored and the start
      // still goes ahead.
      player.setMediaTime(0L);
    }
    catch (Throwable e) {}
    try
    {
      player.setLoopCount(this.loopCounts[index]);
    }
    catch (Throwable e) {}
    // Volume is set only when the player exposes a VolumeControl; the level is the pool's volume
    // field, 100 by default.
    VolumeControl vol = (VolumeControl)player.getControl("VolumeControl");
    if (vol != null) {
      vol.setLevel(this.volume);
    }
    try
    {
      player.start();
    }
    catch (Throwable e)
    {
      return;
    }
    // Recorded only after a successful start, so a failed start leaves no slot marked as current.
    this.currentIndex = index;
    this.currentPlayer = player;
  }
  
  public synchronized void loadTrack(int index, int trackId, int loopCount, int priority)
  {
    if (this.closed) {
      return;
    }
    // Reloading an occupied slot first releases it, which also stops it if it is current or
    // pending.
    if (this.players[index] != null) {
      release(index);
    }
    this.loopCounts[index] = loopCount;
    this.priorities[index] = priority;
    try
    {
      // If loading or creating fails, the slot stays null and queueTrack ignores it; if realize or
      // prefetch fails, an unprefetched player stays in the slot.
      byte[] data = Resources.loadData(trackId);
      byte type = Resources.getDataType(trackId);
      String mime = mimeTypeFor(type);
      this.players[index] = createPlayer(data, 0, data.length, mime);
      this.players[index].realize();
      this.players[index].prefetch();
    }
    catch (Throwable e) {}
  }
  
  public synchronized void release(int index)
  {
    // An index of -1 means every slot, each released in turn.
    if (index == -1)
    {
      for (int i = 0; i < this.playerCount; i++) {
        release(i);
      }
      return;
    }
    // Stopping first keeps currentIndex and pendingIndex from pointing at a slot that is about to
    // be emptied.
    if ((this.currentIndex == index) || (this.pendingIndex == index)) {
      stopPlayback(0);
    }
    if (this.players[index] != null)
    {
      this.players[index].close();
      this.players[index] = null;
    }
  }
  
  public void queueTrack(int slot, int index)
  {
    if (!isActive()) {
      return;
    }
    if (this.players[index] == null) {
      return;
    }
    // A pending track of strictly higher priority is kept, while equal priority lets the newer
    // request replace it: with pending priority 3, a request of 2 is dropped and a request of 3
    // replaces it.
    if ((this.pendingIndex >= 0) && (this.priorities[this.pendingIndex] > this.priorities[index])) {
      return;
    }
    int current = this.currentIndex;
    Player mp = this.currentPlayer;
    // A higher-priority track that is still playing is not interrupted
    if ((mp != null) && (mp.getState() == Player.STARTED) && (this.priorities[current] > this.priorities[index])) {
      return;
    }
    // Only records the choice; the switch happens the next time run is executed.
    this.pendingIndex = index;
  }
  
  public synchronized void stopPlayback(int mode)
  {
    // Only a started player is stopped, but the reference is dropped in every case.
    if (this.currentPlayer != null)
    {
      try
      {
        if (this.currentPlayer.getState() == Player.STARTED) {
          this.currentPlayer.stop();
        }
      }
      catch (Throwable e) {}
      this.currentPlayer = null;
    }
    // A queued track is cancelled together with the one playing.
    this.pendingIndex = -1;
    this.currentIndex = -1;
  }
}
