import java.util.Random;

import javax.microedition.lcdui.Image;

public final class LinkOpener {
    Platform platform;
    GameScreen midlet;
    Image[] images;
    Image[] icons;
    int pageCount = 3;
    int pageIndex;
    int selectedIndex;
    int scrollOffset;
    int screenWidth;
    String[][] links;
    String linkPrefix;

    public LinkOpener(GameScreen screen) {
        new Random();
        midlet = screen;

        screenWidth = 320;

        try {
            platform = new Platform(midlet.midlet);
        } catch (Exception error) {
            return;
        }
    }

    /**
     * Looks up the link in app property TjNUrl, where N is itemIndex + 1. The application is
     * destroyed whether or not the request succeeds or throws.
     */
    public final void openLink(int itemIndex) {
        String link = midlet.midlet.getAppProperty("Tj" + (itemIndex + 1) + "Url");

        try {
            if (midlet.midlet.platformRequest(link)) {
                midlet.running = false;
                midlet.midlet.destroy();
            }
        } catch (Exception error) {
            error.printStackTrace();
        }

        midlet.running = false;
        midlet.midlet.destroy();
    }
}
