/**
 * Drives a story as a chain of steps, each a row of storyRows whose column 1 holds a status that
 * moves from 0 toward 4. Every update mirrors five item counts into counters, scans rows from
 * startIndex to nextIndex to advance statuses and set matching NPC modes. Once the current row
 * reaches status 3 with column 4 at -1, it calls completeStep, sets the next row's status from
 * column 5, may call startStep, and saves. completeStep and applyRewards grant item pairs from
 * jlRows and jl1Rows to game.itemCounts, capped at 99, posting messages to a three-slot ring.
 */
public final class StoryController {
    short[][] eventRows;
    /**
     * When currentLevel + 1 equals any of these after a step completes, returnLevel is set to
     * currentLevel.
     */
    short[] thresholds = new short[] {58, 9, 19, 22, 28, 31, 36, 40, 50};
    short[][] storyRows;
    private short[][] jlRows;
    private short[][] jl1Rows;
    /**
     * Replaced in the constructor; the status 2 check reads it as ifRows[counter][threshold].
     */
    private short[][] ifRows = new short[][] {new short[]{}, new short[]{}, new short[]{}};
    /**
     * Slots 0 to 4 mirror item counts 32 to 36 on each update; slots 5 and up are cleared by
     * completeStep when pendingReset is set.
     */
    int[] counters = new int[12];
    boolean pendingReset = false;
    int trackedBossType;
    int currentIndex = 0;
    int nextIndex = 0;
    int startIndex = 0;
    int pendingNotice = 0;
    GameState game;

    public StoryController(GameState gameState) {
        game = gameState;
        // All four tables use the wrapped layout that readShortArray2 expects, with one inner
        // group per row.
        storyRows = new ShortArrayReader(getClass().getResourceAsStream("/thing.txt")).readShortArray2(0);
        jlRows = new ShortArrayReader(getClass().getResourceAsStream("/thingjl.txt")).readShortArray2(0);
        jl1Rows = new ShortArrayReader(getClass().getResourceAsStream("/thingjl1.txt")).readShortArray2(0);
        ifRows = new ShortArrayReader(getClass().getResourceAsStream("/thingif.txt")).readShortArray2(0);
    }

    public final void applyRewards() {
        // A counter condition (column 6 is 0) on counter 5 or higher in the next row marks
        // counters 5 and up for clearing when the step completes, and records column 7 plus 6.
        if (storyRows[nextIndex][6] == 0 && storyRows[nextIndex][7] >= 5) {
            pendingReset = true;
            trackedBossType = storyRows[nextIndex][7] + 6;
        }

        game.flags[38] = 1;

        // Rows match on the id in column 0, followed by (item, amount) pairs: odd j is an item
        // index and j + 1 its amount, and an item of -1 is skipped. For {7, 3, 2, -1, 0} only item
        // 3 gains 2.
        for (int i = 0; i < jl1Rows.length; i++) {
            if (jl1Rows[i][0] == storyRows[currentIndex][0]) {
                for (int j = 1; j < jl1Rows[i].length; j++) {
                    if (j % 2 == 1 && jl1Rows[i][j] != -1) {
                        game.itemCounts[jl1Rows[i][j]][1] += jl1Rows[i][j + 1];

                        // The count is capped, so 98 plus 5 stores 99.
                        if (game.itemCounts[jl1Rows[i][j]][1] > 99) {
                            game.itemCounts[jl1Rows[i][j]][1] = 99;
                        }

                        if (jl1Rows[i][j + 1] > 0) {
                            game.messageTexts[game.nextMessageSlot] = "获得" + game.hud.itemNames[jl1Rows[i][j]] + jl1Rows[i][j + 1];
                        }

                        // Three message slots are used in turn; at stage 35 the slot is not
                        // advanced, so each message overwrites the previous one.
                        if (game.stageNumber != 35) {
                            game.nextMessageSlot++;

                            if (game.nextMessageSlot >= 3) {
                                game.nextMessageSlot = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    public final void completeStep() {
        // Status 4 marks the step finished; the status 0 case in update uses it to unlock the
        // following row.
        storyRows[currentIndex][1] = 4;

        if (currentIndex == 2) {
            game.maxWeaponUnlocked = 1;
            pendingNotice = 2;
        } else if (currentIndex == 3) {
            if (game.sound.purchased[0] == 0) {
                game.pendingStory = true;
                game.sound.step = 1;
                game.returnLevel = 10;
            }
        } else if (currentIndex == 16) {
            game.maxWeaponUnlocked = 2;
            pendingNotice = 2;
        }

        // Clears counters 5 to 11, as requested by applyRewards when this step started.
        if (pendingReset) {
            for (int i = 5; i < counters.length; i++) {
                counters[i] = 0;
            }

            pendingReset = false;
        }

        nextIndex = currentIndex + 1;

        // Every NPC mode drops to 0, so the next scan sets modes only for rows still in status 1
        // or 3.
        if (null != game.npcs) {
            for (int i = 0; i < game.npcs.length; i++) {
                game.npcs[i].mode = 0;
            }
        }

        for (int i = 0; i < jlRows.length; i++) {
            if (jlRows[i][0] == storyRows[currentIndex][0]) {
                // Same pair layout as in applyRewards; starting j at 0 changes nothing because
                // only odd j are read.
                for (int j = 0; j < jlRows[i].length; j++) {
                    if (j % 2 == 1 && jlRows[i][j] != -1) {
                        game.itemCounts[jlRows[i][j]][1] += jlRows[i][j + 1];

                        if (game.itemCounts[jlRows[i][j]][1] > 99) {
                            game.itemCounts[jlRows[i][j]][1] = 99;
                        }

                        // A positive amount posts a gain message, except item 37, which shows a
                        // tip instead; zero or a negative amount posts a loss message.
                        if (jlRows[i][j + 1] > 0) {
                            if (jlRows[i][j] == 37) {
                                game.hud.showTip("得到心型坠饰", 1);
                            } else {
                                game.messageTexts[game.nextMessageSlot] = "获得" + game.hud.itemNames[jlRows[i][j]] + jlRows[i][j + 1];
                            }
                        } else {
                            game.messageTexts[game.nextMessageSlot] = "失去" + game.hud.itemNames[jlRows[i][j]];
                        }

                        if (game.stageNumber != 35) {
                            game.nextMessageSlot++;

                            if (game.nextMessageSlot >= 3) {
                                game.nextMessageSlot = 0;
                            }
                        }
                    }
                }
            }
        }

        game.jumpBoost = true;
    }

    public final void update() {
        byte NUM_COUNTERS = 5;

        // Item counts 32 to 36 are copied into counters 0 to 4 on each call, so status 2
        // conditions on those counters see current counts.
        for (int i = 0; i < NUM_COUNTERS; i++) {
            counters[i] = game.itemCounts[i + 32][1];
        }

        // Only the window from startIndex to nextIndex is scanned, and indices past the last row
        // are skipped.
        for (int i = startIndex; i <= nextIndex; i++) {
            if (i <= storyRows.length - 1) {
                switch (storyRows[i][1]) {
                case 0:
                    // Reads the previous row, so a row in status 0 unlocks once the row before it
                    // reaches status 4; row 0 must not be in status 0 here.
                    if (storyRows[i - 1][1] == 4) {
                        storyRows[i][1] = 1;
                    }

                    break;

                case 1:
                    if (null != game.npcs) {
                        for (int j = 0; j < game.npcs.length; j++) {
                            // NPCs whose vars[0] equals column 2 are put in mode 1.
                            if (game.npcs[j].vars[0] == storyRows[i][2]) {
                                game.npcs[j].mode = 1;
                            }
                        }
                    }

                    break;

                case 2:
                    // Conditions are checked only outside an active segment and while not paused,
                    // except row 16, which is also checked while paused.
                    if (!game.segmentActive && (!game.paused || i == 16)) {
                        boolean triggered = false;

                        // Column 6 of -1 triggers at once; 0 compares counter column 7 with
                        // ifRows[column 7][column 8]. With columns 6 to 8 set to 0, 1, 2 and
                        // ifRows[1][2] equal to 10, the row fires once counters[1] reaches 10.
                        if (storyRows[i][6] == -1) {
                            triggered = true;
                        } else if (storyRows[i][6] == 0) {
                            short counterIdx = storyRows[i][7];
                            short thresholdIdx = storyRows[i][8];

                            triggered = counters[counterIdx] >= ifRows[counterIdx][thresholdIdx];
                        }

                        if (triggered) {
                            storyRows[i][1] = 3;
                        }
                    }

                    break;

                case 3:
                    if (null != game.npcs) {
                        for (int j = 0; j < game.npcs.length; j++) {
                            // Status 3 hands the step to the NPC named in column 4 by setting its
                            // mode to 2.
                            if (game.npcs[j].vars[0] == storyRows[i][4]) {
                                game.npcs[j].mode = 2;
                            }
                        }
                    }

                    break;
                }
            }
        }

        if (currentIndex >= 0 && currentIndex < storyRows.length) {
            // A row in status 3 whose column 4 is -1 has no NPC to hand in to, so it completes
            // here at once.
            if (storyRows[currentIndex][1] == 3 && storyRows[currentIndex][4] == -1) {
                completeStep();

                if (nextIndex < storyRows.length) {
                    // Column 5 gives the next row's starting status; only 2 starts that row at
                    // once, otherwise currentIndex becomes -1, which the range check above then
                    // skips.
                    storyRows[nextIndex][1] = storyRows[currentIndex][5];

                    if (storyRows[currentIndex][5] == 2) {
                        startStep();
                    } else {
                        currentIndex = -1;
                    }
                }

                for (int k = 0; k < thresholds.length; k++) {
                    if (game.currentLevel + 1 == thresholds[k]) {
                        game.returnLevel = game.currentLevel;
                    }
                }

                // The game is saved after each step completed here.
                game.save.saveGame(1);
            }
        }
    }
    
    public final void startStep() {
        // Both indices move to the next row before applyRewards, so its nextIndex and currentIndex
        // reads refer to the same row.
        startIndex = nextIndex;
        currentIndex = nextIndex;

        applyRewards();
        game.hud.updateUnlockedLevels();

        // A pending notice of 2 from completeStep is kept; otherwise it becomes 1 when the new
        // step index appears in column 1 of any levelRequirements row.
        if (pendingNotice != 2) {
            for (int i = 0; i < game.hud.levelRequirements.length; i++) {
                if (currentIndex == game.hud.levelRequirements[i][1]) {
                    pendingNotice = 1;
                }
            }
        }
    }
}
