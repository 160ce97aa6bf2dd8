/*
 * Moves a point that descends by speed on each advance, while its horizontal drift swings between
 * about -amplitude and +amplitude, and cycles a sprite frame within one of two four-frame ranges.
 * A configure method has to run first to set position, speed, amplitude, drift and phase. Only
 * configure picks kind and spriteFrame.
 */
import java.util.Random;

public final class SwayMotion {
  int x;
  int y;
  private int kind;
  int spriteFrame;
  private int amplitude;
  private int speed;
  private int driftDirection;
  private int drift;
  int phase;
  int active;
  private static Random rng;

  static {
    rng = new Random();
  }

  public final void configure(int startX, int extra) {
    x = startX;
    speed = 4;
    // nextRandom(n) returns 0 to n-1, so amplitude is 2 to 5 and y starts between -7 and 0.
    amplitude = 2 + nextRandom(4);
    y = -nextRandom(8);
    driftDirection = nextRandom(2);
    drift = amplitude;
    phase = 0;
    active = 1;
    kind = nextRandom(2);
    if (kind == 1) {
      spriteFrame = 4 + nextRandom(4);
    } else {
      spriteFrame = nextRandom(4);
    }
  }

  public final void configureWide(int startY, int baseX) {
    y = startY;
    // Starts 240 pixels past baseX, off the right side, and moves left since driftDirection is 0.
    x = baseX + 240;
    speed = 2 + nextRandom(6);
    amplitude = 8 + nextRandom(4);
    driftDirection = 0;
    drift = amplitude;
    phase = 0;
    active = 1;
  }

  public final void configureNarrow(int startY, int baseX) {
    y = startY;
    x = baseX + 240;
    speed = 8 + nextRandom(4);
    amplitude = 4 + nextRandom(2);
    driftDirection = 0;
    drift = amplitude;
    phase = 0;
    active = 1;
  }

  public final void advance() {
    if (driftDirection == 0) {
      x -= drift;
    } else {
      x += drift;
    }
    // Drift swings back and forth between -amplitude and +amplitude.
    if (phase == 0) {
      // With amplitude 2, drift runs 2, 1, 0, -1, -2, -3, then the phase flips and it climbs back
      // up to 3, so each swing passes the amplitude by one.
      drift--;
      if (drift < -amplitude) {
        phase = 1;
      }
    } else if (phase == 1) {
      drift++;
      if (drift > amplitude) {
        phase = 0;
      }
    }
    y += speed;
  }

  public final void retreat() {
    if (driftDirection == 0) {
      x -= drift;
    } else {
      x += drift;
    }
    // Retreat moves x by the current drift but leaves drift and phase unchanged, and it moves y up
    // by speed.
    y -= speed;
  }

  public final void tickFrame() {
    spriteFrame++;
    // Kind 0 cycles spriteFrame 0..3 and kind 1 cycles 4..7, so each kind keeps its own four-frame
    // range.
    if ((kind == 0 && spriteFrame > 3) || (kind == 1 && spriteFrame > 7)) {
      if (kind == 0) {
        spriteFrame = 0;
      } else {
        spriteFrame = 4;
      }
    }
  }

  private static int nextRandom(int bound) {
    // Masking off the sign bit keeps the value non-negative, so the remainder lies in 0 to
    // bound-1.
    return (rng.nextInt() & 2147483647) % bound;
  }
}
