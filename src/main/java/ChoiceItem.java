/*
 * A selectable cell that draws its caption through an inner transparent LabelItem. When fired, it
 * reports its command string to a text listener and event code 2 to an action listener. The
 * caption and alignment setters forward to the label as well, so the label always shows this
 * item's current text and alignment.
 */
import javax.microedition.lcdui.Graphics;

public final class ChoiceItem extends Widget {
  private LabelItem label;
  private TextListener textListener;

  public ChoiceItem(String name, int posX, int posY, int width, int height) {
    this.name = name;
    caption = name;
    command = name;
    label = new LabelItem(caption, posX, posY, width, height);
    label.setTransparent(true);
    label.setCaption(caption);
    this.posX = posX;
    this.posY = posY;
    this.width = width;
    this.height = height;
    markVisible(true);
  }

  public final void setCaption(String caption) {
    this.caption = caption;
    super.setCaption(this.caption);
    label.setCaption(this.caption);
  }

  public final void setTextAlign(int align) {
    textAlign = (byte) align;
    label.setTextAlign(align);
  }

  public final void setListener(TextListener listener) {
    this.textListener = listener;
  }

  /**
   * Registering the action listener also sets state 2 and fires at once, so the text listener from
   * the public overload must be set before this call.
   */
  protected final void setListener(ActionListener listener) {
    this.listener = listener;
    setState(2);
    onFire();
  }

  protected final void onFire() {
    textListener.onValueSelected(command);
    listener.onEvent(2);
    select();
  }

  public final void paint(Graphics graphics, int offsetX, int offsetY) {
    super.paintBackground(graphics, offsetX, offsetY);
    // Text colour is copied into the label on every paint, so a colour change on this item shows
    // on the next repaint.
    label.setTextColor(textColor);
    label.paint(graphics, offsetX, offsetY);
    super.paintBorder(graphics, offsetX, offsetY);
  }
}
