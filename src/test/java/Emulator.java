import org.microemu.app.Headless;

/**
 * Starts MicroEmulator's headless device once per test run, so that lcdui classes (fonts, images,
 * canvases) work in tests as they do on the phone.
 */
final class Emulator {
    private static boolean started;

    static synchronized void start() {
        if (!started) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system"});
            started = true;
        }
    }
}
