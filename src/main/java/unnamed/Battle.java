/*
 * Runs the unit side of a turn-based artillery battle. Every unit is a row of ints in `units`,
 * indexed by side and slot. `updateUnits` is the per-frame step: it applies gravity and collision,
 * runs each unit's state machine, and drives computer-controlled sides by setting the same
 * `game.view` key flags a player would press. Weapon effects reach units through `damageArea` and
 * the punch state as pending damage. Once `waitFrames` counts down, that pending damage is shown
 * and applied one unit at a time, and `nextTurn` then rotates `curSide`/`curUnit`, drops crates
 * and decides the winner. `draw` renders the units, labels and speech bubbles from the same
 * arrays.
 */
package unnamed;

public final class Battle {
    /**
     * Owner of every shared subsystem this class calls (camera, view input flags, weapons, random
     * numbers, map objects, mission data); it must be set before any method that touches `game`
     * runs.
     */
    Game game;
    // Slots of each unit: 0 x, 1 y, 2 facing, 3 current frame, 4 health, 5 x speed, 6 y speed,
    // 7 animation, 8 frame count, 9 state, 10 state counter, 11 weapon, 12 damage label timer,
    // 13 pending damage, 14 bubble timer, 15 bubble content
    int[][][] units = new int[4][16][20];
    /**
     * Number of units placed so far on each side by `spawnUnit`, capped at 8. `draw` loops up to
     * this count, while `updateUnits` and the damage code loop up to `unitsPerSide` instead.
     */
    int[] unitCounts = new int[4];
    /**
     * Per-side flag selecting the computer script in `updateUnits` and `aiAim` instead of player
     * key handling; set by `updateSide`.
     */
    boolean[] aiControlled = new boolean[4];
    /**
     * Marks a side as finished. `updateSideCounts` then counts none of its units, `nextTurn` skips
     * past it once, and `draw` puts a marker over its units. Weapon 16 sets it for the current
     * side.
     */
    boolean[] sideDone = new boolean[4];
    /**
     * Step of the computer turn script, shared by all instances. 0 chooses between sweeping and
     * jumping, 5 sweeps shots, 4 jumps, 1 turns the aim, 2 charges and 3 releases. Knockback and
     * the slide state force it back to 0.
     */
    static int turnPhase = 0;
    /**
     * Per-side index into the animation tables such as `game.idleFrames`; `resetSide` sets it to
     * the side's own number.
     */
    static int[] sideIds = new int[4];
    /**
     * Added to a unit's y speed every frame, and used with the same value by the `tryJump`
     * simulation so the prediction matches real jumps.
     */
    static int gravity = 2;
    /**
     * Cleared while `waitFrames` holds the game in damage resolution and set again when a turn
     * starts or aiming is cancelled. Idle and aim input for the current unit is handled only while
     * it is true.
     */
    static boolean running = true;
    /**
     * Horizontal offset from the puncher to a candidate target, checked against facing so the
     * punch only hits in front.
     */
    private int hitDx;
    /**
     * End point of the rope line drawn for a unit in state 13.
     */
    int shadowX;
    int shadowY;
    /**
     * Per-frame rope step in 16.16 fixed point, added to `ropePosX`/`ropePosY` while the rope
     * state is moving.
     */
    int ropeVelX;
    int ropeVelY;
    private int ropePosX;
    private int ropePosY;
    /**
     * True once fire has started the rope flight; cleared when the rope path collides.
     */
    boolean moved = false;
    /**
     * Loop index used by `resetSide` to clear the first 8 unit rows of a side.
     */
    int resetIndex;
    private int tmpDx;
    private int tmpDy;
    private int sideLoop;
    private int randX;
    private int randY;
    private int spawnRow;
    private int sLoop;
    private int uLoop;
    private int dxTmp;
    private int dyTmp;
    private int distSqTmp;
    private int bestDist;
    private boolean foundTarget = false;
    public static int[] sideScores = new int[8];
    private int handleId;
    int aliveCount;
    boolean teamAlive;
    int teamIndex;
    int unitIndex;
    int drillVelX;
    int drillVelY;
    int drillX;
    int drillY;
    /**
     * Count of drill advances that hit ground; drilling ends once it passes 96.
     */
    int drillSteps = 0;
    /**
     * Frame counter of the punch state: the hit lands at 8, the sprite frame switches after 8, and
     * the state ends after 12.
     */
    private int punchTimer = 0;
    int flyPrevX;
    int flyPrevY;
    /**
     * Wall-clock end of jetpack flight; state 14 stops when `System.currentTimeMillis()` passes
     * it, and `draw` shows the seconds still left.
     */
    long deadlineMillis;
    int loopZ = 0;
    int loopA = 0;
    private int dist1;
    private int dist2;
    private int totalDamage = 0;
    private int damageStep = 0;
    private int radiusSq;
    private int distSqFeet;
    private int distSqUpper;
    private int radiusSqWide;
    private boolean targetHit;
    /**
     * Frames to hold before resolving damage. Values above 1 count down with input frozen. At 1
     * the `state` machine at the top of `updateUnits` applies pending damage, and it calls
     * `nextTurn` once nothing is pending.
     */
    public int waitFrames;
    /**
     * Damage resolution step: 1 looks for a unit with pending damage, 2 waits for the camera and
     * applies it, and 3 times a death before scanning again.
     */
    private int state;
    private int scanSide;
    private int scanUnit;
    private boolean anyActive = false;
    private int targetX;
    private int targetY;
    private int targetSide;
    private int targetUnit;
    private int deathTimer = 0;
    private int stepDir;
    private int jumpVy;
    private int candX;
    private int candY;
    private int prevX;
    private int prevY;
    private int nextX;
    private int nextY;
    private int stepCount = 0;
    private boolean reached = false;
    private int aimDx;
    private int aimDy;
    private int aimAngle;
    /**
     * True while the current unit is in aim state 3 with an aiming animation. `draw` uses it for
     * the crosshair and sprite facing, and `updateUnits` cancels it when the unit leaves state 3.
     */
    boolean aiming = false;
    /**
     * Side whose turn it is; with `curUnit` it selects the unit that takes input, that the camera
     * follows and whose hits count as "own side" in scoring.
     */
    int curSide = 0;
    int curUnit = 0;
    private int mx;
    private int my;
    private int nextPosX;
    private int nextPosY;
    private boolean pendingMove = false;
    private boolean chargeActive = false;
    /**
     * Shot power while charging, copied each frame from `game.view.shotPower`. Reaching exactly
     * 200 fires, and `aiAim` snaps it to `chargeLimit`.
     */
    private int chargeLevel;
    /**
     * Jump cooldown set to 32 after a jump or back jump; a new jump is refused until it is back at
     * 0.
     */
    private int cooldown = 0;
    private int leftSteps;
    private int rightSteps;
    /**
     * Depth limit for the slope scan of slide state 5: at most 8 open rows are counted under each
     * neighbouring column.
     */
    private int maxSteps = 8;
    private int scanI;
    private int loopSide;
    private int loopUnit;
    private int phaseTag;
    /**
     * Centre angle for the computer's shot sweep. Angles run 0..4095 and are masked with 4095, so
     * values wrap around.
     */
    private int baseAngle;
    private int sweepY;
    /**
     * Current angle offset of the sweep. It grows by `sweepStep` every time power wraps, and the
     * search gives up once it exceeds 2000.
     */
    private int sweepX = 0;
    private int sweepStep = 32;
    private int sweepPowerStep = 10;
    private int sweepRange = 256;
    /**
     * Power the computer settles on for the shot it found; `aiAim` stops charging within 2 of it.
     */
    private int chargeLimit;
    private int chargeAngle;
    private int lastAim = 0;
    private long startMillis = 0L;
    private long endMillis = 0L;
    private long remainingMillis = 0L;
    private long lastMillis = 0L;
    /**
     * A gap between timer ticks longer than this many milliseconds is treated as a pause and added
     * to the deadline.
     */
    private long pauseThreshold = 1000L;
    int sideCount;
    int unitsPerSide;
    /**
     * Last unit index chosen on each side; `nextTurn` advances it cyclically so units of a side
     * take turns in order.
     */
    private int[] lastUnit = new int[4];
    private int hitSide;
    private int hitUnit;
    private int boxX0;
    private int boxY0;
    private int boxX1;
    private int boxY1;
    /**
     * Frames left to show the bobbing arrow and turn icons over the current unit; `draw`
     * decrements it each time it draws them.
     */
    int hudFrames = 64;
    private int countSide;
    private int countUnit;
    int[] sideUnitCounts = new int[4];
    private int lastSideWithUnits;
    private int sideWithUnitsCount;
    private boolean noWinner = false;
    private boolean gameOver = false;
    private int fallbackSide = -1;
    private int fallbackUnit = -1;
    private int iconA;
    private int iconB;
    /**
     * Failed unit picks in `nextTurn`; every 100 of them add an idle strike, and more than 10
     * strikes end the game with no winner.
     */
    private int idleTicks = 0;
    private int idleStrikes = 0;
    /**
     * Turns left before the next supply crate drop. It is reset to 4 plus `game.random(6)` when a
     * crate is dropped.
     */
    private int turnCountdown = 2;
    private int iconOffX;
    private int drawSide;
    private int drawUnit;
    private int tint;
    private int nearestX;
    private boolean foundFlag;
    private int countOther;
    private int countSame;

    /**
     * Switches a unit to animation `frame` and caches that sprite's frame count in slot 8. The
     * current frame restarts at 0 only if it is past the new count: moving from frame 5 of one
     * animation to a 4-frame one gives 5 > 4, so the frame becomes 0.
     */
    private void setFrame(int side, int unit, int frame) {
        this.units[side][unit][7] = frame;
        this.units[side][unit][8] = game.camera.sprites[frame].getRawFrameCount();
        if (this.units[side][unit][3] > this.units[side][unit][8]) {
            this.units[side][unit][3] = 0;
        }
    }

    /**
     * Steps the current frame forward and wraps to 0 at the cached frame count, so a 4-frame
     * animation cycles 0,1,2,3,0. Paused games keep the frame.
     */
    private void advanceFrame(int side, int unit) {
        if (!game.paused) {
            this.units[side][unit][3] = this.units[side][unit][3] + 1;
            if (this.units[side][unit][3] >= this.units[side][unit][8]) {
                this.units[side][unit][3] = 0;
            }
        }
    }

    // Plays the animation back and forth.
    private void rewindFrame(int side, int unit) {
        try {
            if (!game.paused) {
                // Slot 10 holds the direction: negative plays backward, anything else forward.
                // With 3 frames the sequence is 0,1,2, then the overshoot is held at 2 and the
                // direction becomes -100, then 1,0, then the undershoot is held at 0 and the
                // direction becomes 100.
                if (this.units[side][unit][10] < 0) {
                    this.units[side][unit][3] = this.units[side][unit][3] - 1;
                    if (this.units[side][unit][3] < 0) {
                        this.units[side][unit][3] = 0;
                        this.units[side][unit][10] = 100;
                    }
                    return;
                }
                this.units[side][unit][3] = this.units[side][unit][3] + 1;
                if (this.units[side][unit][3] < this.units[side][unit][8]) {
                    return;
                }
                this.units[side][unit][3] = this.units[side][unit][8] - 1;
                this.units[side][unit][10] = -100;
            }
        } catch (Exception e_2) {
            e_2.printStackTrace();
        }
    }

    /**
     * Empties a side before spawning. Counts, flags and score are cleared, and the first 8 unit
     * rows get health -100000. Code throughout treats health below 0 as "no live unit", so these
     * rows are skipped by damage, targeting and health display.
     */
    public final void resetSide(int side) {
        this.unitCounts[side] = 0;
        this.aiControlled[side] = false;
        this.sideDone[side] = false;
        sideScores[side] = 0;
        sideIds[side] = side;
        this.resetIndex = 0;
        while (this.resetIndex < 8) {
            this.units[side][this.resetIndex][4] = -100000;
            this.units[side][this.resetIndex][12] = 0;
            this.units[side][this.resetIndex][13] = 0;
            this.resetIndex++;
        }
    }

    /**
     * Returns true when point (x, y) is within squared distance 9216 of the current unit. For
     * example dx 60 and dy 70 give 3600 + 4900 = 8500, which passes.
     */
    public final boolean isNearUnit(int x, int y, int radiusSq) {
        this.tmpDx = x - this.units[this.curSide][this.curUnit][0];
        this.tmpDy = y - this.units[this.curSide][this.curUnit][1];
        if (9216 >= (this.tmpDx * this.tmpDx) + (this.tmpDy * this.tmpDy)) {
            return true;
        }
        return false;
    }

    /**
     * Spawns `unitsPerSide` units at 100 health for the side and sets its control mode. Each call
     * appends after the units already placed, and `spawnUnit` refuses more than 8, so repeated
     * calls without `resetSide` stop adding units.
     */
    public final void updateSide(int side, boolean aiControlled) {
        this.aiControlled[side] = aiControlled;
        this.sideDone[side] = false;
        this.sideLoop = 0;
        while (this.sideLoop < this.unitsPerSide) {
            spawnUnit(side, 100);
            this.sideLoop++;
        }
    }

    /**
     * Finds a spawn position and places a new unit of the side there.
     * @param side
     * @param health
     * @return
     */
    public final int spawnUnit(int side, int health) {
        // The search loops until a position is found; there is no attempt limit, so a map with no
        // acceptable column keeps this loop running.
        this.foundTarget = false;
        this.sideDone[side] = false;
        while (!this.foundTarget) {
            // Looks for safe ground.
            this.randX = game.random(510) + 1;
            // Only columns with a positive `GameView.heightMap` entry are considered.
            if (GameView.heightMap[this.randX] > 0) {
                // Scans down from row 0 while none of the columns x-1, x and x+1 is blocking, that
                // is while `isValidTile` is false for all three, or until row 400. For example, if
                // ground first appears at row 120 in any of the three columns, the scan stops at
                // 120 and the decrement below gives 119, the row just above it.
                this.spawnRow = 0;
                while (!isValidTile(this.randX + 1, this.spawnRow) && this.spawnRow < 400
                        && !isValidTile(this.randX - 1, this.spawnRow) && this.spawnRow < 400
                        && !isValidTile(this.randX, this.spawnRow) && this.spawnRow < 400) {
                    this.spawnRow++;
                }
                this.spawnRow--;
                this.bestDist = 511 * 511 + 255 * 255;
                // A spot is accepted only when the row lies strictly between 0 and 190, so ground
                // at the very top or too low down makes the loop pick another column.
                if (this.spawnRow > 0 && this.spawnRow < 190 && this.bestDist >= 256) {
                    this.randY = this.spawnRow;
                    this.foundTarget = true;
                }
            }
        }
        if (this.unitCounts[side] < 8) {
            // Packs the slot into the low 4 bits and the side above them: side 2, slot 3 gives 3 |
            // 32 = 35. A full side returns -1 and places nothing.
            this.handleId = this.unitCounts[side] | side << 4;
            this.units[side][this.unitCounts[side]][0] = this.randX;
            this.units[side][this.unitCounts[side]][1] = this.randY;
            this.units[side][this.unitCounts[side]][2] = game.random(1); // Facing.

            this.units[side][this.unitCounts[side]][3] = 0; // Frame.

            this.units[side][this.unitCounts[side]][9] = 0;
            this.units[side][this.unitCounts[side]][4] = health; // Health.
            this.units[side][this.unitCounts[side]][13] = 0;
            this.units[side][this.unitCounts[side]][12] = 0;
            this.units[side][this.unitCounts[side]][11] = 2;
            // -1 in slot 14 means no speech bubble; `showEmote` only starts one while it is
            // negative.
            this.units[side][this.unitCounts[side]][14] = -1;
            this.units[side][this.unitCounts[side]][15] = 0;
            // Slot 16 picks a random entry of `game.unitVariants`.
            this.units[side][this.unitCounts[side]][16] = game.random(game.unitVariants.length);

            // Setting the idle animation here also fills slot 8 with the frame count that frame
            // stepping relies on.
            setFrame(side, this.unitCounts[side], game.idleFrames[sideIds[side]]);
            this.unitCounts[side] = this.unitCounts[side] + 1;
            return this.handleId;
        }
        return -1;
    }

    public final void damageArea(int x, int y, int radius) {
        // Hits every unit within two rings around (x, y): squared radius for the inner ring and
        // (1.5 × radius) squared for the outer ring. With radius 16 these are 256 and 24² = 576.
        // The quick box test uses 4 × radius, which is 64 here.
        this.radiusSq = radius * radius;
        this.radiusSqWide = (radius + (radius >> 1)) * (radius + (radius >> 1));
        this.loopZ = 0;
        this.totalDamage = 0;
        this.targetHit = false;
        while (this.loopZ < this.sideCount) {
            this.loopA = 0;
            while (this.loopA < this.unitsPerSide) {
                // The box test on absolute offsets rejects far units before any multiplication.
                this.dist1 = Math.abs(this.units[this.loopZ][this.loopA][0] - x);
                this.dist2 = Math.abs(this.units[this.loopZ][this.loopA][1] - y);
                if (this.dist1 < radius << 2 && this.dist2 < radius << 2) {
                    // Distance is measured both from the unit's position and from a point 12
                    // pixels above it, so a blast near the body still counts when the feet are
                    // farther away.
                    this.distSqFeet = (((this.units[this.loopZ][this.loopA][0] - x) * (this.units[this.loopZ][this.loopA][0] - x)) + ((this.units[this.loopZ][this.loopA][1] - y) * (this.units[this.loopZ][this.loopA][1] - y)));
                    this.distSqUpper = (((this.units[this.loopZ][this.loopA][0] - x) * (this.units[this.loopZ][this.loopA][0] - x)) + ((this.units[this.loopZ][this.loopA][1] - 12 - y) * (this.units[this.loopZ][this.loopA][1] - 12 - y)));
                    // Both distances outside the inner ring: the unit is either untouched or in
                    // the outer ring, where knockback and damage are weaker.
                    if (this.distSqFeet > this.radiusSq && this.distSqUpper > this.radiusSq) {
                        if (this.distSqFeet > this.radiusSqWide && this.distSqUpper > this.radiusSqWide) {
                            // Outside the outer ring: not affected.
                        } else if (this.units[this.loopZ][this.loopA][0] < x) {
                            // In the outer ring.
                            this.units[this.loopZ][this.loopA][5] = -2 - game.random(1);
                            this.units[this.loopZ][this.loopA][6] = (-8) - game.random(4);
                            this.units[this.loopZ][this.loopA][9] = 4;

                            // A hit on the unit whose turn it is makes the blast end by moving the
                            // camera to it, see the end of this method.
                            if (!(this.loopZ != this.curSide || this.loopA != this.curUnit)) {
                                this.targetHit = true;
                            }

                            // Only units with health 0 or more take damage, which excludes empty
                            // slots with health -100000. Outer ring damage is radius/2 plus a
                            // random part: radius 16 gives 8 plus `game.random(5)`.
                            if (this.units[this.loopZ][this.loopA][4] >= 0) {
                                this.damageStep = game.random(5) + (radius >> 1);
                                this.units[this.loopZ][this.loopA][13] = this.units[this.loopZ][this.loopA][13] - this.damageStep;
                                // Pending damage is held in slot 13 and applied later during
                                // resolution; it is kept from going much below -100 by resetting
                                // it to -100 plus `game.random(5)`.
                                if (this.units[this.loopZ][this.loopA][13] < -100) {
                                    this.units[this.loopZ][this.loopA][13] = -100 + game.random(5);
                                }
                                // Damage to other sides adds to `totalDamage` and damage to the
                                // acting side subtracts, making it the net effect of the shot.
                                if (this.loopZ != this.curSide) {
                                    this.totalDamage = this.totalDamage + this.damageStep;
                                } else {
                                    this.totalDamage = this.totalDamage - this.damageStep;
                                }
                            }
                        } else {
                            this.units[this.loopZ][this.loopA][5] = 2 + game.random(1);
                            this.units[this.loopZ][this.loopA][6] = (-8) - game.random(4);
                            this.units[this.loopZ][this.loopA][9] = 4;

                            if (!(this.loopZ != this.curSide || this.loopA != this.curUnit)) {
                                this.targetHit = true;
                            }

                            if (this.units[this.loopZ][this.loopA][4] >= 0) {
                                this.damageStep = game.random(5) + (radius >> 1);
                                this.units[this.loopZ][this.loopA][13] = this.units[this.loopZ][this.loopA][13] - this.damageStep;
                                if (this.units[this.loopZ][this.loopA][13] < -100) {
                                    this.units[this.loopZ][this.loopA][13] = -100 + game.random(5);
                                }
                                if (this.loopZ != this.curSide) {
                                    this.totalDamage = this.totalDamage + this.damageStep;
                                } else {
                                    this.totalDamage = this.totalDamage - this.damageStep;
                                }
                            }
                        }
                    } else if (this.units[this.loopZ][this.loopA][0] < x) {
                        // Inner ring: stronger knockback, a higher launch speed and damage of
                        // twice the radius plus a random part (32 plus `game.random(5)` for radius
                        // 16).
                        this.units[this.loopZ][this.loopA][5] = -2 - game.random(4);
                        this.units[this.loopZ][this.loopA][6] = (-12) - game.random(4);
                        this.units[this.loopZ][this.loopA][9] = 4;
                        if (!(this.loopZ != this.curSide || this.loopA != this.curUnit)) {
                            this.targetHit = true;
                        }
                        if (this.units[this.loopZ][this.loopA][4] >= 0) {
                            this.damageStep = (radius << 1) + game.random(5);
                            this.units[this.loopZ][this.loopA][13] = this.units[this.loopZ][this.loopA][13] - this.damageStep;
                            if (this.units[this.loopZ][this.loopA][13] < -100) {
                                this.units[this.loopZ][this.loopA][13] = -100 + game.random(5);
                            }
                            if (this.loopZ != this.curSide) {
                                this.totalDamage = this.totalDamage + this.damageStep;
                            } else {
                                this.totalDamage = this.totalDamage - this.damageStep;
                            }
                        }
                        // `game.random(100) > 50` gives the struck unit a chance of a speech
                        // bubble.
                        if (game.random(100) > 50) {
                            showEmote(this.loopZ, this.loopA, game.random(1));
                        }
                    } else {
                        this.units[this.loopZ][this.loopA][5] = 2 + game.random(4);
                        this.units[this.loopZ][this.loopA][6] = (-12) - game.random(4);
                        this.units[this.loopZ][this.loopA][9] = 4;
                        if (!(this.loopZ != this.curSide || this.loopA != this.curUnit)) {
                            this.targetHit = true;
                        }
                        if (this.units[this.loopZ][this.loopA][4] >= 0) {
                            this.damageStep = (radius << 1) + game.random(5);
                            this.units[this.loopZ][this.loopA][13] = this.units[this.loopZ][this.loopA][13] - this.damageStep;
                            if (this.units[this.loopZ][this.loopA][13] < -100) {
                                this.units[this.loopZ][this.loopA][13] = -100 + game.random(5);
                            }
                            if (this.loopZ != this.curSide) {
                                this.totalDamage = this.totalDamage + this.damageStep;
                            } else {
                                this.totalDamage = this.totalDamage - this.damageStep;
                            }
                        }
                        if (game.random(100) > 50) {
                            showEmote(this.loopZ, this.loopA, game.random(1));
                        }
                    }
                }
                this.loopA++;
            }
            // After each side's units, that side's score gains `totalDamage` × 94761.
            // `totalDamage` is not reset between sides, so later sides receive the running total
            // of every unit scanned so far.
            int[] iArr = sideScores;
            int i = this.loopZ;
            iArr[i] = iArr[i] + (this.totalDamage * 94761);
            this.loopZ++;
        }
        // Map objects are hit by the blast too.
        Units units = game.units;
        // Map objects get the same two rings. Their coordinates are 16.16 fixed point (shifted
        // right by 16 for pixels), slot 2 non-zero marks an active object and slot 7 holds its
        // kind.
        int radius2 = radius * radius;
        units.radiusSq = radius2;
        units.radiusSqWide = (radius + (radius >> 1)) * (radius + (radius >> 1));
        units.index = 0;
        while (units.index < units.objects.length) {
            if (units.objects[units.index][2] != 0) {
                try {
                    // Only the object's position is used; there is no second point above it as
                    // there is for units.
                    units.distSq = (((units.objects[units.index][0] >> 16) - x) * ((units.objects[units.index][0] >> 16) - x)) + (((units.objects[units.index][1] >> 16) - y) * ((units.objects[units.index][1] >> 16) - y));
                    if (units.distSq > units.radiusSq) {
                        // Outer ring: velocities in slots 4 and 5 are set in fixed point, with
                        // horizontal direction chosen away from the blast just as for units.
                        if (units.distSq <= units.radiusSqWide) {
                            if ((units.objects[units.index][0] >> 16) < x) {
                                units.objects[units.index][4] = (-1) - game.random(1) << 16;
                            } else {
                                units.objects[units.index][4] = 1 + game.random(1) << 16;
                            }
                            units.objects[units.index][5] = (-8) - game.random(4) << 16;
                            // Kinds 1, 4 and 7 are destroyed outright, and kind 5 loses 10 plus a
                            // random part of its hit points in slot 8 and is destroyed at 0. Each
                            // destruction calls `Units.destroyAt`, increments `stats[kind][1]` and
                            // recomputes `stats[kind][0]`.
                            switch (units.objects[units.index][7]) {
                                case 1:
                                    units.objects[units.index][2] = 0;
                                    Units.destroyAt(units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16);
                                    int[] iArr2 = units.stats[1];
                                    iArr2[1] = iArr2[1] + 1;
                                    units.stats[1][0] = units.computeStat(1);
                                    break;
                                case 4:
                                    units.objects[units.index][2] = 0;
                                    Units.destroyAt(units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16);
                                    int[] iArr3 = units.stats[4];
                                    iArr3[1] = iArr3[1] + 1;
                                    units.stats[4][0] = units.computeStat(4);
                                    break;
                                case 5:
                                    units.objects[units.index][8] = units.objects[units.index][8] - (10 + game.random(10));
                                    if (units.objects[units.index][8] <= 0) {
                                        units.objects[units.index][8] = 0;
                                        units.objects[units.index][2] = 0;
                                        Units.destroyAt(units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16);
                                        int[] iArr4 = units.stats[5];
                                        iArr4[1] = iArr4[1] + 1;
                                        units.stats[5][0] = units.computeStat(5);
                                        break;
                                    }
                                    break;
                                case 7:
                                    units.objects[units.index][2] = 0;
                                    Units.destroyAt(units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16);
                                    int[] iArr5 = units.stats[7];
                                    iArr5[1] = iArr5[1] + 1;
                                    units.stats[7][0] = units.computeStat(7);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        if ((units.objects[units.index][0] >> 16) < x) {
                            units.objects[units.index][4] = (-2) - game.random(2) << 16;
                        } else {
                            units.objects[units.index][4] = 2 + game.random(2) << 16;
                        }
                        units.objects[units.index][5] = (-12) - game.random(4) << 16;
                        // Inner ring destroys the same kinds, hits kind 5 twice as hard, and also
                        // damages kind 8. Kind 9 is only destroyed when
                        // `game.weapons.projectileType` is 6.
                        switch (units.objects[units.index][7]) {
                            case 1:
                                units.objects[units.index][2] = 0;
                                Units.destroyAt(units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16);
                                int[] iArr6 = units.stats[1];
                                iArr6[1] = iArr6[1] + 1;
                                units.stats[1][0] = units.computeStat(1);
                                break;
                            case 4:
                                units.objects[units.index][2] = 0;
                                Units.destroyAt(units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16);
                                int[] iArr7 = units.stats[4];
                                iArr7[1] = iArr7[1] + 1;
                                units.stats[4][0] = units.computeStat(4);
                                break;
                            case 5:
                                units.objects[units.index][8] = units.objects[units.index][8] - (20 + game.random(20));
                                if (units.objects[units.index][8] <= 0) {
                                    units.objects[units.index][8] = 0;
                                    units.objects[units.index][2] = 0;
                                    Units.destroyAt(units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16);
                                    int[] iArr8 = units.stats[5];
                                    iArr8[1] = iArr8[1] + 1;
                                    units.stats[5][0] = units.computeStat(5);
                                    break;
                                }
                                break;
                            case 7:
                                units.objects[units.index][2] = 0;
                                Units.destroyAt(units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16);
                                int[] iArr9 = units.stats[7];
                                iArr9[1] = iArr9[1] + 1;
                                units.stats[7][0] = units.computeStat(7);
                                break;
                            case 8:
                                units.objects[units.index][8] = units.objects[units.index][8] - (20 + game.random(20));
                                if (units.objects[units.index][8] <= 0) {
                                    units.objects[units.index][8] = 0;
                                    units.objects[units.index][2] = 0;
                                    Units.destroyAt(units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16);
                                    int[] iArr10 = units.stats[8];
                                    iArr10[1] = iArr10[1] + 1;
                                    units.stats[8][0] = units.computeStat(8);
                                }
                                break;
                            case 9:
                                if (game.weapons.projectileType == 6) {
                                    units.objects[units.index][8] = 0;
                                    units.objects[units.index][2] = 0;
                                    Units.destroyAt(units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16);
                                    int[] iArr11 = units.stats[9];
                                    iArr11[1] = iArr11[1] + 1;
                                    units.stats[9][0] = units.computeStat(9);
                                    break;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception e_2) {
                }
            }
            units.index++;
        }
        Battle battleRef = game.battle;
        // In an online game whose connection is gone, the turn is advanced immediately after the
        // blast.
        if (game.view.online && !game.mission.isConnected()) {
            battleRef.nextTurn();
        }
        // If the acting unit was struck, camera mode 1 and 16 wait frames start damage resolution
        // focused on it.
        if (this.targetHit) {
            game.view.cameraMode = 1;
            this.waitFrames = 16;
            game.view.moveCameraTo(this.units[this.curSide & 15][this.curUnit & 15][0], this.units[this.curSide & 15][this.curUnit & 15][1], 16);
        }
    }

    // Shows a bubble above the head. The low 16 bits hold the content, the high bits the duration.
    private void showEmote(int side, int unit, int value) {
        // A new bubble is ignored while one is showing (slot 14 not negative) or when the unit has
        // no health left. Slot 14 then counts up from 0, and `updateUnits` clears it to -1 once it
        // exceeds the high half of slot 15, which is 32 plus `game.random(64)`.
        try {
            if (this.units[side][unit][14] < 0) {
                if (this.units[side][unit][4] > 0) {
                    this.units[side][unit][14] = 0;
                    this.units[side][unit][15] = value + ((game.random(64) + 32) << 16);
                }
            }
        } catch (Exception e_0) {
        }
    }

    // Simulates a jump to see whether it lands in a safe place.
    private boolean tryJump(int side, int unit, int dir) {
        // The start point is the unit at `loopSide`/`loopUnit`, the one `updateUnits` is currently
        // visiting, 10 pixels above its feet.
        this.candX = this.units[this.loopSide][this.loopUnit][0];
        this.candY = this.units[this.loopSide][this.loopUnit][1] - 10;
        // Direction mirrors the real jump: a facing greater than 0 makes a real jump move -4 per
        // frame, so `dir` greater than 0 simulates a step of -4 and any other `dir` a step of +4.
        if (dir > 0) {
            this.stepDir = -4;
        } else {
            this.stepDir = 4;
        }
        // With a start speed of -16 and gravity 2, the path rises for 8 steps (14 + 12 + ... + 2 =
        // 56 pixels) before it starts to fall.
        this.jumpVy = -16;
        this.reached = false;
        this.stepCount = 0;
        // Steps the same physics as a real jump: x moves 4 per step, y speed starts at -16 and
        // gains gravity each step. The simulation gives up after 500 steps or once it drops below
        // groundLine.
        while (!this.reached) {
            this.stepCount++;
            if (this.stepCount > 500) {
                return false;
            }
            this.prevX = this.candX;
            this.prevY = this.candY;
            this.jumpVy += gravity;
            this.nextX = this.prevX + this.stepDir;
            this.nextY = this.prevY + this.jumpVy;
            // Dropping past `GameView.groundLine` is treated as falling off the map, so that jump
            // is rejected.
            if (this.nextY > GameView.groundLine) {
                return false;
            }
            // On hitting terrain the landing point is the collision point reported by
            // `game.weapons`, unless that spot is inside another unit's box; in that case the
            // landing is on top of the box, 4 pixels below its upper edge.
            if (game.weapons.collides(this.prevX, this.prevY, this.nextX, this.nextY)) {
                this.stepDir = 0;
                this.jumpVy = 0;
                this.reached = true;
                this.candX = game.weapons.hitX;
                this.candY = game.weapons.hitY;
                if (findUnitAt(side, unit, this.nextX, this.nextY) >= 0) {
                    this.candX = this.nextPosX;
                    this.candY = this.boxY0 + 4;
                }
            } else if (this.jumpVy > 0) {
                if (findUnitAt(side, unit, this.nextX, this.nextY) >= 0) {
                    this.candX = this.nextPosX;
                    this.candY = this.boxY0 + 4;
                    this.stepDir = 0;
                    this.jumpVy = 0;
                    this.reached = true;
                } else {
                    this.candX = this.nextX;
                    this.candY = this.nextY;
                }
            } else {
                this.candX = this.nextX;
                this.candY = this.nextY;
            }
        }
        return true;
    }

    public final void updateUnits() {
        try {
            // Damage resolution runs before unit movement. While `waitFrames` is above 1 it only
            // counts down with input frozen; at exactly 1 the `state` machine below takes over
            // until it resets `waitFrames` to 0.
            if (this.waitFrames > 0) {
                if (this.waitFrames != 0) {
                    running = false;
                    if (this.waitFrames > 1) {
                        this.waitFrames--;
                        this.state = 1;
                    } else {
                        switchLoop: switch (this.state) {
                            case 1:
                                // State 1 finds the first unit, in side then slot order, with
                                // non-zero pending damage. It starts that unit's 16-frame damage
                                // label and moves the camera there; units are handled one per pass
                                // until none remain.
                                this.anyActive = false;
                                this.scanSide = 0;
                                while (this.scanSide < this.sideCount) {
                                    this.scanUnit = 0;
                                    while (this.scanUnit < this.unitsPerSide) {
                                        if (this.units[this.scanSide][this.scanUnit][13] != 0) {
                                            this.anyActive = true;
                                            this.units[this.scanSide][this.scanUnit][12] = 16;
                                            this.targetX = this.units[this.scanSide][this.scanUnit][0];
                                            this.targetY = this.units[this.scanSide][this.scanUnit][1];
                                            this.targetSide = this.scanSide;
                                            this.targetUnit = this.scanUnit;
                                            game.view.jumpCameraTo(this.targetX, this.targetY, 20);
                                            game.random(game.hurtSounds.length);
                                            game.random(game.hurtVoices.length);
                                            this.state = 2;
                                            if (game.random(100) > 50) {
                                                showEmote(this.scanSide, this.scanUnit, game.random(5));
                                            }
                                            break switchLoop;
                                        }
                                        this.scanUnit++;
                                    }
                                    this.scanSide++;
                                }
                                // Nothing left to apply: the turn passes and the camera moves to
                                // the newly selected unit.
                                if (!this.anyActive) {
                                    game.battle.nextTurn();
                                    game.view.moveCameraTo(getCursorX(), getCursorY(), 24);
                                    this.waitFrames = 0;
                                }
                                break;
                            case 2:
                                // Any camera mode other than 3 moves the state to 3 in the same
                                // frame, ahead of the label countdown below.
                                if (game.view.cameraMode != 3) {
                                    this.state = 3;
                                }
                                Camera camera = game.camera;
                                // Damage is counted down only while the camera centre is within 4
                                // pixels of the damaged unit's x, so the player sees the label
                                // before health changes.
                                if (Math.abs(camera.centerX - this.targetX) < 4) {
                                    camera = game.camera;
                                    if (Math.abs(camera.centerX - this.targetX) < 4) {
                                        this.units[this.scanSide][this.scanUnit][12] = this.units[this.scanSide][this.scanUnit][12] - 1;
                                        if (this.units[this.scanSide][this.scanUnit][12] == 0) {
                                            // Pending damage is added to health and the result
                                            // kept within 0..100: 70 with -35 pending gives 35,
                                            // and 20 with -40 gives -20, which becomes 0.
                                            this.units[this.scanSide][this.scanUnit][4] = this.units[this.scanSide][this.scanUnit][4] + this.units[this.scanSide][this.scanUnit][13];
                                            this.units[this.scanSide][this.scanUnit][13] = 0;
                                            if (this.units[this.scanSide][this.scanUnit][4] > 100) {
                                                this.units[this.scanSide][this.scanUnit][4] = 100;
                                            }
                                            if (this.units[this.scanSide][this.scanUnit][4] < 0) {
                                                this.units[this.scanSide][this.scanUnit][4] = 0;
                                            }
                                            // A unit brought to exactly 0 starts dying state 7,
                                            // which counts its own frames and ends in an
                                            // explosion. The 20-frame `deathTimer` then runs in
                                            // state 3.
                                            if (this.units[this.scanSide][this.scanUnit][4] == 0) {
                                                this.state = 3;
                                                showEmote(this.scanSide, this.scanUnit, 3);
                                                this.units[this.targetSide][this.targetUnit][10] = 0;
                                                this.units[this.targetSide][this.targetUnit][9] = 7;
                                                game.view.jumpCameraTo(this.targetX, this.targetY, 20);
                                                this.deathTimer = 20;
                                                break;
                                            }
                                            this.state = 1;
                                        }
                                    }
                                }
                                break;
                            case 3:
                                // After the death delay the unit gets the empty-slot health value,
                                // so damage, targeting and turn selection skip it from now on, and
                                // scanning resumes.
                                this.deathTimer--;
                                if (this.deathTimer < 1) {
                                    this.state = 1;
                                    this.units[this.targetSide][this.targetUnit][4] = -100000;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        } catch (Exception e_0) {
            e_0.printStackTrace();
        }
        // Main per-frame pass over every slot of every side, including empty ones; physics and
        // state handling run for each in turn.
        this.loopSide = 0;
        while (this.loopSide < this.sideCount) {
            this.loopUnit = 0;
            while (this.loopUnit < this.unitsPerSide) {
                // The current unit has left aim state 3 while `aiming` is still set: aiming is
                // dropped, the computer script restarts, input is enabled again and all virtual
                // keys are released.
                if (this.aiming && this.units[this.curSide][this.curUnit][9] != 3) {
                    this.units[this.curSide][this.curUnit][9] = 0;
                    turnPhase = 0;
                    this.aiming = false;
                    running = true;
                    game.view.keyUp = false;
                    game.view.keyDown = false;
                    game.view.keyLeft = false;
                    game.view.keyRight = false;
                    game.view.keyFire = false;
                    game.view.keyJump = false;
                    game.view.keyBackJump = false;
                }
                try {
                    this.phaseTag = 0;
                    // Speech bubble timer: it counts up from 0 while active and returns to -1
                    // after its duration, which is stored in the high half of slot 15.
                    if (this.units[this.loopSide][this.loopUnit][14] >= 0) {
                        this.units[this.loopSide][this.loopUnit][14] = this.units[this.loopSide][this.loopUnit][14] + 1;
                        if (this.units[this.loopSide][this.loopUnit][14] > this.units[this.loopSide][this.loopUnit][15] >> 16) {
                            this.units[this.loopSide][this.loopUnit][14] = -1;
                        }
                    }
                    // Jetpack state 14 and drill state 16 move the unit themselves, so gravity and
                    // collision are skipped for them.
                    if (this.units[this.loopSide][this.loopUnit][9] != 14 && this.units[this.loopSide][this.loopUnit][9] != 16) {
                        this.mx = this.units[this.loopSide][this.loopUnit][0];
                        this.my = this.units[this.loopSide][this.loopUnit][1];
                        // A unit embedded in blocking terrain is nudged by one or two pixels:
                        // downward while its y speed is negative, upward otherwise.
                        if (isValidTile(this.mx, this.my)) {
                            if (this.units[this.loopSide][this.loopUnit][6] < 0) {
                                if (!isValidTile(this.mx, this.my + 1)) {
                                    this.my++;
                                } else if (!isValidTile(this.mx, this.my + 2)) {
                                    this.my += 2;
                                }
                            } else if (!isValidTile(this.mx, this.my - 1)) {
                                this.my--;
                            } else if (!isValidTile(this.mx, this.my - 2)) {
                                this.my -= 2;
                            }
                        }
                        // Gravity adds 2 per frame. A y speed of exactly 1 becomes 2,
                        // so a speed of -1 does not turn into 1.
                        this.units[this.loopSide][this.loopUnit][6] = this.units[this.loopSide][this.loopUnit][6] + gravity;
                        if (this.units[this.loopSide][this.loopUnit][6] == 1) {
                            this.units[this.loopSide][this.loopUnit][6] = 2;
                        }
                        // The proposed position after this frame's velocity; the collision check
                        // below decides whether the unit actually reaches it.
                        this.nextPosX = this.mx + this.units[this.loopSide][this.loopUnit][5];
                        this.nextPosY = this.my + this.units[this.loopSide][this.loopUnit][6];
                        this.phaseTag = 1;
                        // The damage label countdown here runs only outside the grave state and
                        // outside damage resolution. When it reaches 1, pending damage is merged
                        // into health, with health capped at 100.
                        if (this.units[this.loopSide][this.loopUnit][9] != 8) {
                            Battle battle = this;
                            if (battle.waitFrames == 0 && battle.units[battle.loopSide][battle.loopUnit][12] > 0) {
                                battle.units[battle.loopSide][battle.loopUnit][12] = battle.units[battle.loopSide][battle.loopUnit][12] - 1;
                                if (battle.units[battle.loopSide][battle.loopUnit][12] == 1) {
                                    if (battle.units[battle.loopSide][battle.loopUnit][13] + battle.units[battle.loopSide][battle.loopUnit][4] > 100) {
                                        battle.units[battle.loopSide][battle.loopUnit][4] = 100;
                                    } else {
                                        battle.units[battle.loopSide][battle.loopUnit][4] = battle.units[battle.loopSide][battle.loopUnit][4] + battle.units[battle.loopSide][battle.loopUnit][13];
                                        battle.units[battle.loopSide][battle.loopUnit][13] = 0;
                                    }
                                }
                            }
                        }
                        // Passing `GameView.groundLine` turns the unit straight into a grave and
                        // clears its damage, label and bubble. If it was the acting unit, 16 wait
                        // frames follow so the turn can end.
                        if (this.nextPosY > GameView.groundLine && this.units[this.loopSide][this.loopUnit][9] != 8) {
                            // Fell off the map.
                            this.units[this.loopSide][this.loopUnit][9] = 8;
                            this.units[this.loopSide][this.loopUnit][3] = 0;
                            this.units[this.loopSide][this.loopUnit][4] = -100000;
                            this.units[this.loopSide][this.loopUnit][13] = 0;
                            this.units[this.loopSide][this.loopUnit][12] = 0;
                            this.units[this.loopSide][this.loopUnit][14] = -1;
                            this.units[this.loopSide][this.loopUnit][15] = 0;
                            if (!(this.loopSide != this.curSide || this.loopUnit != this.curUnit)) {
                                game.battle.waitFrames = 16;
                                game.view.moveCameraTo(getCursorX(), getCursorY(), 16);
                            }
                        }
                        this.phaseTag = 2;
                        // Landing on terrain stops all motion and snaps the unit to the collision
                        // point. A fall with y speed above 24 adds that speed as pending damage: a
                        // speed of 30 queues -30.
                        if (game.weapons.collides(this.mx, this.my, this.nextPosX, this.nextPosY)) {
                            if (this.units[this.loopSide][this.loopUnit][6] > 24 && this.units[this.loopSide][this.loopUnit][4] > 0) {
                                this.units[this.loopSide][this.loopUnit][13] = this.units[this.loopSide][this.loopUnit][13] - this.units[this.loopSide][this.loopUnit][6];
                                // When the acting unit takes fall damage, damage resolution starts
                                // right away with the camera on it.
                                if (!(this.loopSide != this.curSide || this.loopUnit != this.curUnit)) {
                                    game.view.cameraMode = 1;
                                    this.waitFrames = 16;
                                    game.view.moveCameraTo(getCursorX(), getCursorY(), 16);
                                }
                            }
                            this.units[this.loopSide][this.loopUnit][5] = 0;
                            this.units[this.loopSide][this.loopUnit][6] = 0;
                            isValidTile(game.weapons.hitX, game.weapons.hitY);
                            this.units[this.loopSide][this.loopUnit][0] = game.weapons.hitX;
                            this.units[this.loopSide][this.loopUnit][1] = game.weapons.hitY;
                            this.units[this.loopSide][this.loopUnit][19] = 0;
                            // A landing point inside another unit's box puts this unit on top of
                            // that box instead, at the box top plus 4.
                            if (findUnitAt(this.loopSide, this.loopUnit, this.nextPosX, this.nextPosY) >= 0) {
                                this.units[this.loopSide][this.loopUnit][0] = this.nextPosX;
                                this.units[this.loopSide][this.loopUnit][1] = this.boxY0 + 4;
                            }
                        } else if (this.units[this.loopSide][this.loopUnit][6] > 0) {
                            if (findUnitAt(this.loopSide, this.loopUnit, this.nextPosX, this.nextPosY) >= 0) {
                                this.units[this.loopSide][this.loopUnit][0] = this.nextPosX;
                                this.units[this.loopSide][this.loopUnit][1] = this.boxY0 + 4;
                                this.units[this.loopSide][this.loopUnit][5] = 0;
                                this.units[this.loopSide][this.loopUnit][6] = 0;
                            } else {
                                this.units[this.loopSide][this.loopUnit][0] = this.nextPosX;
                                this.units[this.loopSide][this.loopUnit][1] = this.nextPosY;
                            }
                        } else {
                            this.units[this.loopSide][this.loopUnit][0] = this.nextPosX;
                            this.units[this.loopSide][this.loopUnit][1] = this.nextPosY;
                        }
                    }
                    this.phaseTag = 3;
                    // Per-state behaviour. 0 idle, 1 jump, 3 aim, 4 knocked back, 5 slide, 7
                    // dying, 8 grave, 10 celebrate, 11 teleport, 12 back jump, 13 rope, 14
                    // jetpack, 15 punch, 16 drill.
                    switch (this.units[this.loopSide][this.loopUnit][9]) {
                        case 0:
                            // `cooldown` is one shared counter; each idle unit visited this frame
                            // lowers it by one.
                            if (this.cooldown > 0) {
                                this.cooldown = this.cooldown - 1;
                            }
                            setFrame(this.loopSide, this.loopUnit, game.idleFrames[sideIds[this.loopSide]]);
                            // Only the acting unit reads input in the idle state; all other idle
                            // units fall through to the random bubble below.
                            if (this.loopSide == this.curSide && this.loopUnit == this.curUnit) {
                                if (running) {
                                    // Sides flagged true in aiControlled are driven by the turnPhase
                                    // script below. That script presses virtual keys, which the
                                    // input handling further down then acts on.
                                    if (this.aiControlled[this.loopSide]) {
                                        game.view.keyUp = false;
                                        game.view.keyDown = false;
                                        game.view.keyLeft = false;
                                        game.view.keyRight = false;
                                        game.view.keyFire = false;
                                        game.view.keyJump = false;
                                        game.view.keyBackJump = false;
                                        // Each branch of the script first clears the keys and then
                                        // presses at most a few, which the player-input code after
                                        // this block handles in the same frame.
                                        switch (turnPhase) {
                                            case 0:
                                                // With `game.random(100) > 10` the computer searches
                                                // for a shot. The sweep starts at angle 3072 with
                                                // offset 0, power 25, a power step of 20 and a
                                                // squared-distance limit of 128 around the landing
                                                // point; any other roll makes it jump.
                                                if (game.random(100) > 10) {
                                                    turnPhase = 5;
                                                    this.baseAngle = 3072;
                                                    this.sweepX = 0;
                                                    this.sweepStep = 32;
                                                    this.sweepY = 25;
                                                    this.sweepPowerStep = 20;
                                                    this.sweepRange = 128;
                                                    showEmote(this.loopSide, this.loopUnit, game.random(5));
                                                    game.view.keyUp = false;
                                                    game.view.keyDown = false;
                                                    game.view.keyLeft = false;
                                                    game.view.keyRight = false;
                                                    game.view.keyFire = false;
                                                    game.view.keyJump = false;
                                                    game.view.keyBackJump = false;
                                                    // Picks a random weapon. Unusable ones fall back to the
                                                    // default weapon 2.
                                                    this.units[this.loopSide][this.loopUnit][11] = game.random(10) + 1;
                                                    if (this.units[this.loopSide][this.loopUnit][11] == 17) {
                                                        this.units[this.loopSide][this.loopUnit][11] = 2;
                                                    }
                                                    // A weapon without ammo for this side, or one in the
                                                    // excluded list below, is replaced by weapon 2.
                                                    if (Hero.ammo[this.loopSide][this.units[this.loopSide][this.loopUnit][11]][0] == 0) {
                                                        this.units[this.loopSide][this.loopUnit][11] = 2;
                                                    }
                                                    if (this.units[this.loopSide][this.loopUnit][11] == 7) {
                                                        this.units[this.loopSide][this.loopUnit][11] = 2;
                                                    }
                                                    if (this.units[this.loopSide][this.loopUnit][11] == 3) {
                                                        this.units[this.loopSide][this.loopUnit][11] = 2;
                                                    }
                                                    if (this.units[this.loopSide][this.loopUnit][11] == 9) {
                                                        this.units[this.loopSide][this.loopUnit][11] = 2;
                                                    }
                                                    if (this.units[this.loopSide][this.loopUnit][11] == 20) {
                                                        this.units[this.loopSide][this.loopUnit][11] = 2;
                                                    }
                                                    if (this.units[this.loopSide][this.loopUnit][11] == 6) {
                                                        this.units[this.loopSide][this.loopUnit][11] = 2;
                                                    }
                                                    if (this.units[this.loopSide][this.loopUnit][11] == 10) {
                                                        this.units[this.loopSide][this.loopUnit][11] = 2;
                                                    }
                                                    if (this.units[this.loopSide][this.loopUnit][11] == 4) {
                                                        this.units[this.loopSide][this.loopUnit][11] = 2;
                                                    }
                                                    if (this.units[this.loopSide][this.loopUnit][11] == 22) {
                                                        this.units[this.loopSide][this.loopUnit][11] = 2;
                                                    }
                                                    if (this.units[this.loopSide][this.loopUnit][11] == 5) {
                                                        this.units[this.loopSide][this.loopUnit][11] = 2;
                                                    }
                                                    break;
                                                }
                                                turnPhase = 4;
                                                break;
                                            // If the nearest enemy lies to the right (own x minus
                                            // its x is negative), a rightward jump (dir 0) is
                                            // tried first, then the other way. Otherwise the order
                                            // is reversed, and with no enemy found a leftward jump
                                            // is tried first. The facing is set to match the jump
                                            // that passes, so the jump key moves that way.
                                            case 4:
                                                // Jumps toward the nearest enemy, or the other way if
                                                // that jump fails.
                                                if (findNearestEnemy(this.units[this.loopSide][this.loopUnit][0], this.units[this.loopSide][this.loopUnit][1], this.loopSide, 10)) {
                                                    if (this.units[this.loopSide][this.loopUnit][0] - this.nearestX < 0) {
                                                        if (tryJump(this.loopSide, this.loopUnit, 0)) {
                                                            this.units[this.loopSide][this.loopUnit][2] = 0;
                                                            game.view.keyJump = true;
                                                        } else if (tryJump(this.loopSide, this.loopUnit, 1)) {
                                                            this.units[this.loopSide][this.loopUnit][2] = 1;
                                                            game.view.keyJump = true;
                                                        }
                                                    } else if (tryJump(this.loopSide, this.loopUnit, 1)) {
                                                        this.units[this.loopSide][this.loopUnit][2] = 1;
                                                        game.view.keyJump = true;
                                                    } else if (tryJump(this.loopSide, this.loopUnit, 0)) {
                                                        this.units[this.loopSide][this.loopUnit][2] = 0;
                                                        game.view.keyJump = true;
                                                    }
                                                } else if (tryJump(this.loopSide, this.loopUnit, 1)) {
                                                    this.units[this.loopSide][this.loopUnit][2] = 1;
                                                    game.view.keyJump = true;
                                                } else if (tryJump(this.loopSide, this.loopUnit, 0)) {
                                                    this.units[this.loopSide][this.loopUnit][2] = 0;
                                                    game.view.keyJump = true;
                                                }
                                                // Whether or not a jump was found, the script starts
                                                // over from the choosing step on the next idle
                                                // frame.
                                                turnPhase = 0;
                                                break;
                                            case 5:
                                                // Sweeps angle and power for a shot that hits enemies.
                                                showEmote(this.loopSide, this.loopUnit, game.random(5));
                                                // One power step per frame. Power runs 45, 65, ...
                                                // 185 and wraps to 25 after passing 200, and each
                                                // wrap widens the angle offset by 32. Offsets up to
                                                // 1984 are tried before the jump fallback.
                                                this.sweepY = this.sweepY + this.sweepPowerStep;
                                                if (this.sweepY >= 200) {
                                                    this.sweepX = this.sweepX + this.sweepStep;
                                                    this.sweepY = 25;
                                                }
                                                if (this.sweepX > 2000) {
                                                    turnPhase = 4;
                                                    break;
                                                }
                                                // Candidate angles are base plus and minus the
                                                // offset. A shot is kept only if `simulateShot`
                                                // succeeds and `countNearbyUnits` finds more enemy
                                                // than own units near `game.weapons.landX`/`landY`.
                                                if (game.weapons.simulateShot(this.units[this.curSide][this.curUnit & 15][0], this.units[this.curSide][this.curUnit & 15][1] - 16,
                                                        (this.baseAngle + this.sweepX) & 4095, this.sweepY, this.units[this.curSide][this.curUnit & 15][11])
                                                        && countNearbyUnits(game.weapons.landX, game.weapons.landY, this.loopSide, this.sweepRange)) {
                                                    this.chargeAngle = (this.baseAngle + this.sweepX) & 4095;
                                                    this.chargeLimit = this.sweepY;
                                                    // Angles below 3072 make the unit face left with the
                                                    // aim starting at 2048; the rest face right starting
                                                    // at 4095. `keyUp` then puts the unit into aim mode,
                                                    // where `aiAim` turns toward `chargeAngle`.
                                                    if (this.chargeAngle < 3072) {
                                                        this.aimAngle = 2048;
                                                        this.units[this.loopSide][this.loopUnit][2] = 1;
                                                    } else {
                                                        this.aimAngle = 4095;
                                                        this.units[this.loopSide][this.loopUnit][2] = 0;
                                                    }
                                                    turnPhase = 1;
                                                    game.view.keyUp = true;
                                                    break;
                                                }
                                                if (game.weapons.simulateShot(this.units[this.curSide][this.curUnit & 15][0], this.units[this.curSide][this.curUnit & 15][1] - 16,
                                                        (this.baseAngle - this.sweepX) & 4095, this.sweepY, this.units[this.curSide][this.curUnit & 15][11])
                                                        && countNearbyUnits(game.weapons.landX, game.weapons.landY, this.loopSide, this.sweepRange)) {
                                                    this.chargeAngle = (this.baseAngle - this.sweepX) & 4095;
                                                    this.chargeLimit = this.sweepY;
                                                    if (this.chargeAngle < 3072) {
                                                        this.aimAngle = 2048;
                                                        this.units[this.loopSide][this.loopUnit][2] = 1;
                                                    } else {
                                                        this.aimAngle = 4095;
                                                        this.units[this.loopSide][this.loopUnit][2] = 0;
                                                    }
                                                    turnPhase = 1;
                                                    game.view.keyUp = true;
                                                    break;
                                                }
                                                // Apart from weapons 1 and 21, angles halfway
                                                // between sweep steps (offset ± 16) are tried as
                                                // well.
                                                if (this.units[this.loopSide][this.loopUnit][11] != 1
                                                        && this.units[this.loopSide][this.loopUnit][11] != 21) {
                                                    if (game.weapons.simulateShot(this.units[this.curSide][this.curUnit & 15][0], this.units[this.curSide][this.curUnit & 15][1] - 16,
                                                            ((this.baseAngle - this.sweepX) - (this.sweepStep >> 1)) & 4095, this.sweepY, this.units[this.curSide][this.curUnit & 15][11])
                                                            && countNearbyUnits(game.weapons.landX, game.weapons.landY, this.loopSide, this.sweepRange)) {
                                                        this.chargeAngle = ((this.baseAngle - this.sweepX) - (this.sweepStep >> 1)) & 4095;
                                                        this.chargeLimit = this.sweepY;
                                                        if (this.chargeAngle < 3072) {
                                                            this.aimAngle = 2048;
                                                            this.units[this.loopSide][this.loopUnit][2] = 1;
                                                        } else {
                                                            this.aimAngle = 4095;
                                                            this.units[this.loopSide][this.loopUnit][2] = 0;
                                                        }
                                                        turnPhase = 1;
                                                        game.view.keyUp = true;
                                                        break;
                                                    }
                                                    if (game.weapons.simulateShot(this.units[this.curSide][this.curUnit & 15][0], this.units[this.curSide][this.curUnit & 15][1] - 16,
                                                            ((this.baseAngle + this.sweepX) + (this.sweepStep >> 1)) & 4095, this.sweepY, this.units[this.curSide][this.curUnit & 15][11])
                                                            && countNearbyUnits(game.weapons.landX, game.weapons.landY, this.loopSide, this.sweepRange)) {
                                                        this.chargeAngle = ((this.baseAngle + this.sweepX) + (this.sweepStep >> 1)) & 4095;
                                                        this.chargeLimit = this.sweepY;
                                                        if (this.chargeAngle < 3072) {
                                                            this.aimAngle = 2048;
                                                            this.units[this.loopSide][this.loopUnit][2] = 1;
                                                        } else {
                                                            this.aimAngle = 4095;
                                                            this.units[this.loopSide][this.loopUnit][2] = 0;
                                                        }
                                                        turnPhase = 1;
                                                        game.view.keyUp = true;
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // On sides not in aiControlled, an expired turn timer ends the
                                    // turn unless a shot is in flight (phase 2).
                                    if (this.loopSide == this.curSide && this.loopUnit == this.curUnit && running && !this.aiControlled[this.loopSide] && game.turnExpired() && game.view.cameraMode != 2) {
                                        game.view.cameraMode = 1;
                                        game.weapons.stop();
                                    }
                                    // During a turn controlled from the other end of an online
                                    // game, local keys are ignored and only the weapon is kept in
                                    // sync.
                                    if (Hero.isRemoteTurn()) {
                                        if (Hero.weaponSynced) {
                                            this.units[this.loopSide][this.loopUnit][11] = game.weapons.currentWeapon();
                                        }
                                        break;
                                    }
                                    // Up or down from idle enters aim state 3; the aim keys are
                                    // handled there from the next frame.
                                    if (game.view.keyUp || game.view.keyDown) {
                                        this.units[this.loopSide][this.loopUnit][9] = 3; // Enters aim mode.
                                    }
                                    // Walking moves one pixel. If the target cell blocks, it tries
                                    // up to 4 pixels higher, so small steps are climbed; a taller
                                    // wall leaves the unit in place. The aim angle resets to face
                                    // the walking direction.
                                    if (game.view.keyLeft) {
                                        this.aimAngle = 2048;
                                        advanceFrame(this.loopSide, this.loopUnit);
                                        this.units[this.loopSide][this.loopUnit][2] = 1;
                                        this.nextPosX--;
                                        if (!isValidTile(this.nextPosX, this.nextPosY)) {
                                            this.units[this.loopSide][this.loopUnit][0] = this.nextPosX;
                                            this.units[this.loopSide][this.loopUnit][1] = this.nextPosY;
                                        } else if (!isValidTile(this.nextPosX, this.nextPosY - 1)) {
                                            this.units[this.loopSide][this.loopUnit][0] = this.nextPosX;
                                            this.units[this.loopSide][this.loopUnit][1] = this.nextPosY - 1;
                                        } else if (!isValidTile(this.nextPosX, this.nextPosY - 2)) {
                                            this.units[this.loopSide][this.loopUnit][0] = this.nextPosX;
                                            this.units[this.loopSide][this.loopUnit][1] = this.nextPosY - 2;
                                        } else if (!isValidTile(this.nextPosX, this.nextPosY - 3)) {
                                            this.units[this.loopSide][this.loopUnit][0] = this.nextPosX;
                                            this.units[this.loopSide][this.loopUnit][1] = this.nextPosY - 3;
                                        } else if (!isValidTile(this.nextPosX, this.nextPosY - 4)) {
                                            this.units[this.loopSide][this.loopUnit][0] = this.nextPosX;
                                            this.units[this.loopSide][this.loopUnit][1] = this.nextPosY - 4;
                                        }
                                    }
                                    if (game.view.keyRight) {
                                        this.aimAngle = 0;
                                        advanceFrame(this.loopSide, this.loopUnit);
                                        this.nextPosX++;
                                        this.units[this.loopSide][this.loopUnit][2] = 0;
                                        if (!isValidTile(this.nextPosX, this.nextPosY)) {
                                            this.units[this.loopSide][this.loopUnit][0] = this.nextPosX;
                                            this.units[this.loopSide][this.loopUnit][1] = this.nextPosY;
                                        } else if (!isValidTile(this.nextPosX, this.nextPosY - 1)) {
                                            this.units[this.loopSide][this.loopUnit][0] = this.nextPosX;
                                            this.units[this.loopSide][this.loopUnit][1] = this.nextPosY - 1;
                                        } else if (!isValidTile(this.nextPosX, this.nextPosY - 2)) {
                                            this.units[this.loopSide][this.loopUnit][0] = this.nextPosX;
                                            this.units[this.loopSide][this.loopUnit][1] = this.nextPosY - 2;
                                        } else if (!isValidTile(this.nextPosX, this.nextPosY - 3)) {
                                            this.units[this.loopSide][this.loopUnit][0] = this.nextPosX;
                                            this.units[this.loopSide][this.loopUnit][1] = this.nextPosY - 3;
                                        } else if (!isValidTile(this.nextPosX, this.nextPosY - 4)) {
                                            this.units[this.loopSide][this.loopUnit][0] = this.nextPosX;
                                            this.units[this.loopSide][this.loopUnit][1] = this.nextPosY - 4;
                                        }
                                    }
                                    // Weapons that need no aiming act as soon as fire is pressed
                                    // in the idle state.
                                    if (game.view.keyFire) {
                                        // Weapon 12 fires at angle 3072 with power 0 and sets
                                        // camera mode 2 to follow the shot.
                                        if (this.units[this.loopSide][this.loopUnit][11] == 12) {
                                            game.view.cameraMode = 2;
                                            game.weapons.fire(this.units[this.curSide][this.curUnit & 15][11], this.units[this.curSide][this.curUnit & 15][0], this.units[this.curSide][this.curUnit & 15][1] - 16, 3072, 0);
                                        }
                                        // Weapon 4 starts the punch state with its timer reset.
                                        if (this.units[this.loopSide][this.loopUnit][11] == 4) {
                                            this.units[this.curSide][this.curUnit][9] = 15;
                                            this.punchTimer = 0;
                                        }
                                        // Weapon 15 queues -500 damage on the user and starts a
                                        // short wait. Resolution then brings health to 0, which
                                        // starts the dying sequence.
                                        if (this.units[this.loopSide][this.loopUnit][11] == 15) {
                                            this.units[this.loopSide][this.loopUnit][13] = -500;
                                            game.view.cameraMode = 1;
                                            this.waitFrames = 3;
                                        }
                                        // Weapon 16 marks the side as finished and ends the turn
                                        // after 8 wait frames.
                                        if (this.units[this.loopSide][this.loopUnit][11] == 16) {
                                            game.battle.sideDone[game.battle.curSide] = true;
                                            game.view.cameraMode = 1;
                                            game.battle.waitFrames = 8;
                                            game.view.moveCameraTo(game.battle.getCursorX(), game.battle.getCursorY(), 16);
                                        }
                                        // Weapons 20 and 6 fire at angle 3072 with power 0 and
                                        // return the unit to idle at once.
                                        if (this.units[this.loopSide][this.loopUnit][11] == 20) {
                                            game.view.cameraMode = 2;
                                            game.weapons.fire(this.units[this.curSide][this.curUnit & 15][11], this.units[this.curSide][this.curUnit & 15][0], this.units[this.curSide][this.curUnit & 15][1] - 16, 3072, 0);
                                            this.units[this.loopSide][this.loopUnit][9] = 0;
                                        }
                                        if (this.units[this.loopSide][this.loopUnit][11] == 6) {
                                            game.view.cameraMode = 2;
                                            game.weapons.fire(this.units[this.curSide][this.curUnit & 15][11], this.units[this.curSide][this.curUnit & 15][0], this.units[this.curSide][this.curUnit & 15][1] - 16, 3072, 0);
                                            this.units[this.loopSide][this.loopUnit][9] = 0;
                                        }
                                    }
                                    // A jump gives x speed ±4 away from the side the facing points
                                    // to, y speed -16, state 1 and a 32-frame cooldown. The unit
                                    // is moved up 16 pixels right away, or stopped at the
                                    // collision point if terrain is above.
                                    if (game.view.keyJump && this.cooldown == 0) {
                                        if (this.units[this.loopSide][this.loopUnit][2] > 0) {
                                            this.units[this.loopSide][this.loopUnit][5] = -4;
                                        } else {
                                            this.units[this.loopSide][this.loopUnit][5] = 4;
                                        }
                                        this.units[this.loopSide][this.loopUnit][6] = -16;
                                        this.pendingMove = true;
                                        this.units[this.loopSide][this.loopUnit][9] = 1;
                                        this.cooldown = 32;
                                        if (game.weapons.collides(this.units[this.loopSide][this.loopUnit][0], this.units[this.loopSide][this.loopUnit][1], this.units[this.loopSide][this.loopUnit][0], this.units[this.loopSide][this.loopUnit][1] + this.units[this.loopSide][this.loopUnit][6])) {
                                            this.units[this.loopSide][this.loopUnit][0] = game.weapons.hitX;
                                            this.units[this.loopSide][this.loopUnit][1] = game.weapons.hitY;
                                        } else {
                                            this.units[this.loopSide][this.loopUnit][1] = this.units[this.loopSide][this.loopUnit][1] + this.units[this.loopSide][this.loopUnit][6];
                                        }
                                    }
                                    // A back jump is the same with the horizontal direction
                                    // reversed and state 12.
                                    if (game.view.keyBackJump && this.cooldown == 0) {
                                        if (this.units[this.loopSide][this.loopUnit][2] > 0) {
                                            this.units[this.loopSide][this.loopUnit][5] = 4;
                                        } else {
                                            this.units[this.loopSide][this.loopUnit][5] = -4;
                                        }
                                        this.units[this.loopSide][this.loopUnit][6] = -16;
                                        this.pendingMove = true;
                                        this.units[this.loopSide][this.loopUnit][9] = 12;
                                        this.cooldown = 32;
                                        if (game.weapons.collides(this.units[this.loopSide][this.loopUnit][0], this.units[this.loopSide][this.loopUnit][1], this.units[this.loopSide][this.loopUnit][0], this.units[this.loopSide][this.loopUnit][1] + this.units[this.loopSide][this.loopUnit][6])) {
                                            this.units[this.loopSide][this.loopUnit][0] = game.weapons.hitX;
                                            this.units[this.loopSide][this.loopUnit][1] = game.weapons.hitY;
                                            break;
                                        }
                                        this.units[this.loopSide][this.loopUnit][1] = this.units[this.loopSide][this.loopUnit][1] + this.units[this.loopSide][this.loopUnit][6];
                                    }
                                }
                                break;
                            }
                            // Idle units other than the acting one occasionally show a random
                            // bubble: `game.random(10000)` must exceed 9995.
                            if (game.random(10000) > 9995) {
                                showEmote(this.loopSide, this.loopUnit, game.random(4));
                            }
                            break;
                        case 1:
                            // The jump ends when velocity is zero, which the landing code sets on
                            // collision or on touching another unit.
                            setFrame(this.loopSide, this.loopUnit, game.jumpFrames[sideIds[this.loopSide]]);
                            if (this.units[this.loopSide][this.loopUnit][5] == 0 && this.units[this.loopSide][this.loopUnit][6] == 0) {
                                this.units[this.loopSide][this.loopUnit][9] = 0;
                                this.units[this.loopSide][this.loopUnit][10] = 0;
                            }
                            break;
                        case 3:
                            // Aim state only does something for the acting unit. Its facing
                            // follows the angle: 1 between 1024 and 3072, 0 otherwise.
                            if (this.loopSide == this.curSide && this.loopUnit == this.curUnit) {
                                if (this.aimAngle > 1024 && this.aimAngle < 3072) {
                                    this.units[this.loopSide][this.loopUnit][2] = 1;
                                } else {
                                    this.units[this.loopSide][this.loopUnit][2] = 0;
                                }
                                // Each weapon picks its aiming animation and sets `aiming`.
                                // Weapons with no case here leave `aiming` unchanged.
                                switch (this.units[this.loopSide][this.loopUnit][11]) {
                                    case 1:
                                        setFrame(this.loopSide, this.loopUnit, game.weapon1Frames[sideIds[this.loopSide]]);
                                        this.aiming = true;
                                        break;
                                    case 2:
                                    case 18:
                                    case 19:
                                        setFrame(this.loopSide, this.loopUnit, game.weapon2Frames[sideIds[this.loopSide]]);
                                        this.aiming = true;
                                        break;
                                    case 3:
                                        setFrame(this.loopSide, this.loopUnit, game.weapon3Frames[sideIds[this.loopSide]]);
                                        this.aiming = true;
                                        break;
                                    case 7:
                                        setFrame(this.loopSide, this.loopUnit, game.weapon7Frames[sideIds[this.loopSide]]);
                                        this.aiming = true;
                                        break;
                                    case 8:
                                        setFrame(this.loopSide, this.loopUnit, game.weapon8Frames[sideIds[this.loopSide]]);
                                        this.aiming = true;
                                        break;
                                    case 14:
                                        setFrame(this.loopSide, this.loopUnit, game.idleFrames[sideIds[this.loopSide]]);
                                        this.aiming = true;
                                        break;
                                    case 21:
                                        setFrame(this.loopSide, this.loopUnit, game.weapon21Frames[sideIds[this.loopSide]]);
                                        this.aiming = true;
                                        break;
                                    case 22:
                                        setFrame(this.loopSide, this.loopUnit, game.weapon22Frames[sideIds[this.loopSide]]);
                                        this.aiming = true;
                                        break;
                                    default:
                                        break;
                                }
                                // While charging, power is read from `game.view.shotPower`;
                                // otherwise the aim keys are processed.
                                if (this.chargeActive) {
                                    this.chargeLevel = game.view.shotPower;
                                } else {
                                    this.chargeActive = false;
                                    game.view.resetInput();
                                    this.chargeLevel = 0;
                                    // The computer releases all keys and steers through `aiAim`. A
                                    // human whose time runs out while no shot is in flight is sent
                                    // back to idle, and the turn ends.
                                    if (this.loopSide == this.curSide && this.loopUnit == this.curUnit && running) {
                                        if (this.aiControlled[this.loopSide]) {
                                            game.view.keyUp = false;
                                            game.view.keyDown = false;
                                            game.view.keyLeft = false;
                                            game.view.keyRight = false;
                                            game.view.keyFire = false;
                                            game.view.keyJump = false;
                                            game.view.keyBackJump = false;
                                            aiAim();
                                        } else if (game.turnExpired() && game.view.cameraMode != 2) {
                                            this.units[this.loopSide][this.loopUnit][9] = 0;
                                            game.view.cameraMode = 1;
                                            game.weapons.stop();
                                        }
                                        if (Hero.isRemoteTurn()) {
                                            if (Hero.weaponSynced) {
                                                this.units[this.loopSide][this.loopUnit][11] = game.weapons.currentWeapon();
                                            }
                                        } else {
                                            // Up turns the aim up toward the facing. Facing 1 adds
                                            // 32 and stops at 3071. Facing 0 subtracts 32, and a
                                            // result inside 1024..3072 is pushed to 3073, so the
                                            // aim stays on the right half.
                                            if (game.view.keyUp) {
                                                if (this.units[this.loopSide][this.loopUnit][2] == 1) {
                                                    this.aimAngle = this.aimAngle + 32;
                                                    this.aimAngle = this.aimAngle & 4095;
                                                    if (this.aimAngle >= 3072) {
                                                        this.aimAngle = 3071;
                                                    }
                                                } else {
                                                    this.aimAngle = this.aimAngle - 32;
                                                    this.aimAngle = this.aimAngle & 4095;
                                                    if (this.aimAngle <= 3072 && this.aimAngle >= 1024) {
                                                        this.aimAngle = 3073;
                                                    }
                                                }
                                                this.aimAngle = this.aimAngle & 4095;
                                                // The sprite frame follows the aim: 17 minus ((angle
                                                // - 1024) & 4095) / 228. Angle 2048 gives 17 - 4 =
                                                // 13, angle 1025 gives 17, and angle 1023 wraps to
                                                // 4095 / 228 = 17, giving frame 0.
                                                this.units[this.loopSide][this.loopUnit][3] = 17 - (((this.aimAngle - 1024) & 4095) / 228);
                                            }
                                            // Down is the mirror of up. Facing 0 adds 32 and is
                                            // pushed to 1023 if it enters 1024..3072; facing 1
                                            // subtracts 32 and stays above 1024.
                                            if (game.view.keyDown) {
                                                if (this.units[this.loopSide][this.loopUnit][2] == 0) {
                                                    this.aimAngle = this.aimAngle + 32;
                                                    this.aimAngle = this.aimAngle & 4095;
                                                    if (this.aimAngle <= 3072 && this.aimAngle >= 1024) {
                                                        this.aimAngle = 1023;
                                                    }
                                                } else {
                                                    this.aimAngle = this.aimAngle - 32;
                                                    this.aimAngle = this.aimAngle & 4095;
                                                    if (this.aimAngle <= 1024) {
                                                        this.aimAngle = 1025;
                                                    }
                                                }
                                                this.aimAngle = this.aimAngle & 4095;
                                                this.units[this.loopSide][this.loopUnit][3] = 17 - (((this.aimAngle - 1024) & 4095) / 228);
                                            }
                                            // Left or right leaves aim mode and resets the angle
                                            // to 3072.
                                            if (game.view.keyLeft || game.view.keyRight) {
                                                this.units[this.loopSide][this.loopUnit][9] = 0;
                                                this.aiming = false;
                                                this.aimAngle = 3072;
                                            }
                                        }
                                    }
                                    // Crosshair offset from the unit, using the lookup tables
                                    // shifted right by 11; `draw` adds it to the unit position.
                                    this.aimDx = GameView.cosTable[this.aimAngle] >> 11;
                                    this.aimDy = GameView.sinTable[this.aimAngle] >> 11;
                                }
                                // Outside the charge check: the computer advances its script here
                                // every frame, and the fire key starts or ends a charge.
                                if (running) {
                                    if (this.aiControlled[this.loopSide]) {
                                        aiAim();
                                    }
                                    // Pressing fire starts a charge from 0 and shows the power
                                    // bar.
                                    if (game.view.keyFire && !this.chargeActive) {
                                        // Starts charging.
                                        this.chargeActive = true;
                                        game.view.barVisible = true;
                                        game.view.shotPower = 0;
                                        this.chargeLevel = 0;
                                        // Weapon 14 fires at once with power 0 instead of
                                        // charging.
                                        if (this.units[this.loopSide][this.loopUnit][11] == 14) {
                                            game.view.cameraMode = 2;
                                            game.weapons.fire(this.units[this.curSide][this.curUnit & 15][11], this.units[this.curSide][this.curUnit & 15][0], this.units[this.curSide][this.curUnit & 15][1] - 16, this.aimAngle, this.chargeLevel);
                                            this.aiming = false;
                                            this.aimAngle = 3072;
                                            this.chargeLevel = 0;
                                            this.chargeActive = false;
                                            game.view.barFull = true;
                                        }
                                    }
                                    // Releasing fire while charging, or reaching exactly power
                                    // 200, fires at `aimAngle` with the charged power. Aim then
                                    // resets to 3072 and the unit returns to the idle animation.
                                    if (!game.view.keyFire && this.chargeActive || this.chargeLevel == 200) {
                                        this.chargeActive = false;
                                        game.view.barFull = true;
                                        game.view.cameraMode = 2;
                                        // Aiming ends before the shot, so a weapon that runs in its own unit state keeps it.
                                        this.units[this.loopSide][this.loopUnit][9] = 0;
                                        game.weapons.fire(this.units[this.curSide][this.curUnit & 15][11], this.units[this.curSide][this.curUnit & 15][0], this.units[this.curSide][this.curUnit & 15][1] - 16, this.aimAngle, this.chargeLevel);
                                        this.aiming = false;
                                        this.aimAngle = 3072;
                                        this.chargeLevel = 0;
                                        setFrame(this.loopSide, this.loopUnit, game.idleFrames[sideIds[this.loopSide]]);
                                    }
                                }
                            }
                            break;
                        case 4:
                            // Knocked-back units play the knock animation until both speeds are
                            // zero, then start sliding in state 5. The computer script is reset
                            // whenever the acting unit is knocked.
                            setFrame(this.loopSide, this.loopUnit, game.knockFrames[sideIds[this.loopSide]]);
                            advanceFrame(this.loopSide, this.loopUnit);
                            if (this.loopSide == this.curSide && this.loopUnit == this.curUnit) {
                                turnPhase = 0;
                            }
                            if (this.units[this.loopSide][this.loopUnit][5] == 0 && this.units[this.loopSide][this.loopUnit][6] == 0) {
                                this.units[this.loopSide][this.loopUnit][9] = 5;
                                if (this.loopSide == this.curSide && this.loopUnit == this.curUnit) {
                                    turnPhase = 0;
                                }
                                this.units[this.loopSide][this.loopUnit][10] = 0;
                            }
                            break;
                        case 5:
                            // Slides down a slope.
                            setFrame(this.loopSide, this.loopUnit, game.idleFrames[sideIds[this.loopSide]]);
                            this.units[this.loopSide][this.loopUnit][3] = 1;
                            if (this.loopSide == this.curSide && this.loopUnit == this.curUnit) {
                                turnPhase = 0;
                            }
                            this.units[this.loopSide][this.loopUnit][10] = this.units[this.loopSide][this.loopUnit][10] + 1;
                            if (this.units[this.loopSide][this.loopUnit][10] > 32) {
                                this.units[this.loopSide][this.loopUnit][9] = 0;
                            }
                            // Counts open rows below the columns left and right of the unit, up to
                            // `maxSteps`, to find the downhill side.
                            this.scanI = 0;
                            while (this.scanI < this.maxSteps && !isValidTile(this.units[this.loopSide][this.loopUnit][0] - 1, this.units[this.loopSide][this.loopUnit][1] + this.scanI)) {
                                this.scanI++;
                            }
                            this.leftSteps = this.scanI;
                            this.scanI = 0;
                            while (this.scanI < this.maxSteps && !isValidTile(this.units[this.loopSide][this.loopUnit][0] + 1, this.units[this.loopSide][this.loopUnit][1] + this.scanI)) {
                                this.scanI++;
                            }
                            this.rightSteps = this.scanI;
                            // Level ground (equal counts) or open space on both sides ends the
                            // slide.
                            if (this.leftSteps == this.rightSteps) {
                                this.units[this.loopSide][this.loopUnit][9] = 0;
                            }
                            if (this.leftSteps > 0 && this.rightSteps > 0) {
                                this.units[this.loopSide][this.loopUnit][9] = 0;
                            }
                            if (this.leftSteps < 0 && this.rightSteps < 0) {
                                this.units[this.loopSide][this.loopUnit][9] = 0;
                            }
                            // The unit moves 2 pixels toward the deeper side, in the same frame
                            // that may have ended the slide. With left 5 and right 0 it moves
                            // left; with equal counts it moves right.
                            if (this.leftSteps > this.rightSteps) {
                                int[] iArr12 = this.units[this.loopSide][this.loopUnit];
                                iArr12[0] = iArr12[0] - 2;
                                break;
                            }
                            int[] iArr13 = this.units[this.loopSide][this.loopUnit];
                            iArr13[0] = iArr13[0] + 2;
                            break;
                        case 7:
                            // The dying counter in slot 10 drives the frame as counter >> 2, so
                            // frames 0, 1 and 2 last four ticks each. At counter 12 the frame
                            // reaches 3, and the unit becomes a grave and explodes.
                            setFrame(this.loopSide, this.loopUnit, game.dyingFrames[sideIds[this.loopSide]]);
                            this.units[this.loopSide][this.loopUnit][10] = this.units[this.loopSide][this.loopUnit][10] + 1;
                            this.units[this.loopSide][this.loopUnit][3] = this.units[this.loopSide][this.loopUnit][10] >> 2;
                            if (this.units[this.loopSide][this.loopUnit][3] > 2) {
                                this.units[this.loopSide][this.loopUnit][9] = 8;
                                this.units[this.loopSide][this.loopUnit][3] = 0;
                                this.units[this.loopSide][this.loopUnit][4] = -100000;
                                this.units[this.loopSide][this.loopUnit][14] = -1;
                                this.units[this.loopSide][this.loopUnit][15] = 0;
                                // The death explosion is drawn at size 32 but damages at radius
                                // 16, and can knock and hurt nearby units. The 32 wait frames that
                                // follow let that damage be resolved too.
                                game.view.explode(this.units[this.loopSide][this.loopUnit][0], this.units[this.loopSide][this.loopUnit][1], 32);
                                damageArea(this.units[this.loopSide][this.loopUnit][0], this.units[this.loopSide][this.loopUnit][1], 16);
                                game.camera.shake = 16;
                                game.view.cameraMode = 1;
                                this.waitFrames = 32;
                                game.view.moveCameraTo(this.units[this.loopSide][this.loopUnit][0], this.units[this.loopSide][this.loopUnit][1], 32);
                            }
                            break;
                        case 8:
                            // Graves show a single fixed frame and do nothing else.
                            setFrame(this.loopSide, this.loopUnit, game.graveFrame);
                            break;
                        case 10:
                            setFrame(this.loopSide, this.loopUnit, game.celebrateFrames[sideIds[this.loopSide]]);
                            // Celebrating units, set by `resetSideStates`, play their animation
                            // back and forth.
                            rewindFrame(this.loopSide, this.loopUnit);
                            break;
                        case 11:
                            // The teleport animation plays back and forth. The checks below read
                            // the acting unit, not the unit being visited.
                            setFrame(this.loopSide, this.loopUnit, game.teleportFrames[sideIds[this.loopSide]]);
                            rewindFrame(this.loopSide, this.loopUnit);
                            try {
                                // At frame 10 the acting unit moves to the target stored in slots
                                // 17 and 18.
                                if (this.units[this.curSide][this.curUnit][3] == 10) {
                                    this.units[this.curSide][this.curUnit][0] = this.units[this.curSide][this.curUnit][17];
                                    this.units[this.curSide][this.curUnit][1] = this.units[this.curSide][this.curUnit][18];
                                }
                            } catch (Exception e_1) {
                                e_1.printStackTrace();
                            }
                            // Once the animation is back at frame 0 the teleport ends with a
                            // 16-frame wait, which ends the turn.
                            if (this.units[this.curSide][this.curUnit][3] == 0) {
                                this.units[this.curSide][this.curUnit][9] = 0;
                                game.view.cameraMode = 1;
                                game.battle.waitFrames = 16;
                                game.view.moveCameraTo(game.battle.getCursorX(), game.battle.getCursorY(), 16);
                            }
                            break;
                        case 12:
                            setFrame(this.loopSide, this.loopUnit, game.backJumpFrames[sideIds[this.loopSide]]);
                            // The back-jump animation plays once and holds at the frame count
                            // instead of wrapping.
                            if (!game.paused) {
                                this.units[this.loopSide][this.loopUnit][3] = this.units[this.loopSide][this.loopUnit][3] + 1;
                                if (this.units[this.loopSide][this.loopUnit][3] >= this.units[this.loopSide][this.loopUnit][8]) {
                                    this.units[this.loopSide][this.loopUnit][3] = this.units[this.loopSide][this.loopUnit][8];
                                }
                            }
                            if (this.units[this.loopSide][this.loopUnit][5] == 0 && this.units[this.loopSide][this.loopUnit][6] == 0) {
                                this.units[this.loopSide][this.loopUnit][9] = 0;
                                this.units[this.loopSide][this.loopUnit][10] = 0;
                            }
                            break;
                        case 13:
                            setFrame(this.loopSide, this.loopUnit, game.ropeFrames[sideIds[this.loopSide]]);
                            // Fire starts the rope flight from the unit's position, kept in 16.16
                            // fixed point so sub-pixel velocities add up.
                            if (game.view.keyFire && !this.moved) {
                                this.moved = true;
                                this.ropePosX = this.units[this.loopSide][this.loopUnit][0] << 16;
                                this.ropePosY = this.units[this.loopSide][this.loopUnit][1] << 16;
                            }
                            // Each frame the rope path is checked before moving. On contact the
                            // unit is placed at the collision point and goes idle; otherwise it
                            // moves one velocity step.
                            if (this.moved) {
                                if (game.weapons.collides(this.ropePosX >> 16, this.ropePosY >> 16, (this.ropePosX + this.ropeVelX) >> 16, (this.ropePosY + this.ropeVelY) >> 16)) {
                                    this.units[this.loopSide][this.loopUnit][0] = game.weapons.hitX;
                                    this.units[this.loopSide][this.loopUnit][1] = game.weapons.hitY;
                                    this.moved = false;
                                    this.units[this.loopSide][this.loopUnit][9] = 0;
                                    break;
                                }
                                this.ropePosX = this.ropePosX + this.ropeVelX;
                                this.ropePosY = this.ropePosY + this.ropeVelY;
                                this.units[this.loopSide][this.loopUnit][0] = this.ropePosX >> 16;
                                this.units[this.loopSide][this.loopUnit][1] = this.ropePosY >> 16;
                            }
                            break;
                        case 14:
                            // The jetpack sinks one pixel per frame. Up moves 4 (net 3 up) and
                            // down 4 (net 5 down); left and right move 4 and set the facing.
                            setFrame(this.loopSide, this.loopUnit, game.jetpackFrames[sideIds[this.loopSide]]);
                            this.flyPrevX = this.units[this.loopSide][this.loopUnit][0];
                            this.flyPrevY = this.units[this.loopSide][this.loopUnit][1];
                            this.units[this.loopSide][this.loopUnit][1] = this.units[this.loopSide][this.loopUnit][1] + 1;
                            if (game.view.keyUp) {
                                int[] iArr14 = this.units[this.loopSide][this.loopUnit];
                                iArr14[1] = iArr14[1] - 4;
                            }
                            if (game.view.keyDown) {
                                int[] iArr15 = this.units[this.loopSide][this.loopUnit];
                                iArr15[1] = iArr15[1] + 4;
                            }
                            if (game.view.keyLeft) {
                                int[] iArr16 = this.units[this.loopSide][this.loopUnit];
                                iArr16[0] = iArr16[0] - 4;
                                this.units[this.loopSide][this.loopUnit][2] = 1;
                            }
                            if (game.view.keyRight) {
                                int[] iArr17 = this.units[this.loopSide][this.loopUnit];
                                iArr17[0] = iArr17[0] + 4;
                                this.units[this.loopSide][this.loopUnit][2] = 0;
                            }
                            // Two smoke particles are spawned at randomised offsets around the
                            // previous position each frame.
                            game.particles.spawn(GameView.smokeEffect, this.flyPrevX + (game.random(8) - 4), this.flyPrevY + game.random(8), (game.random(4) - 2) << 15, 262144, 20, 0);
                            game.particles.spawn(GameView.smokeEffect, this.flyPrevX + (game.random(8) - 4), this.flyPrevY + game.random(8), (game.random(4) - 2) << 15, 262144, 20, 0);
                            // Flying into terrain puts the unit back at its previous spot and ends
                            // the flight, and the turn, after 16 frames.
                            if (game.weapons.collides(this.flyPrevX, this.flyPrevY, this.units[this.loopSide][this.loopUnit][0], this.units[this.loopSide][this.loopUnit][1])) {
                                this.units[this.loopSide][this.loopUnit][0] = this.flyPrevX;
                                this.units[this.loopSide][this.loopUnit][1] = this.flyPrevY;
                                this.units[this.loopSide][this.loopUnit][9] = 0;
                                game.view.cameraMode = 1;
                                game.battle.waitFrames = 16;
                                game.view.moveCameraTo(game.battle.getCursorX(), game.battle.getCursorY(), 16);
                            }
                            // When the deadline passes the flight ends the same way, but with a
                            // 32-frame wait.
                            if (System.currentTimeMillis() > this.deadlineMillis) {
                                // Time is up.
                                this.units[this.loopSide][this.loopUnit][0] = this.flyPrevX;
                                this.units[this.loopSide][this.loopUnit][1] = this.flyPrevY;
                                this.units[this.loopSide][this.loopUnit][9] = 0;
                                game.view.cameraMode = 1;
                                game.battle.waitFrames = 32;
                                game.view.moveCameraTo(game.battle.getCursorX(), game.battle.getCursorY(), 32);
                            }
                            break;
                        case 15:
                            // The punch shows frame 0 until tick 8, frame 1 after it, and ends
                            // after tick 12.
                            setFrame(this.loopSide, this.loopUnit, game.punchFrames[sideIds[this.loopSide]]);
                            this.punchTimer++;
                            // The hit happens on tick 8 only, so a unit is struck once per punch.
                            if (this.punchTimer == 8) {
                                int hitX = this.units[this.loopSide][this.loopUnit][0];
                                int hitY = this.units[this.loopSide][this.loopUnit][1];
                                int dir = this.units[this.loopSide][this.loopUnit][2];
                                Battle battle3 = this;
                                // The reach is 24 pixels (576 = 24²), measured from the puncher's
                                // feet to each target's feet; the acting unit is excluded.
                                battle3.radiusSq = 576;
                                battle3.radiusSqWide = 1296;
                                battle3.loopZ = 0;
                                battle3.totalDamage = 0;
                                while (battle3.loopZ < battle3.sideCount) {
                                    battle3.loopA = 0;
                                    while (battle3.loopA < battle3.unitsPerSide) {
                                        if (battle3.loopA != battle3.curUnit || battle3.loopZ != battle3.curSide) {
                                            battle3.distSqFeet = (((battle3.units[battle3.loopZ][battle3.loopA][0] - hitX) * (battle3.units[battle3.loopZ][battle3.loopA][0] - hitX)) + ((battle3.units[battle3.loopZ][battle3.loopA][1] - hitY) * (battle3.units[battle3.loopZ][battle3.loopA][1] - hitY)));
                                            if (battle3.distSqFeet <= battle3.radiusSq) {
                                                battle3.hitDx = battle3.units[battle3.loopZ][battle3.loopA][0] - hitX;
                                                // Only targets in front count: facing 0 hits units
                                                // to the right, facing 1 units to the left. A unit
                                                // at exactly the same x is never hit.
                                                if (dir == 0 && battle3.hitDx > 0 || dir == 1 && battle3.hitDx < 0) {
                                                    if (battle3.units[battle3.loopZ][battle3.loopA][0] < hitX) {
                                                        battle3.units[battle3.loopZ][battle3.loopA][5] = (-2) - game.random(4);
                                                    } else {
                                                        battle3.units[battle3.loopZ][battle3.loopA][5] = 2 + game.random(4);
                                                    }
                                                    battle3.units[battle3.loopZ][battle3.loopA][6] = (-12) - game.random(4);
                                                    battle3.units[battle3.loopZ][battle3.loopA][9] = 4;
                                                    if (battle3.units[battle3.loopZ][battle3.loopA][4] >= 0) {
                                                        // A punch does 12 plus a random part as pending
                                                        // damage, with the same clamp, scoring and knockback
                                                        // as an inner blast ring.
                                                        battle3.damageStep = 12 + game.random(5);
                                                        battle3.units[battle3.loopZ][battle3.loopA][13] = battle3.units[battle3.loopZ][battle3.loopA][13] - battle3.damageStep;
                                                        if (battle3.units[battle3.loopZ][battle3.loopA][13] < -100) {
                                                            battle3.units[battle3.loopZ][battle3.loopA][13] = -100 + game.random(5);
                                                        }
                                                        if (battle3.loopZ != battle3.curSide) {
                                                            battle3.totalDamage += battle3.damageStep;
                                                        } else {
                                                            battle3.totalDamage -= battle3.damageStep;
                                                        }
                                                    }
                                                    if (game.random(100) > 50) {
                                                        battle3.showEmote(battle3.loopZ, battle3.loopA, game.random(1));
                                                    }
                                                }
                                            }
                                        }
                                        battle3.loopA++;
                                    }
                                    // Side scores grow by the running `totalDamage` × 94761, as in
                                    // `damageArea`.
                                    int[] iArr18 = sideScores;
                                    int i = battle3.loopZ;
                                    iArr18[i] = iArr18[i] + (battle3.totalDamage * 94761);
                                    battle3.loopZ++;
                                }
                            }
                            if (this.punchTimer > 8) {
                                this.units[this.loopSide][this.loopUnit][3] = 1;
                            } else {
                                this.units[this.loopSide][this.loopUnit][3] = 0;
                            }
                            // The punch ends the unit's action through `game.weapons.endTurn` at
                            // its position.
                            if (this.punchTimer > 12) {
                                this.units[this.loopSide][this.loopUnit][9] = 0;
                                game.weapons.endTurn(this.units[this.loopSide][this.loopUnit][0], this.units[this.loopSide][this.loopUnit][1]);
                            }
                            break;
                        case 16:
                            // The drill advances once every three frames, counted in slot 3, by
                            // its 16.16 velocity.
                            setFrame(this.loopSide, this.loopUnit, game.drillFrames[sideIds[this.loopSide]]);
                            this.units[this.loopSide][this.loopUnit][3] = this.units[this.loopSide][this.loopUnit][3] + 1;
                            if (this.units[this.loopSide][this.loopUnit][3] > 2) {
                                this.units[this.loopSide][this.loopUnit][3] = 0;
                                this.drillX += this.drillVelX;
                                this.drillY += this.drillVelY;
                                // It looks 16 velocity steps ahead. If open space is ahead the
                                // drill stops; otherwise a radius-10 hole is carved and the unit
                                // placed 8 pixels below the drill point.
                                if (!game.weapons.collides(this.drillX >> 16, this.drillY >> 16, (this.drillX + (this.drillVelX << 4)) >> 16, (this.drillY + (this.drillVelY << 4)) >> 16)) {
                                    this.units[this.loopSide][this.loopUnit][9] = 0;
                                } else {
                                    GameView.explode(this.drillX >> 16, this.drillY >> 16, 10);
                                    this.units[this.loopSide][this.loopUnit][0] = this.drillX >> 16;
                                    this.units[this.loopSide][this.loopUnit][1] = (this.drillY >> 16) + 8;
                                    this.drillSteps++;
                                }
                            }
                            // More than 96 steps, open ground ahead, or any direction key ends
                            // drilling and waits 16 frames.
                            if (this.drillSteps > 96 || this.units[this.loopSide][this.loopUnit][9] == 0) {
                                this.units[this.loopSide][this.loopUnit][9] = 0;
                                game.view.cameraMode = 1;
                                this.waitFrames = 16;
                                game.view.moveCameraTo(this.units[this.curSide & 15][this.curUnit & 15][0], this.units[this.curSide & 15][this.curUnit & 15][1], 16);
                            }
                            // Any direction key stops the drill and starts the 16-frame wait that
                            // ends the turn.
                            if (!game.view.keyUp && !game.view.keyDown && !game.view.keyLeft && !game.view.keyRight) {
                                break;
                            }
                            this.units[this.loopSide][this.loopUnit][9] = 0;
                            game.view.cameraMode = 1;
                            this.waitFrames = 16;
                            game.view.moveCameraTo(this.units[this.curSide & 15][this.curUnit & 15][0], this.units[this.curSide & 15][this.curUnit & 15][1], 16);
                            break;
                        default:
                            break;
                    }
                    this.phaseTag = 10;
                    // Any unit with negative health, including empty slots, is put into the grave
                    // state with its bubble cleared.
                    if (this.units[this.loopSide][this.loopUnit][4] < 0) {
                        this.units[this.loopSide][this.loopUnit][9] = 8;
                        this.units[this.loopSide][this.loopUnit][14] = -1;
                        this.units[this.loopSide][this.loopUnit][15] = 0;
                        setFrame(this.loopSide, this.loopUnit, game.graveFrame);
                    }
                    this.mx = this.units[this.loopSide][this.loopUnit][0];
                    this.my = this.units[this.loopSide][this.loopUnit][1];
                    this.nextPosX = this.mx;
                    this.nextPosY = this.my;
                    // After a jump, once horizontal speed is gone and fire is not held, the unit
                    // returns to the idle animation.
                    if (this.pendingMove && this.units[this.loopSide][this.loopUnit][5] == 0 && !game.view.keyFire) {
                        this.pendingMove = false;
                        setFrame(this.loopSide, this.loopUnit, game.idleFrames[sideIds[this.loopSide]]);
                    }
                    this.loopUnit++;
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
            this.loopSide++;
        }
    }

    // The computer turns its aim and charges the shot.
    private void aiAim() {
        // Computer aiming step, called from aim state 3. Phases 0 and 1 turn the aim toward
        // `chargeAngle`, phase 2 holds fire until the power is near `chargeLimit`, and phase 3
        // releases every key so the charge code fires.
        switch (turnPhase) {
            // Phase 0 forgets the last angle, then continues into the turning code like phase 1.
            case 0:
                this.lastAim = 0;
                break;
            case 1:
                break;
            // Charging: fire stays pressed until power is within 2 of the target. Power is then
            // set to the exact target and the script moves to release; for a limit of 105 this
            // happens once charge reaches 103.
            case 2:
                game.view.keyUp = false;
                game.view.keyDown = false;
                game.view.keyLeft = false;
                game.view.keyRight = false;
                game.view.keyFire = true;
                if (this.chargeLevel >= this.chargeLimit - 2) {
                    this.chargeLevel = this.chargeLimit;
                    game.view.shotPower = this.chargeLimit;
                    game.view.barFull = true;
                    turnPhase = 3;
                    return;
                }
                return;
            // Releasing fire while charging makes aim state 3 fire the shot in the same frame.
            case 3:
                game.view.keyUp = false;
                game.view.keyDown = false;
                game.view.keyLeft = false;
                game.view.keyRight = false;
                game.view.keyFire = false;
                game.view.keyJump = false;
                game.view.keyBackJump = false;
                turnPhase = 0;
                return;
            default:
                return;
        }
        // Holding up turns the aim in aim state 3, by 32 per frame toward the facing.
        game.view.keyUp = true;
        game.view.keyDown = false;
        game.view.keyLeft = false;
        game.view.keyRight = false;
        game.view.keyFire = false;
        game.view.keyJump = false;
        game.view.keyBackJump = false;
        // The facing is derived from the target angle: inside 1024..3072 means facing 1.
        if (this.chargeAngle >= 1024 && this.chargeAngle <= 3072) {
            this.units[this.loopSide][this.loopUnit][2] = 1;
        } else {
            this.units[this.loopSide][this.loopUnit][2] = 0;
        }
        // The aim snaps to the target as soon as it passes it. Facing 0 checks for the aim still
        // being below the target, facing 1 for it being above; either case moves to the charging
        // phase.
        if (this.units[this.loopSide][this.loopUnit][2] == 0) {
            if (this.aimAngle < this.chargeAngle) {
                turnPhase = 2;
                this.aimAngle = this.chargeAngle;
            }
        } else if (this.aimAngle > this.chargeAngle) {
            turnPhase = 2;
            this.aimAngle = this.chargeAngle;
        }
        // If the angle did not change since the last call, for example because it is held at a
        // clamp, the aim also snaps to the target, so turning cannot stall.
        if (this.lastAim == this.aimAngle) {
            turnPhase = 2;
            this.aimAngle = this.chargeAngle;
        }
        // A snap lets go of up, so the aim stays on chargeAngle.
        game.view.keyUp = turnPhase != 2;
        this.lastAim = this.aimAngle;
    }

    /**
     * Starts a turn timer. The end is set 60 000 ms after now whatever `duration` is, and
     * `lastMillis` is reset so the first tick sees no pause.
     */
    public final void startTimer(int duration) {
        this.startMillis = System.currentTimeMillis();
        this.lastMillis = this.startMillis;
        this.endMillis = this.startMillis + 60 * 1000;
        this.remainingMillis = this.endMillis - this.startMillis;
    }

    public final void tickTimer() {
        this.startMillis = System.currentTimeMillis();
        // Time spent paused is not counted.
        if (this.startMillis - this.lastMillis > this.pauseThreshold) {
            // A 5-second gap between ticks moves the deadline 5 seconds later, leaving the
            // remaining time as it was; gaps of up to 1000 ms count normally.
            this.endMillis += this.startMillis - this.lastMillis;
        }
        this.remainingMillis = this.endMillis - this.startMillis;
        this.lastMillis = this.startMillis;
    }

    /**
     * Truncates toward zero: 1999 ms gives 1, -500 ms gives 0 and -1500 ms gives -1.
     */
    public final int remainingSeconds() {
        return (int) (this.remainingMillis / 1000L);
    }

    /**
     * Returns true only for a cell inside 0..511 by 0..255 whose `GameView.pixelAt` is 0. Movement
     * code treats such cells as blocking, and anything off the map as open.
     */
    public static boolean isValidTile(int x, int y) {
        if (x <= 511 && x >= 0) {
            if (y <= 255 && y >= 0) {
                if (GameView.pixelAt(x, y) == 0) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * A slot outside the array prints the exception and returns 0 instead of throwing; `getUnitY`
     * does the same.
     */
    public final int getUnitX(int side, int unit) {
        try {
            return this.units[side][unit][0];
        } catch (Exception e_2) {
            e_2.printStackTrace();
            return 0;
        }
    }

    public final int getUnitY(int side, int unit) {
        try {
            return this.units[side][unit][1];
        } catch (Exception e_2) {
            e_2.printStackTrace();
            return 0;
        }
    }

    /**
     * `curUnit & 15` keeps the slot index within the 16 rows of a side.
     */
    public final int getCursorX() {
        return this.units[this.curSide][this.curUnit & 15][0];
    }

    public final int getCursorY() {
        return this.units[this.curSide][this.curUnit & 15][1];
    }

    /**
     * Returns the acting unit's weapon, or 0 if `curSide`/`curUnit` are out of range.
     */
    public final int getCursorType() {
        try {
            return this.units[this.curSide][this.curUnit][11];
        } catch (Exception e_2) {
            return 0;
        }
    }

    /**
     * Prepares a new battle: the side count comes from `sides`, while units per side is fixed at 4
     * whatever `unitsPer` is. Charge and wait state are cleared.
     */
    public final void init(int sides, int unitsPer, int unused1, int unused2, int unused3, int unused4) {
        this.chargeActive = false;
        this.waitFrames = 0;
        this.sideCount = sides;
        this.unitsPerSide = 4;
        this.sideUnitCounts[0] = 4;
        this.sideUnitCounts[1] = 4;
        this.sideUnitCounts[2] = 4;
        this.sideUnitCounts[3] = 4;
        this.lastUnit[0] = 0;
        // lastUnit keeps each side's last picked unit for turn rotation. Starting at 0, each side's
        // first turn goes to unit 1.
        this.lastUnit[1] = 0;
        this.lastUnit[2] = 0;
        this.lastUnit[3] = 0;
    }

    // Returns (side << 8) + unit, or -1 if none.
    public final int findUnitAt(int side, int unit, int x, int y) {
        // Returns the first live unit, other than (side, unit), whose box contains (x, y), encoded
        // as (side << 8) + slot: side 1, slot 2 gives 258. The box bounds of the last tested unit
        // stay in `boxX0`..`boxY1`, and callers use `boxY0` to stand on top of it.
        this.hitSide = 0;
        while (this.hitSide < this.sideCount) {
            this.hitUnit = 0;
            while (this.hitUnit < this.unitsPerSide) {
                if (!(side == this.hitSide && unit == this.hitUnit) && this.units[this.hitSide][this.hitUnit][4] >= 0) {
                    this.boxX0 = this.units[this.hitSide][this.hitUnit][0] - 5;
                    this.boxY0 = this.units[this.hitSide][this.hitUnit][1] - 20;
                    this.boxX1 = this.units[this.hitSide][this.hitUnit][0] + 5;
                    this.boxY1 = this.units[this.hitSide][this.hitUnit][1] + 5;
                    // The box runs from 5 pixels either side of the unit and from 20 above to 5
                    // below its position; the test is strict, so points on the edge do not count.
                    if (x > this.boxX0 && x < this.boxX1 && y > this.boxY0 && y < this.boxY1) {
                        return (this.hitSide << 8) + this.hitUnit;
                    }
                }
                this.hitUnit++;
            }
            this.hitSide++;
        }
        return -1;
    }

    /**
     * Counts live units (health 0 or more) per side, skipping finished sides, and decides whether
     * the game is over and who won. The results are left in `gameOver`, `noWinner`, `fallbackSide`
     * and `fallbackUnit` for `nextTurn`.
     */
    private void updateSideCounts() {
        this.sideUnitCounts[0] = 0;
        this.sideUnitCounts[1] = 0;
        this.sideUnitCounts[2] = 0;
        this.sideUnitCounts[3] = 0;
        this.sideWithUnitsCount = 0;
        this.countUnit = 0;
        this.fallbackSide = -1;
        this.noWinner = false;
        this.gameOver = false;
        this.countSide = 0;
        while (this.countSide < this.sideCount) {
            if (!this.sideDone[this.countSide]) {
                this.countUnit = 0;
                while (this.countUnit < this.unitsPerSide) {
                    if (this.units[this.countSide][this.countUnit][4] >= 0) {
                        int[] iArr = this.sideUnitCounts;
                        int i = this.countSide;
                        iArr[i] = iArr[i] + 1;
                    }
                    this.countUnit++;
                }
            }
            if (this.sideUnitCounts[this.countSide] > 0) {
                this.sideWithUnitsCount++;
                this.lastSideWithUnits = this.countSide;
            }
            this.countSide++;
        }
        // Online, losing the connection ends the game. The host names the last side found with
        // units as winner; the other end gets no winner.
        if (game.view.online) {
            if (!game.mission.isConnected()) {
                this.gameOver = true;
                this.noWinner = true;
                if (game.mission.isHost) {
                    this.noWinner = false;
                    this.fallbackSide = this.lastSideWithUnits;
                    // The winning unit ends up as the highest slot of 0..3 with health above 0:
                    // with slots 0 and 2 alive it is 2.
                    if (this.units[this.fallbackSide][0][4] > 0) {
                        this.fallbackUnit = 0;
                    }
                    if (this.units[this.fallbackSide][1][4] > 0) {
                        this.fallbackUnit = 1;
                    }
                    if (this.units[this.fallbackSide][2][4] > 0) {
                        this.fallbackUnit = 2;
                    }
                    if (this.units[this.fallbackSide][3][4] > 0) {
                        this.fallbackUnit = 3;
                        return;
                    }
                }
            }
        } else {
            // Offline, no side with units is a draw and exactly one such side wins.
            if (this.sideWithUnitsCount == 0) {
                this.noWinner = true;
                this.gameOver = true;
            }
            if (this.sideWithUnitsCount == 1) {
                this.gameOver = true;
                this.fallbackSide = this.lastSideWithUnits;
                if (this.units[this.fallbackSide][0][4] > 0) {
                    this.fallbackUnit = 0;
                }
                if (this.units[this.fallbackSide][1][4] > 0) {
                    this.fallbackUnit = 1;
                }
                if (this.units[this.fallbackSide][2][4] > 0) {
                    this.fallbackUnit = 2;
                }
                if (this.units[this.fallbackSide][3][4] > 0) {
                    this.fallbackUnit = 3;
                }
            }
        }
    }

    /**
     * Puts every unit of the side into celebrate state 10 with a random start frame, so they do
     * not all move together.
     */
    private void resetSideStates(int side) {
        try {
            this.countSide = side;
            this.countUnit = 0;
            while (this.countUnit < this.unitsPerSide) {
                this.units[this.countSide][this.countUnit][9] = 10;
                this.units[this.countSide][this.countUnit][3] = game.random(4);
                this.countUnit++;
            }
        } catch (Exception e_2) {
            e_2.printStackTrace();
        }
    }

    /**
     * Chooses the two icon indices `draw` shows for the new turn: one from the side number and one
     * random.
     */
    public final void setSelectionIcons() {
        this.iconA = 7 + this.curSide;
        this.iconB = 11 + game.random(9);
    }

    /**
     * Ends the current turn: it stops a remote shot, clears input, idles the acting unit, restarts
     * the timer and recounts the sides. It then either drops a crate, reports a result or selects
     * the next side and unit.
     */
    public final void nextTurn() {
        if (Hero.isRemoteTurn()) {
            game.weapons.stop();
        }
        game.view.resetInput();
        this.units[this.curSide][this.curUnit][9] = 0;
        running = true;
        this.waitFrames = 0;
        // The next turn starts with a full timer, so an expired one ends no more turns.
        startTimer(60);
        // A charge from the previous turn must not carry over into the next unit's aim state.
        this.chargeActive = false;
        updateSideCounts();
        // Crate countdown runs only while the game continues and no object is being followed by
        // the camera.
        if (!this.gameOver && !game.view.trackingObject) {
            this.turnCountdown--;
            if (this.turnCountdown < 0) {
                // Drops a supply crate.
                this.turnCountdown = 4 + game.random(6);
                if (!game.view.trackingObject) {
                    Units unitsRef = game.units;
                    unitsRef.placed = false;
                    while (!unitsRef.placed) {
                        unitsRef.dropX = game.random(511);
                        unitsRef.scanY = 0;
                        while (!isValidTile(unitsRef.dropX, unitsRef.scanY) && unitsRef.scanY < 500) {
                            unitsRef.scanY++;
                        }
                        if (unitsRef.scanY < 480) {
                            unitsRef.scanY = -256;
                            unitsRef.dropY = unitsRef.scanY;
                            unitsRef.placed = true;
                        }
                    }
                    int g1 = unitsRef.dropX;
                    int h1 = unitsRef.dropY;
                    int i1 = g1;
                    int i2 = 1;
                    boolean spawned = false;
                    // The crate takes the first object slot whose slot 2 is 0. It gets kind 1,
                    // state 3, random values for slots 3, 6 and 9, and zero velocity.
                    unitsRef.slot = 0;
                    while (unitsRef.slot < unitsRef.objects.length) {
                        if (unitsRef.objects[unitsRef.slot][2] != 0) {
                            unitsRef.slot++;
                        } else {
                            unitsRef.objects[unitsRef.slot][0] = i1 << 16;
                            unitsRef.objects[unitsRef.slot][1] = h1 << 16;
                            unitsRef.objects[unitsRef.slot][2] = 3;
                            unitsRef.objects[unitsRef.slot][3] = game.random(5);
                            unitsRef.objects[unitsRef.slot][4] = 0;
                            unitsRef.objects[unitsRef.slot][5] = 0;
                            unitsRef.objects[unitsRef.slot][6] = 50 - game.random(100);
                            unitsRef.objects[unitsRef.slot][7] = i2;
                            unitsRef.objects[unitsRef.slot][9] = game.random(9) + 2;
                            unitsRef.lastSlot = unitsRef.slot;
                            spawned = true;
                            break;
                        }
                    }
                    // With a crate placed, the camera follows it and `nextTurn` returns without
                    // changing side or unit. With no free slot, the camera returns to the acting
                    // unit.
                    if (spawned) {
                        game.view.trackingObject = true;
                        game.view.jumpCameraTo(game.units.trackedX(), game.units.trackedY() + 128, 1);
                        return;
                    }
                    game.view.moveCameraTo(game.battle.getCursorX(), game.battle.getCursorY(), 16);
                    return;
                }
                return;
            }
        }
        // Each turn gets a new random tilt for the view, between -100 and 99 if `game.random(200)`
        // stays below 200.
        game.view.setTilt(game.random(200) - 100);
        updateSideCounts();
        if (this.gameOver) {
            if (!this.noWinner) {
                // Online, the winner shown is the local player's own side (0 for the host, 1
                // otherwise), with the lowest live slot as the unit. It celebrates even if
                // `updateSideCounts` named another side.
                if (game.view.online) {
                    if (game.mission.isHost) {
                        resetSideStates(0);
                        this.fallbackSide = 0;
                        if (this.units[0][0][4] > 0) {
                            this.fallbackUnit = 0;
                        } else if (this.units[0][1][4] > 0) {
                            this.fallbackUnit = 1;
                        } else if (this.units[0][2][4] > 0) {
                            this.fallbackUnit = 2;
                        } else if (this.units[0][3][4] > 0) {
                            this.fallbackUnit = 3;
                        }
                    } else {
                        resetSideStates(1);
                        this.fallbackSide = 1;
                        if (this.units[1][0][4] > 0) {
                            this.fallbackUnit = 0;
                        } else if (this.units[1][1][4] > 0) {
                            this.fallbackUnit = 1;
                        } else if (this.units[1][2][4] > 0) {
                            this.fallbackUnit = 2;
                        } else if (this.units[1][3][4] > 0) {
                            this.fallbackUnit = 3;
                        }
                    }
                } else {
                    // Offline, the side found by `updateSideCounts` celebrates.
                    resetSideStates(this.fallbackSide);
                }
            } else if (game.view.online) {
                if (game.mission.isHost) {
                    resetSideStates(0);
                    this.fallbackSide = 0;
                    if (this.units[0][0][4] > 0) {
                        this.fallbackUnit = 0;
                    } else if (this.units[0][1][4] > 0) {
                        this.fallbackUnit = 1;
                    } else if (this.units[0][2][4] > 0) {
                        this.fallbackUnit = 2;
                    } else if (this.units[0][3][4] > 0) {
                        this.fallbackUnit = 3;
                    }
                } else {
                    resetSideStates(1);
                    this.fallbackSide = 1;
                    if (this.units[1][0][4] > 0) {
                        this.fallbackUnit = 0;
                    } else if (this.units[1][1][4] > 0) {
                        this.fallbackUnit = 1;
                    } else if (this.units[1][2][4] > 0) {
                        this.fallbackUnit = 2;
                    } else if (this.units[1][3][4] > 0) {
                        this.fallbackUnit = 3;
                    }
                }
            }
            // The result screen receives the draw flag and winner and ends turn handling.
            game.view.showResult(this.noWinner, this.fallbackSide, this.fallbackUnit);
            return;
        }
        this.idleTicks = 0;
        this.idleStrikes = 0;
        // Moves to the next side cyclically and steps over one finished side. Then it advances
        // that side's `lastUnit` until it finds a unit with health above 0.
        while (this.curSide < this.sideCount) {
            this.curSide++;
            if (this.curSide >= this.sideCount) {
                this.curSide = 0;
            }
            if (this.sideDone[this.curSide]) {
                this.curSide++;
                if (this.curSide >= this.sideCount) {
                    this.curSide = 0;
                }
            }
            while (this.lastUnit[this.curSide] < this.unitsPerSide) {
                this.lastUnit[this.curSide] = this.lastUnit[this.curSide] + 1;
                if (this.lastUnit[this.curSide] >= this.unitsPerSide) {
                    this.lastUnit[this.curSide] = 0;
                }
                // The picked unit becomes the acting unit, gets weapon 2 and new turn icons. With
                // side count 2 and `curSide` 0, side 1 is chosen, and if `lastUnit[1]` was 0 its
                // unit 1 is tried first.
                if (this.units[this.curSide][this.lastUnit[this.curSide]][4] > 0) {
                    this.curUnit = this.lastUnit[this.curSide];
                    this.units[this.curSide][this.curUnit][11] = 2;
                    setSelectionIcons();
                    Mission objectives = game.mission;
                    // Mission scoring on a successful pick. Type 6 scores 100 when no unit on an
                    // aiControlled side has health left. Types 2 and 6 otherwise store 10 times the
                    // stored record.
                    if (objectives.settings[0] == 1) {
                        // Only mission types 2 and 6 reach the score save below; every other type
                        // returns first.
                        switch (objectives.settings[7]) {
                            case 1:
                                return;
                            case 2:
                                objectives.score = 10 * Mission.getRecord(objectives.settings[11], 48);
                                break;
                            case 3:
                                return;
                            case 4:
                                return;
                            case 5:
                                return;
                            // Type 6 counts units with health above 0 on computer-controlled
                            // sides. None left means a score of 100; otherwise the score is 10
                            // times the stored record for `settings[11]`.
                            case 6: {
                                Battle battle = game.battle;
                                battle.aliveCount = 0;
                                battle.loopZ = 0;
                                while (battle.loopZ < battle.sideCount) {
                                    battle.loopA = 0;
                                    if (battle.aiControlled[battle.loopZ]) {
                                        while (battle.loopA < battle.unitsPerSide) {
                                            if (battle.units[battle.loopZ][battle.loopA][4] > 0) {
                                                battle.aliveCount++;
                                            }
                                            battle.loopA++;
                                        }
                                    }
                                    battle.loopZ++;
                                }
                                if (battle.aliveCount == 0) {
                                    objectives.score = 100;
                                    break;
                                }
                                objectives.score = 10 * Mission.getRecord(objectives.settings[11], 48);
                                break;
                            }
                            default:
                                return;
                        }
                        Mission.saveRecord(objectives.settings[11], objectives.score);
                    }
                    return;
                }
                // Every failed pick counts. After 100 the search moves to the next side, and after
                // more than 10 such rounds the game ends with no winner rather than looping on.
                this.idleTicks++;
                if (this.idleTicks > 100) {
                    this.idleStrikes++;
                    this.idleTicks = 0;
                    if (this.idleStrikes > 10) {
                        this.gameOver = true;
                        this.noWinner = true;
                        game.view.showResult(this.noWinner, this.fallbackSide, this.fallbackUnit);
                        return;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Draws units in two passes: sprites first, then overlays such as the turn arrow, bubbles and
     * numbers, so overlays appear on top of other units. Only the first `unitCounts` slots of each
     * side are drawn.
     */
    public final void draw() {
        this.drawSide = 0;
        while (this.drawSide < this.sideCount) {
            this.drawUnit = 0;
            while (this.drawUnit < this.unitCounts[this.drawSide]) {
                if (this.sideDone[this.drawSide]) {
                    game.camera.drawSprite(game.doneIcon, this.units[this.drawSide][this.drawUnit][0], this.units[this.drawSide][this.drawUnit][1] - 12, 0, 0);
                }
                // While someone is aiming, units holding weapon 2 or 19 are drawn with 0 as the
                // last argument instead of their facing.
                if (this.aiming) {
                    if (this.units[this.drawSide][this.drawUnit][11] != 2 && this.units[this.drawSide][this.drawUnit][11] != 19) {
                        game.camera.drawSprite(this.units[this.drawSide][this.drawUnit][7], this.units[this.drawSide][this.drawUnit][0], this.units[this.drawSide][this.drawUnit][1], this.units[this.drawSide][this.drawUnit][3], this.units[this.drawSide][this.drawUnit][2]);
                    } else {
                        game.camera.drawSprite(this.units[this.drawSide][this.drawUnit][7], this.units[this.drawSide][this.drawUnit][0], this.units[this.drawSide][this.drawUnit][1], this.units[this.drawSide][this.drawUnit][3], 0);
                    }
                } else {
                    // A unit on the rope gets six one-pixel-offset lines from 12 pixels above its
                    // feet to the rope end, making a thick line.
                    if (this.units[this.drawSide][this.drawUnit][9] == 13) {
                        game.camera.drawLine(this.units[this.drawSide][this.drawUnit][0] + 1, this.units[this.drawSide][this.drawUnit][1] - 12, this.shadowX + 1, this.shadowY, 8404992);
                        game.camera.drawLine(this.units[this.drawSide][this.drawUnit][0] - 1, this.units[this.drawSide][this.drawUnit][1] - 12, this.shadowX - 1, this.shadowY, 8404992);
                        game.camera.drawLine(this.units[this.drawSide][this.drawUnit][0], (this.units[this.drawSide][this.drawUnit][1] - 12) + 1, this.shadowX, this.shadowY + 1, 8404992);
                        game.camera.drawLine(this.units[this.drawSide][this.drawUnit][0], (this.units[this.drawSide][this.drawUnit][1] - 12) - 1, this.shadowX, this.shadowY - 1, 8404992);
                        game.camera.drawLine(this.units[this.drawSide][this.drawUnit][0] + 1, (this.units[this.drawSide][this.drawUnit][1] - 12) - 1, this.shadowX + 1, this.shadowY - 1, 8404992);
                        game.camera.drawLine(this.units[this.drawSide][this.drawUnit][0] - 1, (this.units[this.drawSide][this.drawUnit][1] - 12) + 1, this.shadowX - 1, this.shadowY + 1, 8404992);
                    }
                    game.camera.drawSprite(this.units[this.drawSide][this.drawUnit][7], this.units[this.drawSide][this.drawUnit][0], this.units[this.drawSide][this.drawUnit][1], this.units[this.drawSide][this.drawUnit][3], this.units[this.drawSide][this.drawUnit][2]);
                }
                this.drawUnit++;
            }
            this.drawSide++;
        }
        // The crosshair is drawn at the acting unit's position plus the offset computed from the
        // aim angle.
        if (this.aiming) {
            game.camera.drawSprite(game.crosshairSprite, this.units[this.curSide][this.curUnit & 15][0] + this.aimDx, this.units[this.curSide][this.curUnit & 15][1] + this.aimDy, 0, 0);
        }
        this.drawSide = 0;
        while (this.drawSide < this.sideCount) {
            this.drawUnit = 0;
            while (this.drawUnit < this.unitCounts[this.drawSide]) {
                if (this.drawSide == this.curSide && this.curUnit == this.drawUnit && this.hudFrames > 0) {
                    // The arrow bobs by (16 - hudFrames) & 7: at 64 frames left this is 0, at 63
                    // it is 1, and it repeats every 8 frames.
                    game.camera.drawSprite(game.arrowSprite, this.units[this.drawSide][this.drawUnit][0], (this.units[this.drawSide][this.drawUnit][1] - 24) - ((16 - this.hudFrames) & 7), 0, 0);
                    switch (this.drawSide) {
                        case 0:
                            this.tint = game.sideColor0;
                            break;
                        case 1:
                            this.tint = game.sideColor1;
                            break;
                        case 2:
                            this.tint = game.sideColor2;
                            break;
                        case 3:
                            this.tint = game.sideColor3;
                            break;
                        default:
                            break;
                    }
                    // With HUD style 0 the two turn icons are drawn in the side's colour.
                    if (Hero.hudStyle == 0) {
                        game.text.draw(Camera.buffer, this.iconA, 8, 12, 20, this.tint);
                        game.text.draw(Camera.buffer, this.iconB, 8, 26, 20, this.tint);
                    }
                    this.hudFrames--;
                }
                // Bubbles grow during their first 16 ticks (frames 0..3 from tick >> 2), then show
                // full size with the content from the low 16 bits of slot 15. View modes 1 and 2
                // move the content 4 pixels right.
                if (this.units[this.drawSide][this.drawUnit][14] > 0) {
                    if (this.units[this.drawSide][this.drawUnit][2] == 0) {
                        this.iconOffX = 26;
                    } else {
                        this.iconOffX = 16;
                    }
                    if (this.units[this.drawSide][this.drawUnit][14] < 16) {
                        game.camera.drawSprite(game.bubbleSprite, this.units[this.drawSide][this.drawUnit][0] + this.iconOffX, this.units[this.drawSide][this.drawUnit][1] - 16, this.units[this.drawSide][this.drawUnit][14] >> 2, 0);
                    } else {
                        game.camera.drawSprite(game.bubbleSprite, this.units[this.drawSide][this.drawUnit][0] + this.iconOffX, this.units[this.drawSide][this.drawUnit][1] - 16, 3, 0);
                        switch (GameView.viewMode) {
                            case 0:
                                game.camera.drawSprite(game.emoteSprite, this.units[this.drawSide][this.drawUnit][0] + this.iconOffX, this.units[this.drawSide][this.drawUnit][1] - 25, this.units[this.drawSide][this.drawUnit][15] & 65535, 0);
                                break;
                            case 1:
                            case 2:
                                game.camera.drawSprite(game.emoteSprite, (this.units[this.drawSide][this.drawUnit][0] + this.iconOffX) + 4, this.units[this.drawSide][this.drawUnit][1] - 25, this.units[this.drawSide][this.drawUnit][15] & 65535, 0);
                                break;
                            default:
                                break;
                        }
                    }
                }
                switch (this.drawSide) {
                    case 0:
                        this.tint = game.sideColor0;
                        break;
                    case 1:
                        this.tint = game.sideColor1;
                        break;
                    case 2:
                        this.tint = game.sideColor2;
                        break;
                    case 3:
                        this.tint = game.sideColor3;
                        break;
                    default:
                        break;
                }
                // Jetpack users show the whole seconds left before `deadlineMillis`.
                if (this.units[this.drawSide][this.drawUnit][9] == 14) {
                    game.camera.drawNumber((int) ((this.deadlineMillis - System.currentTimeMillis()) / 1000L), this.units[this.drawSide][this.drawUnit][0] + 16, this.units[this.drawSide][this.drawUnit][1] - 8, game.sideColor0);
                }
                // Health is shown only for slots with health 0 or more, so empty slots and graves
                // show none.
                if (this.units[this.drawSide][this.drawUnit][4] >= 0) {
                    game.camera.drawNumber(this.units[this.drawSide][this.drawUnit][4], this.units[this.drawSide][this.drawUnit][0], this.units[this.drawSide][this.drawUnit][1] - 24, this.tint);
                }
                // The pending damage label rises as its timer counts down: y minus (48 - timer ×
                // 3) puts it at the feet for timer 16 and 45 pixels up for timer 1.
                if (this.units[this.drawSide][this.drawUnit][12] > 0) {
                    game.camera.drawNumber(this.units[this.drawSide][this.drawUnit][13], this.units[this.drawSide][this.drawUnit][0], this.units[this.drawSide][this.drawUnit][1] - (48 - (this.units[this.drawSide][this.drawUnit][12] * 3)), game.sideColor2);
                }
                this.drawUnit++;
            }
            this.drawSide++;
        }
    }

    // Finds the nearest live unit of another side and stores its x in nearestX.
    private boolean findNearestEnemy(int x1, int y1, int side, int unit) {
        // The best distance starts at 511² + 255², the squared diagonal of the map.
        this.bestDist = (511 * 511) + (255 * 255);
        this.foundFlag = false;

        try {
            this.sLoop = 0;
            while (this.sLoop < game.battle.sideCount) {
                if (this.sLoop != side) {
                    this.uLoop = 0;
                    while (this.uLoop < game.battle.unitsPerSide) {
                        if (game.battle.units[this.sLoop][this.uLoop][4] >= 0) {
                            this.dxTmp = x1 - game.battle.units[this.sLoop][this.uLoop][0];
                            this.dyTmp = y1 - game.battle.units[this.sLoop][this.uLoop][1];
                            this.distSqTmp = (this.dxTmp * this.dxTmp) + (this.dyTmp * this.dyTmp);
                            // Units within squared distance 10 are skipped, so a unit standing on
                            // the point is not picked. Only the nearest x is kept, since the jump
                            // only needs the direction.
                            if (this.distSqTmp < this.bestDist && this.distSqTmp > 10) {
                                this.bestDist = this.distSqTmp;
                                this.foundFlag = true;
                                this.nearestX = game.battle.units[this.sLoop][this.uLoop][0];
                            }
                        }
                        this.uLoop++;
                    }
                }
                this.sLoop++;
            }
        } catch (Exception e_0) {
            e_0.printStackTrace();
        }

        // False when no live unit of another side exists.
        return this.foundFlag;
    }

    // True when more enemy units than own units are near the landing point.
    private boolean countNearbyUnits(int x, int y, int side, int radiusLimit) {
        // Counts live units within squared distance `radiusLimit` of (x, y), separately for other
        // sides and for `side`. The computer sweep passes 128, which is about 11 pixels.
        this.foundFlag = false;
        this.countSame = 0;
        this.countOther = 0;

        try {
            this.sLoop = 0;
            while (this.sLoop < game.battle.sideCount) {
                // Units of other sides count as enemies and set the found flag; the sweep only
                // accepts a landing point near at least one of them.
                if (this.sLoop != side) {
                    this.uLoop = 0;
                    while (this.uLoop < game.battle.unitsPerSide) {
                        if (game.battle.units[this.sLoop][this.uLoop][4] >= 0) {
                            this.dxTmp = x - game.battle.units[this.sLoop][this.uLoop][0];
                            this.dyTmp = y - game.battle.units[this.sLoop][this.uLoop][1];
                            this.distSqTmp = (this.dxTmp * this.dxTmp) + (this.dyTmp * this.dyTmp);
                            if (this.distSqTmp < radiusLimit) {
                                this.foundFlag = true;
                                this.countOther++;
                            }
                        }
                        this.uLoop++;
                    }
                } else {
                    this.uLoop = 0;
                    while (this.uLoop < game.battle.unitsPerSide) {
                        if (game.battle.units[this.sLoop][this.uLoop][4] >= 0) {
                            this.dxTmp = x - game.battle.units[this.sLoop][this.uLoop][0];
                            this.dyTmp = y - game.battle.units[this.sLoop][this.uLoop][1];
                            this.distSqTmp = (this.dxTmp * this.dxTmp) + (this.dyTmp * this.dyTmp);
                            if (this.distSqTmp < radiusLimit) {
                                this.countSame++;
                            }
                        }
                        this.uLoop++;
                    }
                }
                this.sLoop++;
            }
        } catch (Exception e_0) {
            e_0.printStackTrace();
        }

        // Two enemies and one own unit near the point give true; one of each gives false.
        if (this.countOther > this.countSame) {
            return this.foundFlag;
        }
        return false;
    }
}
