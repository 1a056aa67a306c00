/*
 * Draws a band of an image one screen row at a time, shifting each row up or down by a sine-driven
 * amount to make a wave, and can mirror the band vertically like a reflection. Both draw methods
 * advance a shared phase on every call, so repeated calls animate the wave. drawWave() uses the
 * integer table lookup; drawWaveScaled() uses Math.sin with a 0 to 1 strength.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WaveEffect {
  private long phase;
  // Quarter sine wave in 10 steps, scaled to 1024
  public static final int[] sineTable = { 0, 178, 350, 512, 658, 784, 887, 962, 1008, 1024 };

  /**
   * Maps degrees onto 40 steps of 9 degrees, folding the quarter table into a full wave: 100 gives
   * step 11 and returns sineTable[8], 1008; 200 gives step 22 and returns -350.
   */
  private static int lookupSin(long angle)
  {
    int step = (int)(angle % 360L / 9L);
    if (step < 0)
      step = 39 + step;
    if (step < 10) {
      return sineTable[step];
    }
    if (step < 20) {
      return sineTable[(19 - step)];
    }
    if (step < 30) {
      return -sineTable[(step - 20)];
    }

    return -sineTable[(39 - step)];
  }

  /**
   * Strength runs 0 to 10 and the band must lie inside the image.
   */
  public void drawWave(Graphics graphics, Image image, boolean mirrored, int strength, int srcX, int srcY, int width, int height, int x, int y, int anchor)
  {
    if ((strength < 0) || (strength > 10))
      throw new IllegalArgumentException();
    if ((srcX < 0) || (srcY < 0) || (width < 0) || (height < 0) || (srcX + width > image
      .getWidth()) || (srcY + height > image.getHeight()))
      throw new IllegalArgumentException();
    int amplitude = height >> 3;
    // Moves the top-left corner left by the full or half width for RIGHT or HCENTER anchors, and
    // likewise up for BOTTOM or VCENTER.
    int offsetX = -((anchor & Graphics.RIGHT) != 0 ? width : (anchor & Graphics.HCENTER) != 0 ? width >> 1 : 0);
    int offsetY = -((anchor & Graphics.BOTTOM) != 0 ? height : (anchor & Graphics.VCENTER) != 0 ? height >> 1 : 0);
    this.phase += 1L;
    int row = 0; for (; row < height; row++)
    {
      // The shift binds after the addition, so the sum is shifted left by 6 before the lookup.
      // With height 80 (amplitude 10), row 0, strength 10 and a peak of 1024, this gives
      // 10*20*1024/80*10 >> 13 = 3.
      int shift = amplitude * (row + 20) * lookupSin(amplitude * (height - row) / (row + 1) + this.phase << 6) / height * strength >> 13;
      int rowY = y + offsetY + row;

      // Keeps row + shift within 0..height-1 so each row samples from inside the band.
      if (row + shift < 0)
        shift = -row;
      else if (row + shift >= height) {
        shift = height - row - 1;
      }

      // A one-pixel clip per row lets each screen line show one shifted or mirrored source row.
      graphics.setClip(x + offsetX, rowY, width, 1);
      // Mirrored rows show source row srcY + height - 1 - row - shift, plain rows show srcY + row
      // + shift; the clip is left on the last row's strip when the method returns.
      if (mirrored)
        graphics.drawImage(image, x + offsetX - srcX, y + offsetY - srcY - height + 1 + (row << 1) + shift, Graphics.TOP | Graphics.LEFT);
      else
        graphics.drawImage(image, x + offsetX - srcX, y + offsetY - srcY - shift, Graphics.TOP | Graphics.LEFT);
    }
  }

  public void drawWaveScaled(Graphics graphics, Image image, boolean mirrored, double strength, int srcX, int srcY, int width, int height, int x, int y, int anchor)
  {
    if ((strength < 0.0D) || (strength > 1.0D))
      throw new IllegalArgumentException();
    if ((srcX < 0) || (srcY < 0) || (width < 0) || (height < 0) || (srcX + width > image
      .getWidth()) || (srcY + height > image.getHeight()))
      throw new IllegalArgumentException();
    int amplitude = height >> 3;
    int offsetX = -((anchor & Graphics.RIGHT) != 0 ? width : (anchor & Graphics.HCENTER) != 0 ? width >> 1 : 0);
    int offsetY = -((anchor & Graphics.BOTTOM) != 0 ? height : (anchor & Graphics.VCENTER) != 0 ? height >> 1 : 0);
    this.phase += 1L;
    int row = 0; for (; row < height; row++)
    {
      // Same formula with radians and a double strength; the phase is added directly, not scaled
      // by 64.
      int shift = (int)(amplitude * (row + 20) * Math.sin((double) amplitude * (height - row) / (row + 1) + this.phase) / height * strength);
      int rowY = y + offsetY + row;

      if (row + shift < 0)
        shift = -row;
      else if (row + shift >= height) {
        shift = height - row - 1;
      }

      graphics.setClip(x + offsetX, rowY, width, 1);
      if (mirrored)
        graphics.drawImage(image, x + offsetX - srcX, y + offsetY - srcY - height + 1 + (row << 1) + shift, Graphics.TOP | Graphics.LEFT);
      else
        graphics.drawImage(image, x + offsetX - srcX, y + offsetY - srcY - shift, Graphics.TOP | Graphics.LEFT);
    }
  }
}
