/*
 * Looks up an already-loaded Image from arrays on the host menu's game object. The folder part of
 * the name picks the array and the numeric file name picks the index; an empty name or an unknown
 * folder yields null.
 */
import javax.microedition.lcdui.Image;

final class ImageLookup implements ImageLoader {
    private final ForgeMenu hostMenu;

    ImageLookup(ForgeMenu menu) {
        this.hostMenu = menu;
    }

    public final Image loadImage(String name) {
        Image image = null;
        if (name.length() > 0) {
            // Characters 47 and 46 are '/' and '.'. For "img/wz/3.png" the type is "wz", which
            // sits between the first and last slash, and the index is 3, which sits between the
            // last slash and the last dot.
            int end = name.lastIndexOf(47);
            int start = name.indexOf(47) + 1;
            String type = name.substring(start, end);
            // A non-numeric file name throws NumberFormatException, and an index outside the
            // chosen array throws instead of returning null.
            int index = Integer.valueOf(name.substring(name.lastIndexOf(47) + 1, name.lastIndexOf(46))).intValue();
            if (type.equals("wz")) {
                image = hostMenu.game.wzImages[index];
            } else if (type.equals("jm")) {
                image = hostMenu.game.jmImages[index];
            } else if (type.equals("daoju")) {
                image = hostMenu.game.daojuImages[index];
            } else if (type.equals("number1")) {
                image = hostMenu.game.digitImages[index];
            } else if (type.equals("load")) {
                image = hostMenu.game.barImages[index];
            } else if (type.equals("head")) {
                image = hostMenu.game.headImages[index];
            } else if (type.equals("num")) {
                image = hostMenu.game.numImages[index];
            } else if (type.equals("wqName")) {
                image = hostMenu.game.wqNameImages[index];
            }
        }
        return image;
    }
}
