/*
 * A text field widget that draws its caption through a transparent LabelItem and, in state 1, a
 * blinking caret just past the text. setCaption keeps the caption, the label and the measured
 * width in step. Firing the box sends event 2 to its listener and then selects it.
 */
import javax.microedition.lcdui.Graphics;

public final class TextBox extends Widget {
    private int blinkTick = 0;
    private int textWidth;
    private LabelItem textView;
    TextListener textListener;

    public TextBox(String name, String text, int x, int y, int width, int height) {
        this.name = name;
        caption = text;
        // textWidth, measured in the widget font, fixes where the caret is drawn, so it must be
        // measured again whenever the caption changes.
        textWidth = font.stringWidth(caption);
        textView = new LabelItem(caption, x, y, width, height);
        textView.setTransparent(true);
        posX = x;
        posY = y;
        this.width = width;
        this.height = height;
        markVisible(true);
    }

    @Override
    public final void setTextAlign(int align) {
        textAlign = (byte) align;
        textView.setTextAlign(align);
    }

    @Override
    protected final void setListener(ActionListener listener) {
        this.listener = listener;
        // Attaching a listener also moves the box to state 2.
        setState(2);
        ScreenLoader.getInstance(textListener);
    }

    @Override
    public final void setCaption(String text) {
        super.setCaption(text);
        caption = text;
        textWidth = font.stringWidth(caption);
        textView.setCaption(text);
    }

    @Override
    protected final void onFire() {
        listener.onEvent(2);
        select();
    }

    @Override
    public final void paint(Graphics graphics, int offsetX, int offsetY) {
        blinkTick++;
        super.paintBackground(graphics, offsetX, offsetY);
        switch (state) {
            case 1:
                // Blinking caret after the text while editing
                graphics.setColor(focusBgColor);
                // blinkTick rises once per paint, so the caret shows on ticks 13 to 23 of every
                // 24: 11 paints on and 13 off. With height 20 and glyphWidth 12, it runs from 4 to
                // 16 pixels below posY.
                if (blinkTick % 24 > 12) {
                    graphics.drawLine(
                            posX + offsetX + textWidth + padding,
                            posY + offsetY + (height - glyphWidth) / 2,
                            posX + offsetX + textWidth + padding,
                            posY + offsetY + (height - glyphWidth) / 2 + glyphWidth);
                }
                break;
            default:
                break;
        }

        // The label's color is copied from textColor on every paint, so a color change shows on
        // the next frame.
        textView.setTextColor(textColor);
        textView.paint(graphics, offsetX, offsetY);
        // The border is drawn last, so it lies over the background, caret and text.
        super.paintBorder(graphics, offsetX, offsetY);
    }
}
