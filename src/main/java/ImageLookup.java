import javax.microedition.lcdui.Image;

/**
 * Resolves an image path to a preloaded image held in arrays on the game object.
 */
final class ImageLookup implements ImageLoader {
    private final ForgeMenu hostMenu;

    ImageLookup(ForgeMenu game) {
        this.hostMenu = game;
    }

    public final Image loadImage(String name) {
        Image image = null;
        // The path has the form "prefix/type/index.ext". The type is the text between the first
        // and last '/' (47), and the index is the text between the last '/' and the last '.' (46).
        // An empty name or an unknown type yields null. A non-numeric index throws
        // NumberFormatException.
        if (name.length() > 0) {
            int end = name.lastIndexOf(47);
            int start = name.indexOf(47) + 1;
            String type = name.substring(start, end);
            int baseName = Integer.valueOf(name.substring(name.lastIndexOf(47) + 1, name.lastIndexOf(46))).intValue();
            if (type.equals("wz")) {
                image = hostMenu.game.wzImages[baseName];
            } else if (type.equals("jm")) {
                image = hostMenu.game.jmImages[baseName];
            } else if (type.equals("daoju")) {
                image = hostMenu.game.daojuImages[baseName];
            } else if (type.equals("number1")) {
                image = hostMenu.game.digitImages[baseName];
            } else if (type.equals("load")) {
                image = hostMenu.game.barImages[baseName];
            } else if (type.equals("head")) {
                image = hostMenu.game.headImages[baseName];
            } else if (type.equals("num")) {
                image = hostMenu.game.numImages[baseName];
            } else if (type.equals("wqName")) {
                image = hostMenu.game.wqNameImages[baseName];
            }
        }
        return image;
    }
}
