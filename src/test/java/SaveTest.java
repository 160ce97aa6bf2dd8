/*
 * Saves a known game to the record store and checks, through key presses and the GameState fields
 * they change, that the saved values come back. The setup sets gold, experience, one item count
 * and a return level on the running game, writes them with saveGame(1), then stops and restarts,
 * so each test begins from a fresh boot that has only the record store to read. The tests then
 * load the save, finish a trial step, use the town's save point and statue, or wipe the save with
 * start. Phone.reload is used to check what was actually written.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The record store "jian": what the game saves is read back by "load", and "start" wipes it; the town's save point and statue. */
@RunWith(MidletRunner.class)
public class SaveTest {
    private Phone phone;

    @Before
    public void saveAndRestart() throws Exception {
        // The values have to be set before saveGame(1), because that call is what writes them;
        // stopping before the restart means the menu that opens next finds the stored save and not
        // the old in-memory game.
        phone = Phone.start();
        assertTrue(phone.toMenu());
        phone.game.goldCoins = 4321;
        phone.game.expPoints = 777;
        phone.game.itemCounts[0][1] = 5;
        phone.game.returnLevel = 2;
        phone.game.save.saveGame(1);
        phone.stop();
        phone = Phone.restart();
        assertTrue(phone.toMenu());
    }

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void loadResumesAtTheSavedStageWithGoldAndItems() throws Exception {
        // With a save on record the menu cursor, flags[1], starts at 1;
        // startAsksBeforeWipingTheSave presses '4' to move it to 0.
        assertEquals("the cursor starts on load", 1, phone.game.flags[1]);
        phone.press('5');
        // Polls at most 100 times, 100 ms apart, so about 10 seconds; the assertion after the loop
        // reports a timeout.
        for (int i = 0; i < 100 && phone.game.stageNumber != 13; i++) {
            Thread.sleep(100);
        }
        assertEquals(13, phone.game.stageNumber);
        // Level 2 is the returnLevel the setup saved.
        assertEquals(2, phone.game.currentLevel);
        assertEquals(4321, phone.game.goldCoins);
        assertEquals(777, phone.game.expPoints);
        assertEquals(5, phone.game.itemCounts[0][1]);
    }

    @Test
    public void theTrialsLastStepSavesTheGameAtTheStageWhereTheTrialEnds() throws Exception {
        // As savePointInTownSavesOnConfirm shows with 59, continueAt(n) gives a phone whose
        // currentLevel is n.
        phone = phone.continueAt(2);
        phone.closeTalk();
        GameState game = phone.game;
        // Steps 0 to 2 are set to 4, the value the assertion below treats as done, and step 3 is
        // set to 1 as the next one, so the two talks that follow finish step 3.
        for (int step = 0; step < 3; step++) {
            game.story.storyRows[step][1] = 4;
        }
        game.story.nextIndex = 3;
        game.story.storyRows[3][1] = 1;
        for (int talk = 0; talk < 2; talk++) {
            assertTrue(phone.walkOnto(0));
            phone.press('5');
            phone.closeTalk();
        }
        assertEquals("step 3 done", 4, game.story.storyRows[3][1]);
        // currentLevel counts from 0, so 10 is the eleventh stage.
        assertEquals("Continue resumes at the eleventh stage", 10, phone.reload().game.currentLevel);
    }

    @Test
    public void savePointInTownSavesOnConfirm() throws Exception {
        phone = phone.continueAt(59);
        assertEquals(59, phone.game.currentLevel);
        phone.game.goldCoins = 99;
        int health = phone.game.player.health;
        // Each press moves toward x = 200, with '6' when left of it and '4' otherwise, for at most
        // 30 presses.
        for (int i = 0; i < 30 && phone.game.checkpoint != 2; i++) {
            phone.press(phone.game.player.posX < 200 ? '6' : '4');
        }
        assertEquals("on the save point", 2, phone.game.checkpoint);
        Thread.sleep(3000);
        assertEquals("nothing attacks in the town", health, phone.game.player.health);
        // The first '5' only opens the confirm; the second one saves.
        phone.press('5');
        assertTrue("asks to save", phone.game.saveConfirm);
        phone.press('5');
        assertEquals("\u5df2\u5b58\u6863", phone.game.hudLabels[0]);
        phone = phone.reload();
        // 99 and not the 4321 from the setup, so the save point wrote over the earlier save.
        assertEquals(99, phone.game.goldCoins);
    }

    @Test
    public void statueTeleportsForAHundredGold() throws Exception {
        phone = phone.continueAt(59);
        for (int i = 0; i < 30 && phone.game.checkpoint != 1; i++) {
            phone.press(phone.game.player.posX < 64 ? '6' : '4');
        }
        assertEquals("on the statue", 1, phone.game.checkpoint);
        phone.press('5');
        assertEquals(18, phone.game.stageNumber);
        // Opening the first destination and giving 150 gold means the 100-gold fare leaves 50.
        phone.game.hud.teleportOpen[0] = 1;
        phone.game.goldCoins = 150;
        phone.press('5');
        assertTrue("asks to pay", phone.game.confirmOpen);
        phone.press('5');
        assertEquals(3, phone.game.currentLevel);
        assertEquals(50, phone.game.goldCoins);
    }

    @Test
    public void startAsksBeforeWipingTheSave() throws Exception {
        phone.press('4');
        assertEquals(0, phone.game.flags[1]);
        phone.press('5');
        assertTrue("asks first", phone.game.confirmOpen);
        assertEquals(4, phone.game.stageNumber);
        final GameState game = phone.game;
        // Waits for flags[45] to reach 3 before painting, so the frame already shows the box.
        assertTrue(phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.flags[45] == 3;
            }
        }));
        javax.microedition.lcdui.Image frame = javax.microedition.lcdui.Image.createImage(320, 240);
        phone.screen.paint(frame.getGraphics());
        int[] pixel = new int[1];
        // getRGB returns ARGB, so the alpha byte is masked off before the comparison.
        frame.getRGB(pixel, 0, 1, 100, 100, 1, 1);
        assertEquals("the menu paints the confirm box", 16766647, pixel[0] & 0xffffff);
        phone.press('5');
        assertEquals(67, phone.game.currentLevel);
        assertTrue(phone.game.goldCoins != 4321);
    }
}
