import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The shop, opened as play opens it when the health potions have run out, and the weapon upgrade. */
@RunWith(MidletRunner.class)
public class EconomyTest {
    private Phone phone;

    @Before
    public void intoTheThirdStage() throws Exception {
        phone = Phone.start();
        assertTrue(phone.toMenu());
        phone = phone.continueAt(2);
        assertEquals(13, phone.game.stageNumber);
    }

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void noPotionOpensTheShopWhereGoldBuysThem() throws Exception {
        GameState game = phone.game;
        game.player.health = 10;
        game.itemCounts[0][1] = 0;
        game.bestScore = 1000;
        phone.press('*');
        assertEquals("the shop menu", 33, game.stageNumber);
        phone.press('5');
        assertEquals("buy", 29, game.stageNumber);
        phone.press('5');
        assertTrue("quantity box", game.isDefeated);
        phone.press('2');
        assertEquals(2, game.quantity);
        phone.press('5');
        assertEquals(2, game.itemCounts[0][1]);
        assertEquals(800, game.bestScore);
        game.bestScore = 50;
        phone.press('5');
        phone.press('5');
        assertEquals("short of gold nothing is bought", 2, game.itemCounts[0][1]);
        assertEquals("\u5bf9\u4e0d\u8d77\uff0c\u94b1\u4e0d\u591f", game.hudLabels[0]);
    }

    @Test
    public void upgradeInvestsExperienceFromTheMenu() throws Exception {
        GameState game = phone.game;
        game.lootCount = 5000;
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(26, game.stageNumber);
        for (int i = 0; i < 3; i++) {
            phone.press('8');
        }
        phone.press('5');
        assertEquals("weapon state", 44, game.stageNumber);
        phone.press('5');
        assertEquals("upgrade", 27, game.stageNumber);
        int statLevel = game.pathDirs[game.messageTimer][3];
        int weaponLevel = game.costs[game.messageTimer];
        phone.press('6');
        assertTrue("6 invests experience", game.lootCount < 5000);
        // the shipped table's costs are 1, so one step reaches the next level
        assertEquals(statLevel + 1, game.pathDirs[game.messageTimer][3]);
        assertEquals(Math.min(10, weaponLevel + 1), game.costs[game.messageTimer]);
    }
}
