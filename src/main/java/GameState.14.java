/*
 * Holds the game's shared state as plain fields and turns each pending input into state changes,
 * then refreshes whatever form the current screen shows. updateState is the single entry point and
 * works in three stages. First, when attackLocked or downHeld marks an input, it switches on
 * gameState and handles actionStep, calling into the hud, renderer, save manager, story controller
 * and player. Second, in gameState 13 it keeps moving the player while deathCount holds a
 * direction. Third, it calls updateView and activates the form for the current state. Almost every
 * handler clears attackLocked so the same input is acted on only once.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Other objects reach this class through package and public fields, so most fields here are read
 * and written from outside as well as by updateState.
 */
public final class GameState {

    /**
     * Must be called with an input flagged through attackLocked or downHeld for the switch to run;
     * the held-movement, updateView and form refresh stages run on every call. The paths it takes
     * dereference hud, renderer, musicPlayer, player, saveManager and bossTable, so these must
     * already be set.
     */
    public final void tick() {
        // After the switch, hud.handleInput runs for every state except 13 and 11, and downHeld is
        // cleared, so an input reaches at most one handler here plus the hud.
        if (menuOpen || gameOverShown) {
            GameState self = this;
            switch (stageNumber) {
                case 2:
                    // In state 2 the only direct effect is that input 48 moves menuCursor from 1
                    // back to 0.
                    if (self.menuCursor == 1 && self.actionStep == 48) {
                        self.menuCursor = 0;
                    }
                    break;
                case 3:
                    // While paused, state 3 hands the input to handlePauseInput but still runs the
                    // stage checks below.
                    if (self.paused) {
                        self.handlePauseInput();
                    }
                    // Stage 16 with counters[3] at 17 and counters[0] at 1 is handled on its own:
                    // input 48 advances counters[0] to 2, and the break skips the general
                    // stage-end check either way.
                    if (self.musicPlayer.stageId == 16 && self.musicPlayer.counters[3] == 17 && self.musicPlayer.counters[0] == 1) {
                        if (self.actionStep == 48) {
                            self.attackLocked = false;
                            self.musicPlayer.counters[0] = 2;
                        }
                        break;
                    }
                    // Ends the stage on input 48 when stageId is 1..6 or 20, or when stageId is 0
                    // and counters[0] has reached 100. Example: stageId 3 with levelIndex 1 sets
                    // score2 to 18 - 1 = 17 and returns to state 2.
                    if ((self.musicPlayer.stageId != 0 && self.musicPlayer.stageId < 7 || self.musicPlayer.stageId == 20
                            || self.musicPlayer.stageId == 0 && self.musicPlayer.counters[0] == 100) && self.actionStep == 48) {
                        self.attackLocked = false;
                        if (self.musicPlayer.stageId != 0) {
                            if (self.musicPlayer.stageId >= 7 && self.musicPlayer.stageId != 20) {
                                break;
                            }
                            // This must run before score2 is overwritten below, since score2 of 64
                            // is what selects restoring animFrame and layerFlags[0] from the
                            // values saved in musicPlayer.
                            if (self.score2 == 64) {
                                self.animFrame = self.musicPlayer.savedZ;
                                self.layerFlags[0] = self.musicPlayer.savedTile;
                            }
                            // Stage 20 always leaves with animFrame 2, overriding any value
                            // restored above.
                            if (self.musicPlayer.stageId == 20) {
                                self.animFrame = 2;
                            }
                            self.score2 = self.levelTable[self.levelIndex][0] - 1;
                            self.musicPlayer.stageId = 0;
                            self.flags[0] = 0;
                            self.gameState = 2;
                            break;
                        }
                        // With stageId 0 the counter is reset to 0 and the state stays at 3.
                        self.musicPlayer.counters[0] = 0;
                    }
                    break;
                // One shared handler for the list and info screens; each part below checks
                // gameState itself, and the case always ends by clearing downHeld and
                // attackLocked.
                case 4:
                case 6:
                case 7:
                case 12:
                case 16:
                case 23:
                    {
                        GameState inner = self;
                        if (self.gameState != 4 || inner.gameState == 4) {
                            // Moves the flags[1] cursor in state 12 and in state 4 when not
                            // frozen: 54/-4 steps forward, 52/-3 back, wrapping at both ends.
                            // State 4 uses hintTexts.length as the range, state 12 a fixed 0..75.
                            if (inner.gameState == 12 || inner.gameState == 4 && !inner.frozen) {
                                if (inner.gameState == 4) {
                                    if (inner.actionStep != 54 && inner.actionStep != -4) {
                                        if (inner.actionStep == 52 || inner.actionStep == -3) {
                                            // With gameMode 0 entry 1 is skipped: stepping back
                                            // from 2 reaches 1 and is moved to 0, stepping forward
                                            // from 0 reaches 1 and is moved to 2. With 7 hint
                                            // texts, stepping back from 0 wraps to 6.
                                            inner.flags[1]--;
                                            if (inner.flags[1] == 1 && inner.gameMode == 0) {
                                                inner.flags[1] = 0;
                                            }
                                            if (inner.flags[1] < 0) {
                                                inner.flags[1] = inner.hintTexts.length - 1;
                                            }
                                        }
                                    } else {
                                        inner.flags[1]++;
                                        if (inner.flags[1] == 1 && inner.gameMode == 0) {
                                            inner.flags[1] = 2;
                                        }
                                        if (inner.flags[1] > inner.hintTexts.length - 1) {
                                            inner.flags[1] = 0;
                                        }
                                    }
                                } else if (inner.actionStep != 54 && inner.actionStep != -4) {
                                    if (inner.actionStep == 52 || inner.actionStep == -3) {
                                        inner.flags[1]--;
                                        if (inner.flags[1] < 0) {
                                            if (inner.gameState == 12) {
                                                inner.flags[1] = 75;
                                            } else {
                                                inner.flags[1] = inner.hintTexts.length - 1;
                                            }
                                        }
                                    }
                                } else {
                                    inner.flags[1]++;
                                    if (inner.flags[1] > 75 && inner.gameState == 12
                                            || inner.gameState != 12 && inner.flags[1] > inner.hintTexts.length - 1) {
                                        inner.flags[1] = 0;
                                    }
                                }
                            }
                            // In state 23 both -6 and -7 call enterScreen(0, 0); -7 also sets the
                            // renderer's alpha to 0 afterwards.
                            if (inner.gameState == 23) {
                                if (inner.actionStep != -6) {
                                    if (inner.actionStep == -7) {}
                                    if (inner.actionStep != -7) {
                                        if (inner.actionStep == -6) {}
                                    } else {
                                        inner.enterScreen(0, 0);
                                        inner.renderer.setAlpha(0);
                                    }
                                } else {
                                    inner.enterScreen(0, 0);
                                }
                            }
                        }
                        // States 6 and 7 share input handling: 56/-2 loads key hints (6) or about
                        // lines (7) into the renderer, and 50/-1 calls renderer.show().
                        if (inner.gameState == 6 || inner.gameState == 7) {
                            if (inner.actionStep != 56 && inner.actionStep != -2) {
                                if (inner.actionStep == 50 || inner.actionStep == -1) {
                                    inner.renderer.show();
                                }
                            } else if (inner.gameState == 6) {
                                inner.renderer.setItems(inner.hud.keyHints);
                            } else {
                                inner.renderer.setItems(inner.hud.aboutLines);
                            }
                        }
                        // When frozen in state 4 past the flags[45] threshold, -6, -5 or 53 picks
                        // the save slot by gameMode, sets score2 to 67 and goes to state 2 with
                        // the menu reset; -7 only clears the hud's pending prompt.
                        if (inner.frozen && inner.gameState == 4 && inner.flags[45] >= 3) {
                            if (inner.actionStep != -6 && (inner.flags[45] < 3 || inner.actionStep != -5 && inner.actionStep != 53)) {
                                if (inner.actionStep != -7) {
                                    if (inner.actionStep == -6) {}
                                } else {
                                    inner.hud.clearPending();
                                    inner.actionStep = 0;
                                }
                            } else {
                                if (inner.gameMode == 1) {
                                    inner.saveManager.selectSlot(1);
                                } else {
                                    inner.saveManager.selectSlot(0);
                                }
                                inner.score2 = 67;
                                inner.gameState = 2;
                                inner.hud.clearPending();
                                inner.actionStep = 0;
                                inner.attackLocked = false;
                                inner.menuSelect = 0;
                            }
                        }
                        // Values -6, 53 and -5 confirm the selected entry; -7 in state 4 jumps
                        // straight to state 45. The state-16 and state-12 branches further down
                        // are reached only on a confirm value when state 4 with a positive
                        // frameRate did not take it.
                        if (inner.actionStep != -6 && inner.actionStep != 53 && inner.actionStep != -5) {
                            if (inner.actionStep != -7) {
                                if (inner.actionStep == -6) {}
                            } else if (inner.gameState == 4) {
                                inner.gameState = 45;
                                inner.actionStep = 0;
                            }
                        } else if (inner.gameState == 4 && inner.frameRate > 0) {
                            // Entry 0 starts a game. In gameMode 1 it only shows a confirmation
                            // message and changes no state; otherwise it selects slot 0, sets
                            // score2 to 67 and returns to state 2.
                            if (inner.flags[1] == 0) {
                                if (!inner.frozen) {
                                    if (inner.gameMode == 1) {
                                        inner.hud.showMessage("\u5373\u5c06\u5220\u9664\u8fdb\u5ea6\uff1f", 0, 0);
                                    } else {
                                        if (inner.gameMode == 1) {
                                            inner.saveManager.selectSlot(1);
                                        } else {
                                            inner.saveManager.selectSlot(0);
                                        }
                                        inner.score2 = 67;
                                        inner.gameState = 2;
                                        inner.attackLocked = false;
                                        inner.actionStep = 0;
                                        inner.menuSelect = 0;
                                    }
                                }
                            } else if (inner.flags[1] == 1) {
                                GameStorage manager = inner.saveManager;
                                // Any exception stops reading at that point: fields already read
                                // keep their new values, later ones keep their old values, and the
                                // stack trace is printed. The refresh and the switch to state 2
                                // below still run.
                                try {
                                    // The store is created if it does not exist. An empty store
                                    // skips all reads but is still closed, and the game still
                                    // moves to state 2 with score2 taken from the current
                                    // saveSlot.
                                    manager.recordStore = RecordStore.openRecordStore("jian", true);
                                    if (manager.recordStore.getNumRecords() != 0) {
                                        ByteArrayInputStream bytes = new ByteArrayInputStream(manager.recordStore.getRecord(1));
                                        // Only record 1 is read, and its first int is read and
                                        // dropped before the item counts.
                                        DataInputStream dataIn;
                                        (dataIn = new DataInputStream(bytes)).readInt();
                                        for (int idx = 0; idx < manager.game.itemCounts.length; idx++) {
                                            manager.game.itemCounts[idx][1] = dataIn.readInt();
                                        }
                                        manager.game.bestScore = dataIn.readInt();
                                        manager.game.score = dataIn.readInt();
                                        manager.game.bossTable.currentIndex = dataIn.readInt();
                                        manager.game.bossTable.nextIndex = dataIn.readInt();
                                        for (int idx = 0; idx < manager.game.bossTable.storyRows.length; idx++) {
                                            manager.game.bossTable.storyRows[idx][1] = dataIn.readShort();
                                        }
                                        manager.game.bossTable.startIndex = dataIn.readInt();
                                        manager.game.musicFlag = dataIn.readByte();
                                        manager.game.player.health = dataIn.readInt();
                                        manager.game.ammo = dataIn.readInt();
                                        manager.game.gaugeMax = dataIn.readInt();
                                        manager.game.baseAtk = dataIn.readInt();
                                        for (int idx = 0; idx < 3; idx++) {
                                            manager.game.layerFlags[idx] = dataIn.readInt();
                                        }
                                        for (int idx = 0; idx < 3; idx++) {
                                            manager.game.costs[idx] = dataIn.readInt();
                                        }
                                        for (int idx = 0; idx < 3; idx++) {
                                            for (int sub = 0; sub < 6; sub++) {
                                                manager.game.pathDirs[idx][sub] = dataIn.readShort();
                                            }
                                        }
                                        for (int idx = 0; idx < 3; idx++) {
                                            for (int sub = 0; sub < 7; sub++) {
                                                manager.game.attackTable[idx][sub] = dataIn.readInt();
                                            }
                                        }
                                        // flags2, challengeDone, statValues, specialLevelDone and
                                        // forgeCounts/forgeLevels read as many values as the
                                        // arrays currently hold, so those arrays must already be
                                        // allocated at their saved sizes.
                                        for (int idx = 0; idx < manager.game.flags2.length; idx++) {
                                            manager.game.flags2[idx] = dataIn.readByte();
                                        }
                                        manager.game.saveSlot = dataIn.readInt();
                                        manager.game.direction = dataIn.readInt();
                                        manager.game.animFrameMax = dataIn.readInt();
                                        manager.game.bossTable.pendingReset = dataIn.readBoolean();
                                        manager.game.bossTable.pendingTimer = dataIn.readInt();
                                        for (int idx = 0; idx < manager.game.hud.challengeDone.length; idx++) {
                                            manager.game.hud.challengeDone[idx] = dataIn.readByte();
                                        }
                                        for (int idx = 0; idx < manager.game.statValues.length; idx++) {
                                            manager.game.statValues[idx] = dataIn.readInt();
                                        }
                                        for (int idx = 0; idx < 3; idx++) {
                                            manager.game.flagBytes[idx] = dataIn.readByte();
                                        }
                                        for (int idx = 0; idx < manager.game.board.specialLevelDone.length; idx++) {
                                            manager.game.board.specialLevelDone[idx] = dataIn.readByte();
                                        }
                                        manager.game.animFrame = dataIn.readInt();
                                        GameState game;
                                        // Unlocks are derived from the loaded stats, not stored.
                                        // Example: statValues[1] of 1200 sets flagBytes[3] and
                                        // makes bonusLevelA 2, which halves the later
                                        // special-attack cost.
                                        if ((game = manager.game).statValues[1] >= 1000) {
                                            game.flagBytes[3] = 1;
                                            game.bonusLevelA = 2;
                                        }
                                        if (game.statValues[2] >= 100) {
                                            game.flagBytes[4] = 1;
                                            game.bonusLevelB = 1;
                                        }
                                        if (game.statValues[3] >= 100000) {
                                            game.flagBytes[5] = 1;
                                            game.bonusLevelC = 2;
                                        }
                                        if (game.statValues[4] >= 50) {
                                            game.flagBytes[6] = 1;
                                        }
                                        if (game.statValues[5] >= 50) {
                                            game.flagBytes[7] = 1;
                                        }
                                        if (game.statValues[6] >= 800) {
                                            game.flagBytes[8] = 1;
                                        }
                                        if (game.statValues[7] >= 100) {
                                            game.flagBytes[9] = 1;
                                            game.bonusLevelD = 2;
                                        }
                                        // updateTimers runs in the middle of the load, after the
                                        // unlock bytes are set and before the forge data,
                                        // bonusTotal and defenseTable are read.
                                        game.updateTimers();
                                        for (int idx = 0; idx < manager.game.hud.forgeCounts.length; idx++) {
                                            manager.game.hud.forgeCounts[idx] = dataIn.readInt();
                                        }
                                        for (int idx = 0; idx < manager.game.hud.forgeLevels.length; idx++) {
                                            manager.game.hud.forgeLevels[idx] = dataIn.readInt();
                                        }
                                        manager.game.bonusTotal = dataIn.readInt();
                                        for (int idx = 0; idx < 3; idx++) {
                                            for (int sub = 0; sub < 6; sub++) {
                                                manager.game.defenseTable[idx][sub] = dataIn.readInt();
                                            }
                                        }
                                        dataIn.close();
                                        bytes.close();
                                    }
                                    manager.recordStore.closeRecordStore();
                                } catch (Exception ex) {
                                    Exception failure = ex;
                                    ex.printStackTrace();
                                }
                                // Runs whether the load succeeded, found nothing or failed: item
                                // counts are refreshed and the game resumes at saveSlot in state 2
                                // with scrollY2 set to 1.
                                inner.hud.refreshItemCounts();
                                inner.score2 = inner.saveSlot;
                                inner.gameState = 2;
                                inner.scrollY2 = 1;
                            } else if (inner.flags[1] == 2) {
                                // Entries 2 to 6 each switch screens: 2 only resets renderer
                                // alignment, 3 to 5 load a layout and enter states 5, 6 and 7.
                                inner.renderer.setAlign(0);
                            } else if (inner.flags[1] == 3) {
                                // The state and layout change before the selection is read, so
                                // soundOption is whatever the renderer reports after sound.uid is
                                // loaded.
                                inner.gameState = 5;
                                inner.hud.loadLayout("sound.uid");
                                inner.hud.soundOption = inner.renderer.getSelection();
                            } else if (inner.flags[1] == 4) {
                                inner.gameState = 6;
                                inner.hud.loadLayout("help.uid");
                            } else if (inner.flags[1] == 5) {
                                inner.gameState = 7;
                                inner.hud.loadLayout("about.uid");
                            } else if (inner.flags[1] == 6) {
                                // Entry 6 starts a fresh game in state 45. quality is Math.abs of
                                // nextInt() % 3, which is always 0, 1 or 2 because the remainder
                                // ranges from -2 to 2.
                                inner.gameState = 45;
                                inner.actionStep = 0;
                                inner.quality = (byte) Math.abs(inner.random.nextInt() % 3);
                                inner.hasSave = true;
                            }
                        } else if (inner.gameState == 16) {
                            if (inner.flags[0] >= 2) {
                                inner.flags[0]++;
                                if (inner.flags[0] == 3) {
                                    inner.hintTexts = null;
                                    inner.hintTexts = new String[]{"\u793a\u4f8b\u5de5\u4f5c\u5ba4", "\u8363\u8a89\u51fa\u54c1"};
                                }
                                if (inner.flags[0] == 4) {
                                    inner.flags[0] = 0;
                                    inner.enterScreen(1, 1);
                                }
                            } else if (inner.flags[0] == 1) {
                                inner.flags[0] = 2;
                            }
                            inner.attackLocked = false;
                        } else if (inner.gameState == 12) {
                            inner.gameState = 2;
                            inner.actionStep = 0;
                        }
                        // Dismisses the bonus prompt in state 16 on input 48 once flags[45]
                        // reaches 6, setting flags[46] to 18.
                        if (self.gameState == 16 && self.hasBonusPrompt && self.flags[45] >= 6 && self.actionStep == 48) {
                            self.flags[46] = 18;
                            self.actionStep = 0;
                            self.attackLocked = false;
                            self.hasBonusPrompt = false;
                        }
                        // Cleared on every path through this case, so a held input is not
                        // processed again on the next call.
                        self.downHeld = false;
                        self.attackLocked = false;
                        break;
                    }
                // Map view. In step 0 the directions scroll the map by 20 pixels and 48 moves to
                // step 1. In step 1, 48 enters gameplay state 13 and -7 returns to step 0.
                case 11:
                    {
                        ForgeMenu hud = self.hud;
                        int key = self.actionStep;
                        ForgeMenu menu = hud;
                        // Vertical scrolling applies only when the map is taller than 240 and
                        // keeps mapOffsetY in 0..height-240. Example: height 400 allows 0..160, so
                        // 160 + 20 clamps back to 160.
                        if (hud.mapStep == 0) {
                            if (key != 56 && key != -2) {
                                if ((key == 50 || key == -1) && menu.game.board.levelStartPos[menu.mapIndex][1] > 240) {
                                    menu.mapOffsetY += 20;
                                    if (menu.mapOffsetY + 240 > menu.game.board.levelStartPos[menu.mapIndex][1]) {
                                        menu.mapOffsetY = menu.game.board.levelStartPos[menu.mapIndex][1] - 240;
                                    }
                                }
                            } else if (menu.game.board.levelStartPos[menu.mapIndex][1] > 240) {
                                menu.mapOffsetY -= 20;
                                if (menu.mapOffsetY < 0) {
                                    menu.mapOffsetY = 0;
                                }
                            }
                            // Horizontal offsets stay in -(width-320)..0. Example: width 800 gives
                            // a minimum of -480; 52/-3 moves toward 0 and 54/-4 toward the
                            // minimum.
                            if (key != 52 && key != -3) {
                                if (key == 54 || key == -4) {
                                    menu.mapOffsetX -= 20;
                                    if (menu.mapOffsetX < -(menu.game.board.levelStartPos[menu.mapIndex][0] - 320)) {
                                        menu.mapOffsetX = -(menu.game.board.levelStartPos[menu.mapIndex][0] - 320);
                                    }
                                }
                            } else {
                                menu.mapOffsetX += 20;
                                if (menu.mapOffsetX > 0) {
                                    menu.mapOffsetX = 0;
                                }
                            }
                            // Only 48 leaves step 0, and only here is attackLocked cleared, so a
                            // scroll input stays flagged for the hud handling that follows the
                            // switch.
                            if (key == 48) {
                                menu.mapStep = 1;
                                menu.game.attackLocked = false;
                            }
                            break;
                        }
                        if (key == 48) {
                            menu.game.gameState = 13;
                            menu.game.attackLocked = false;
                            menu.mapStep = 0;
                            break;
                        }
                        if (key == -7) {
                            menu.mapStep = 0;
                            menu.game.attackLocked = false;
                        }
                        break;
                    }
                // Gameplay input, checked in priority order: bonus prompt, -6 continue, -7 cancel
                // or score form, paused, frozen, then the action keys. Inputs 35 and 42 are
                // checked after the whole chain, whichever branch ran.
                case 13:
                    if (self.hasBonusPrompt) {
                        self.checkStageEnd();
                    } else if (self.actionStep == -6) {
                        if (!self.isDefeated) {
                            self.hud.cancelFade();
                            if (self.frozen && (!self.frozen || self.flags[45] < 3)) {
                                if (self.frozen && self.flags[45] >= 3) {}
                            } else {
                                self.hud.handleContinue();
                            }
                        }
                    } else if (self.actionStep == -7) {
                        if (!self.isDefeated) {
                            self.hud.cancelFade();
                            if (self.frozen && (!self.frozen || self.flags[45] < 3)) {
                                if (self.frozen && self.flags[45] >= 3) {}
                            } else {
                                ForgeMenu hud;
                                // Opening the score form or clearing a prompt is possible only
                                // when score2 is not 67, 0 or 1; in those cases a notice is shown
                                // instead.
                                if ((hud = self.hud).game.score2 != 67 && hud.game.score2 != 0 && hud.game.score2 != 1) {
                                    if (hud.game.gameState == 13 && !hud.game.isDefeated) {
                                        if (!hud.game.frozen) {
                                            ForgeMenu menu = hud;
                                            // Opening the score form resets flags 38, 41, 43 and
                                            // 44 and unpauses, and enters state 26, which the
                                            // refresh stage fills and activates.
                                            hud.game.flags[38] = 0;
                                            menu.game.gameState = 26;
                                            menu.scoreForm.selectedIndex = 0;
                                            menu.openScoreForm();
                                            hud.game.flags[41] = 0;
                                            hud.game.flags[43] = 0;
                                            hud.game.flags[44] = 0;
                                            hud.game.paused = false;
                                        } else if (hud.game.confirmSleep) {
                                            hud.clearPending();
                                            hud.game.confirmSleep = false;
                                        } else if (hud.game.confirmRest) {
                                            hud.game.confirmRest = false;
                                            hud.game.dialog.count = 0;
                                            hud.clearPending();
                                        } else if (hud.game.confirmArchive) {
                                            hud.clearPending();
                                            hud.game.confirmArchive = false;
                                        } else if (hud.game.confirmSave) {
                                            // For a pending save confirmation, a player who cannot
                                            // revive becomes defeated; otherwise battleKills is
                                            // set to 2.
                                            if (!hud.game.canRevive) {
                                                hud.game.isDefeated = true;
                                            } else {
                                                hud.game.hud.battleKills = 2;
                                            }
                                            hud.clearPending();
                                            hud.game.confirmSave = false;
                                            if (!hud.game.canRevive) {
                                                hud.game.isDefeated = true;
                                            } else {
                                                hud.game.hud.battleKills = 2;
                                            }
                                        } else {
                                            if (hud.game.confirmFirst) {
                                                hud.game.confirmFirst = false;
                                            } else if (hud.game.aimed) {
                                                hud.game.aimed = false;
                                            }
                                            hud.clearPending();
                                        }
                                        hud.game.attackLocked = false;
                                        hud.game.actionStep = 0;
                                    }
                                } else {
                                    hud.showNotice("\u529f\u80fd\u672a\u5f00\u542f\uff01", 1);
                                }
                            }
                        }
                    } else if (self.paused) {
                        // While paused, a pending yes answer only cancels the fade and clears
                        // actionStep; any other input goes to handlePauseInput.
                        if (self.answerYes) {
                            self.hud.cancelFade();
                            self.actionStep = 0;
                        } else {
                            self.handlePauseInput();
                        }
                    } else if (self.frozen) {
                        // While frozen, only 53/-5 past the flags[45] threshold continues, and not
                        // while a save confirmation is pending.
                        if (self.flags[45] >= 3 && (self.actionStep == 53 || self.actionStep == -5) && !self.confirmSave) {
                            self.hud.handleContinue();
                        }
                    } else if (!self.isBusy && !self.isBlocking && self.player.state != 5 && self.player.state < 24) {
                        if (self.actionStep != 52 && self.actionStep != -3) {
                            if (self.actionStep != 54 && self.actionStep != -4) {
                                if (self.actionStep != 50 && self.actionStep != -1) {
                                    if (self.actionStep != 53 && self.actionStep != -5) {
                                        if (self.actionStep != 56 && self.actionStep != -2) {
                                            // 49 and 51 are diagonal actions: 49 normally faces
                                            // right and uses direction 1, 51 faces left and uses
                                            // direction 2, mirrored when ammo2 is 2. On the ground
                                            // a turn shifts posX by the body offsets and syncs
                                            // bgOffset before startJump.
                                            if (self.actionStep == 49) {
                                                if (self.drawMode == 0) {
                                                    if (self.ammo2 != 2) {
                                                        if (!self.inAir) {
                                                            if (self.player.facingLeft == 1) {
                                                                self.player.posX += self.bodyOffsetTop - self.bodyOffsetBottom;
                                                                self.bgOffset = self.player.posX;
                                                            }
                                                            self.player.facingLeft = 0;
                                                            self.startJump(1);
                                                            self.lastKeyPressed = self.actionStep;
                                                        } else if (!self.airActionLocked && self.airActionReady) {
                                                            self.player.facingLeft = 0;
                                                            self.startAttack(1);
                                                            self.cameraX2 = 1;
                                                            self.cameraY2 = 0;
                                                            self.lastKeyPressed = self.actionStep;
                                                            self.airActionReady = false;
                                                            self.cooldown = 21;
                                                            self.flags[2] = 0;
                                                        }
                                                    } else if (!self.inAir) {
                                                        if (self.player.facingLeft == 0) {
                                                            self.player.posX -= self.bodyOffsetBottom - self.bodyOffsetTop;
                                                            self.bgOffset = self.player.posX;
                                                        }
                                                        self.player.facingLeft = 1;
                                                        self.startJump(2);
                                                        self.lastKeyPressed = self.actionStep;
                                                    } else if (!self.airActionLocked && self.airActionReady) {
                                                        self.player.facingLeft = 1;
                                                        self.startAttack(2);
                                                        self.cameraX2 = 1;
                                                        self.cameraY2 = 0;
                                                        self.lastKeyPressed = self.actionStep;
                                                        self.airActionReady = false;
                                                        self.cooldown = 21;
                                                        self.flags[2] = 0;
                                                    }
                                                }
                                                self.attackLocked = false;
                                            } else if (self.actionStep == 51) {
                                                if (self.drawMode == 0) {
                                                    if (self.ammo2 != 2) {
                                                        if (!self.inAir) {
                                                            if (self.player.facingLeft == 0) {
                                                                self.player.posX -= self.bodyOffsetBottom - self.bodyOffsetTop;
                                                                self.bgOffset = self.player.posX;
                                                            }
                                                            self.player.facingLeft = 1;
                                                            self.startJump(2);
                                                            self.lastKeyPressed = self.actionStep;
                                                        } else if (!self.airActionLocked && self.airActionReady) {
                                                            self.player.facingLeft = 1;
                                                            self.startAttack(2);
                                                            self.cameraX2 = 1;
                                                            self.cameraY2 = 0;
                                                            self.lastKeyPressed = self.actionStep;
                                                            self.airActionReady = false;
                                                            self.cooldown = 21;
                                                            self.flags[2] = 0;
                                                        }
                                                    } else if (!self.inAir) {
                                                        if (self.player.facingLeft == 1) {
                                                            self.player.posX += self.bodyOffsetTop - self.bodyOffsetBottom;
                                                            self.bgOffset = self.player.posX;
                                                        }
                                                        self.player.facingLeft = 0;
                                                        self.startJump(1);
                                                        self.lastKeyPressed = self.actionStep;
                                                    } else if (!self.airActionLocked && self.airActionReady) {
                                                        self.player.facingLeft = 0;
                                                        self.startAttack(1);
                                                        self.cameraX2 = 1;
                                                        self.cameraY2 = 0;
                                                        self.lastKeyPressed = self.actionStep;
                                                        self.airActionReady = false;
                                                        self.cooldown = 21;
                                                        self.flags[2] = 0;
                                                    }
                                                }
                                                self.attackLocked = false;
                                            } else if (self.actionStep == 57) {
                                                // Special attack: only in drawMode 0, below state
                                                // 15, and either grounded or with animFrame 0.
                                                // Starting one sets state to 25 + animFrame * 3 +
                                                // layerFlags[animFrame]; for animFrame 1 and layer 2
                                                // that is 30. It also marks the player busy and
                                                // grounded.
                                                if (self.drawMode == 0 && self.player.state < 15 && (self.animFrame == 0 || !self.inAir)) {
                                                    // Before score2 reaches 2 the cost is a flat 20.
                                                    // With too little ammo, item 1 is used if stock[2]
                                                    // allows, but the attack does not start on the same
                                                    // input.
                                                    if (self.score2 < 2) {
                                                        if (self.ammo >= 20) {
                                                            self.inAir = false;
                                                            self.player.state = 25 + self.animFrame * 3 + self.layerFlags[self.animFrame];
                                                            if (self.flagBytes[10] == 0) {
                                                                self.ammo -= 20;
                                                            }
                                                            self.idleTicks = 0;
                                                            self.attackTicks = 0;
                                                            self.attackLocked = false;
                                                            self.attackStarted = true;
                                                            self.isBusy = true;
                                                            self.player.updateAnimation(0);
                                                        } else if (self.dialog.itemStock[2] == 0) {
                                                            self.hud.showNotice("\u80fd\u91cf\u4e0d\u8db3", 1);
                                                        } else {
                                                            self.useItem(1, 0);
                                                        }
                                                    } else if (self.flagBytes[10] != 1
                                                            && self.ammo < (20 + 20 * (self.layerFlags[self.animFrame] - 1)) / self.bonusLevelA) {
                                                        if (self.dialog.itemStock[2] == 0) {
                                                            self.hud.showNotice("\u80fd\u91cf\u4e0d\u8db3", 1);
                                                        } else {
                                                            self.useItem(1, 0);
                                                            if (self.flagBytes[10] == 1
                                                                    || self.ammo >= (20 + 20 * (self.layerFlags[self.animFrame] - 1)) / self.bonusLevelA) {
                                                                self.inAir = false;
                                                                self.player.state = 25 + self.animFrame * 3 + self.layerFlags[self.animFrame];
                                                                if (self.flagBytes[10] == 0) {
                                                                    self.ammo -= (20 + 20 * (self.layerFlags[self.animFrame] - 1)) / self.bonusLevelA;
                                                                }
                                                                self.idleTicks = 0;
                                                                self.attackTicks = 0;
                                                                self.attackLocked = false;
                                                                self.attackStarted = true;
                                                                self.isBusy = true;
                                                                self.player.updateAnimation(0);
                                                            }
                                                        }
                                                    } else {
                                                        self.inAir = false;
                                                        self.player.state = 25 + self.animFrame * 3 + self.layerFlags[self.animFrame];
                                                        if (self.flagBytes[10] == 0) {
                                                            self.ammo -= (20 + 20 * (self.layerFlags[self.animFrame] - 1)) / self.bonusLevelA;
                                                        }
                                                        self.idleTicks = 0;
                                                        self.attackTicks = 0;
                                                        self.attackLocked = false;
                                                        self.attackStarted = true;
                                                        self.isBusy = true;
                                                        self.player.updateAnimation(0);
                                                    }
                                                }
                                            } else if (self.actionStep == 55) {
                                                // 55 advances the frame only below state 15 and
                                                // outside score2 values 0, 1 and 67.
                                                if (self.player.state < 15 && self.score2 != 0 && self.score2 != 1 && self.score2 != 67) {
                                                    self.advanceFrame();
                                                }
                                                self.attackLocked = false;
                                            } else if (self.actionStep == 48) {
                                                if (self.score2 >= 2 && self.score2 != 67) {
                                                    if (!self.canRevive) {
                                                        self.gameState = 11;
                                                        ForgeMenu hud;
                                                        (hud = self.hud).mapIndex = hud.game.board.smallMapIndex[hud.game.board.stageType];
                                                        hud.mapOffsetX = 0;
                                                        hud.mapOffsetY = 0;
                                                        // Centers on every enemyLayout entry with at least
                                                        // five values whose entry 4 equals score2 + 1; if
                                                        // several match, the last one wins.
                                                        for (int idx = 0; idx < hud.game.enemyLayout.length; idx++) {
                                                            if (hud.game.enemyLayout[idx].length >= 5
                                                                    && hud.game.score2 + 1 == hud.game.enemyLayout[idx][4]) {
                                                                // X offset is 140 - (x + 500), clamped to
                                                                // -(width-320)..0. Example: x 100 gives -460, which
                                                                // a map width of 700 clamps to -380.
                                                                hud.mapOffsetX = 140 - (hud.game.enemyLayout[idx][1] + 500);
                                                                if (hud.mapOffsetX > 0) {
                                                                    hud.mapOffsetX = 0;
                                                                } else if (hud.mapOffsetX < -(hud.game.board.levelStartPos[hud.mapIndex][0] - 320)) {
                                                                    hud.mapOffsetX = -(hud.game.board.levelStartPos[hud.mapIndex][0] - 320);
                                                                }
                                                                // Y offset is 100 - (y + 240), clamped to
                                                                // 0..height-240, and only for maps taller than 240;
                                                                // shorter maps stay at 0.
                                                                if (hud.game.board.levelStartPos[hud.mapIndex][1] > 240) {
                                                                    hud.mapOffsetY = 100 - (hud.game.enemyLayout[idx][2] + 240);
                                                                    if (hud.mapOffsetY < 0) {
                                                                        hud.mapOffsetY = 0;
                                                                    } else if (hud.mapOffsetY + 240 > hud.game.board.levelStartPos[hud.mapIndex][1]) {
                                                                        hud.mapOffsetY = hud.game.board.levelStartPos[hud.mapIndex][1] - 240;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        self.attackLocked = false;
                                                    }
                                                } else {
                                                    self.hud.showNotice("\u672a\u5f00\u542f", 1);
                                                }
                                            }
                                        } else if (self.drawMode == 0) {
                                            if (self.player.state < 15) {
                                                self.handleDownKey();
                                            }
                                        } else if (self.drawMode == 1) {
                                            self.player.moveY(8, 1);
                                        }
                                    } else if (self.bossAlert) {
                                        if (self.answerYes) {
                                            self.hud.cancelFade();
                                            self.attackLocked = false;
                                        } else {
                                            self.bossAlert = false;
                                            self.hud.showMessage("\u662f\u5426\u524d\u5f80", 0, 0);
                                            self.attackLocked = false;
                                            self.aimed = true;
                                        }
                                    } else if (self.isMoving) {
                                        self.attackLocked = false;
                                        self.isMoving = false;
                                        StoryController boss;
                                        // The step completes only when its status is 3 and
                                        // menuHeight equals its entry 4. Completing step 1 adds
                                        // 400 to score.
                                        if ((boss = self.bossTable).currentIndex >= 0 && boss.currentIndex < boss.storyRows.length
                                                && boss.storyRows[boss.currentIndex][1] == 3) {
                                            boss.stateFlag = 0;
                                            if (boss.game.menuHeight == boss.storyRows[boss.currentIndex][4]) {
                                                boss.completeStep();
                                                if (boss.currentIndex == 1) {
                                                    boss.game.score += 400;
                                                }
                                                // A completion talk loads in mode 1; steps 6 and 11
                                                // also set canEnter and bonusLevelE.
                                                if (boss.storyRows[boss.currentIndex][5] != -1) {
                                                    boss.game.defaultFlag = boss.storyRows[boss.currentIndex][5];
                                                    boss.game.loadTalkMode(1);
                                                    if (boss.currentIndex == 6) {
                                                        boss.game.canEnter = true;
                                                    } else if (boss.currentIndex == 11) {
                                                        boss.game.bonusLevelE = 4;
                                                    }
                                                }
                                                boss.currentIndex = -1;
                                                // A next step whose start value (entry 2) is -1
                                                // starts right away instead of waiting for a
                                                // matching menuHeight.
                                                if (boss.nextIndex < boss.storyRows.length && boss.storyRows[boss.nextIndex][2] == -1) {
                                                    boss.storyRows[boss.nextIndex][1] = 2;
                                                    boss.startStep();
                                                }
                                                // Moves saveSlot to score2 when score2 + 1 is one of
                                                // the thresholds, before the game is saved to slot
                                                // 1.
                                                for (int idx = 0; idx < boss.thresholds.length; idx++) {
                                                    if (boss.game.score2 + 1 == boss.thresholds[idx]) {
                                                        boss.game.saveSlot = boss.game.score2;
                                                    }
                                                }
                                                boss.game.saveManager.saveGame(1);
                                            }
                                        }
                                        // Starts the next step when not paused, its status is 1
                                        // and menuHeight equals its entry 2; it becomes current
                                        // and its status becomes 2.
                                        StoryController bossNext;
                                        if (!self.paused && (bossNext = self.bossTable).nextIndex < bossNext.storyRows.length
                                                && bossNext.game.menuHeight == bossNext.storyRows[bossNext.nextIndex][2] && bossNext.storyRows[bossNext.nextIndex][1] == 1) {
                                            bossNext.startIndex = bossNext.nextIndex;
                                            bossNext.storyRows[bossNext.nextIndex][1] = 2;
                                            // Every actor's mode is reset before the new step's
                                            // talk and rewards are applied.
                                            for (int idx = 0; idx < bossNext.game.actors3.length; idx++) {
                                                bossNext.game.actors3[idx].mode = 0;
                                            }
                                            bossNext.currentIndex = bossNext.nextIndex;
                                            if (bossNext.storyRows[bossNext.nextIndex][3] != -1) {
                                                bossNext.game.defaultFlag = bossNext.storyRows[bossNext.nextIndex][3];
                                                bossNext.game.loadTalkMode(2);
                                                if (bossNext.startIndex == 2) {
                                                    bossNext.game.bonusLevelE = 5;
                                                }
                                            }
                                            // Rewards are applied and item counts refreshed;
                                            // stateFlag becomes 1 when the new current step
                                            // appears in column 1 of hud.mapNodes.
                                            bossNext.applyRewards();
                                            bossNext.game.hud.refreshItemCounts();
                                            for (int idx = 0; idx < bossNext.game.hud.mapNodes.length; idx++) {
                                                if (bossNext.currentIndex == bossNext.game.hud.mapNodes[idx][1]) {
                                                    bossNext.stateFlag = 1;
                                                }
                                            }
                                        }
                                        // Runs after the story checks and overwrites defaultFlag
                                        // with menuHeight, so mode 0 talk is the last one loaded
                                        // on this input.
                                        if (!self.paused) {
                                            self.defaultFlag = self.menuHeight;
                                            self.loadTalkMode(0);
                                        }
                                    } else if (self.checkpoint > 0) {
                                        if (self.checkpoint == 2) {
                                            if (self.answerYes) {
                                                self.hud.cancelFade();
                                                self.attackLocked = false;
                                            } else {
                                                self.hud.showMessage("\u662f\u5426\u5b58\u6863", 0, 0);
                                                self.confirmArchive = true;
                                            }
                                        } else {
                                            self.gameState = 18;
                                            self.hud.loadLayout("delive1.uid");
                                        }
                                        self.attackLocked = false;
                                        self.actionStep = 0;
                                    } else if (self.drawMode == 0) {
                                        if (self.player.state != 4 && self.player.state < 15) {
                                            if (!self.inAir) {
                                                // Ground combos use rows 0 to 2 and add 14, so
                                                // values 1 to 6 give states 15 to 20.
                                                self.player.state = 14 + self.comboTable[self.layerFlags[self.animFrame] - 1][self.idleTicks];
                                                self.stepIndexC = 0;
                                                self.flags[6] = 0;
                                            } else {
                                                // Air combos use rows 3 to 5 and add 20; idleTicks
                                                // is reset so the next ground combo starts from its
                                                // first column.
                                                self.player.state = 20 + self.comboTable[self.layerFlags[self.animFrame] - 1 + 3][self.attackTicks];
                                                self.stepIndexC = 0;
                                                self.flags[6] = 0;
                                                self.idleTicks = 0;
                                            }
                                        }
                                    } else if (self.confirmSleep) {
                                        self.attackLocked = false;
                                        self.hud.showMessage("\u662f\u5426\u7761\u89c9", 0, 0);
                                    }
                                } else if (self.drawMode == 0) {
                                    if (!self.inAir) {
                                        self.lastKeyPressed = self.actionStep;
                                        self.startJump(0);
                                    } else if (!self.airActionLocked && self.airActionReady) {
                                        self.lastKeyPressed = self.actionStep;
                                        self.startAttack(0);
                                        self.cameraX2 = 1;
                                        self.cameraY2 = 0;
                                        self.airActionReady = false;
                                        self.cooldown = 21;
                                        self.flags[2] = 0;
                                    }
                                    self.attackLocked = false;
                                } else if (self.drawMode == 1) {
                                    self.player.moveY(8, 0);
                                }
                            } else if (self.ammo2 != 2) {
                                self.moveLeft();
                            } else {
                                self.moveRight();
                            }
                        } else if (self.ammo2 != 2) {
                            self.moveRight();
                        } else {
                            self.moveLeft();
                        }
                    }
                    // 35 uses item 1 only while ammo is below gaugeMax; the input is cleared
                    // either way.
                    if (self.actionStep == 35) {
                        if (self.ammo < self.gaugeMax) {
                            self.useItem(1, 0);
                        }
                        self.attackLocked = false;
                        break;
                    }
                    // 42 uses item 0 only for a living player below baseAtk health.
                    if (self.actionStep == 42) {
                        if (self.player.health > 0 && self.player.health < self.baseAtk) {
                            self.useItem(0, 0);
                        }
                        self.attackLocked = false;
                    }
                    break;
                // 777 returns to hudState on -7 or 53, and 888 on -5 or 53; other inputs leave the
                // state as it is.
                case 777:
                    if (self.actionStep != -7 && self.actionStep != 53) {
                        break;
                    }
                    self.gameState = self.hudState;
                    self.attackLocked = false;
                    self.actionStep = 0;
                    break;
                case 888:
                    {
                        GameState inner = self;
                        if (self.actionStep != -5 && inner.actionStep != 53) {
                            break;
                        }
                        inner.gameState = inner.hudState;
                        inner.actionStep = 0;
                        break;
                    }
                default:
                    break;
            }
            // States 13 and 11 are fully handled above; all others also pass the input to the hud.
            if (stageNumber != 13 && stageNumber != 11) {
                this.hud.handleInput();
            }
            gameOverShown = false;
        }
        // Leaving gameplay drops any held direction so movement does not resume when state 13 is
        // entered again.
        if (stageNumber != 13 && dialogShown) {
            actionStep = 0;
            dialogShown = false;
        }
        // Held movement runs only in state 13 when the player is free (not blocking, busy, paused,
        // in state 5 or at state 15 or above). A held direction moves only when actionStep is not
        // a fresh press of the same value, so a fresh press is not moved twice in one call.
        if (dialogShown && stageNumber == 13) {
            GameState self = this;
            if (stageNumber == 13 && !self.isBlocking && self.player.state < 15 && !self.isBusy && self.player.state != 5 && !self.paused) {
                // A held 52/-3 sets facingLeft to 0 before moving and a held 54/-4 sets it to 1,
                // so moveX(8) always runs with the facing set first.
                if (self.deathCount != 52 && self.deathCount != -3 || self.actionStep == 52 || self.actionStep == -3) {
                    if (self.deathCount != 54 && self.deathCount != -4 || self.actionStep == 54 || self.actionStep == -4) {
                        if (self.drawMode == 1) {
                            GameState inner = self;
                            // In drawMode 1, held 50/-1 moves by 8 with direction 0 and held 56/-2
                            // with direction 1, unless actionStep is a fresh press of the same
                            // value.
                            if (self.deathCount != 50 && inner.deathCount != -1 || inner.actionStep == 50 || inner.actionStep == -1) {
                                if ((inner.deathCount == 56 || inner.deathCount == -2) && inner.actionStep != 56 && inner.actionStep != -2) {
                                    inner.player.moveY(8, 1);
                                }
                            } else {
                                inner.player.moveY(8, 0);
                            }
                        }
                    } else {
                        if (self.player.facingLeft == 0) {
                            self.player.facingLeft = 1;
                        }
                        // Grounded moves use the full 8. In the air, actionType 0 also moves 8,
                        // and types 1 and 2 move 8 - actionDuration only while attackLocked is
                        // false. Example: actionDuration 3 gives 5. Any other type does not move.
                        if (!self.inAir) {
                            self.player.moveX(8);
                        } else if (self.actionType == 0 || (self.actionType == 1 || self.actionType == 2) && !self.attackLocked) {
                            if (self.actionType == 0) {
                                self.player.moveX(8);
                            } else {
                                self.player.moveX(8 - self.actionDuration);
                            }
                        }
                    }
                } else {
                    if (self.player.facingLeft == 1) {
                        self.player.facingLeft = 0;
                    }
                    if (!self.inAir) {
                        self.player.moveX(8);
                    } else if (self.actionType == 0 || (self.actionType == 1 || self.actionType == 2) && !self.attackLocked) {
                        if (self.actionType == 0) {
                            self.player.moveX(8);
                        } else {
                            self.player.moveX(8 - self.actionDuration);
                        }
                    }
                }
            }
        }
        // Runs on every call, after input and held movement and before the form refresh, so the
        // view reflects this call's changes.
        updateView();
        if (stageNumber != 13) {
            // State 26 writes the input text and best score into the score form before activating
            // it, and returns without the other refreshes.
            if (stageNumber == 26) {
                ForgeMenu hud;
                if ((hud = this.hud).game.gameState == 26) {
                    hud.scoreForm.findChild("textbox0").setCaption(hud.inputText);
                    hud.scoreForm.findChild("label31").setCaption(Integer.toString(hud.game.bestScore));
                    hud.scoreForm.count = 6;
                }
                this.hud.scoreForm.activate();
                return;
            }
            // States 2 and 20 show a pair of textTable rows; a new pair is drawn from randomInt(7)
            // only while flags[0] is 0. Example: labelIndex 3 shows rows 6 and 7. State 22 blanks
            // both labels.
            if (stageNumber == 2 || stageNumber == 20 || stageNumber == 22) {
                if (stageNumber != 22) {
                    if (flags[0] == 0) {
                        sortTemp = random(7);
                    }
                    this.hud.mainForm.findChild("label5").setCaption(textTable[sortTemp << 1][0]);
                    this.hud.mainForm.findChild("label11").setCaption(textTable[(sortTemp << 1) + 1][0]);
                } else {
                    this.hud.mainForm.findChild("label5").setCaption("");
                    this.hud.mainForm.findChild("label11").setCaption("");
                }
                this.hud.mainForm.activate();
                return;
            }
            // With menuId 6 on page 0, four labels show bossSprites at spriteIndex - 1,
            // spriteIndex, +8 and +9, so spriteIndex must be at least 1 and spriteIndex + 9 must
            // be within the array.
            if (stageNumber == 35) {
                ForgeMenu hud = this.hud;
                if (hud.spriteForm != null) {
                    if (hud.game.dialog.menuId == 6 && hud.game.dialog.pageIndex == 0) {
                        hud.spriteForm.findChild("label20").setNormalImage(hud.game.bossSprites[hud.spriteIndex]);
                        hud.spriteForm.findChild("label32").setNormalImage(hud.game.bossSprites[hud.spriteIndex - 1]);
                        hud.spriteForm.findChild("label21").setNormalImage(hud.game.bossSprites[hud.spriteIndex + 9]);
                        hud.spriteForm.findChild("label31").setNormalImage(hud.game.bossSprites[hud.spriteIndex + 8]);
                    }
                    hud.spriteForm.activate();
                }
                return;
            }
            // Other states refresh their panel only when an active form exists, then activate it;
            // a state without a matching update still gets activated unchanged.
            if (null != this.hud.activeForm) {
                if (stageNumber == 27) {
                    this.hud.updateMaterialLabels();
                } else if (stageNumber == 36) {
                    this.hud.updateListPanel();
                } else if (stageNumber == 34) {
                    this.hud.updateEnhanceCounts();
                } else if (stageNumber == 40) {
                    this.hud.updateCharList();
                } else if (stageNumber == 18) {
                    this.hud.updateProgress();
                } else if (stageNumber != 38 && stageNumber != 37 && stageNumber != 39) {
                    if (stageNumber >= 28 && stageNumber <= 31) {
                        this.hud.updateDetailPanel();
                    } else if (stageNumber != 9 && stageNumber != 10) {
                        if (stageNumber == 19) {
                            this.hud.refreshEquipmentList();
                        } else if (stageNumber == 5) {
                            this.hud.updateForgePanel();
                        } else if (stageNumber == 42 || stageNumber == 43) {
                            this.hud.updateEvolveLabels();
                        }
                    } else {
                        this.hud.updateGemPanel();
                    }
                } else {
                    this.hud.drawUnavailable();
                }
                this.hud.activeForm.activate();
            }
        }
    }

    /**
     * Builds pendingMessage as chengjuText[0][i], then i1 as decimal, then chengjuText[3][i].
     * Example: i 2 and i1 5 give row 0 entry 2 + "5" + row 3 entry 2.
     */
    private void showAchievementProgress(int i, int i1) {
        // flags[7] of 1 blocks rebuilding, so later calls keep the first message until other code
        // sets the flag back to 0.
        if (flags[7] == 0) {
            pendingMessage = null;
            pendingMessage = new StringBuffer().append(chengjuText[0][i]).append(i1).append(chengjuText[3][i]).toString();
            flags[7] = 1;
        }
    }
}
