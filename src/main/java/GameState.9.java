/*
 * Runs a set of short-lived projectile and effect actors for a game. spawnActor claims a free slot
 * of actors2 and places it beside a source or the player. It gives the slot a type, a facing,
 * damage and, for some types, a velocity in vars. updateActors then moves every active slot each
 * frame according to its type and rebuilds its hit box, while helpers test that box against the
 * player's attack box, the player, the tile map and the 320x240 camera view. A stunned actor has
 * state 99, which raises levelComplete and can reverse its motion, and state 100 marks a spent
 * slot that is skipped.
 */
import javax.microedition.lcdui.Image;

public final class GameState {
















    // Integer square root rounded to the nearest whole number.
    private static int isqrt(int value) {
        // Linear search: the first index whose square reaches value decides the result. A value of
        // 0 or below skips the loop and yields 0.
        for (int index = 0; index < value; index++) {
            if (index * index == value) {
                return index;
            }
            if (index * index > value) {
                // Picks the nearer of index-1 and index, taking index on a tie; value 10 stops at
                // index 4, and 16-10=6 is more than 10-9=1, so 3 is returned.
                return (index * index - value > value - (index - 1) * (index - 1)) ? (index - 1) : index;
            }
        }
        return 0;
    }

    /**
     * Returns scale*dx/sqrt(divisor), rounded and with dx's sign, by taking the root of
     * scale*scale*dx*dx/divisor; with divisor dx*dx+dy*dy it gives the x part of a speed of length
     * scale. Example dx 30, dy 40, scale 13: 169*900/2500 = 60, whose rounded root is 8.
     */
    public final int velocityX(int dx, int divisor, int scale) {
        // A zero divisor, as when the target sits on the actor, is treated as 1 so the division
        // cannot fail.
        if (divisor == 0) {
            divisor = 1;
        }

        long scaledSquare = scale * scale * dx * dx / divisor;
        // The root is taken of a non-negative value and the sign restored from dx, since squaring
        // lost it.
        return dx >= 0 ? isqrt((int)scaledSquare) : -isqrt((int)scaledSquare);
    }

    /**
     * Same computation as signedSqrtRatio, used for the y part; dy 40, divisor 2500 and scale 13
     * give 169*1600/2500 = 108, rounded root 10.
     */
    public final int velocityY(int dy, int divisor, int scale) {
        if (divisor == 0) {
            divisor = 1;
        }

        long scaledSquare = scale * scale * dy * dy / divisor;
        return dy >= 0 ? isqrt((int)scaledSquare) : -isqrt((int)scaledSquare);
    }

    // Points the actor's velocity (vars[0], vars[1]) towards the player.
    private void aimAtPlayer(int index) {
        // The target sits 10 pixels right of and 15 pixels above the player's position.
        deltaX = player.posX + 10 - enemies[index].x;
        deltaY = player.posY - 15 - enemies[index].y;
        distSq = deltaX * deltaX + deltaY * deltaY;
        // Guards the division when the actor is exactly on the target.
        int divisor = distSq == 0 ? 1 : distSq;
        // Same scheme as signedSqrtRatio with a speed of sqrt(160), about 12.6; dx 30 and dy 40
        // give 1,440,000/2500/10 = 57 and an x speed of 8, while the y line gives 102 and a y
        // speed of 10.
        long scaledSquareX = deltaX * 16 * deltaX * 100 / divisor / 10;
        enemies[index].vars[0] = deltaX >= 0 ? isqrt((int)scaledSquareX) : -isqrt((int)scaledSquareX);
        long scaledSquareY = deltaY * 16 * deltaY * 100 / divisor / 10;
        enemies[index].vars[1] = deltaY >= 0 ? isqrt((int)scaledSquareY) : -isqrt((int)scaledSquareY);
    }

    /**
     * Claims the first slot with active 0 and sets it up as a projectile of the given type; if
     * every slot is busy nothing is spawned. origin becomes the facing: 1 places the actor to the
     * right of source moving right, anything else mirrors it to the left using source.x +
     * enemyAlive - width - offset, with killStreak in place of enemyAlive for type 3. Setting
     * index to 100 exits the loop after this slot when actors2 holds no more than 101 entries.
     */
    public final void spawnProjectile(int origin, Effect source, int type, int damage) {
        for (int index = 0; index < enemies.length; index++) {
            if (enemies[index].active != 0) {
                continue;
            }

            // Tells updateActors there is work on its next pass.
            hitEnemyCount = 1;
            enemies[index].active = 1;
            // Old velocity data is dropped, so only types 2 and 6 and the default case, which
            // allocate vars below, carry any.
            if (enemies[index].vars != null) {
                enemies[index].vars = null;
            }
            enemies[index].state = 0;
            enemies[index].flip = 0;
            enemies[index].extra = 0;

            Effect spawned = enemies[index];
            switch (type) {
                case 0:
                    if (origin == 1) {
                        spawned.x = source.x + 40;
                        spawned.flip = 0;
                    } else {
                        // Example: with enemyAlive 60 the actor lands at source.x - 22, its right
                        // edge 40 pixels inside source.x + enemyAlive.
                        spawned.x = source.x + spawnY - 42 - 40;
                        spawned.flip = 1;
                    }
                    spawned.y = source.y - 24;
                    spawned.width = 42;
                    spawned.height = 17;
                    spawned.frame = 0;
                    spawned.extra = damage;
                    spawned.group = source.group;
                    break;

                case 1:
                    if (origin == 1) {
                        spawned.x = source.x + 20;
                        spawned.flip = 0;
                    } else {
                        spawned.x = source.x + spawnY - 20 - 9;
                        spawned.flip = 0;
                    }
                    spawned.y = source.y - 35;
                    spawned.width = 12;
                    spawned.height = 12;
                    spawned.frame = 3;
                    spawned.extra = damage;
                    spawned.group = source.group;
                    break;

                case 2:
                    if (origin == 1) {
                        spawned.x = source.x + 20;
                        spawned.flip = 0;
                    } else {
                        spawned.x = source.x + spawnY - 20 - 29;
                        spawned.flip = 0;
                    }
                    spawned.y = source.y - 36;
                    spawned.width = 29;
                    spawned.height = 29;
                    spawned.frame = 12;
                    spawned.extra = damage;
                    spawned.group = source.group;
                    spawned.vars = new int[5];
                    // Starts the homing shot with a speed toward the player; vars[2] to vars[4]
                    // start at 0 and updateActors re-aims it every third frame.
                    aimAtPlayer(index);
                    break;

                case 3:
                    if (origin == 1) {
                        spawned.x = source.x + 40;
                        spawned.flip = 0;
                    } else {
                        spawned.x = source.x + killStreak - 40 - 103;
                        spawned.flip = 1;
                    }
                    spawned.y = source.y - 82;
                    spawned.width = 103;
                    spawned.height = 82;
                    spawned.frame = 23;
                    // No damage is set, so extra keeps the 0 written above.
                    break;

                case 4:
                    // Placed relative to the player, not the source, offset right by half of
                    // killStreak; updateActors has no case for type 4, so it neither moves it nor
                    // refreshes its hit box.
                    spawned.x = player.posX + killStreak / 2;
                    spawned.y = player.posY;
                    spawned.extra = damage;
                    spawned.group = source.group;
                    spawned.frame = 0;
                    spawned.width = 50;
                    spawned.height = 60;
                    break;

                case 5:
                    if (origin == 1) {
                        spawned.x = source.x + 34;
                        spawned.flip = 0;
                    } else {
                        spawned.x = source.x + spawnY - 34 - 26;
                        spawned.flip = 1;
                    }
                    spawned.y = source.y - 15;
                    spawned.extra = damage;
                    spawned.group = source.group;
                    spawned.frame = 0;
                    spawned.frame = 21;
                    spawned.width = 28;
                    spawned.height = 16;
                    break;

                case 6:
                    if (source.frame == 24) {
                        if (origin == 1) {
                            spawned.x = source.x + 18;
                        } else {
                            spawned.x = source.x + spawnY - 18 - 23;
                        }
                        spawned.y = source.y - 54;
                    } else {
                        if (origin == 1) {
                            spawned.x = source.x + 52;
                        } else {
                            spawned.x = source.x + spawnY - 52 - 23;
                        }
                        spawned.y = source.y - 42;
                    }
                    spawned.flip = 0;
                    spawned.y = source.y - 54;
                    spawned.width = 23;
                    spawned.height = 22;
                    spawned.frame = 0;
                    // vars holds horizontal speed 5, the current vertical speed, the initial
                    // vertical speed and the phase flag that updateActors uses to swing the
                    // vertical speed between plus and minus the initial value.
                    spawned.vars = new int[4];
                    spawned.vars[0] = 5;
                    // The initial vertical speed gets a random sign, so the arc starts either
                    // upward or downward.
                    if (random(2) == 0) {
                        spawned.vars[1] = 3 + random(3);
                    } else {
                        spawned.vars[1] = -3 - random(3);
                    }
                    spawned.vars[2] = spawned.vars[1];
                    spawned.extra = damage;
                    spawned.group = source.group;
                    break;

                case 7:
                    // Centred on the player, since half of the 62-pixel width is 31; with tileSize
                    // 16 the top is cameraY + 208. Like type 4 it is not moved by updateActors.
                    spawned.x = player.posX + killStreak / 2 - 31;
                    spawned.y = cameraY + 240 - (tileSize * 2);
                    spawned.flip = 6;
                    spawned.width = 62;
                    spawned.height = 288;
                    spawned.frame = 0;
                    spawned.extra = damage;
                    spawned.group = source.group;
                    break;

                case 8:
                    if (origin == 1) {
                        spawned.x = source.x + 15;
                        spawned.flip = 0;
                    } else {
                        spawned.x = source.x + spawnY - 15 - 67;
                        spawned.flip = 1;
                    }
                    spawned.y = source.y - 67;
                    spawned.width = 67;
                    spawned.height = 70;
                    spawned.frame = 24;
                    spawned.extra = damage;
                    spawned.group = source.group;
                    break;

                default:
                    if (origin == 1) {
                        spawned.x = source.x + 21;
                        spawned.flip = 0;
                    } else {
                        spawned.x = source.x - 36;
                        spawned.flip = 0;
                    }
                    spawned.y = source.y - 22;
                    spawned.width = 36;
                    spawned.height = 24;
                    // Type 9 and every other unmatched type share this setup; only the frame
                    // differs.
                    if (type == 9) {
                        spawned.frame = 27;
                    } else {
                        spawned.frame = 29;
                    }
                    spawned.vars = new int[5];
                    // Aims from the actor's x + 16 toward a point 10 right of and 30 above the
                    // player at speed 13; updateActors only negates this velocity when the actor
                    // is stunned.
                    deltaX = player.posX + 10 - (enemies[index].x + 16);
                    deltaY = player.posY - 30 - enemies[index].y;
                    distSq = deltaX * deltaX + deltaY * deltaY;
                    enemies[index].vars[0] = velocityX(deltaX, distSq, 13);
                    enemies[index].vars[1] = velocityY(deltaY, distSq, 13);
                    spawned.extra = damage;
                    spawned.group = source.group;
                    break;
            }

            // facing drives nudgeActor, the hit box helpers, hitsWall and offScreen: 0 means left
            // and 1 means right.
            spawned.facing = origin;
            spawned.type = type;
            index = 100;
        }
    }

    /**
     * Moves by value pixels: direction 0 left, 1 right, 2 up; any other direction leaves the actor
     * in place.
     */
    private static void nudgeActor(Effect effect, int direction, int value) {
        switch (direction) {
            case 0:
                effect.x -= value;
                break;
            case 1:
                effect.x += value;
                break;
            case 2:
                effect.y -= value;
                break;
        }
    }

    private static void offsetActor(Effect effect, int dx, int dy) {
        effect.x += dx;
        effect.y += dy;
    }

    /**
     * Advances every active slot by one frame according to its type, then rebuilds its hit box
     * from the new position. actorsActive is cleared first and set again by any active slot, so
     * after a pass that finds none, the early return skips later passes until spawnActor sets it.
     * Slots with state 100 or more still count as active but are not moved, and state 99 raises
     * levelComplete.
     */
    private void updateActors() {
        if (hitEnemyCount == 0) {
            return;
        }

        hitEnemyCount = 0;
        for (int index = 0; index < enemies.length; index++) {
            if (enemies[index].active != 1) {
                continue;
            }

            hitEnemyCount = 1;
            if (enemies[index].state >= 100) {
                continue;
            }
            if (enemies[index].state == 99) {
                mapIndex = 1;
            }

            switch (enemies[index].type) {
                case 0:
                    nudgeActor(enemies[index], enemies[index].facing, 14);
                    setHitBoxByDirection(index, 24, 1, 1);
                    break;

                case 1:
                    nudgeActor(enemies[index], enemies[index].facing, 13);
                    setHitBox(index, 0, 0);
                    break;

                case 2:
                    // vars[2] counts 0 to 11, so the re-aim below runs on counts 0, 3, 6 and 9.
                    enemies[index].vars[2]++;
                    if (enemies[index].vars[2] >= 12) {
                        enemies[index].vars[2] = 0;
                    }
                    if (enemies[index].vars[2] % 3 == 0) {
                        enemies[index].vars[3] = enemies[index].vars[0];
                        enemies[index].vars[4] = enemies[index].vars[1];
                        aimAtPlayer(index);
                        rebirthCount = enemies[index].vars[0] - enemies[index].vars[3];
                        rebirthBonus = enemies[index].vars[1] - enemies[index].vars[4];
                        // The turn rate is limited: each axis moves at most 1 toward the new aim,
                        // so an old speed (8,10) and a new aim (5,12) give (7,11).
                        if (rebirthCount > 0) {
                            enemies[index].vars[0] = enemies[index].vars[3] + 1;
                        } else if (rebirthCount < 0) {
                            enemies[index].vars[0] = enemies[index].vars[3] - 1;
                        }
                        if (rebirthBonus > 0) {
                            enemies[index].vars[1] = enemies[index].vars[4] + 1;
                        } else if (rebirthBonus < 0) {
                            enemies[index].vars[1] = enemies[index].vars[4] - 1;
                        }
                    }
                    offsetActor(enemies[index], enemies[index].vars[0], enemies[index].vars[1]);
                    setHitBox(index, 1, 1);
                    break;

                case 3:
                    // Type 3 raises levelComplete on every frame it moves.
                    mapIndex = 1;
                    if (enemies[index].facing == 0) {
                        enemies[index].x -= 15;
                        // Both calls yield the same box, x+44 to x+width-2, because the helper
                        // swaps its insets by facing.
                        setHitBoxByDirection(index, 2, 44, 0);
                    } else {
                        enemies[index].x += 15;
                        setHitBoxByDirection(index, 44, 2, 0);
                    }
                    break;

                case 5:
                    if (enemies[index].facing == 0) {
                        enemies[index].x -= 15;
                    } else {
                        enemies[index].x += 15;
                    }
                    if (enemies[index].state != 99) {
                        // Falls 5 pixels a frame until stunned.
                        enemies[index].y += 5;
                    }
                    setHitBox(index, 1, 1);
                    break;

                case 6:
                    if (enemies[index].facing == 0) {
                        enemies[index].x -= enemies[index].vars[0];
                    } else {
                        enemies[index].x += enemies[index].vars[0];
                    }
                    // vars[1] is the upward speed; it changes by 2 each frame, and the phase flag
                    // vars[3] flips when it reaches the opposite of vars[2] and again when it
                    // returns, so the actor bobs. With vars[2] at 4 the speed runs 4, 2, 0, -2,
                    // -4, then -2, 0, 2, 4.
                    enemies[index].y -= enemies[index].vars[1];
                    if (enemies[index].vars[3] == 0) {
                        if (enemies[index].vars[2] > 0) {
                            enemies[index].vars[1] -= 2;
                            if (enemies[index].vars[1] <= -enemies[index].vars[2]) {
                                enemies[index].vars[3] = 1;
                            }
                        } else {
                            enemies[index].vars[1] += 2;
                            if (enemies[index].vars[1] >= -enemies[index].vars[2]) {
                                enemies[index].vars[3] = 1;
                            }
                        }
                    } else if (enemies[index].vars[2] > 0) {
                        enemies[index].vars[1] += 2;
                        if (enemies[index].vars[1] >= enemies[index].vars[2]) {
                            enemies[index].vars[3] = 0;
                        }
                    } else {
                        enemies[index].vars[1] -= 2;
                        if (enemies[index].vars[1] <= enemies[index].vars[2]) {
                            enemies[index].vars[3] = 0;
                        }
                    }
                    setHitBox(index, 1, 1);
                    break;

                case 8:
                    nudgeActor(enemies[index], enemies[index].facing, 10);
                    setHitBox(index, 7, 11);
                    break;

                case 9:
                case 10:
                    // A stunned type 9 or 10 runs back along its own path.
                    if (enemies[index].state != 99) {
                        offsetActor(enemies[index], enemies[index].vars[0], enemies[index].vars[1]);
                    } else {
                        offsetActor(enemies[index], -enemies[index].vars[0], -enemies[index].vars[1]);
                    }
                    setHitBox(index, 5, 3);
                    break;
            }
        }
    }

    /**
     * Shrinks the sprite box by the same inset on both sides of each axis.
     */
    private void setHitBox(int index, int xInset, int yInset) {
        enemies[index].left = enemies[index].x + xInset;
        enemies[index].right = enemies[index].x + enemies[index].width - xInset;
        enemies[index].top = enemies[index].y + yInset;
        enemies[index].bottom = enemies[index].y + enemies[index].height - yInset;
    }

    /**
     * Facing 0 applies leftInset to the left edge and rightInset to the right, and facing 1 swaps
     * them, so type 0's (24, 1, 1) gives x+1 to x+width-24 moving left and x+24 to x+width-1
     * moving right. Other facings leave the box unchanged.
     */
    private void setHitBoxByDirection(int index, int rightInset, int leftInset, int verticalInset) {
        switch (enemies[index].facing) {
            case 0:
                enemies[index].left = enemies[index].x + leftInset;
                enemies[index].right = enemies[index].x + enemies[index].width - rightInset;
                enemies[index].top = enemies[index].y + verticalInset;
                enemies[index].bottom = enemies[index].y + enemies[index].height - verticalInset;
                break;

            case 1:
                enemies[index].left = enemies[index].x + rightInset;
                enemies[index].right = enemies[index].x + enemies[index].width - leftInset;
                enemies[index].top = enemies[index].y + verticalInset;
                enemies[index].bottom = enemies[index].y + enemies[index].height - verticalInset;
                break;
        }
    }

    /**
     * Tests the player's attack box against the actor's hit box, only while player.state is 15 to
     * 23 and hitCountA is 4. For a left-moving actor the player's right edge must be at most guard
     * pixels past the actor's left edge and the attack must reach that edge; facing 1 mirrors
     * this, and other facings need plain overlap with the vertical bounds shrunk by guard.
     */
    private boolean collidesWithPlayer(Effect actor, int guard) {
        if (player.state < 15 || player.state > 23 || weatherType != 4) {
            return false;
        }

        switch (actor.facing) {
            case 0:
                return player.right <= actor.left + guard && attackX2 >= actor.left && attackY2 <= actor.bottom && attackY1 >= actor.top;
            case 1:
                return attackX1 <= actor.right && player.left >= actor.right - guard && attackY2 <= actor.bottom && attackY1 >= actor.top;
            default:
                return attackX1 <= actor.right && attackX2 >= actor.left && attackY2 <= actor.bottom - guard && attackY1 >= actor.top + guard;
        }
    }

    /**
     * Marks the actor as stunned with state 99, which updateActors turns into levelComplete and,
     * for types 9 and 10, reversed motion. The first stun records its position. Type 10 keeps its
     * sprite; others switch to frame 22 and width 33 and reverse facing, with flip matching the
     * new direction, so facing-driven types head back the other way.
     */
    private void stunActor(Effect actor) {
        if (!attackLocked) {
            attackLocked = true;
            effectOriginX = actor.x;
            effectOriginY = actor.y;
        }

        actor.state = 99;
        if (actor.type == 10) {
            return;
        }

        actor.frame = 22;
        actor.width = 33;
        if (actor.facing == 0) {
            actor.facing = 1;
            actor.flip = 0;
        } else if (actor.facing == 1) {
            actor.facing = 0;
            actor.flip = 1;
        }
    }

    /**
     * When isInBox accepts the actor's hit box, passes the actor's extra and group to
     * computeDamage. Types 0, 2 and 6 are spent by setting state 100, which updateActors skips; a
     * type 2 in autoMode sets ammo2 to 2, and a type 6 clears flags[28] and sets ammo2 to 1. Every
     * type except 6 also calls takeDamage with cameraFade.
     */
    private void onPlayerTouch(Effect actor) {
        if (isInBox(actor.left, actor.right, actor.top, actor.bottom)) {
            computeDamage(actor.extra, actor.group);
            if (actor.type == 0 || actor.type == 2 || actor.type == 6) {
                actor.state = 100;
                if (actor.type == 2 && xSelected) {
                    ammo2 = 2;
                } else if (actor.type == 6) {
                    flags[28] = 0;
                    ammo2 = 1;
                }
            }
            if (actor.type != 6) {
                takeDamage(cameraFade);
            }
        }
    }

    /**
     * Checks one tile near the actor for a value above solidThreshold. Facing 0 uses the left edge
     * and facing 1 the right, at row (y + offsetY)/tileSize, and only when that row is below
     * mapRows. Facing 2 uses the top-left corner, and facing 3 uses the bottom edge 4 pixels in.
     * Example: left 37, y+offsetY 50 and tileSize 16 read tileMap[2][3].
     */
    private boolean hitsWall(Effect actor, int offsetY) {
        switch (actor.facing) {
            case 0:
                if ((actor.y + offsetY) / tileSize < enemyAlive
                        && portalTable[actor.left / tileSize][(actor.y + offsetY) / tileSize] > dataCount) {
                    return true;
                }
                break;
            case 1:
                if ((actor.y + offsetY) / tileSize < enemyAlive
                        && portalTable[actor.right / tileSize][(actor.y + offsetY) / tileSize] > dataCount) {
                    return true;
                }
                break;
            case 2:
                if (portalTable[actor.x / tileSize][actor.y / tileSize] > dataCount) {
                    return true;
                }
                break;
            case 3:
                if (portalTable[(actor.x + 4) / tileSize][actor.bottom / tileSize] > dataCount) {
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Reports whether the actor has left the 320x240 view through the side it is moving toward;
     * margin only widens the left-side test, and other facings never count as off screen.
     */
    private boolean offScreen(Effect actor, int margin) {
        switch (actor.facing) {
            case 0:
                return actor.x + margin < cameraX;
            case 1:
                return actor.x > cameraX + 320;
            case 2:
                return actor.bottom < cameraY;
            case 3:
                return actor.y > cameraY + 240;
            default:
                return false;
        }
    }
}
