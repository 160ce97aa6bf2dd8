import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The main menu's entries, driven by keys through GameScreen into GameState and ForgeMenu. */
@RunWith(MidletRunner.class)
public class MenuTest {
    private Phone phone;

    @Before
    public void toMainMenu() throws Exception {
        phone = Phone.start();
        assertTrue(phone.toMenu());
    }

    @After
    public void stop() {
        phone.stop();
    }

    private void open(int entry) throws Exception {
        while (phone.game.flags[1] != entry) {
            phone.press('6');
        }
        phone.press('5');
    }

    @Test
    public void recommendedPagesTurnAndRightSoftKeyReturns() throws Exception {
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.waitState(45));
        int page = phone.page();
        phone.press('6');
        assertEquals((page + 1) % 3, phone.page());
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.waitState(4));
    }

    @Test
    public void exitShowsOnePageAndRightSoftKeyEndsTheMidlet() throws Exception {
        open(6);
        assertTrue(phone.waitState(45));
        assertTrue(phone.game.exitMode);
        phone.press(Phone.RIGHT_SOFT);
        assertTrue("game loop ended", phone.screen.stopRequested);
    }

    @Test
    public void soundVolumeMovesBySteps() throws Exception {
        open(3);
        assertTrue(phone.waitState(5));
        phone.press('4');
        int volume = phone.screen.getVolume();
        phone.press('6');
        assertEquals(Math.min(100, volume + 20), phone.screen.getVolume());
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.waitState(4));
    }

    @Test
    public void helpOpensAndRightSoftKeyReturns() throws Exception {
        open(4);
        assertTrue(phone.waitState(6));
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.waitState(4));
    }

    @Test
    public void hidingTheCanvasPausesUntilFive() throws Exception {
        phone.screen.hideNotify();
        assertEquals(888, phone.game.stageNumber);
        phone.screen.showNotify();
        phone.press('5');
        assertTrue(phone.waitState(4));
    }
}
