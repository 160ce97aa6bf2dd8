/*
 * Holds the game's shared state and draws the screen for it, and turns key releases, movement,
 * item use and stage numbers into changes to that state. render() picks what to draw from the
 * integer gameState and passes the work to the Surface renderer and the ForgeMenu panels. Many
 * steps share the flags array as numbered slots: flags[0] moves the slider, flags[39] and
 * flags[52] count the forging frames, and flags[41] and flags[45] gate key handling. Entry points
 * such as enterScreen and checkTriggers only set fields, and the next render call shows the
 * change. score2 holds the stage index, so the stage number is always score2 + 1.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState {

  /**
   * Draws the time as MM:SS, 16 pixels apart, using image 10 as the separator. Example: 125
   * seconds gives digits 0 and 2, the separator, then 0 and 5. The minutes part only fits two
   * digits while totalSeconds is below 6000.
   */
  private void drawClock()
  {
    renderer.drawImage( digitImages2[ cameraCol/60/10 ], 128, 60, 0, 0, 0 );
    renderer.drawImage( digitImages2[ cameraCol/60%10 ], 128 + 16, 60, 0, 0, 0 );
    renderer.drawImage( digitImages2[ 10 ], 128 + 32, 60, 0, 0, 0 );
    renderer.drawImage( digitImages2[ cameraCol%60/10 ], 128 + 48, 60, 0, 0, 0 );
    renderer.drawImage( digitImages2[ cameraCol%60%10 ], 128 + 64, 60, 0, 0, 0 );
  }

  /**
   * Draws bonusPoints right-aligned with no leading zeros and puts image 10 above it. Each higher
   * digit is drawn only when it or a higher place is nonzero. Example: 305 skips the thousands,
   * then draws 3 at x 196, the 0 at 216 because the value is at least 100, and 5 at 236.
   */
  private void drawBonus()
  {
    if ( this.bonusPoints > 0 ) {
      if ( this.bonusPoints / 1000 != 0 ) {
        this.renderer.drawImage( this.fontSprites[ this.bonusPoints / 1000 ], 156, 80, 0, 0, 0 );
      }
      if ( ( this.bonusPoints / 100 != 0 ) || (this.bonusPoints >= 1000 ) ) {
        this.renderer.drawImage( this.fontSprites[(this.bonusPoints % 1000) / 100] , 156 + 40, 80, 0, 0, 0 );
      }
      if ( ( this.bonusPoints / 10 != 0 ) || ( this.bonusPoints >= 100 ) ) {
        this.renderer.drawImage( this.fontSprites[ (this.bonusPoints % 100) / 10], 156 + 60, 80, 0, 0, 0 );
      }
      this.renderer.drawImage( this.fontSprites[(this.bonusPoints % 10)], 156 + 80, 80, 0, 0, 0 );
      this.renderer.drawImage( this.fontSprites[10], 436 - 180, 60, 0, 0, 0 );
    }
  }

  public final void render( Graphics g ) {
    // One switch on gameState. Cases that return skip the shared work after the switch, and cases
    // that break fall through to the end.
    switch ( stageNumber ) {
    case 1:
      renderer.clear();
      return;

    case 2:
    case 20:
    case 22:
      this.renderer.setFlag( 0 );
      this.hud.needsRedraw.paint( g, 0, 0);
      if( this.stageNumber == 2 ) {
        // Slider knob that runs from x 72 to 240. State 2 splits the track into 15 steps and
        // states 20 and 22 into 12. Example: flags[0] = 5 in state 2 gives 72 + 5*168/15 = 128.
        renderer.drawImage( barImages[3], 72 + flags[0] * (240 - 72) / 15, 193, 0, 0, 0);
      }
      else {
        renderer.drawImage( barImages[3], 72 + flags[0] * (240 - 72) / 12, 193, 0, 0, 0);
      }
      // With cursor row 1 in state 2, the renderer is disposed after the knob is drawn.
      if ( (this.stageNumber == 2) && (this.menuCursor == 1) ) {
        renderer.dispose();
        return;
      }
      break;

    case 3:
      paintBattle();
      // During the stage script, once counters[0] reaches 100 while playState is 0, a dark band
      // with a hint to press 0 is drawn over the game.
      if( this.stageNumber == 3 &&
        this.shop.playState == 0 &&
        this.shop.counters[0] == 100 )
      {
        this.renderer.setColor( 0 );
        this.renderer.fillRect( 0, 0, 212, 320, 28 );
        this.renderer.drawText( 0xffffff, "0键跳过", 160, 216, 17 );
        return;
      }
      break;

    case 4:
      renderer.paintBattle();
      renderer.setHeight( bonusLevelA );
      return;

    case 5:
    case 6:
    case 7:
    case 17:
    case 21:
    case 27:
    case 32:
    case 34:
    case 36:
    case 37:
    case 38:
    case 39:
    case 40:
    case 42:
    case 43:
    case 44:
      if( this.hud.currentPanel != null ) {
        this.hud.currentPanel.paint( g, 0, 0 );
        if( stageNumber == 38 || stageNumber == 27 || stageNumber == 14 || stageNumber == 37 ) {
          this.renderer.drawItems( hudLabels, 0, 2 );
          if ( stageNumber != 14 ) {
            this.renderer.setHeight( bonusLevelA );
          }
        }
        if ( stageNumber == 39 ) {
          // forging animation, played for two rounds of eight frames
          if ( this.hud.sequenceStep == 1 ) {
            this.renderer.setFlag( 0 );
            // Each row of duanzaoData for the current frame holds a tile id, x and y offsets from
            // (135, 145) and a facing value. The draw call reads the clip fields clipX, clipY,
            // boxW and boxH after the box loader runs.
            for ( int i = 0; i < this.duanzaoData[this.flags[39]].length; i++ ) {
              this.curTile = this.duanzaoData[this.flags[39]][i][0];
              setPartSlot( 1, this.duanzaoData[this.flags[39]][i][3]);
              // Tiles below 18 take their box from animTable2 and draw from backImage2. Higher ids
              // draw the current banner frame instead.
              if ( this.curTile < 18 ) {
                this.loadBox( this.animTable2, this.curTile );
                this.renderer.drawSpriteFrame( this.backImage, this.clipX, this.clipY, this.boxW, this.boxH, 135 + this.duanzaoData[this.flags[39]][i][1], 145 + this.duanzaoData[this.flags[39]][i][2], 0, this.ambientLight, 0, 0);
              }
              else {
                this.selectWeapon( 1 );
                this.renderer.drawSpriteFrame( this.bannerImages[this.messageTimer], this.clipX, this.clipY, this.boxW, this.boxH, 135 + this.duanzaoData[this.flags[39]][i][1], 145 + this.duanzaoData[this.flags[39]][i][2], 0, this.ambientLight, 0, 0);
              }
            }
            // flags[39] steps through the eight frames. Each time it wraps, flags[52] counts one
            // round, and after two rounds sequenceStep returns to 0 and the animation stops.
            this.flags[39]++;
            if ( this.flags[39] > 7 ) {
              this.flags[39] = 0;
              this.flags[52]++;
              if ( this.flags[52] >= 2 ) {
                this.hud.sequenceStep = 0;
              }
            }
          }
        }
        if ( stageNumber == 27 && this.menuLocked ) {
          this.renderer.setLevel( 0 );
        }
        if ( stageNumber == 6 ) {
          renderer.setLabels( hud.keyHints );
          return;
        }
        if ( stageNumber == 7 ) {
          renderer.setLabels( hud.aboutLines );
          return;
        }
      }
      break;

    case 9:
    case 10:
    case 14:
    case 18:
    case 19:
    case 28:
    case 29:
    case 30:
    case 31:
    case 33:
    case 41:
      if( this.hud.currentPanel != null ) {
        this.hud.currentPanel.paint( g, 0, 0 );
        // Every state in this group except 33 draws the labels and text height, then returns.
        if( stageNumber != 33 ) {
          this.renderer.drawItems( hudLabels, 0, 2 );
          this.renderer.setHeight( bonusLevelA );
          return;
        }
      }
      break;

    case 11:
      {
        ForgeMenu menu = this.hud;
        menu.game.renderer.setFlag( 0 );
        // mapMode 0 draws the small map, which scrolls by mapOffsetX and mapOffsetY. Any other
        // mode falls through to the world map below.
        if ( menu.mapMode == 0 ) {
          // small map
          for ( int i = 0; i < menu.game.miniMapLayout.length; i++ ) {
            // Layout rows are image index, x, y and rotation code, drawn around a base of (500,
            // 240).
            menu.game.renderer.drawImageTransformed( menu.game.mapImages[menu.game.miniMapLayout[i][0]], menu.game.miniMapLayout[i][1] + 500, menu.game.miniMapLayout[i][2] + 240,
                0, menu.game.dirMap[menu.game.miniMapLayout[i][3]], menu.mapOffsetX, menu.mapOffsetY );
          }
          for ( int i = 0; i < menu.game.miniMapLayout.length; i++ ) {
            // Only rows with a fifth column carry a location id that the task marker and player
            // marker can match.
            if ( menu.game.miniMapLayout[i].length >= 5 ) {
              if ( menu.game.story.currentTask != -1 ) {
                // A task of type 3 that has a second target marks that target. Otherwise the first
                // target is marked.
                if ( menu.game.story.targets[1][menu.game.story.currentTask] != -1
                    && menu.game.story.taskInfo[menu.game.story.currentTask][1] == 3 ) {
                  if ( menu.game.story.targets[1][menu.game.story.currentTask] == menu.game.miniMapLayout[i][4] ) {
                    menu.game.renderer.drawImage( menu.game.mapImages[15],
                        menu.game.miniMapLayout[i][1] + 500 + menu.game.board.iconSizes[menu.game.miniMapLayout[i][0]][0] / 2 - 22,
                        menu.game.miniMapLayout[i][2] + (menu.markerBlink / 2 << 1) + 240
                        + menu.game.board.iconSizes[menu.game.miniMapLayout[i][0]][1] / 2 - 12, 0, menu.mapOffsetX, menu.mapOffsetY );
                  }
                }
                else if ( menu.game.story.targets[0][menu.game.story.currentTask] == menu.game.miniMapLayout[i][4] ) {
                  menu.game.renderer.drawImage( menu.game.mapImages[15],
                      menu.game.miniMapLayout[i][1] + 500 + menu.game.board.iconSizes[menu.game.miniMapLayout[i][0]][0] / 2 - 22,
                      menu.game.miniMapLayout[i][2] + (menu.markerBlink / 2 << 1) + 240
                      + menu.game.board.iconSizes[menu.game.miniMapLayout[i][0]][1] / 2 - 12, 0, menu.mapOffsetX, menu.mapOffsetY );
                }
                menu.markerBlink++;
                if ( menu.markerBlink >= 4 ) {
                  menu.markerBlink = 0;
                }
              }
              // The player marker goes on the location whose id equals the current stage number.
              if ( menu.game.score2 + 1 == menu.game.miniMapLayout[i][4] ) {
                menu.game.renderer.drawImage( menu.game.mapImages[16],
                    menu.game.miniMapLayout[i][1] + 500 + menu.game.board.iconSizes[menu.game.miniMapLayout[i][0]][0] / 2 - 15,
                    menu.game.miniMapLayout[i][2] + (menu.cursorBlink / 2 << 1) + 240
                    + menu.game.board.iconSizes[menu.game.miniMapLayout[i][0]][1] / 2 - 13, 0, menu.mapOffsetX, menu.mapOffsetY );
                menu.cursorBlink++;
                if ( menu.cursorBlink >= 4 ) {
                  menu.cursorBlink = 0;
                }
              }
            }
          }
          menu.game.renderer.drawText( 0xffffff, "按0键进入大地图,2,4,6,8键移动", 160, 238, 33 );
          menu.game.renderer.drawImage( menu.game.mapImages[17], 87, 2, 0, 0, 0 );
          menu.game.renderer.drawImageTransformed( menu.game.mapImages[17], 160, 2, 0, 2, 0, 0 );
          menu.game.renderer.drawText( 0xffffff, menu.areaNames[menu.game.board.areaIds[menu.game.board.currentArea]], 160, 29, 33 );
          break;
        }
        // world map
        for ( int i = 0; i < menu.game.worldMapLayout.length; i++ ) {
          menu.game.renderer.drawImageTransformed( menu.game.mapImages[menu.game.worldMapLayout[i][0]], menu.game.worldMapLayout[i][1] + 500, menu.game.worldMapLayout[i][2] + 240, 0,
              menu.game.dirMap[menu.game.worldMapLayout[i][3]], 0, 0 );
        }
        for ( int i = 0; i < menu.game.worldMapLayout.length; i++ ) {
          if ( menu.game.worldMapLayout[i].length >= 5 ) {
            if ( menu.game.story.currentTask != -1 ) {
              if ( menu.game.story.targets[1][menu.game.story.currentTask] != -1 && menu.game.story.taskInfo[menu.game.story.currentTask][1] == 3 ) {
                // On the world map a target stage is turned into an area through stageSlots and
                // areaIds before it is compared with the row's id.
                if ( menu.game.board.areaIds[menu.game.stageSlots[menu.game.story.targets[1][menu.game.story.currentTask] - 1]]
                    == menu.game.worldMapLayout[i][4] ) {
                  menu.game.renderer.drawImage( menu.game.mapImages[19], menu.game.worldMapLayout[i][1] + 500 + 67 + (menu.markerBlink / 2 << 1),
                      menu.game.worldMapLayout[i][2] + 240 + 12, 0, 0, 0 );
                }
              }
              else if ( menu.game.board.areaIds[menu.game.stageSlots[menu.game.story.targets[0][menu.game.story.currentTask] - 1]]
                  == menu.game.worldMapLayout[i][4] ) {
                menu.game.renderer.drawImage( menu.game.mapImages[19], menu.game.worldMapLayout[i][1] + 500 + 67 + (menu.markerBlink / 2 << 1),
                    menu.game.worldMapLayout[i][2] + 240, 0, 0, 0 );
              }
              menu.markerBlink++;
              if ( menu.markerBlink >= 4 ) {
                menu.markerBlink = 0;
              }
            }
            // The player marker goes on the area that holds the current area.
            if ( menu.game.board.areaIds[menu.game.board.currentArea] == menu.game.worldMapLayout[i][4] ) {
              menu.game.renderer.drawImage( menu.game.mapImages[16], menu.game.worldMapLayout[i][1] + 500 + 33 - 15,
                  menu.game.worldMapLayout[i][2] + (menu.cursorBlink / 2 << 1) + 240 - 27, 0, 0, 0 );
              menu.cursorBlink++;
              if ( menu.cursorBlink >= 4 ) {
                menu.cursorBlink = 0;
              }
            }
          }
        }
        menu.game.renderer.drawText( 0xffffff, "0键返回游戏，右键回小地图",
            160, 238, 33 );
        return;
      }

    case 12:
      this.renderer.paintUnlock();
      return;

    case 16:
      this.renderer.setFlag( 0 );
      // The colour is set only when answerYes is false, so the prompt labels change with the
      // current answer.
      if ( !this.damageBoost ) {
        this.renderer.setColor( 1 );
      }
      this.renderer.drawItems( hudLabels, musicTrack, musicDelay );
      return;

    case 23:
      this.renderer.flush();
      return;

    case 26:
      this.hud.dialogPanel.paint( g, 0, 0 );
      this.renderer.drawItems( hudLabels, 0, 2 );
      this.renderer.setHeight( bonusLevelA );
      return;

    case 35:
      if ( this.hud.secondaryPanel != null ) {
        this.hud.secondaryPanel.paint( g, 0, 0 );
      }
      this.renderer.drawItems( hudLabels, 0, 2 );
      this.renderer.setHeight( bonusLevelA );
      return;

    case 45:
      this.renderer.reset();
      return;

    case 777:
      this.renderer.paintDebug();
      break;

    default:
      break;
    }
  }

  public final void onKeyReleased( int q )
  {
    // Releases are handled only while isPaused is true. Other releases are ignored.
    if ( isPaused )
    {
      // map letter keys to their keypad codes
      if ( q == 104 )
        q = 54;
      else if ( q == 102 )
        q = 52;
      else if ( q == 116 )
        q = 50;
      else if ( q == 98 )
        q = 56;
      else if ( q == 103 )
        q = 53;
      else if ( q == 121 )
        q = 51;
      else if ( q == 114 )
        q = 49;
      else if ( q == 109 )
        q = 48;
      else if ( q == 118 )
        q = 55;
      else if ( q == 110 )
        q = 57;
      else if ( q == 117 )
        q = 42;
      else if ( q == 106 )
        q = 35;

      gameOverShown = false;
      // The key that opened the dialog was stored in deathCount. Releasing it closes the dialog
      // and clears the stored key.
      if ( q == this.actionStep )
      {
        dialogShown = false;
        this.actionStep = 0;
      }
      // Releasing the held action key unlocks attacks and resets the hold and streak counters, so
      // the next press starts a new streak.
      if ( q == this.mode )
      {
        this.menuOpen = false;
        this.hud.holdCount = 0;
        this.hud.streakCount = 0;
        this.mode = 0;
      }
      // Releasing code 49, 50, 51 or -1 during a jump, but not in skill pose, sets
      // jumpKeyReleased.
      if ( this.answerYes && !this.paused && ( q == 50 || q == -1 || q == 49 || q == 51) )
        this.isMoving = true;
    }
  }

  public final void handleFireKey()
  {
    // Codes 56, -2, 53 and -5 form one group and 50 and -1 another. Each group calls its own
    // renderer method only once flags[41] is at least 6, and both unlock attacks.
    if ( ( this.mode == 56 || this.mode == -2
          || this.mode == 53 || this.mode == -5 ))
    {
      if ( this.flags[41] >= 6 )
      {
        this.renderer.setSpeed(0);
      }
      this.menuOpen = false;
    }
    else if ( this.mode == 50 || this.mode == -1 )
    {
      if ( this.flags[41] >= 6 )
      {
        this.renderer.setIndex(0);
      }
      this.menuOpen = false;
    }
  }

  // sends the player to a special stage the first time certain stages are reached
  public final void checkTriggers()
  {
    // While canRevive is set, no detours happen.
    if ( !isAttacking )
    {
      // Each fixed stage number sends the player to its special stage only the first time, using a
      // flags2 entry. Stages 41 and 51 also save score2 in extraLives.
      if ( score2 + 1 == 32 )
      {
        if ( keyStates[0] == 0 )
        {
          keyStates[0] = 1;
          score2 = 66;
        }
      }
      else if ( score2 + 1 == 41 )
      {
        if ( keyStates[1] == 0 )
        {
          keyStates[1] = 1;
          linesPerPage = score2;
          score2 = 69;
        }
      }
      else if ( score2 + 1 == 51 )
      {
        if ( keyStates[2] == 0 )
        {
          keyStates[2] = 1;
          linesPerPage = score2;
          score2 = 70;
        }
      }
      else if ( score2 + 1 == 25 )
      {
        if ( keyStates[3] == 0 )
        {
          keyStates[3] = 1;
          score2 = 71;
        }
      }
      // A match in levelTable sets score2 to the target minus one, because score2 is zero-based.
      // Setting i to 100 ends the loop after the first match. Example: stage 11 with bonusTotal 0
      // sets bonusTotal to 1 and levelIndex to 6, and score2 becomes 60.
      for ( int i = 0; i < this.levelTable.length; i++ )
      {
        if ( score2 + 1 == this.levelTable[i][0] )
        {
          // Stage 11 only matches while bonusTotal is 0 and stage 33 only while it is 1, so those
          // two detours happen in that order, once each. Stage 32 also appears above: the first
          // visit goes to 66 there, and only a later visit reaches this table.
          if ( ( (score2 + 1 == 11) && (this.metricsArtCount == 0) ) || ((score2 + 1 == 33) && (this.metricsArtCount == 1) ) || ( (score2 + 1 != 11) && (score2 + 1 != 33) ) )
          {
            if ( score2 + 1 == 11 ) {
               this.metricsArtCount  = 1;
            }
            else if ( score2 + 1 == 33 ) {
              this.metricsArtCount = 2;
            }
            this.levelIndex = i;
            score2 = this.levelTable[i][1] - 1;
            i = 100;
          }
        }
      }
    }
  }

  public final void checkStageEnd()
  {
    // Code 48 is the '0' keypad code. Once flags[45] reaches 6 it sets flags[46] to 18 and clears
    // the action key, the attack lock and the bonus prompt.
    if ( this.flags[45] >= 6 && this.mode == 48 )
    {
      this.flags[46] = 18;
      this.mode = 0;
      this.menuOpen = false;
      this.hasItemC = false;
    }
  }

  public final void advanceFrame()
  {
    messageTimer++;

    // The frame wraps after animFrameMax, so frames run from 0 to animFrameMax inclusive.
    if ( messageTimer > cameraFade )
        messageTimer = 0;

    updateWeaponStats();
  }

  private void moveRight()
  {
    // Turning shifts posX by bodyOffsetTop - bodyOffsetDown and copies the new position into
    // bgOffset.
    if ( player.facingLeft == 1 )
    {
      player.facingLeft = 0;
      player.posX += this.bodyOffsetTop - this.bossId;
      bgOffset = player.posX;
    }

    // During a jump that has an actionType, the step of 8 pixels is reduced by actionDuration.
    // Example: actionDuration 3 gives a step of 5.
    if ( answerYes && this.actionType != 0 )
    {
      player.moveX(8 - this.actionDuration);
      return;
    }
    player.moveX(8);
  }

  private void moveLeft()
  {
    if ( player.facingLeft == 0 )
    {
      player.facingLeft = 1;
      player.posX -= this.bossId - this.bodyOffsetTop;
      bgOffset = player.posX;
    }

    if ( answerYes && this.actionType != 0 )
    {
      player.moveX(8 - this.actionDuration);
      return;
    }
    player.moveX(8);
  }

  public final void updateIdleAnim()
  {
    // Skill pose uses state 24 + bonusLevelB and resets both tick counters. When jumping without
    // skill pose, the state is left as it is.
    if ( this.paused )
    {
      player.state = 24 + this.bonusLevelB;
      bossKillScore = 0;
      extraScore = 0;
      return;
    }
    if ( !this.answerYes )
    {
      player.state = 6;
    }
  }

  public final void clampScore()
  {
    // Caps the score at six digits.
    if ( this.bestScore > 999999 )
    {
      this.bestScore = 999999;
    }
  }

  private void useItem(int itemSlot, int mode)
  {
    // Slot 0 restores a quarter of baseAtk as health, capped at baseAtk. Example: baseAtk 100 and
    // health 90 gives 115, which is cut to 100.
    if( itemSlot == 0 )
    {
      if ( this.itemCounts[0][1] > 0 )
      {
        this.itemCounts[0][1]--;
        player.health += this.baseAtk / 4;
        if ( player.health > baseAtk ) {
         player.health = baseAtk;
        }
        this.flags[21] = 1;
        rollChance( 4, 50, 6 );
        return;
      }
      // With none of the item left, mode 0 opens the shop instead. Other modes do nothing.
      if( mode == 0 )
      {
        openNpcMenu();
        return;
      }
    }
    else
    {
      if ( this.itemCounts[1][1] > 0 )
      {
        itemCounts[1][1]--;
        // The other slot restores half of gaugeMax as ammo, capped at gaugeMax. Example: gaugeMax
        // 100 and ammo 70 gives 120, which is cut to 100.
        ammo += this.gaugeMax / 2;
        if ( ammo > gaugeMax ) {
          ammo = gaugeMax;
        }

        flags[21] = 1;
        rollChance( 5, 50, 7 );
        return;
      }
      if( mode == 0 )
      {
        openNpcMenu();
      }
    }
  }

  public final void changeState( int mode, int frameRate )
  {
    // Resets the slider to step 0. Mode 0 selects state 22 and any other mode state 20, and both
    // draw the 12-step slider in render().
    flags[0] = 0;
    if ( mode == 0 )
    {
      stageNumber = 22;
    }
    else
    {
      stageNumber = 20;
    }
    this.selectedItem = frameRate;
  }
}
