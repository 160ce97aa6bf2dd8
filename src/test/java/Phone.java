import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletAccess;
import org.microemu.MIDletContext;
import org.microemu.app.Common;

/**
 * Starts GameMIDlet in MicroEmulator's headless device as the phone does (a new record store each
 * time), and presses keys on its canvas. Used by tests run with MidletRunner.
 */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT_ARROW = -3;
    static final int RIGHT_ARROW = -4;

    GameMIDlet midlet;
    GameScreen screen;
    GameState game;

    /** Starts the game on a phone whose record stores are empty. */
    static Phone start() throws Exception {
        Emulator.start();
        Common common = common();
        common.setRecordStoreManager(new org.microemu.util.MemoryRecordStoreManager());
        return launch(common);
    }

    /** Starts the game again on the same phone, with what the last run saved. */
    static Phone restart() throws Exception {
        return launch(common());
    }

    private static Phone launch(Common common) throws Exception {
        // a phone runs the MIDlet once per VM: the layout loader's singleton keeps its first listener
        Field loader = ScreenLoader.class.getDeclaredField("instance");
        loader.setAccessible(true);
        loader.set(null, null);
        Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        start.setAccessible(true);
        MIDletContext context = (MIDletContext) start.invoke(common, GameMIDlet.class, null);
        Phone phone = new Phone();
        phone.midlet = (GameMIDlet) context.getMIDlet();
        Field f = GameMIDlet.class.getDeclaredField("screen");
        f.setAccessible(true);
        phone.screen = (GameScreen) f.get(phone.midlet);
        phone.game = phone.screen.game;
        return phone;
    }

    private static Common common() throws Exception {
        Field f = Common.class.getDeclaredField("instance");
        f.setAccessible(true);
        return (Common) f.get(null);
    }

    /** Presses and releases a key, then lets the game loop run a few frames. */
    Phone press(int key) throws InterruptedException {
        // the loop retries the music every frame, which is slow on a machine without sound
        return press(key, 600, 300);
    }

    /** Holds the key for the given time, then lets the game loop run for the pause after it. */
    Phone press(int key, int holdMillis, int pauseMillis) throws InterruptedException {
        screen.keyPressed(key);
        Thread.sleep(holdMillis);
        screen.keyReleased(key);
        Thread.sleep(pauseMillis);
        return this;
    }

    /** Answers the music prompt with yes and waits on the main menu until it takes keys. */
    boolean toMenu() throws InterruptedException {
        waitState(23);
        press(LEFT_SOFT);
        boolean menu = waitState(4);
        Thread.sleep(1500);
        return menu;
    }

    /** Saves at the stage, then reloads. */
    Phone continueAt(int stage) throws Exception {
        game.returnLevel = stage;
        game.save.saveGame(1);
        return reload();
    }

    /** Starts the phone again on the same store and loads what the game saved there. */
    Phone reload() throws Exception {
        stop();
        Phone phone = restart();
        phone.toMenu();
        phone.press('5');
        phone.waitState(13);
        return phone;
    }

    /** Waits up to ten seconds for the game's state machine to reach the state. */
    boolean waitState(final int state) throws InterruptedException {
        return waitFor(new Condition() {
            public boolean holds() {
                return game.stageNumber == state;
            }
        });
    }

    /** Waits up to ten seconds for the condition. */
    boolean waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.holds(); i++) {
            Thread.sleep(50);
        }
        return condition.holds();
    }

    /** The page shown on the recommended-games screen. */
    int page() throws Exception {
        Field f = GameScreen.class.getDeclaredField("linkPanel");
        f.setAccessible(true);
        return ((LinkOpener) f.get(screen)).pageIndex;
    }

    void stop() {
        screen.stopRequested = true;
    }

    /** Presses the key until the condition holds, at most the given number of times. */
    boolean pressUntil(int key, int times, Condition condition) throws InterruptedException {
        for (int i = 0; i < times && !condition.holds(); i++) {
            press(key);
        }
        return condition.holds();
    }

    /** Walks toward the NPC of the type until the hero stands on it (at most 30 presses). */
    boolean walkOnto(int type) throws InterruptedException {
        for (int i = 0; i < 30 && !(game.onNpc && game.npcId == type); i++) {
            int x = 0;
            for (int k = 0; k < game.npcs.length; k++) {
                if (game.npcs[k] != null && game.npcs[k].vars[0] == type) {
                    x = game.npcs[k].posX;
                }
            }
            int key = game.player.posX < x ? '6' : '4';
            if (Math.abs(game.player.posX - x) > 60) {
                press(key);
            } else {
                press(key, 200, 200);
            }
        }
        return game.onNpc && game.npcId == type;
    }

    /** Presses 5, at most 20 times, until the open talk box has closed. */
    boolean closeTalk() throws InterruptedException {
        return pressUntil('5', 20, new Condition() {
            public boolean holds() {
                return !game.menuLocked;
            }
        });
    }

        interface Condition {
        boolean holds();
    }
}
