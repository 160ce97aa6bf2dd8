/*
 * Plays the end of the story in the running game. Two story steps are made ready and set off by
 * sleeping at the inn, the final boss's defeat is forced, and the finale's last step is entered
 * directly. The tests then watch the ending text and the return to the main menu. They set fields
 * of GameState, StageScript and the story rows to reach each path. They wait with polling
 * conditions because the game thread moves on its own.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The story's last scene picks the ending; the final stage's end scrolls its text and goes back to the menu. */
@RunWith(MidletRunner.class)
public class EndingTest {
    private Phone phone;

    @Before
    public void toTheMenu() throws Exception {
        phone = Phone.start();
        assertTrue(phone.toMenu());
    }

    @After
    public void stop() {
        phone.stop();
    }

    /** Sets the given step ready, waiting on an NPC, then sleeps at the town's inn, whose yes starts scene 16. */
    private void sleepWithStepReady(int step) throws InterruptedException {
        GameState game = phone.game;
        game.story.currentIndex = step;
        game.story.storyRows[step][1] = 3;
        game.story.storyRows[step][4] = 99;
        // Presses 6 up to 40 times until confirmFirst is set, reaching the inn's edge where 5 asks
        // the sleep question.
        for (int i = 0; i < 40 && !game.confirmFirst; i++) {
            phone.press('6', 100, 100);
        }
        phone.press('5');
        assertEquals("5 at the inn's edge", "\u662f\u5426\u7761\u89c9", game.title);
        // The left soft key answers yes, which starts scene 16.
        phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void lastSceneEndsTheStoryByItsState() throws Exception {
        phone = phone.continueAt(59);
        final GameState game = phone.game;
        phone.closeTalk();
        sleepWithStepReady(20);
        // counters[3] at 17 with counters[0] at 1 is the state step 20 reaches while its letter is
        // shown.
        assertTrue("step 20 shows the letter", phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.stageScript.counters[3] == 17 && game.stageScript.counters[0] == 1;
            }
        }));
        // 0 closes the letter; the scene then returns to stage 13 with menuLocked set.
        phone.press('0');
        assertTrue(phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.stageNumber == 13 && game.menuLocked;
            }
        }));
        // flags[42] tells which ending talk played: 2 for step 20 here, 1 for step 7 below; once
        // done, the step's row reads 4 and currentIndex -1.
        assertEquals("the ending's talk", 2, game.flags[42]);
        assertEquals("the step is done", 4, game.story.storyRows[20][1]);
        assertEquals(-1, game.story.currentIndex);
        phone.closeTalk();

        sleepWithStepReady(7);
        // pressUntil presses 5 up to 30 times until the condition holds, stepping through step 7's
        // talk.
        assertTrue("step 7 ends with the other talk", phone.pressUntil('5', 30, new Phone.Condition() {
            public boolean holds() {
                return game.stageNumber == 13 && game.flags[42] == 1;
            }
        }));
        assertEquals(4, game.story.storyRows[7][1]);
    }

    @Test
    public void theFinalBossFallingMarksTheStepThatWaitsOnIt() throws Exception {
        phone = phone.continueAt(24);
        final GameState game = phone.game;
        phone.closeTalk();
        // the step that the boss's defeat completes (counter 10)
        game.story.pendingReset = true;
        game.story.trackedBossType = 16;
        // the boss (type 17) takes the stage's actor's data, which the shipped stage lacks
        game.attackFrames[19] = game.attackFrames[3];
        game.isAttackFrames[19] = game.isAttackFrames[3];
        game.rwClick[19] = game.rwClick[3];
        Actor boss = game.actors[0];
        boss.actorType = 17;
        // With health 0 the game's own update treats the boss as defeated.
        boss.health = 0;
        assertTrue(phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.story.counters[10] == 1;
            }
        }));
    }

    @Test
    public void finalStageTimesTheFightThenItsEndGoesBackToTheMenu() throws Exception {
        phone = phone.continueAt(24);
        final GameState game = phone.game;
        phone.closeTalk();
        // segmentCounter must grow over half a second of play, which shows the stage clock runs.
        int time = game.segmentCounter;
        Thread.sleep(500);
        assertTrue("the stage's clock runs in play", game.segmentCounter > time);
        // the last step of the finale that the boss's defeat plays (StageScript.updateFinale)
        game.stageScript.stageId = 14;
        game.stageScript.counters[0] = 11;
        game.stageNumber = 3;
        assertTrue("the ending text", phone.waitState(16));
        // Allows up to 60 × 500 ms, thirty seconds, for the text to scroll off before the main
        // menu, stage 4, must be reached.
        for (int i = 0; i < 60 && game.stageNumber != 4; i++) {
            Thread.sleep(500);
        }
        assertEquals("scrolled off, back to the main menu", 4, game.stageNumber);
    }
}
