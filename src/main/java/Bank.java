/*
 * A bank of animations that share one set of image frames.
 */
public class Bank {
  AnimFrames[] animations;
  ImageFrame[] images;

  public void setImages(ImageFrame[] images) {
    this.images = images;
  }

  public AnimFrames getSprite(int index) {
    return animations[index];
  }
}
