import javax.microedition.lcdui.Image;

/**
 * Resolves an image path to a preloaded image held in arrays on the game object.
 */
final class ImageLookup implements ImageLoader {
    private final ForgeMenu game;

    ImageLookup(ForgeMenu game) {
        this.game = game;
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
                image = game.game.wzImages[baseName];
            } else if (type.equals("jm")) {
                image = game.game.jmImages[baseName];
            } else if (type.equals("daoju")) {
                image = game.game.daojuImages[baseName];
            } else if (type.equals("number1")) {
                image = game.game.digitImages[baseName];
            } else if (type.equals("load")) {
                image = game.game.barImages[baseName];
            } else if (type.equals("head")) {
                image = game.game.headImages[baseName];
            } else if (type.equals("num")) {
                image = game.game.numImages[baseName];
            } else if (type.equals("wqName")) {
                image = game.game.wqNameImages[baseName];
            }
        }
        return image;
    }
}
