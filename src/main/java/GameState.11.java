/*
 * Holds the running session's state and advances its per-frame stage logic. That logic covers
 * enemy spawning into the last six actor slots, ending boss and battle segments, a reward-and-exit
 * state machine, exits triggered by stage objects, scene transitions and assorted timers. The
 * methods talk to each other mostly through fixed indices of the shared flags array, through
 * score2 (the current scene index, which selects the spawn row in animTable and the special cases
 * in advanceScene), through gameState and through the battle fields of the ForgeMenu hud. Because
 * of this, the order in which the update methods run each frame changes what they see.
 */
import javax.microedition.lcdui.Image;

public final class GameState {

   /**
    * First ends an active boss segment according to phase, then, while canRevive is set, walks
    * lastIndex through a small state machine: 0 waits for a battle result, 1 and 2 wait for a
    * counter, 3 grants the reward, 4 exits, 5 moves to the next forge material scene.
    */
   private void updateStage() {
      // Phase chooses the end condition: 0 by how many enemies have spawned, 1 by a timer or the
      // hud battle result, 2 by story progress.
      if(this.hasItemC) {
         if(this.phase == 0) {
            // spawnActor increments lockCount only in phase 0, so spawning stops once bossId
            // enemies have appeared.
            if(this.lockCount < this.bossId) {
               this.spawnActor();
            }

            if(this.cameraTimer >= this.bossId) {
               this.hasItemC = false;

               // Actors parked with spawnState -10 during the segment are released to state 2 once
               // it ends; the six spawn slots are skipped.
               for(int idx = 0; idx < this.actors.length - 6; ++idx) {
                  if(this.actors[idx].spawnState == -10) {
                     this.actors[idx].spawnState = 2;
                  }
               }

               this.loader.resetScroll();
            }
         } else if(this.phase == 1) {
            if(this.isAttacking) {
               // The battle timer is held while lastIndex is 5 or the game is frozen.
               if(this.hudState != 5 && !this.isDefeated) {
                  ++this.cameraTimer;
               }

               this.spawnActor();
               // When the timer reaches battleLimit with no result yet, battleMode 0 counts as a
               // win (result 1, challenge slot marked done) and every other mode as a loss (result
               // 2).
               if(this.cameraTimer >= this.hud.battleLimit && this.hud.battleKills == 0) {
                  if(this.hud.battleMode == 0) {
                     this.hud.battleKills = 1;
                     this.hud.challengeDone[this.hud.challengeSlot] = 1;
                     this.hud.finishBattle();
                     this.checkAllCollected();
                     this.announceAllCollected();
                  } else {
                     this.hud.battleKills = 2;
                  }
               }

               ForgeMenu hud;
               // Mode 2 also wins early once bonusPoints reaches killTarget; if the timer check
               // has already set a loss this frame, battleKills is no longer 0 and the win is not
               // applied.
               if((hud = this.hud).battleMode == 2 && hud.battleKills == 0 && hud.game.bonusPoints >= hud.killTarget) {
                  hud.battleKills = 1;
                  hud.challengeDone[hud.challengeSlot] = 1;
                  hud.finishBattle();
                  hud.game.checkAllUnlocked();
                  hud.game.fireCompletion();
               }

               // Any result, win or loss, ends the segment; the state machine below then reacts to
               // it.
               if(this.hud.battleKills > 0) {
                  this.hasItemC = false;
               }
            } else if(!this.menuLocked) {
               ++this.cameraTimer;
               this.spawnActor();
               // Unlike phase 0, the timer is reset here so the next segment starts counting from
               // zero.
               if(!this.isAttacking && this.cameraTimer >= this.bossId) {
                  this.cameraTimer = 0;
                  this.hasItemC = false;

                  for(int idx = 0; idx < this.actors.length - 6; ++idx) {
                     if(this.actors[idx].spawnState == -10) {
                        this.actors[idx].spawnState = 2;
                     }
                  }

                  this.loader.resetScroll();
               }
            }
         } else if(this.phase == 2) {
            this.spawnActor();
            // Phase 2 ends once column 1 of the story row for bossId reaches 3; the talk script is
            // loaded before scrolling is reset.
            if(this.story.storyRows[this.bossId][1] >= 3) {
               this.hasItemC = false;

               for(int idx = 0; idx < this.actors.length - 6; ++idx) {
                  if(this.actors[idx].spawnState == -10) {
                     this.actors[idx].spawnState = 2;
                  }
               }

               this.triggerEvent(14, 4);
               this.loader.resetScroll();
            }
         }
      }

      GameState state = this;
      if(this.isAttacking) {
         if(state.lastIndex == 0) {
            if(state.hud.battleKills == 1) {
               // While blocked, lastIndex stays 0 but isBusy is still set, so the win is picked up
               // again on a later frame; outside autoMode every actor is switched to mode 1000 and
               // animation 2.
               if(!state.blocked) {
                  state.lastIndex = 1;
                  if(!state.autoMode) {
                     for(int idx = 0; idx < state.actors.length; ++idx) {
                        state.actors[idx].mode = 1000;
                        state.actors[idx].state = 0;
                        state.actors[idx].updateAnimation(2);
                     }
                  }
               }

               state.isBusy = true;
               return;
            }

            if(state.hud.battleKills == 2) {
               state.lastIndex = 2;
               state.isBusy = true;
               return;
            }
         } else if(state.lastIndex <= 2) {
            // lastIndex 1 (win) and 2 (loss) both wait on flags[34] with limit 24; a win goes on
            // to the reward step, a loss returns to hud.savedLevel with health set to baseAtk / 10
            // (100 gives 10).
            if(rollChance(state.flags, 34, 24)) {
               if(state.lastIndex == 1) {
                  state.lastIndex = 3;
                  return;
               }

               state.score2 = state.hud.savedLevel;
               state.gameState = 2;
               state.player.health = state.baseAtk / 10;
               state.scrollY2 = 2;
               state.canRevive = false;
               state.flags[0] = 0;
               return;
            }
         } else {
            if(state.lastIndex == 3) {
               // Type 0 adds coins, type 1 adds a fixed item, types 2 and up pick a random item
               // from skillTable row type - 2.
               if(state.hud.rewardType == 0) {
                  state.bestScore += state.hud.rewardAmount;
                  state.clampScore();
                  state.hud.showNotice(new StringBuffer().append("\u5956\u52b1\u91d1\u5e01").append(state.hud.rewardAmount).toString(), 1);
               } else if(state.hud.rewardType == 1) {
                  state.itemCounts[state.hud.rewardItem][1] += state.hud.rewardAmount;
                  // Item counts are capped at 99, so a reward of 5 on a count of 97 leaves 99.
                  if(state.itemCounts[state.hud.rewardItem][1] >= 99) {
                     state.itemCounts[state.hud.rewardItem][1] = 99;
                  }

                  state.hud.showNotice(new StringBuffer().append("\u5956\u52b1").append(state.hud.itemNames[state.hud.rewardItem]).append("x").append(state.hud.rewardAmount).toString(), 1);
               } else if(state.hud.rewardType >= 2) {
                  // Types 2 and 3 draw from six entries of their row, higher types from three; for
                  // example type 3 reads row 1 at randomInt(6).
                  if(state.hud.rewardType < 4) {
                     state.hud.rewardItem = state.hud.skillTable[state.hud.rewardType - 2][state.randomInt(6)];
                  } else {
                     state.hud.rewardItem = state.hud.skillTable[state.hud.rewardType - 2][state.randomInt(3)];
                  }

                  state.itemCounts[state.hud.rewardItem][1] += state.hud.rewardAmount;
                  if(state.itemCounts[state.hud.rewardItem][1] >= 99) {
                     state.itemCounts[state.hud.rewardItem][1] = 99;
                  }

                  state.hud.showNotice(new StringBuffer().append("\u5956\u52b1").append(state.hud.itemNames[state.hud.rewardItem]).append("x").append(state.hud.rewardAmount).toString(), 1);
               }

               // The reward is granted only once, because the step moves straight on to lastIndex
               // 4.
               state.lastIndex = 4;
               return;
            }

            if(state.lastIndex == 4) {
               // From flags[34] = 20 onward this sets the same fade flags that advanceScene uses,
               // so the exit fades before the scene change.
               if(state.flags[34] >= 20) {
                  state.flags[50] = 1;
                  state.flags[25]++;
               }

               // Returning to hud.savedLevel needs a longer count of 40; flags[0] and canRevive
               // are cleared so this state machine stops running.
               if(rollChance(state.flags, 34, 40)) {
                  state.score2 = state.hud.savedLevel;
                  state.gameState = 2;
                  state.scrollY2 = 2;
                  state.flags[0] = 0;
                  state.canRevive = false;
                  return;
               }
            } else if(state.lastIndex == 5 && !state.blocked) {
               if(state.flags[34] >= 20) {
                  state.flags[50] = 1;
                  state.flags[25]++;
               }

               if(rollChance(state.flags, 34, 40)) {
                  state.lastIndex = 0;
                  // The next scene is one less than the stored material id, and battleTicks moves
                  // on so the following call reads the next entry.
                  state.score2 = state.hud.forgeMaterialIds[state.hud.battleTicks] - 1;
                  state.gameState = 2;
                  state.hud.battleTicks++;
               }
            }
         }
      }

   }

   /**
    * Runs only outside autoMode and only when advanceCounter on flags[3] with limit 24 returns
    * true; it fills the first of the last six slots whose actorType is -1, which marks it free.
    */
   private void spawnActor() {
      if(!this.xSelected && rollChance(this.flags, 3, 24)) {
         for(int idx = this.actors.length - 6; idx < this.actors.length; ++idx) {
            if(this.actors[idx].actorType == -1) {
               if(this.phase == 0) {
                  ++this.lockCount;
               }

               // The following lines read actors[idx] right away, so spawnObject must store the
               // new actor in that slot; its type is drawn at random from the animTable row of the
               // current scene.
               this.actors[idx] = null;
               this.loader.spawnObject(idx, 0, 0, this.tileMap[this.score2][this.random(this.tileMap[this.score2].length)]);
               this.actors[idx].facingLeft = this.random(2);
               if(this.actors[idx].facingLeft == 1) {
                  // Facing 1 spawns left of minX by the actor's width plus 8 pixels; with minX 0
                  // and width 24 this gives posX -32. vars[0] keeps the edge the actor entered
                  // from.
                  this.actors[idx].posX = this.aimY - this.actorWidths[this.actors[idx].actorType] - 8;
                  this.actors[idx].vars[0] = this.aimY;
               } else {
                  this.actors[idx].posX = this.levelComplete + 8;
                  this.actors[idx].vars[0] = this.levelComplete;
               }

               // Actors with inputDir 1 spawn five tiles above ground, 80 pixels with the default
               // tileSize of 16.
               if(this.actors[idx].inputDir != 1) {
                  this.actors[idx].posY = this.groundY;
               } else {
                  this.actors[idx].posY = this.groundY - 5 * this.tileSize;
               }

               this.actors[idx].spawnState = 1;
               // only one free slot is filled per call
               idx = 100;
            }
         }
      }

   }

   /**
    * Adds a notice for the item name to the three-slot message ring, overwriting the oldest once
    * it is full.
    */
   private void addItemMessage(int index) {
      this.slotNames[this.selectedSlot] = new StringBuffer().append("\u83b7\u5f97").append(this.hud.itemNames[index]).toString();
      ++this.selectedSlot;
      if(this.selectedSlot >= 3) {
         this.selectedSlot = 0;
      }

   }

   /**
    * Kind 0 takes the amount from column 7 of the object row and multiplies it by 4 in autoMode or
    * when column 9 is 12; any other kind uses randomInt(25). bgmId serves as the scratch amount.
    */
   private void awardCoins(int index, int kind) {
      if(kind == 0) {
         if(!this.xSelected && this.comboTable[index][9] != 12) {
            this.bgmId = this.comboTable[index][7];
         } else {
            this.bgmId = 4 * this.comboTable[index][7];
         }
      } else {
         this.bgmId = this.random(25);
      }

      // Integer halving before the bonus: an amount of 25 with bonusRate 2 adds 12 * 2, giving 49.
      this.bgmId += this.bgmId / 2 * this.bonusRate;
      this.lootCount += this.bgmId;
      this.clampScore();
      String s1 = new StringBuffer().append("\u91d1\u5e01").append(this.bgmId).toString();
      GameState state = this;
      state.messages[state.messageIndex] = s1;
      ++state.messageIndex;
      if(state.messageIndex >= 3) {
         state.messageIndex = 0;
      }

   }

   private void updateObjects() {
      if(!this.paused && !this.blocked) {
         // Scene 67 has no object checks; in gameState 13 it moves to state 3 once every actor is
         // either free (type -1) or in mode 11.
         if(this.score2 == 67) {
            if(this.stageNumber == 13) {
               GameState state = this;

               boolean clear;
               label114: {
                  for(int idx = 0; idx < state.actors.length; ++idx) {
                     if(state.actors[idx].actorType != -1 && state.actors[idx].mode != 11) {
                        clear = false;
                        break label114;
                     }
                  }

                  clear = true;
               }

               if(clear) {
                  this.stageNumber = 3;
                  this.stageCleared = true;
                  this.flags[51] = 1;
               }
            }
         } else if(this.comboTable != null) {
            for(int idx = 0; idx < this.comboTable.length; ++idx) {
               if(null != this.comboTable[idx]) {
                  // Type 43 zones are 32 pixels wide and extend 48 pixels above column 2; while
                  // the player is inside, column 7 is read as three digits, so 234 gives
                  // extraLives 1, menuSelect 3 and direction 4.
                  if(this.comboTable[idx][0] == 43) {
                     if(this.player.left >= this.comboTable[idx][1] && this.player.right <= this.comboTable[idx][1] + 32 && this.player.posY <= this.comboTable[idx][2] && this.player.posY >= this.comboTable[idx][2] - 48) {
                        if(!this.hitEnemyThisFrame) {
                           this.isHurt = true;
                           this.linesPerPage = this.comboTable[idx][7] / 100 - 1;
                           this.menuSelect = this.comboTable[idx][7] % 100 / 10;
                           this.direction = this.comboTable[idx][7] % 10;
                        }
                     } else {
                        this.isHurt = false;
                     }
                  } else if(this.comboTable[idx][0] == 40 && (this.comboTable[idx][5] == 0 && this.player.facingLeft == 1 || this.comboTable[idx][5] == 1 && this.player.facingLeft == 0) && this.player.posX + this.killStreak >= this.comboTable[idx][1] && this.player.posX + this.killStreak <= this.comboTable[idx][1] + 48 && (this.menuOffset == 1 || this.player.posY <= this.comboTable[idx][2] && this.player.posY >= this.comboTable[idx][2] - 16)) {
                     // A target not yet visited (visitedFlags at column 7 / 10 - 1) blocks the
                     // exit outside scene 1; the notice is shown only while flags[36] is 0, and
                     // updateTimers counts it back down.
                     if(this.score2 != 1 && this.hud.visitedFlags[this.comboTable[idx][7] / 10 - 1] == 0) {
                        if(this.story.storyRows[3][1] >= 4 && this.sound.purchased[0] == 0) {
                           this.sound.startPurchase(0);
                        } else if(!this.damageBoost && this.flags[36] == 0) {
                           this.flags[36] = 1;
                           this.hud.showNotice("\u524d\u65b9\u5173\u5361\u672a\u5f00\u542f", 1);
                        }
                     } else if(this.story.storyRows[3][1] >= 4 && this.sound.purchased[0] == 0) {
                        this.sound.startPurchase(0);
                     } else {
                        this.paused = true;
                        this.stageCleared = true;
                        // Column 7 holds two digits here: 35 gives extraLives 2 and menuSelect 5;
                        // direction follows the player's facing only when the next scene is below
                        // 60.
                        this.linesPerPage = this.comboTable[idx][7] / 10 - 1;
                        this.menuSelect = this.comboTable[idx][7] % 10;
                        if(this.score2 + 1 < 60) {
                           if(this.player.facingLeft == 1) {
                              this.direction = 1;
                           } else {
                              this.direction = 0;
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // Once an exit is open, the player walks 4 pixels per frame until fully past maxX or left of
      // 0, then advanceScene is called each frame; autoMode instead waits 60 frames on flags[33].
      if(this.paused && !this.menuLocked && !this.hasItemB) {
         if(!this.xSelected) {
            this.flags[51] = 1;
            this.player.moveX(4);
            if(this.player.facingLeft == 1 && this.player.posX > this.levelComplete || this.player.facingLeft == 0 && this.player.posX + this.killStreak < 0) {
               this.advanceScene(0);

            }
         } else {
            this.flags[33]++;
            if(this.flags[33] >= 60) {
               this.advanceScene(0);
               if(this.stageNumber != 3 && this.score2 + 1 < 60) {
                  // The branchTable row for the next scene overrides the target; rows with a third
                  // column choose column 1 when direction is 1 and column 2 otherwise.
                  for(int idx = 0; idx < this.hud.branchTable.length; ++idx) {
                     if(this.score2 + 1 == this.hud.branchTable[idx][0]) {
                        if(this.hud.branchTable[idx].length == 2) {
                           this.linesPerPage = this.hud.branchTable[idx][1] / 10 - 1;
                           this.menuSelect = this.hud.branchTable[idx][1] % 10;
                        } else if(this.direction == 1) {
                           this.linesPerPage = this.hud.branchTable[idx][1] / 10 - 1;
                           this.menuSelect = this.hud.branchTable[idx][1] % 10;
                        } else {
                           this.linesPerPage = this.hud.branchTable[idx][2] / 10 - 1;
                           this.menuSelect = this.hud.branchTable[idx][2] % 10;
                        }
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Each call advances the fade counter flags[25]; only when flags[25] * 2 reaches 40, on the
    * 20th call, are the flags reset and the next scene chosen. Scenes 24, 66, 71, 67 and 68 have
    * fixed outcomes, and all others go to extraLives.
    */
   private void advanceScene(int index) {
      this.flags[50] = 1;
      this.flags[25]++;
      if((this.flags[25] << 1) >= 40) {
         this.flags[50] = 0;
         this.flags[25] = 0;
         this.flags[51] = 0;
         this.flags[22] = 0;
         this.flags[0] = 0;
         if(this.score2 == 24) {
            this.loader.unloadLevel();
            this.stageNumber = 16;
            this.renderer.setWidth(0);
            return;
         }

         if(this.score2 == 66) {
            this.score2 = 65;
            this.levelIndex = 5;
            this.stageNumber = 2;
            return;
         }

         if(this.score2 == 71) {
            this.score2 = 24;
            this.stageNumber = 2;
            return;
         }

         if(this.score2 == 67) {
            this.score2 = 0;
            this.stageNumber = 2;
            this.menuCursor = 1;
            this.flags[42] = 0;
            return;
         }

         if(this.score2 == 68) {
            this.layerFlags[0] = 1;
            this.costs[0] = 1;
            this.pathDirs[0][3] = 0;
            this.pathDirs[0][4] = 0;
            this.pathDirs[0][5] = 0;
            this.score2 = 59;
            this.stageNumber = 2;
            if(this.maxHealth < 300) {
               this.maxHealth = 300;
            }

            this.player.health = this.baseAtk;
            this.ammo = this.gaugeMax;
            this.menuCursor = 1;
            this.flags[42] = 1;
            this.gameMode = 1;
            this.player.health = this.shop.savedPosX;
            return;
         }

         // checkTriggers runs after score2 has changed and before gameState switches to 2.
         this.score2 = this.linesPerPage;
         this.checkTriggers();
         this.stageNumber = 2;
      }

   }

   /**
    * Switches to gameState 33 and loads the buy/sell layout into the hud.
    */
   public final void openNpcMenu() {
      this.stageNumber = 33;
      this.hud.loadLayout("buysell.uid");
   }

   /**
    * Counts values[index] up and back to 0 at limit; with limit 4 it cycles 0, 1, 2, 3, 0.
    */
   private static void incrementWrapped(int[] values, int index, int limit) {
      values[index]++;
      if(values[index] >= limit) {
         values[index] = 0;
      }

   }

   private void updateTimers() {
      // flags[20] cycles every frame, while flags[21] only cycles once something has made it
      // non-zero.
      incrementWrapped(this.flags, 20, 4);
      if(this.flags[21] > 0) {
         incrementWrapped(this.flags, 21, 5);
      }

      // Once started, flags[15] and flags[16] run up to 41 and then clear, so each lasts 40
      // frames.
      if(this.flags[15] > 0) {
         this.flags[15]++;
         if(this.flags[15] > 40) {
            this.flags[15] = 0;
         }
      }

      if(this.flags[16] > 0) {
         this.flags[16]++;
         if(this.flags[16] > 40) {
            this.flags[16] = 0;
         }
      }

      if(this.flags[7] > 0) {
         this.flags[7]++;
         if(this.flags[7] > 20) {
            this.flags[7] = 0;
         }
      }

      // The locked-exit notice cooldown from updateObjects, held while answerYes is set.
      if(this.flags[36] > 0 && !this.damageBoost) {
         this.flags[36]++;
         if(this.flags[36] > 36) {
            this.flags[36] = 0;
         }
      }

      // While ammo2 is non-zero, flags[13] times the effect out; when ammo2 is 1, baseAtk / 50
      // damage (2 for 100) lands whenever flags[28] is 0, that is every 12 frames.
      if(this.comboCount > 0) {
         if(rollChance(this.flags, 13, 48)) {
            this.comboCount = 0;
         }

         if(this.comboCount == 1) {
            if(this.flags[28] == 0) {
               // Player states below 26 take damage through takeDamage; in higher states
               // applyDamage is used, and only while health is above zero.
               if(this.player.state < 26) {
                  this.takeDamage(this.baseAtk / 50);
               } else if(this.player.health > 0) {
                  this.applyDamage(this.baseAtk / 50);
               }
            }

            incrementWrapped(this.flags, 28, 12);
         }
      }

      incrementWrapped(this.flags, 14, 2);
      incrementWrapped(this.flags, 40, 3);
      if(this.cameraX2 > 0) {
         ++this.cameraY2;
         // cameraY2 counts frames for the cameraX2 effect: kind 1 clears on the third frame and
         // kind 2 on the fourth.
         if(this.cameraX2 == 1 && this.cameraY2 > 2 || this.cameraX2 == 2 && this.cameraY2 > 3) {
            this.cameraY2 = 0;
            this.cameraX2 = 0;
         }
      }

   }

   /**
    * Caps at gaugeMax; a negative amount is added without a lower bound.
    */
   public final void addEnergy(int amount) {
      this.ammo += amount;
      if(this.ammo > this.gaugeMax) {
         this.ammo = this.gaugeMax;
      }

   }

   private void updatePlayerAction() {
      // In state 6 energy regenerates by 1, or by 2 when flagBytes[7] is 1, each time the
      // flags[35] counter with limit 5 returns true, never above gaugeMax.
      if(this.player.state == 6) {
         if(rollChance(this.flags, 35, 5)) {
            if(this.flagBytes[7] == 1) {
               this.ammo += 2;
            } else {
               ++this.ammo;
            }

            if(this.ammo > this.gaugeMax) {
               this.ammo = this.gaugeMax;
            }
         }
      } else {
         // States 26 to 28 move the player 4 pixels up and 4 pixels forward per frame, but never
         // more than 80 pixels above cameraY.
         if(this.player.state >= 26 && this.player.state <= 28) {
            this.player.posY -= 4;
            if(this.player.posY - 80 < this.cameraY) {
               this.player.posY = this.cameraY + 80;
            }

            if(this.player.facingLeft == 1) {
               this.player.posX += 4;
            } else {
               this.player.posX -= 4;
            }
         } else if(this.player.state >= 29 && this.player.state <= 31) {
            // States 29 to 31 fire their attack on one specific animation frame each: 5, 18 and
            // 33.
            if(this.player.state == 29) {
               if(this.player.lastFrame == 5) {
                  this.launchAttack(this.player.facingLeft, this.player, 3, 0);
               }
            } else if(this.player.state == 30) {
               if(this.player.lastFrame == 18) {
                  this.launchAttack(this.player.facingLeft, this.player, 3, 0);
               }
            } else if(this.player.lastFrame == 33) {
               this.launchAttack(this.player.facingLeft, this.player, 3, 0);
            }
         }
      }

   }

   /**
    * In drawMode 2 and when not frozen, confirmSleep is set while the player's left edge is within
    * two tiles of maxX (32 pixels with tileSize 16) and cleared otherwise.
    */
   private void updateEdgeFlag() {
      if(this.menuOffset == 2 && !this.isDefeated) {
         if(this.player.left >= this.levelComplete - 2 * this.tileSize) {
            if(!this.confirmFirst) {
               this.confirmFirst = true;
            }
         } else {
            this.confirmFirst = false;
         }

      }
   }
}
