import java.util.Random;

import javax.microedition.lcdui.Image;

public final class LinkOpener {
    Platform platform;
    GameScreen gameScreen;
    Image[] images;
    Image[] icons;
    int pageCount = 3;
    int pageIndex;
    int iconIndex;
    int pageProgress;
    int noticeX;
    String[][] pageLines;
    String noticeText;

    public LinkOpener(GameScreen screen) {
        new Random();
        gameScreen = screen;

        noticeX = 320;

        try {
            platform = new Platform(gameScreen.midlet);
        } catch (Exception error) {
            return;
        }
    }

    /**
     * Looks up the link in app property TjNUrl, where N is page + 1. The application is
     * destroyed whether or not the request succeeds or throws.
     */
    public final void openLink(int page) {
        String link = gameScreen.midlet.getAppProperty("Tj" + (page + 1) + "Url");

        try {
            if (gameScreen.midlet.platformRequest(link)) {
                gameScreen.stopRequested = false;
                gameScreen.midlet.destroy();
            }
        } catch (Exception error) {
            error.printStackTrace();
        }

        gameScreen.stopRequested = false;
        gameScreen.midlet.destroy();
    }
}
