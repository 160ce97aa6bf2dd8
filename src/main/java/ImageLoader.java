/*
 * Supplies lcdui Image objects looked up by a path string.
 */
import javax.microedition.lcdui.Image;

public interface ImageLoader {
    Image loadImage(String path);
}
