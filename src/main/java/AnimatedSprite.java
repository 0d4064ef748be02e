/*
 * A sprite playing one animation (its state) of a bank at its position. update runs the frames by
 * their durations and adds each finished frame's move to the position; a looping animation starts
 * over, any other stops on its last frame, and from then on update returns false.
 */
import javax.microedition.lcdui.Graphics;

public class AnimatedSprite {
  public int posX;
  int posY;
  private Bank bank;
  private AnimFrames animation;
  private int state;
  private int frame;
  private int time;
  private boolean ended;

  public void setBank(Bank bank) {
    this.bank = bank;
  }

  public Bank getBank() {
    return bank;
  }

  public void setState(int state) {
    this.state = state;
    animation = bank.getSprite(state);
    setFrame(0);
  }

  public int getState() {
    return state;
  }

  public AnimFrames getAnimation() {
    return animation;
  }

  public void setFrame(int frame) {
    this.frame = frame;
    time = 0;
    ended = false;
  }

  public int getFrame() {
    return frame;
  }

  public boolean update(int ms) {
    if (ended) {
      return false;
    }
    time += ms;
    while (time >= animation.durations[frame]) {
      time -= animation.durations[frame];
      posX += animation.moveX[frame];
      posY += animation.moveY[frame];
      if (frame + 1 < animation.durations.length) {
        frame++;
      } else if (animation.loop) {
        frame = 0;
      } else {
        ended = true;
        return false;
      }
    }
    return true;
  }

  public void paint(Graphics g) {
    animation.draw(g, posX, posY, frame);
  }

  /** Draws the sprite shifted by (dx, dy), such as minus a camera position. */
  public void draw(Graphics g, int dx, int dy, int transform) {
    animation.draw(g, posX + dx, posY + dy, frame);
  }

  public void setX(int x) {
    posX = x;
  }

  public void setY(int y) {
    posY = y;
  }

  public int getX() {
    return posX;
  }

  public int getY() {
    return posY;
  }

  public int getOffsetX(int frame) {
    return animation.edge(frame, 0);
  }

  public int getOffsetY(int frame) {
    return animation.edge(frame, 1);
  }

  public int getWidth(int frame) {
    return animation.getWidth(frame);
  }

  /** The box around the current frame, at the sprite's position. */
  public void getBounds(FrameRect r) {
    r.x = posX + animation.edge(frame, 0);
    r.y = posY + animation.edge(frame, 1);
    r.width = animation.getWidth(frame);
    r.height = animation.getHeight(frame);
  }

  public boolean collidesWith(AnimatedSprite other) {
    FrameRect a = new FrameRect();
    FrameRect b = new FrameRect();
    getBounds(a);
    other.getBounds(b);
    return a.x < b.x + b.width && b.x < a.x + a.width && a.y < b.y + b.height && b.y < a.y + a.height;
  }
}
