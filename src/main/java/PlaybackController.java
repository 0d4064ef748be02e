/*
 * The music pool as the program drives it: tracks are loaded into slots, queued by the scenes,
 * started by run once a tick, stopped when the app is hidden and shut down when it is destroyed.
 */
public interface PlaybackController extends Runnable {
  void loadTrack(int index, int trackId, int loopCount, int priority);

  void queueTrack(int slot, int index);

  void stopPlayback(int mode);

  void shutdown();
}
