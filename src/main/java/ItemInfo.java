/*
 * Holds a byte type code with a display label and an icon image.
 */
import javax.microedition.lcdui.Image;

public final class ItemInfo {
  public byte type;
  public String label;
  public Image icon;
}
