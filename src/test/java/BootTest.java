/*
 * Boots the game on an emulated phone and checks the first screens it reaches. State 23 is the
 * music prompt, and either soft key leads on to the main menu, state 4. The second test then moves
 * the menu cursor and starts a new game.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Boot and main menu, driven through GameMIDlet → GameScreen → GameState. */
@RunWith(MidletRunner.class)
public class BootTest {
    private Phone phone;

    @After
    public void stop() {
        // Guarded because a test that fails inside Phone.start leaves phone null.
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void bootAsksForMusicThenLoadsIntoTheMainMenu() throws Exception {
        phone = Phone.start();
        assertTrue("music prompt", phone.waitState(23));
        phone.press(Phone.LEFT_SOFT);
        assertTrue("main menu", phone.waitState(4));
    }

    @Test
    public void menuSkipsLoadWithoutASaveAndStartsThePrologue() throws Exception {
        phone = Phone.start();
        phone.waitState(23);
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.waitState(4));
        // the menu takes keys a moment after it opens (as in Phone.toMenu)
        Thread.sleep(1500);
        assertEquals(0, phone.game.flags[1]);
        // With no save, 6 moves the cursor from entry 0 straight to 2, past the load entry at 1; 4
        // below jumps back over it to 0 in the same way.
        phone.press('6');
        assertEquals("load is skipped without a save", 2, phone.game.flags[1]);
        phone.press('4');
        assertEquals(0, phone.game.flags[1]);
        Thread.sleep(1500);
        // 5 on entry 0 starts a new game, and currentLevel is expected to read 67 at once, before
        // the stage has loaded.
        phone.press('5');
        assertEquals(67, phone.game.currentLevel);
        // Polls for up to 100 × 100 ms, about ten seconds, because loading runs on the game
        // thread; either stage number counts as the prologue.
        for (int i = 0; i < 100 && phone.game.stageNumber != 3 && phone.game.stageNumber != 13; i++) {
            Thread.sleep(100);
        }
        assertTrue("prologue stage", phone.game.stageNumber == 3 || phone.game.stageNumber == 13);
        System.out.println("STATE " + phone.game.stageNumber + " " + phone.game.currentLevel);
    }
}
