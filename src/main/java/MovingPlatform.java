/**
 * Moving platform that slides away from anchorPos by travelSteps * game.tileSize and back, pausing
 * 12 frames at each end; the player rides along when standing on it.
 */
public final class MovingPlatform extends Effect {  //world object
	GameState game;
	int anchorPos;

	int  frameCount;
	int  travelSteps;
	int  solidType;
	int  direction;  //0 = up, 1 = down, 2 = left, 3 = right
	int  speedBoost;

	public MovingPlatform(GameState g) {
		game = g;



	}

	/**
	 * Carries the player only when the player's posY equals hitTop exactly and overlaps
	 * horizontally, so the platform must move before hitTop is recomputed.
	 */
	private void moveBy(int dx, int dy) {
		if((game.player.posY == hitTop)
				&& (game.player.hitLeft <= hitRight)
				&& (game.player.hitRight >= hitLeft)
				) {
			game.player.posX += dx;
			game.player.posY += dy;
		}
		posX += dx;
		posY += dy;
	}

	private void boostSpeed() {
		// Grows by 3 per call and caps at 12, so an accelerating step moves at most 3 + 12 = 15
		// pixels.
		speedBoost += 3;
		if(speedBoost >= 3 * 4) {
			speedBoost = 3 * 4;
		}
	}

	/**
	 * dir follows accelerate's own mapping: 0 = left, 1 = right, 2 = up, 3 = down, which differs
	 * from the direction field. boost 0 moves a flat 3; otherwise it adds speedBoost and grows it.
	 */
	private void accelerate(int dir, int boost) {
		if(dir == 0) {
			if(boost == 0) {
				moveBy(-3, 0);
			}
			else {
				moveBy(-(3 + speedBoost), 0);
				boostSpeed();
			}
		}
		else {
			if(dir == 1) {
				if(boost == 0) {
					moveBy(3, 0);
				}
				else {
					moveBy(3 + speedBoost, 0);
					boostSpeed();
				}
			}
			else {
				if(dir == 2) {
					if(boost == 0) {
						moveBy(0, -3);
					}
					else {
						moveBy(0, -(3 + speedBoost));
						boostSpeed();
					}
				}
				else {
					if(boost == 0) {
						moveBy(0, 3);
					}
					else {
						moveBy(0, 3 + speedBoost);
						boostSpeed();
					}
				}
			}
		}
	}

	/**
	 * Type 8 stretches its width and type 9 its height by (tileSize / 2) * frameCount + 9 while
	 * paused; state 4 uses the plain size. Example: tileSize 4, frameCount 6 gives 2 * 6 + 9 = 21
	 * extra.
	 */
	public final void updateGeometry(int inset) {
		height = game.bianMapWidths[currentFrame];
		if(actorType == 8) {
			if(state != 4) {
				width = game.bianMapHeights[currentFrame] + (game.tileSize / 2) * frameCount + 9;
			}
			else {
				width = game.bianMapHeights[currentFrame];
			}
			// Anchors the bottom edge at anchorPos so the stretch grows upward.
			posY = anchorPos - width;
		}
		else {
			width = game.bianMapHeights[currentFrame];
		}
		if(actorType == 9) {
			if(facingDir == 0) {
				if(state != 4) {
					height = game.bianMapWidths[currentFrame] + (game.tileSize / 2) * frameCount + 9;
					// With side 0 the stretch grows leftward, so posX moves back by the same
					// amount.
					posX = anchorPos - (game.tileSize / 2) * frameCount - 9;
				}
				else {
					posX = anchorPos;
				}
				hitLeft = posX + 9;
				hitRight = posX + height - 8;
			}
			else {
				if(state != 4) {
					height = game.bianMapWidths[currentFrame] + (game.tileSize / 2) * frameCount + 9;
				}
				hitLeft = posX + 8;
				hitRight = posX + height - 9;
			}
			hitTop = posY + 6;
			hitBottom = posY + width - 6;
		}
		else {
			// inset narrows the horizontal hitbox on both sides; note hitRight uses height, not width.
			hitLeft = posX + inset;
			hitRight = posX + height - inset;
			hitTop = posY;
			hitBottom = posY + width;
		}
	}

	// moves the object away from anchorPos and back again, pausing in between
	public final void stepVertical() {
		switch (state) {
			case 1:
				if(direction == 0) {
					if(actorType < 4) {
						moveBy(0, -4);
						// Types below 4 step 4 pixels and have no snap, so travelSteps * tileSize must
						// be a multiple of 4 for posY to equal anchorPos again on return.
						if(anchorPos - posY >= travelSteps * game.tileSize) {
							state = 3;
						}
					}
					else {
						accelerate(2, 1);
						if(anchorPos - posY >= travelSteps * game.tileSize) {
							// Accelerated motion can overshoot, so the position is snapped to the
							// limit.
							posY = anchorPos - travelSteps * game.tileSize;
							state = 3;
						}
					}
				}
				else {
					if(actorType < 4) {
						moveBy(0, 4);
						if(posY - anchorPos >= travelSteps * game.tileSize) {
							state = 3;
						}
					}
					else
					{
						accelerate(3, 1);
						if(posY - anchorPos >= travelSteps * game.tileSize) {
							posY = anchorPos + travelSteps * game.tileSize;
							state = 3;
						}
					}
				}
				break;
			case  2:
				if(actorType < 4) {
					if(direction == 1) {
						moveBy(0, -4);
					}
					else {
						moveBy(0, 4);
					}
					// Exact equality: only reached when every step lands on anchorPos, as noted
					// above.
					if(posY == anchorPos) {
						state = 4;
					}
				}
				else {
					if(direction != 1) {
						accelerate(3, 0);
						if(posY >= anchorPos) {
							posY = anchorPos;
							state = 4;
						}
					}
					else {
						accelerate(2, 0);
						if(posY <= anchorPos) {
							posY = anchorPos;
							state = 4;
						}
					}
				}
			break;
			// States 3 and 4 wait here; 3 leads to the return (2) and 4 to the outward move (1).
			// Clearing speedBoost restarts acceleration each leg.
			default:
				frameCount++;
				if(frameCount >= 12) {
					frameCount = 0;
					speedBoost = 0;
					if(state == 3) {
						state = 2;
					}
					else {
						state = 1;
					}
				}
		}
	}
	public final void stepHorizontal() {
		switch (state) {
			case 1:
				if(direction == 2) {
					if(actorType < 4) {
						moveBy(-4, 0);
						if(anchorPos - posX >= travelSteps * game.tileSize) {
							state = 3;
						}
					}
					else {
						accelerate(0, 1);
						if(anchorPos - posX >= travelSteps * game.tileSize) {
							posX = anchorPos - travelSteps * game.tileSize;
							state = 3;
						}
					}
				}
				else {
					if(actorType < 4) {
						moveBy(4, 0);
						if(posX - anchorPos >= travelSteps * game.tileSize) {
							state = 3;
						}
					}
					else {
						accelerate(1, 1);
						// Same test as the type < 4 branch, written the other way round.
						if(posX >= anchorPos + travelSteps * game.tileSize) {
							posX = anchorPos + travelSteps * game.tileSize;
							state = 3;
						}
					}
				}
			break;
			case 2:
				if(actorType < 4) {
					if(direction == 3) {
						moveBy(-4, 0);
					}
					else {
						moveBy(4, 0);
					}
					if(posX == anchorPos) {
						state = 4;
					}
				}
				else {
					if(direction != 3) {
						accelerate(1, 0);
						if(posX >= anchorPos) {
							posX = anchorPos;
							state = 4;
						}
					}
					else {
						accelerate(0, 0);
						if(posX <= anchorPos) {
							posX = anchorPos;
							state = 4;
						}
					}
				}
				break;
			default:
				frameCount++;
				if(frameCount >= 12) {
					speedBoost = 0;
					frameCount = 0;
					if(state == 3) {
						state = 2;
					}
					else {
						state = 1;
					}
				}
		}
	}
	public final void checkCollision() {
		if(!game.isMoving) {
			// game.playerWidth widens the player's box to the right before the overlap test.
			if((game.player.posX + game.playerWidth >= hitLeft)
					&& (game.player.posX <= hitRight)
					&& (game.player.posY >= hitTop)
					&& (game.player.hitTop <= hitBottom)
					) {
				game.takeDamage(game.baseAtk / 10);
			}
		}
	}
}
