import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The third stage's NPCs: 5 on one plays its talk, then its service opens; the challenge master's arena. */
@RunWith(MidletRunner.class)
public class NpcTest {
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
    public void talkThenServiceOpens() throws Exception {
        int[][] services = {{0, 33}, {4, 32}, {6, 21}};
        for (int[] service : services) {
            assertTrue("on NPC " + service[0], phone.walkOnto(service[0]));
            phone.press('5');
            assertTrue("the NPC talks", phone.game.menuLocked);
            phone.press('5');
            assertEquals("service of NPC " + service[0], service[1], phone.game.stageNumber);
            final GameState game = phone.game;
            assertTrue("right soft key back to play", phone.pressUntil(Phone.RIGHT_SOFT, 2, new Phone.Condition() {
                public boolean holds() {
                    return game.stageNumber == 13;
                }
            }));
        }
    }

    @Test
    public void challengeCostsItsFeeSurvivingTheTimerWinsAndAKillCountMissedLoses() throws Exception {
        final GameState game = phone.game;
        game.goldCoins = 100;
        toTheChallengeList();
        phone.press('5');
        phone.press('5');
        assertEquals("\u5bf9\u4e0d\u8d77\uff0c\u94b1\u4e0d\u591f", game.hudLabels[0]);
        game.goldCoins = 1000;
        phone.press('5');
        phone.press('5');
        phone.press('5');
        assertTrue(phone.waitState(13));
        assertTrue("in the challenge", game.inChallenge);
        assertEquals(800, game.goldCoins);
        lockTheArena();
        int timer = game.segmentCounter;
        Thread.sleep(1000);
        assertTrue("the timer runs", game.segmentCounter > timer);
        runOutTheTime();
        assertEquals("survival is won when time runs out", 1, game.hud.challengeDone[0]);
        assertFalse(game.inChallenge);

        // a kill challenge still short of its count when time runs out is lost
        toTheChallengeList();
        phone.press('8');
        assertEquals(1, game.flags[1]);
        phone.press('5');
        phone.press('5');
        phone.press('5');
        assertTrue(phone.waitState(13));
        lockTheArena();
        runOutTheTime();
        assertEquals(0, game.hud.challengeDone[1]);
        assertEquals("back with a tenth of the health", game.baseAtk / 10, game.player.health);
    }

    /** Waits, clear of the other NPCs, for the patrolling challenge master to walk into the hero, then talks until its list opens. */
    private void toTheChallengeList() throws InterruptedException {
        final GameState game = phone.game;
        assertTrue("on NPC 6", phone.walkOnto(6));
        // steps off NPC 6 but stops once the master has walked into the hero: the right exit is near
        for (int i = 0; i < 5 && game.onNpc && game.npcId == 6; i++) {
            phone.press('6', 200, 200);
        }
        assertFalse(game.onNpc && game.npcId == 6);
        Phone.Condition onMaster = new Phone.Condition() {
            public boolean holds() {
                return game.onNpc && game.npcId == 7;
            }
        };
        // it bounces across the whole stage; walking after it can take the hero out of the right exit
        for (int i = 0; i < 6 && !onMaster.holds(); i++) {
            phone.waitFor(onMaster);
        }
        assertTrue("the challenge master walks into the hero", onMaster.holds());
        assertTrue("talk, then the challenge list", phone.pressUntil('5', 6, new Phone.Condition() {
            public boolean holds() {
                return game.stageNumber == 19;
            }
        }));
    }

    private void lockTheArena() throws InterruptedException {
        final GameState game = phone.game;
        assertTrue("the arena locks in the middle of the stage", phone.pressUntil('6', 10, new Phone.Condition() {
            public boolean holds() {
                return game.segmentActive;
            }
        }));
    }

    private void runOutTheTime() throws InterruptedException {
        final GameState game = phone.game;
        game.segmentCounter = game.hud.challengeTimeLimit - 10;
        assertTrue("back where it was entered", phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.currentLevel == 2 && game.stageNumber == 13;
            }
        }));
    }
}
