/*
 * Stand-in for the carrier billing SDK class Platform, which no registry serves. It only lets the
 * game's code run: it holds no billing parameters (empty texts, no SMS numbers), so every
 * purchase that is sent with them fails and nothing is ever bought.
 */
import javax.microedition.midlet.MIDlet;

public class Platform {
    private static final String[] NONE = {"", ""};

    public Platform(MIDlet midlet) {
    }

    public static int getPlatformId() {
        return 0;
    }

    public static String getClientTag() {
        return "";
    }

    public static String getBuildTag() {
        return "";
    }

    public static String getDeviceTag() {
        return "";
    }

    public static String getRegionTag() {
        return "";
    }

    public static String getExtraTag() {
        return "";
    }

    public static String[] getTexts(int index) {
        return NONE;
    }

    public String[] getLines(int index, int option) {
        return NONE;
    }
}
