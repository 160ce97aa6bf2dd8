/*
 * Opens a gold offer with startPurchase(3), which puts the game on stage 35, and checks what a
 * failed or a paid send grants. The assertions read sound.state as 0 while the offer is shown, 1
 * while a send is pending, 2 after a failure and 3 after a payment.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** SMS offers: the billing stand-in refuses, so nothing is granted; a paid reply grants. */
@RunWith(MidletRunner.class)
public class SmsTest {
    private Phone phone;

    @Before
    public void offerGold() throws Exception {
        phone = Phone.start();
        assertTrue(phone.toMenu());
        phone.game.sound.startPurchase(3);
        assertEquals(35, phone.game.stageNumber);
    }

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void sendFailsAndGrantsNothing() throws Exception {
        int gold = phone.game.goldCoins;
        phone.press(Phone.LEFT_SOFT);
        // Waits up to about 5 seconds for the send to leave state 1.
        for (int i = 0; i < 50 && phone.game.sound.state == 1; i++) {
            Thread.sleep(100);
        }
        assertEquals("failed", 2, phone.game.sound.state);
        assertEquals(gold, phone.game.goldCoins);
        phone.press(Phone.LEFT_SOFT);
        assertEquals("a soft key offers again", 0, phone.game.sound.state);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("the right soft key cancels back", 4, phone.game.stageNumber);
    }

    @Test
    public void paidReplyGrantsGoldOnce() throws Exception {
        int gold = phone.game.goldCoins;
        // Setting state 1 makes this a pending send; after the first payment state is 3, so the
        // second result adds nothing.
        phone.game.sound.state = 1;
        phone.game.sound.onSmsResult(true);
        assertEquals(gold + 40000, phone.game.goldCoins);
        assertEquals(3, phone.game.sound.state);
        phone.game.sound.onSmsResult(true);
        assertEquals("only a pending send is paid", gold + 40000, phone.game.goldCoins);
    }
}
