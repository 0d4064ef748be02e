/*
 * Image frame that keeps its own ARGB copy of the source pixels so it can be drawn with a variable
 * alpha and a transform code. The constructor copies the frame fields and grabs the pixels. draw
 * then calls tint and applyAlpha only when the requested value differs from the one already
 * applied, and blits the array. appliedColor and appliedAlpha record what the pixel array holds
 * right now, so every change to pixels has to go through these methods.
 */
import javax.microedition.lcdui.Graphics;

class ShadowSprite
  extends ImageFrame
{
  private int[] pixels;
  private byte alpha = -1;
  private byte appliedColor;
  private byte appliedAlpha;
  private byte[] alphaMask;
  
  ShadowSprite(ImageFrame source)
  {
    source.copyTo(this);
    copyPixels(source);
  }
  
  private void copyPixels(ImageFrame source)
  {
    // Memory is freed before a width-by-height int array is allocated.
    Loader.freeMemory();
    this.pixels = new int[frameWidth * frameHeight];
    Display.getRgb(source.image, this.pixels, 0, frameWidth, source.srcX, source.srcY, frameWidth, frameHeight);
  }
  
  private void applyAlpha()
  {
    if (this.alpha == 0) {
      return;
    }
    // On the first change, a fully opaque request needs no work; otherwise buildAlphaMask runs
    // once and appliedAlpha becomes -1 (255) to match the pixels it leaves.
    if (this.appliedAlpha == 0)
    {
      if ((this.alpha & 0xFF) == 255) {
        return;
      }
      buildAlphaMask();
      this.appliedAlpha = -1;
    }
    int i;
    if (this.alphaMask != null)
    {
      // scale each pixel's original alpha by the requested alpha
      int j = (this.alpha & 0xFF) + 1 << 16;
      for (i = this.pixels.length - 1; i >= 0; i--) {
        this.pixels[i] = ((this.alphaMask[i] & 0xFF) * j & 0xFF000000 | this.pixels[i] & 0xFFFFFF);
      }
    }
    else
    {
      // 16711935 (0xFF00FF) marks a fully transparent pixel and is left untouched
      int k = (this.alpha ^ this.appliedAlpha) << 24;
      for (i = this.pixels.length - 1; i >= 0; i--) {
        if (this.pixels[i] != 16711935) {
          this.pixels[i] ^= k;
        }
      }
    }
    this.appliedAlpha = this.alpha;
  }
  
  private void buildAlphaMask()
  {
    int i = 0;
    for (int j = this.pixels.length - 1; j >= 0; j--)
    {
      // Any partial alpha selects the mask path; a sprite whose pixels are only 0 or 255 alpha is
      // normalized in place instead.
      int k = this.pixels[j] >>> 24;
      if ((k != 0) && (k != 255))
      {
        i = 1;
        break;
      }
    }
    if (i != 0)
    {
      this.alphaMask = new byte[this.pixels.length];
      for (int j = this.pixels.length - 1; j >= 0; j--) {
        this.alphaMask[j] = ((byte)(this.pixels[j] >>> 24));
      }
    }
    else
    {
      for (int j = this.pixels.length - 1; j >= 0; j--)
      {
        int n = this.pixels[j];
        if ((n & 0xFF000000) != 0) {
          this.pixels[j] = (0xFF000000 | n & 0xFFFFFF);
        } else {
          this.pixels[j] = 16711935;
        }
      }
    }
  }
  

  public void draw(Graphics graphics, int x, int y , int anchor)
  {
    if (this.alpha == 0) {
      return;
    }
    drawPixels(graphics, x + anchorX(anchor), y + anchorY(anchor), anchor);	
  }
  
  private void drawPixels(Graphics g, int dstX, int dstY, int anchor)
  {
    // The anchor value is also the transform code passed to tint.
    if (this.appliedColor != anchor) {
      tint(anchor);
    }
    if (this.alpha != this.appliedAlpha) {
      applyAlpha();
    }
    Display.drawRgb(g, this.pixels, 0, frameWidth, dstX, dstY, frameWidth, frameHeight, true);
  }
  
  public void setAlpha(int alphaValue)
  {
    this.alpha = ((byte)alphaValue);
  }
  
  public ImageFrame self()
  {
    return this;
  }
  
  private void tint(int color)
  {
    ImageFrame.transformPixels(this.pixels, frameWidth, frameHeight, this.appliedColor ^ color);
    if (this.alphaMask != null) {
      ImageFrame.transformMask(this.alphaMask, frameWidth, frameHeight, this.appliedColor ^ color);
    }
    this.appliedColor = ((byte)color);
  }
  
  private ShadowSprite() {}
  
  public final boolean isOpaque()
  {
    return true;
  }
}
