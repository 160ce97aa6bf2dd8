import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A new game's prologue, then play in the first stage, pressed through GameScreen's keys. */
@RunWith(MidletRunner.class)
public class PlayTest {
    private Phone phone;

    @Before
    public void intoTheFirstStage() throws Exception {
        phone = Phone.start();
        assertTrue(phone.toMenu());
        phone.press('5');
        assertTrue("prologue scene", phone.waitState(3));
        final GameState game = phone.game;
        assertTrue("0 skips the intro text", phone.pressUntil('0', 3, new Phone.Condition() {
            public boolean holds() {
                return game.stageScript.counters[0] == 1;
            }
        }));
        // 5 pages the talks; in play the hero walks up to the nearest living soldier and strikes
        for (int i = 0; i < 200 && game.stageNumber != 2; i++) {
            Actor foe = null;
            for (int k = 0; game.stageNumber == 13 && !game.menuLocked && k < game.actors.length; k++) {
                if (foe == null && game.actors[k].actorType != -1 && game.actors[k].health > 0) {
                    foe = game.actors[k];
                }
            }
            strike(foe == null ? game.player.posX : foe.posX);
        }
        assertEquals("the prologue's three soldiers fall, each counted once", 3, game.statValues[0]);
        assertEquals("the scene walks the hero out to the loading screen", 0, game.currentLevel);
        phone.press('0');
        assertTrue("0 goes on into the first stage", phone.waitState(13));
        assertTrue("5 pages the first stage's talk until it closes", phone.closeTalk());
    }

    @After
    public void stop() {
        phone.stop();
    }

    /** Walks toward x until within reach, then presses 5. */
    private void strike(int x) throws InterruptedException {
        if (Math.abs(x - phone.game.player.posX) > 40) {
            phone.press(x > phone.game.player.posX ? '6' : '4', 200, 50);
        } else {
            phone.press('5', 100, 150);
        }
    }

    /** Strikes the enemy until it falls. */
    private void strikeDown(Actor foe) throws InterruptedException {
        for (int i = 0; i < 40 && foe.health > 0; i++) {
            strike(foe.posX);
        }
        assertTrue("5 strikes the enemy down", foe.health <= 0);
    }

    /** Strikes the stage's common enemies (type 0) down, then walks back left. */
    private void clearStage() throws InterruptedException {
        GameState game = phone.game;
        for (int k = 0; k < game.actors.length; k++) {
            if (game.actors[k].actorType == 0 && game.actors[k].health > 0) {
                strikeDown(game.actors[k]);
            }
        }
        // back clear of the exit at the stage's right end
        for (int i = 0; i < 10 && game.player.posX > 96; i++) {
            phone.press('4', 200, 100);
        }
    }

    @Test
    public void aKillGivesExperienceAndTheCoinsItDropsArePickedUp() throws Exception {
        GameState game = phone.game;
        int experience = game.expPoints;
        int gold = game.goldCoins;
        for (int k = 0; k < game.actors.length && game.goldCoins == gold; k++) {
            if (game.actors[k].actorType == 0 && game.actors[k].health > 0) {
                strikeDown(game.actors[k]);
                assertTrue("the kill gives experience", game.expPoints > experience);
                // walks over the coins (item 38) that the kill dropped
                for (int i = 0; i < 20 && game.goldCoins == gold; i++) {
                    int x = -1;
                    for (int[] drop : game.dropSlots) {
                        if (drop != null && drop[0] == 38) {
                            x = drop[1];
                        }
                    }
                    if (x < 0) {
                        break;
                    }
                    phone.press(x > game.player.posX ? '6' : '4', 100, 100);
                }
            }
        }
        int gained = game.goldCoins - gold;
        assertTrue("a first-stage kill drops coins that pay the enemy's level", gained > 0 && gained % 15 == 0);
    }

    @Test
    public void aDroppedForgeMaterialIsCountedAndAnnouncedWhenPickedUp() throws Exception {
        clearStage();
        final GameState game = phone.game;
        // the kill's drop roll (a common enemy at level 15), ahead of the hero, until it gives a
        // material that no shop sells
        int slot = -1;
        for (int i = 0; i < 300 && slot < 0; i++) {
            boolean[] taken = new boolean[game.dropSlots.length];
            for (int k = 0; k < taken.length; k++) {
                taken[k] = game.dropSlots[k] != null;
            }
            game.spawnDrops(game.player.posX + 80, game.player.posY, 0, 15);
            for (int k = 0; k < taken.length; k++) {
                if (!taken[k] && game.dropSlots[k] != null) {
                    int id = game.dropSlots[k][0];
                    if (slot < 0 && (id >= 18 && id <= 21 || id >= 25 && id <= 28)) {
                        slot = k;
                    } else {
                        game.dropSlots[k][6] = 1; // gone three ticks later, untaken
                    }
                }
            }
            Thread.sleep(200);
        }
        assertTrue("an ordinary kill's drops include forge materials", slot >= 0);
        final int id = game.dropSlots[slot][0];
        final int count = game.itemCounts[id][1];
        assertTrue("walking over it picks it up", phone.pressUntil('6', 20, new Phone.Condition() {
            public boolean holds() {
                return game.itemCounts[id][1] == count + 1;
            }
        }));
        assertTrue("its name is announced", java.util.Arrays.asList(game.messageTexts).contains("\u83b7\u5f97" + game.hud.itemNames[id]));
    }

    @Test
    public void movesJumpsAndUsesTheSkill() throws Exception {
        clearStage();
        Actor player = phone.game.player;
        int x = player.posX;
        int y = player.posY;
        phone.press('6');
        assertTrue("6 walks right", player.posX > x);
        x = player.posX;
        phone.press('4');
        assertTrue("4 walks left", player.posX < x);
        phone.screen.keyPressed('2');
        Thread.sleep(250);
        assertTrue("2 jumps", player.posY < y);
        phone.screen.keyReleased('2');
        Thread.sleep(2000);
        assertEquals("lands again", y, player.posY);
        int energy = phone.game.mana;
        phone.press('9');
        assertTrue("9 spends energy on the skill", phone.game.mana < energy);
        Thread.sleep(1000);
        int spent = phone.game.mana;
        phone.press('8', 1500, 300);
        assertTrue("8 held charges energy back", phone.game.mana > spent);
        assertEquals("releasing 8 ends the charge", 0, player.state);
        phone.press('2', 150, 0);
        phone.press('2', 100, 0);
        assertTrue("the double jump", phone.game.doubleJumped);
        phone.screen.keyPressed('8');
        boolean pound = phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return player.state >= 24;
            }
        });
        phone.screen.keyReleased('8');
        assertTrue("8 in a double jump pounds the ground", pound);
        Thread.sleep(1500);
        final GameState game = phone.game;
        game.itemCounts[1][1] = 1;
        int low = game.mana;
        phone.screen.keyPressed('#');
        assertTrue("# drinks an energy potion", phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.flags[21] > 0;
            }
        }));
        phone.screen.paint(javax.microedition.lcdui.Image.createImage(320, 240).getGraphics()); // its glow draws here too
        phone.screen.keyReleased('#');
        assertEquals(0, game.itemCounts[1][1]);
        assertTrue(game.mana >= Math.min(game.manaMax, low + game.manaMax / 2));
    }

    @Test
    public void aThiefsBlowTakesGoldOrAPotion() throws Exception {
        phone = phone.continueAt(1);
        phone.closeTalk();
        final GameState game = phone.game;
        game.goldCoins = 1000;
        game.itemCounts[0][1] = 5;
        Phone.Condition stolen = new Phone.Condition() {
            public boolean holds() {
                return game.goldCoins < 1000 || game.itemCounts[0][1] < 5;
            }
        };
        for (int i = 0; i < 3 && !stolen.holds(); i++) {
            phone.waitFor(stolen);
        }
        assertTrue("the thief dashes in and steals", stolen.holds());
    }

    @Test
    public void exitLeadsToTheTeachingStageAndZeroReturnsToTheNextScene() throws Exception {
        final GameState game = phone.game;
        assertTrue("the first exit detours to a teaching stage", phone.pressUntil('6', 20, new Phone.Condition() {
            public boolean holds() {
                return game.currentLevel >= 60 && game.stageNumber == 3;
            }
        }));
        for (int i = 0; i < 8; i++) {
            phone.press('5', 100, 150); // weak blows (damage 2-9) on the teaching stage's dummy
        }
        phone.press('0');
        for (int i = 0; i < 100 && (game.currentLevel != 1 || game.stageNumber != 13); i++) {
            Thread.sleep(100);
        }
        assertEquals("0 leaves for the scene behind the exit", 1, game.currentLevel);
        assertEquals(64, game.player.posX);
    }

    @Test
    public void fiveOnTheMarkedNpcStartsAStoryStepThenCompletesItAndTheNextStageOpens() throws Exception {
        phone = phone.continueAt(2);
        phone.closeTalk();
        final GameState game = phone.game;
        assertTrue("the third stage's NPC 0 offers the first step", phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.npcs[0].mode == 1;
            }
        }));
        assertEquals(0, game.hud.levelUnlocked[3]);
        int gained = 0;
        for (int talk = 0; talk < 4; talk++) {
            assertTrue(phone.walkOnto(0));
            int experience = game.expPoints;
            phone.press('5');
            assertEquals("a step's start talk, then its end talk", talk % 2 == 0 ? 2 : 1, game.menuIndex);
            assertTrue(phone.closeTalk());
            gained = game.expPoints - experience;
        }
        assertEquals("steps 0 and 1 done", 4, game.story.storyRows[1][1]);
        assertEquals("step 1 pays 400", 400, gained);
        assertEquals("the stages behind them open", 1, game.hud.levelUnlocked[3] & game.hud.levelUnlocked[4]);
        assertEquals("completing autosaves", 4, phone.reload().game.story.storyRows[1][1]);
    }

    @Test
    public void fiveInATravelZoneAsksToGoAndYesTravels() throws Exception {
        phone = phone.continueAt(2);
        phone.closeTalk();
        travel('6', 59);
        assertEquals("the town's zone leads back", 2, travel('4', 2).currentLevel);
    }

    /** Walks with the key until a travel zone is reached, presses 5 and answers yes. */
    private GameState travel(int key, final int target) throws InterruptedException {
        final GameState game = phone.game;
        for (int i = 0; i < 40 && !game.bossAlert; i++) {
            phone.press(key, 50, 100);
        }
        phone.press('5');
        assertTrue("5 in the zone asks \u662f\u5426\u524d\u5f80", game.confirmOpen);
        phone.press(Phone.LEFT_SOFT);
        assertTrue("yes travels to the zone's target", phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.currentLevel == target && game.stageNumber == 13;
            }
        }));
        phone.closeTalk();
        return game;
    }

    @Test
    public void mapAndMenuWaitForTheThirdStage() throws Exception {
        phone.press('0');
        assertEquals("no map in the first stage", 13, phone.game.stageNumber);
        assertEquals("\u672a\u5f00\u542f", phone.game.hudLabels[0]);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(13, phone.game.stageNumber);
        assertEquals("\u529f\u80fd\u672a\u5f00\u542f\uff01", phone.game.hudLabels[0]);
        phone.press(Phone.LEFT_SOFT);
        assertEquals("left soft key pauses", 14, phone.game.stageNumber);
    }

    @Test
    public void deathOffersTheRevivePotionElseRestartsTheFirstStagesOrEndsTheGameOrOffersThePaidRevive() throws Exception {
        clearStage();
        final GameState game = phone.game;
        game.itemCounts[2][1] = 1;
        game.player.health = 0;
        assertTrue("asks to use the revive potion", phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.confirmOpen;
            }
        }));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(0, game.itemCounts[2][1]);
        assertEquals(game.baseAtk, game.player.health);
        game.player.health = 0;
        assertTrue("without a potion the first stage starts again", phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.stageNumber == 13 && game.player.health == game.baseAtk;
            }
        }));
        assertEquals(0, game.currentLevel);
        phone = phone.continueAt(2);
        phone.game.itemCounts[2][1] = 0;
        phone.game.player.health = 0;
        assertTrue("from the third stage on, defeat ends the game", phone.waitState(4));
        phone = phone.continueAt(2);
        phone.game.sound.purchased[0] = 1; // the full game bought, set here among the tests
        phone.game.player.health = 0;
        assertTrue("after the unlock the paid revive is offered instead", phone.waitState(35));
        assertEquals(4, phone.game.sound.smsType);
    }

    @Test
    public void storyStepTwoGivesASecondWeaponThatSevenSwitchesToFromTheThirdStage() throws Exception {
        phone = phone.continueAt(2);
        phone.closeTalk();
        final GameState game = phone.game;
        for (int talk = 0; talk < 6; talk++) {
            assertTrue(phone.walkOnto(0));
            phone.press('5');
            phone.closeTalk();
            phone.pressUntil(Phone.RIGHT_SOFT, 3, new Phone.Condition() {
                public boolean holds() {
                    return game.stageNumber == 13;
                }
            });
        }
        assertEquals("step 2 done", 4, game.story.storyRows[2][1]);
        assertTrue(phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return "\u83b7\u5f97\u65b0\u6b66\u5668".equals(game.hudLabels[0]);
            }
        }));
        phone.press('0');
        assertTrue("7 takes the new weapon", phone.pressUntil('7', 2, new Phone.Condition() {
            public boolean holds() {
                return game.activeWeapon == 1;
            }
        }));
        phone.press('7');
        assertEquals("and the first again", 0, game.activeWeapon);
        phone = phone.reload();
        assertEquals("the save keeps it", 1, phone.game.maxWeaponUnlocked);
        phone = phone.continueAt(0);
        int weapon = phone.game.activeWeapon;
        phone.press('7');
        assertEquals("not in the first stages", weapon, phone.game.activeWeapon);
    }

    @Test
    public void pastTheTrialExitsOfferTheFullGame() throws Exception {
        phone = phone.continueAt(2);
        final GameState game = phone.game;
        game.story.storyRows[3][1] = 4;
        assertTrue(phone.pressUntil('6', 30, new Phone.Condition() {
            public boolean holds() {
                return game.stageNumber == 35;
            }
        }));
        assertEquals(0, game.sound.smsType);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("declining stays in the stage", 2, game.currentLevel);
        assertTrue(phone.waitState(13));
    }

    @Test
    public void aPlatformThatSpeedsUpCarriesTheHeroStandingOnIt() throws Exception {
        GameState game = phone.game;
        MovingPlatform platform = new MovingPlatform(game);
        // hidden, play stands still while the test steps the platform under the hero
        phone.screen.hideNotify();
        platform.actorType = 4;
        platform.state = 1;
        platform.direction = 0;
        platform.travelSteps = 4;
        platform.anchorPos = platform.posY = platform.hitTop = game.player.posY;
        platform.hitLeft = -1000;
        platform.hitRight = 1000;
        platform.stepVertical();
        assertEquals("up", platform.posY, game.player.posY);
        platform.direction = 3;
        platform.anchorPos = platform.posX;
        platform.hitTop = game.player.posY;
        int x = game.player.posX;
        platform.stepHorizontal();
        assertEquals("right, by 3 and the speed the rise built up", x + 3 + 3, game.player.posX);
        phone.screen.showNotify();
    }

    @Test
    public void aDivingEnemyComesDownOverTheHeroNearTheStagesRightEnd() throws Exception {
        GameState game = phone.game;
        final Actor foe = game.actors[0];
        game.player.posX = 240;
        game.player.facingDir = 1;
        // hovering above the stage, one count short of its dive
        foe.vars[4] = 10;
        foe.posY = -10;
        foe.state = 8;
        foe.stance = 5;
        assertTrue("the hovering enemy dives", phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return foe.stance == 6;
            }
        }));
        Thread.sleep(20);
        assertEquals("over the hero, inside the stage's width", 240, foe.posX);
    }

    @Test
    public void hidingInPlayPausesAndFiveResumesToThePauseMenu() throws Exception {
        phone.screen.hideNotify();
        assertEquals(888, phone.game.stageNumber);
        phone.screen.showNotify();
        phone.press('5');
        assertEquals("back to the pause menu that hiding opened", 14, phone.game.stageNumber);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(13, phone.game.stageNumber);
    }
}
