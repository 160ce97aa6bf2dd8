/*
 * Holds shared game state: dialogue data read from resources, flags, actor arrays and a per-frame
 * update for the actors3 list. loadTalkMode and loadTalkScript pause play and swap in string
 * tables and short arrays read through ShortArrayReader. updateActors2 reaches this same state
 * through each actor's game field: it moves patrolling actors in gameState 13, claims isMoving
 * while the player stands on one, and in drawMode 1 orders drawOrder by vertical position.
 */
import javax.microedition.lcdui.Image;

public final class GameState {


    /**
     * Index 0 loads the fixed player-talk files into menuItems and defaultTalkScript and leaves
     * dirTable null. Any other index builds both paths from menuHeight and leaves
     * defaultTalkScript null. For example, menuHeight 4 reads "/t/4talk.txt" and
     * "/headname/4talktx.txt".
     */
    public final void loadTalkMode(int index) {
        menuLocked = true;
        menuIndex = index;
        flags[42] = helperIndex;
        menuItems = null;
        frontTiles = null;
        backTiles = null;
        if (index == 0) {
            menuItems = ShortArrayReader.readStringTable("/t/ptalk.txt");
            backTiles = new ShortArrayReader(getClass().getResourceAsStream("/headname/ptalktx.txt")).readShortArray2(0);
            return;
        }
        menuItems = ShortArrayReader.readStringTable(new StringBuffer().append("/t/").append(previousIndex).append("talk.txt").toString());
        frontTiles = new ShortArrayReader(getClass().getResourceAsStream(new StringBuffer().append("/headname/").append(previousIndex).append("talktx.txt").toString())).readShortArray2(0);
    }

    /**
     * Works like the nonzero branch of loadTalkMode, but takes the file number from talkId, always
     * sets menuIndex to 1 and leaves defaultTalkScript unchanged.
     */
    public final void triggerEvent(int talkId, int value) {
        menuLocked = true;
        menuIndex = 1;
        flags[42] = value;
        menuItems = null;
        menuItems = ShortArrayReader.readStringTable(new StringBuffer().append("/t/").append(talkId).append("talk.txt").toString());
        frontTiles = null;
        frontTiles = new ShortArrayReader(getClass().getResourceAsStream(new StringBuffer().append("/headname/").append(talkId).append("talktx.txt").toString())).readShortArray2(0);
    }

    private void updateActors2() {
        if (npcs != null) {
            for (int i = 0; i < npcs.length; i++) {
                Actor actor;
                // Only entries with onGround above zero are moved or animated.
                if ((actor = npcs[i]).onGround > 0) {
                    if (!actor.game.paused && actor.game.gameState == 13) {
                        // The player is on the actor when its box overlaps the actor's width and
                        // its posY lies within 32 pixels above the actor's posY. The first actor
                        // to match stores its vars[0] in menuHeight, and stanceTimer 2 holds it
                        // still.
                        if (actor.game.player.boxLeft < actor.posX + actor.game.actorWidths[actor.actorType + 2] && actor.game.player.boxRight > actor.posX && actor.game.player.posY >= actor.posY - 32 && actor.game.player.boxBottom <= actor.posY) {
                            if (!actor.game.isMoving) {
                                actor.game.menuHeight = actor.vars[0];
                                actor.game.isMoving = true;
                                actor.stanceTimer = 2;
                            }
                        } else if (actor.game.menuHeight == actor.vars[0] && actor.game.isMoving) {
                            actor.game.isMoving = false;
                            actor.stanceTimer = 1;
                        }

                        // Only vars[0] values 1 to 3, 7, or 5 while score2 is not 59 patrol; other
                        // actors only animate.
                        if (actor.vars[0] > 0 && actor.vars[0] <= 3 || actor.vars[0] == 5 && actor.game.score2 != 59 || actor.vars[0] == 7) {
                            // stanceTimer 1 walks 2 pixels per frame and bounces between 0 and
                            // maxX minus the actor's width.
                            if (actor.stanceTimer == 1) {
                                if (actor.facingLeft == 1) {
                                    actor.posX += 2;
                                    if (actor.posX > actor.game.maxX - actor.game.actorWidths[actor.actorType + 2]) {
                                        actor.posX = actor.game.maxX - actor.game.actorWidths[actor.actorType + 2];
                                        actor.facingLeft = 0;
                                        actor.beginCharge();
                                    }
                                } else {
                                    actor.posX -= 2;
                                    if (actor.posX < 0) {
                                        actor.posX = 0;
                                        actor.facingLeft = 1;
                                        actor.beginCharge();
                                    }
                                }
                                // For vars[4] 1 the actor rises but stays at most four tiles above
                                // the map bottom; for vars[4] 2 it sinks to one tile above it.
                                // With 10 rows of 16 pixels, posY stays between 96 and 144.
                                if (actor.vars[4] == 1) {
                                    actor.posY--;
                                    if (actor.posY < actor.game.mapRows * actor.game.tileSize - 4 * actor.game.tileSize) {
                                        actor.posY = actor.game.mapRows * actor.game.tileSize - 4 * actor.game.tileSize;
                                    }
                                } else if (actor.vars[4] == 2) {
                                    actor.posY++;
                                    if (actor.posY > actor.game.mapRows * actor.game.tileSize - actor.game.tileSize) {
                                        actor.posY = actor.game.mapRows * actor.game.tileSize - actor.game.tileSize;
                                    }
                                }
                                actor.state = 1;
                                // Turns back after walking vars[3] tiles from groundX (vars[3] 3
                                // means 48 pixels), then waits with stanceTimer 0 and vertical
                                // drift cleared.
                                if (actor.facingLeft == 1 && actor.posX - actor.groundX >= actor.vars[3] * actor.game.tileSize || actor.facingLeft == 0 && actor.groundX - actor.posX >= actor.vars[3] * actor.game.tileSize) {
                                    actor.turnAround();
                                    actor.stanceTimer = 0;
                                    actor.vars[4] = 0;
                                    actor.beginCharge();
                                }
                            } else if (actor.stanceTimer == 0 || actor.stanceTimer == 2) {
                                actor.state = 0;
                                // Walking resumes once advanceCounter, given vars, slot 2 and
                                // vars[4], returns true. State 2 only ends when the player steps
                                // off.
                                if (actor.stanceTimer == 0 && GameState.advanceCounter(actor.vars, 2, actor.vars[4])) {
                                    actor.stanceTimer = 1;
                                }
                            }
                        }
                    }

                    // In gameState 3, idle actors go back to frame 0, except on stage 15 or when
                    // vars[0] is 2.
                    if (actor.game.gameState == 3 && actor.state == 0 && actor.game.musicPlayer.stageId != 15 && actor.vars[0] != 2) {
                        actor.frameIndex = 0;
                    }

                    actor.updateAnimation(2);
                }
            }

            // The three private ints act as scratch space for the sort. After the sort, drawOrder
            // runs from smallest to largest posY.
            if (menuOffset == 1) {
                // Sort the draw order by vertical position; -1 stands for the player
                GameState game = this;
                for (int i = 0; i < game.drawOrder.length; i++) {
                    if (game.drawOrder[i] == -1) {
                        game.respawnTimer = game.player.posY;
                    } else {
                        game.respawnTimer = game.actors3[game.drawOrder[i]].posY;
                    }

                    for (int other = i + 1; other < game.drawOrder.length; other++) {
                        if (game.drawOrder[other] == -1) {
                            game.bonusTimer = game.player.posY;
                        } else {
                            game.bonusTimer = game.actors3[game.drawOrder[other]].posY;
                        }

                        if (game.respawnTimer > game.bonusTimer) {
                            game.sortTemp = game.drawOrder[i];
                            game.drawOrder[i] = game.drawOrder[other];
                            game.drawOrder[other] = game.sortTemp;
                            // Tracking the swapped-in value keeps the comparison on the entry now
                            // at position i, so each position ends up holding the smallest posY of
                            // those that remain.
                            game.respawnTimer = game.bonusTimer;
                        }
                    }
                }
            }
        }
    }
}
