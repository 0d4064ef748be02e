/*
 * Stand-in for a sound card: a mixer that is also its one output line. Written audio is counted
 * and dropped, taking as long as it would take to play.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public class NullMixer implements Mixer, SourceDataLine {
  private static final int NOT_SPECIFIED = -1;
  static final Mixer.Info INFO = new Mixer.Info("Null", "stubs", "Discards audio", "1") {};
  private static final AudioFormat FORMAT = new AudioFormat(44100, 16, 2, true, false);
  private static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class, FORMAT);
  private AudioFormat format = FORMAT;
  private boolean open;
  private boolean running;
  private long frames;

  public Mixer.Info getMixerInfo() {
    return INFO;
  }

  public Line.Info[] getSourceLineInfo() {
    return new Line.Info[] {LINE};
  }

  public Line.Info[] getTargetLineInfo() {
    return new Line.Info[0];
  }

  public Line.Info[] getSourceLineInfo(Line.Info info) {
    return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
  }

  public Line.Info[] getTargetLineInfo(Line.Info info) {
    return new Line.Info[0];
  }

  public boolean isLineSupported(Line.Info info) {
    return info.getLineClass().isAssignableFrom(SourceDataLine.class);
  }

  /**
   * Returns a new line for any info without checking it, whereas the Mixer contract has getLine
   * throw IllegalArgumentException for an unsupported line.
   */
  public Line getLine(Line.Info info) {
    return new NullMixer();
  }

  public int getMaxLines(Line.Info info) {
    return NOT_SPECIFIED;
  }


  public Line[] getSourceLines() {
    return new Line[0];
  }

  public Line[] getTargetLines() {
    return new Line[0];
  }

  public void synchronize(Line[] lines, boolean maintainSync) {
    throw new IllegalArgumentException("no synchronization");
  }

  public void unsynchronize(Line[] lines) {
    throw new IllegalArgumentException("no synchronization");
  }

  public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
    return false;
  }

  public Line.Info getLineInfo() {
    return LINE;
  }

  public void open() {
    open = true;
  }

  public void open(AudioFormat format) {
    this.format = format;
    open = true;
  }

  public void open(AudioFormat format, int bufferSize) {
    open(format);
  }

  public void close() {
    open = false;
    running = false;
  }

  public boolean isOpen() {
    return open;
  }

  public Control[] getControls() {
    return new Control[0];
  }

  public boolean isControlSupported(Control.Type control) {
    return false;
  }

  public Control getControl(Control.Type control) {
    throw new IllegalArgumentException("no controls");
  }

  /**
   * Listeners are ignored, so no OPEN, CLOSE, START or STOP events are ever sent, unlike real
   * lines.
   */
  public void addLineListener(LineListener listener) {
  }

  public void removeLineListener(LineListener listener) {
  }

  public int write(byte[] b, int off, int len) {
    int count = len / format.getFrameSize();
    frames += count;
    try {
      Thread.sleep((long) (count * 1000 / format.getFrameRate()));
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return len;
  }

  /**
   * Returns at once, since write has already slept for the play time and nothing stays buffered.
   */
  public void drain() {
  }

  public void flush() {
  }

  public void start() {
    running = true;
  }

  public void stop() {
    running = false;
  }

  public boolean isRunning() {
    return running;
  }

  public boolean isActive() {
    return running;
  }

  public AudioFormat getFormat() {
    return format;
  }

  public int getBufferSize() {
    return 4096;
  }

  public int available() {
    return 4096;
  }

  public int getFramePosition() {
    return (int) frames;
  }

  public long getLongFramePosition() {
    return frames;
  }

  public long getMicrosecondPosition() {
    return (long) (frames * 1000000 / format.getFrameRate());
  }

  public float getLevel() {
    return NOT_SPECIFIED;
  }
}
