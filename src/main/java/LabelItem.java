/*
 * A plain widget that paints its background, then its caption as text, then its border, all
 * through base-class helpers; it starts unbordered, with its name as its caption.
 */
import javax.microedition.lcdui.Graphics;

public final class LabelItem extends Widget {
  public LabelItem(String name, int posX, int posY, int width, int height) {
    this.name = name;
    bordered = false;
    this.posX = posX;
    this.posY = posY;
    this.width = width;
    this.height = height;
    caption = name;
  }

  public final void paint(Graphics graphics, int offsetX, int offsetY) {
    super.paintBackground(graphics, offsetX, offsetY);
    super.paintText(graphics, caption, offsetX, offsetY);
    super.paintBorder(graphics, offsetX, offsetY);
  }
}
