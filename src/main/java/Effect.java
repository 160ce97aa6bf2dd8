/**
 * A thing on the stage: the base of Actor and MovingPlatform, and on its own one slot of the pool of 20
 * projectiles and explosions that LevelLoader fills (game.projectilePool). Positions are in map
 * pixels.
 */
public class Effect {
	int posX;
	int posY;
	/**
	 * Kind of the thing: actor type, mover kind or projectile type; -1 marks an empty actor slot.
	 */
	int actorType;
	/**
	 * State machine value; for the pool 99 is stunned and 100 and up an impact.
	 */
	int state;
	int mode;
	/**
	 * Visible or alive flag: drawing is skipped when it is 0 or less, -1 means gone.
	 */
	int lifeState;
	int currentFrame;
	/**
	 * Facing: 0 left (toward smaller x), 1 right (the pool also uses 2 up and 3 down).
	 */
	int facingDir;
	int flip;
	/**
	 * Level of the attacker, which scales the damage that it deals.
	 */
	int level;
	/**
	 * Damage carried by a projectile.
	 */
	int hitDamage;
	int[] vars;
	int width;
	int height;
	/**
	 * Hit box in map pixels.
	 */
	int hitLeft;
	int hitRight;
	int hitTop;
	int hitBottom;
	/**
	 * Actors only: 1 while the actor's mode logic is held for this pass of updateEntities (state 6
	 * in mode 1, or states 4 and 12 outside modes 0 and 8 and up).
	 */
	int moveLocked;
}
