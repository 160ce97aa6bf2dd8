/*
 * A widget that fills a bar from the left in proportion to a whole-number percentage given as
 * caption text.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Widget {
    private int percent = 0;

    public ProgressBar(String name, int x, int y, int width, int height) {
        this.name = name;
        posX = x;
        posY = y;
        this.width = width;
        this.height = height;
        // The bar starts at 10 percent, and setCaption falls back to 10 whenever the text is not
        // an integer.
        setCaption("10");
    }

    @Override
    public final void setCaption(String text) {
        try {
            percent = Integer.parseInt(text);
        } catch (Exception e) {
            percent = 10;
        }
    }

    @Override
    public final void paint(Graphics graphics, int offsetX, int offsetY) {
        super.paintBackground(graphics, offsetX, offsetY);
        graphics.setColor(textColor);
        // Example: percent 50, width 100 and padding 4 give 50 * 97 / 100 = 48 pixels of fill,
        // inset by padding / 2 = 2 from the top and left.
        graphics.fillRect(
                posX + offsetX + (padding >> 1),
                posY + offsetY + (padding >> 1),
                percent * (width - padding + 1) / 100,
                height - padding + 1);
        super.paintBorder(graphics, offsetX, offsetY);
    }
}
