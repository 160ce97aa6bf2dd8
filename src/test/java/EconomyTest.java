/*
 * Drives the shop, weapon and return-to-town screens with key presses and checks the game state
 * they change. Each test starts from the main menu and continues at 2 into stage 13. It then sets
 * fields such as gold, item counts and experience directly, so each outcome depends only on the
 * values set. Stage numbers name the screens: 33 shop menu, 29 buy, 31 sell, 26 in-game menu, 44
 * weapon state, 27 upgrade, 9 sockets, 10 gem list, 38 forge and 37 recipe.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The shops, opened as play opens them when the health potions have run out; the weapon screens; return to town. */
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

    /** With no health potion left, * opens the shop; 5 picks 购买. */
    private GameState toTheBuyList() throws InterruptedException {
        // Column 1 of itemCounts holds how many of each item are owned; 1000 gold gives a round
        // base for the price checks that follow.
        GameState game = phone.game;
        game.player.health = 10;
        game.itemCounts[0][1] = 0;
        game.goldCoins = 1000;
        phone.press('*');
        assertEquals("the shop menu", 33, game.stageNumber);
        phone.press('5');
        assertEquals("buy", 29, game.stageNumber);
        return game;
    }

    @Test
    public void noPotionOpensTheShopWhereGoldBuysThem() throws Exception {
        GameState game = toTheBuyList();
        // Two potions take 1000 - 800 = 200 gold, so 100 each; with 50 gold the next purchase
        // costs at least 100 whatever the quantity, so the count stays at 2 and the refusal text
        // is shown.
        phone.press('5');
        assertTrue("quantity box", game.confirmOpen);
        phone.press('2');
        assertEquals(2, game.quantity);
        phone.press('5');
        assertEquals(2, game.itemCounts[0][1]);
        assertEquals(800, game.goldCoins);
        game.goldCoins = 50;
        phone.press('5');
        phone.press('5');
        assertEquals("short of gold nothing is bought", 2, game.itemCounts[0][1]);
        assertEquals("\u5bf9\u4e0d\u8d77\uff0c\u94b1\u4e0d\u591f", game.hudLabels[0]);
    }

    @Test
    public void aMaxHealthBoostBoughtAtTheCapIsFree() throws Exception {
        GameState game = toTheBuyList();
        // Four presses of 8 move the buy cursor down to the fifth entry, the max-health boost the
        // test name refers to.
        for (int i = 0; i < 4; i++) {
            phone.press('8');
        }
        // Setting baseAtk equal to maxScore puts the stat at its cap, so the purchase must change
        // neither it nor the gold.
        game.baseAtk = game.maxScore;
        phone.press('5');
        phone.press('5');
        assertEquals("\u751f\u547d\u5df2\u8fbe\u4e0a\u9650", game.hudLabels[0]);
        assertEquals(game.maxScore, game.baseAtk);
        assertEquals("the gold comes back", 1000, game.goldCoins);
    }

    @Test
    public void upgradeInvestsExperienceFromTheMenu() throws Exception {
        GameState game = phone.game;
        game.expPoints = 5000;
        weaponButton(0);
        assertEquals("upgrade", 27, game.stageNumber);
        // Both levels are read before investing so that the step up can be compared; the weapon
        // level stops at 10, hence Math.min.
        int statLevel = game.equipGrades[game.activeWeapon][3];
        int weaponLevel = game.weaponLevels[game.activeWeapon];
        phone.press('6');
        assertTrue("6 invests experience", game.expPoints < 5000);
        // the shipped table's costs are 1, so one step reaches the next level
        assertEquals(statLevel + 1, game.equipGrades[game.activeWeapon][3]);
        assertEquals(Math.min(10, weaponLevel + 1), game.weaponLevels[game.activeWeapon]);
    }

    @Test
    public void sellingPaysAFifthExceptForItemsWithoutPrice() throws Exception {
        GameState game = phone.game;
        // Every count is cleared so that the sell list holds only the two items set next: item 1
        // with three owned, and item 32, which has no price.
        for (int i = 0; i < game.itemCounts.length; i++) {
            game.itemCounts[i][1] = 0;
        }
        game.itemCounts[1][1] = 3;
        game.itemCounts[32][1] = 1;
        game.goldCoins = 0;
        game.player.health = 10;
        phone.press('*');
        phone.press('8');
        phone.press('5');
        assertEquals("sell", 31, game.stageNumber);
        // Two sold at 300 each pay 600 / 5 = 120 gold, leaving one of the three.
        phone.press('5');
        phone.press('2');
        phone.press('5');
        assertEquals(1, game.itemCounts[1][1]);
        assertEquals("two energy potions at 300 pay 120", 120, game.goldCoins);
        // 8 moves to item 32; 5 on it shows the cannot-sell text and leaves its count at 1.
        phone.press('8');
        phone.press('5');
        assertEquals("\u6b64\u9053\u5177\u4e0d\u80fd\u5356", game.hudLabels[0]);
        assertEquals(1, game.itemCounts[32][1]);
    }

    @Test
    public void sellingOutTheLastOfSixRowsKeepsTheCursorInTheFourRowWindow() throws Exception {
        GameState game = phone.game;
        // Items 1 to 6 are owned once each, so the sell list has six rows and its four-row window
        // must scroll.
        for (int i = 0; i < game.itemCounts.length; i++) {
            game.itemCounts[i][1] = i >= 1 && i <= 6 ? 1 : 0;
        }
        game.player.health = 10;
        phone.press('*');
        phone.press('8');
        phone.press('5');
        assertEquals("sell", 31, game.stageNumber);
        // Five presses move the cursor from row 0 to row 5, the last; selling its only item
        // removes that row, so the cursor must move up to 4.
        for (int i = 0; i < 5; i++) {
            phone.press('8');
        }
        phone.press('5');
        phone.press('5');
        assertEquals(0, game.itemCounts[6][1]);
        // scrollOffset is private to ForgeMenu and game.hud holds that menu, so reflection reads
        // the first row the window shows.
        java.lang.reflect.Field window = ForgeMenu.class.getDeclaredField("scrollOffset");
        window.setAccessible(true);
        int top = window.getInt(game.hud);
        assertEquals("the cursor moves up to the new last row", 4, game.flags[1]);
        assertTrue("and the window shows it", top <= 4 && 4 <= top + 3);
    }

    @Test
    public void forgeNeedsLevelTenAndTheRecipeThenRaisesTheGrade() throws Exception {
        GameState game = phone.game;
        // The assertions below show 15 and 10 used up and 9 cut to 1, so the recipe takes 15, 10
        // and 8 of these items.
        game.itemCounts[18][1] = 15;
        game.itemCounts[21][1] = 10;
        game.itemCounts[22][1] = 9;
        // Level 9 is one short of the required 10, so the first try is refused; the level is
        // raised before trying again.
        game.weaponLevels[0] = 9;
        weaponButton(2);
        assertEquals("forge", 38, game.stageNumber);
        phone.press('5');
        assertEquals("recipe", 37, game.stageNumber);
        phone.press('5');
        assertEquals("\u6750\u6599\u4e0d\u8db3", game.hudLabels[0]);
        game.weaponLevels[0] = 10;
        phone.press('5');
        phone.press('5');
        assertTrue("asks to forge", game.confirmOpen);
        // Forging sets the tier to 2, starts the weapon level again at 1, uses up the materials
        // and gives the weapon four sockets in socketSkills[0][0].
        phone.press('5');
        assertEquals(2, game.weaponTiers[0]);
        assertEquals(1, game.weaponLevels[0]);
        assertEquals(0, game.itemCounts[18][1]);
        assertEquals(0, game.itemCounts[21][1]);
        assertEquals(1, game.itemCounts[22][1]);
        assertEquals("four sockets at grade 2", 4, game.socketSkills[0][0]);
    }

    @Test
    public void gemsSocketForExperienceAndComeBackOut() throws Exception {
        GameState game = phone.game;
        // Gems are items 6 to 17; with none owned, the first 5 on the socket screen is refused.
        for (int i = 6; i < 18; i++) {
            game.itemCounts[i][1] = 0;
        }
        game.expPoints = 5000;
        weaponButton(1);
        assertEquals("sockets", 9, game.stageNumber);
        phone.press('5');
        assertEquals("\u6ca1\u6709\u5b9d\u77f3", game.hudLabels[0]);
        // With one of item 6 owned, the socket screen now opens the gem list, stage 10.
        game.itemCounts[6][1] = 1;
        phone.press('5');
        phone.press('5');
        assertEquals("gem list", 10, game.stageNumber);
        phone.press('5');
        phone.press('5');
        assertEquals(9, game.stageNumber);
        assertEquals(0, game.itemCounts[6][1]);
        // socketItems keeps the id of the item placed in the first socket, and the gem leaves the
        // inventory.
        assertEquals(6, game.socketItems[game.activeWeapon][0]);
        assertTrue("socketing costs experience", game.expPoints < 5000);
        // 0 then 5 takes the gems out: the item comes back to the inventory and the socket's entry
        // in socketSkills reads -1.
        phone.press('0');
        phone.press('5');
        assertEquals("0 takes the gems out", 1, game.itemCounts[6][1]);
        assertEquals(-1, game.socketSkills[game.activeWeapon][1]);
    }

    @Test
    public void returnToTownCostsAHundredGoldAndStopsAtTheTrialWall() throws Exception {
        GameState game = phone.game;
        // Return to town costs 100 gold: 50 is refused, while 150 goes through and leaves 50.
        game.goldCoins = 50;
        menuButton(4);
        phone.press('5');
        assertEquals("\u5bf9\u4e0d\u8d77\uff0c\u94b1\u4e0d\u591f", game.hudLabels[0]);
        game.goldCoins = 150;
        phone.press('5');
        phone.press('5');
        phone.press('5');
        // After the move the game must reach stage 13 again, now on level 59.
        assertTrue("back in town", phone.waitState(13));
        assertEquals(59, game.currentLevel);
        assertEquals(50, game.goldCoins);
        phone = phone.continueAt(2);
        game = phone.game;
        // Marking story step 3 as 4 passes the trial wall, so menu button 4 then opens stage 35,
        // the full-game offer, with smsType 0 and the level still 2.
        game.story.storyRows[3][1] = 4;
        menuButton(4);
        assertEquals("past the trial the full game is offered", 35, game.stageNumber);
        assertEquals(0, game.sound.smsType);
        assertEquals(2, game.currentLevel);
    }

    @Test
    public void achievementsGrantTheirRewardsAndReturnOnContinue() throws Exception {
        GameState game = phone.game;
        // statValues[4] at 49 is one potion short of 50; * drinks the one owned, crossing the
        // mark, which grants a revive potion (item 2) and sets flagBytes[6].
        game.player.health = 10;
        game.itemCounts[0][1] = 1;
        game.statValues[4] = 49;
        int revives = game.itemCounts[2][1];
        phone.press('*');
        assertEquals("the fiftieth potion earns a revive potion", revives + 1, game.itemCounts[2][1]);
        assertEquals(1, game.flagBytes[6]);
        phone.press('0');
        assertFalse("0 closes the achievement notice", game.blockingMessage);
        // statValues[3] at 99900 is 100 short of 100000, so one purchase of 100 gold reaches it
        // and priceDivisor becomes 2, halving later prices.
        game.statValues[3] = 99900;
        game.goldCoins = 1000;
        game.player.health = 10;
        phone.press('*');
        phone.press('5');
        phone.press('5');
        phone.press('5');
        assertEquals(900, game.goldCoins);
        assertEquals("spending 100000 halves prices", 2, game.priceDivisor);
        // Continuing loads the game again, and priceDivisor and flagBytes[6] must come back with
        // it.
        phone = phone.continueAt(2);
        assertEquals(2, phone.game.priceDivisor);
        assertEquals(1, phone.game.flagBytes[6]);
    }

    // in each test above, the first 5 after a tip closes it

    /** Opens the in-game menu and presses its button at the index (状态 背包 成就 武器 回城 商城). */
    private void menuButton(int index) throws InterruptedException {
        // The right soft key opens the in-game menu, stage 26; each 8 moves one button down and 5
        // presses it.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(26, phone.game.stageNumber);
        for (int i = 0; i < index; i++) {
            phone.press('8');
        }
        phone.press('5');
    }

    /** Opens the menu's weapon screen and presses its button at the index (升级 镶嵌 锻造 宝石 材料). */
    private void weaponButton(int index) throws InterruptedException {
        menuButton(3);
        assertEquals("weapon state", 44, phone.game.stageNumber);
        for (int i = 0; i < index; i++) {
            phone.press('8');
        }
        phone.press('5');
    }
}
