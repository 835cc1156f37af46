/*
 * Runs a side-scrolling cannon round on a world about 1024 pixels wide, where the cannon wraps
 * around and tanks turn at the ends. start resets the round, update advances one tick of logic,
 * and paint draws the result with a mini map, score and lives. Cannon, tank and jumper positions
 * are 16.16 fixed point, while shots, the missile and explosions use whole pixels. Each jumper is
 * paired with the tank of the same index: it chases and lifts that tank and can be shot for
 * points. Once the tank is carried off, the jumper hunts the cannon, and touching it launches the
 * cannon as a missile that costs a life when it falls off. Sprite animation counters and explosion
 * lifetimes advance in paint, so they run at paint rate rather than update rate.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CannonGame extends BaseCanvas {
	private int stripeX = 0; // x of the ground stripe being drawn
	private int rowIndex;    // row index for loops
	private int colIndex;    // column index for loops
	private int shotIndex;   // shot array index
	private int explosionIndex;
	/**
	 * -1 means the warning lamp is off; paint sets it to 128 after a gap of more than a second
	 * between paints and counts it down.
	 */
	private int blinkTimer = -1;

	// Mini map colors and scale factors
	private int[] rowColors;
	/**
	 * Mini map x scale in 16.16: x * (Game.width << 6) >> 16 equals x * Game.width / 1024, so the
	 * whole world fits the screen width; with width 240, world x 512 maps to 120.
	 */
	private int scaleX = Game.width << 6;
	/**
	 * y * (Game.height << 5) >> 16 equals y * Game.height / 2048; with height 320, the tank line
	 * at y 288 maps to 45, just above the divider drawn at y 52.
	 */
	private int scaleY = Game.height << 5;

	/**
	 * Indexed [row][slot][field]: 0 and 1 are x and y, 2 and 3 are velocity (all 16.16), 4 is the
	 * animation frame, 5 the state and 6 a flip flag. In state 0 a jumper chases its paired tank,
	 * in 1 it lifts the tank, in 2 it hunts the cannon, and in 3 it is gone.
	 */
	private int[][][] jumpers = new int[5][8][10];
	/**
	 * One entry per jumper slot, with the same field layout as a jumper; state 0 patrols the
	 * ground, 1 is being lifted, 2 falls under gravity and 3 is gone.
	 */
	private int[][] tanks = new int[8][10];
	/**
	 * Heights of the eight 128-pixel ground sections on the mini map, each level raising the line
	 * by 64 pixels; resetWave sets all of them to 0.
	 */
	private int[] groundLevels = new int[8];

	private static int gravity = 32768; // 0.5 in 16.16 fixed point
	/**
	 * Ten slots each: [0] is the horizontal speed in pixels per update, with 0 marking a free
	 * slot, and [1] and [2] are x and y in pixels.
	 */
	private int[][] enemyShots;
	private int[][] playerShots;

	private int cannonX;
	private int cannonY;
	/**
	 * Cycles 0 to 3 once per update; paint uses frame >> 1, so the cannon sprites change every
	 * second update.
	 */
	private int frame;

	private int waveCount = 0;
	private int spawnRate = 34;
	private int score = 0;

	private boolean endlessMode;
	private int waveClears = 0;
	private boolean allDestroyed = false;

	private int turretSpeed = 8;
	private int skinIndex = 2;
	private int reserved = 0;
	/**
	 * Updates left until the next shot; firing sets it to 16, and a shot is allowed again only
	 * once it has fallen below 0.
	 */
	private int fireCooldown = -1;
	private boolean missileActive = false;
	private int lives = 3;

	/**
	 * Missile position and velocity are in whole pixels, unlike the cannon's 16.16 coordinates.
	 */
	private int missileVx;
	private int missileVy;
	private int missileX;
	private int missileY;
	private int missileFrame = 0;
	private boolean fireReady = true;

	/**
	 * Cannon x in world pixels; update copies it into cannonX every tick, so this is the value to
	 * change to move the cannon.
	 */
	private int cannonPos;
	/**
	 * Vertical point the camera looks at; paint passes it to lookAt unchanged.
	 */
	private int viewY = Game.height >> 1;
	private boolean gameOver = false;
	private int gameOverTimer;

	private int deltaX;
	private int deltaY;
	/**
	 * Sixteen slots holding x, y and a frame counter at [2]; a counter of -1 marks a slot that
	 * spawnExplosion may take.
	 */
	private int[][] explosions = new int[16][4];

	/**
	 * Time of the previous paint, compared with the clock to detect pauses.
	 */
	private long lastTime = 0;

    /**
     * Allocates the five mini map colors, one per jumper row, and the ten-slot shot tables;
     * positions are set only by start.
     */
    public CannonGame() {
        rowIndex = 0;
        rowColors = new int[]{ 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF };
        enemyShots = new int[10][4];
        playerShots = new int[10][4];
    }

	/**
	 * Puts every round counter back and then calls resetWave, which counts as the first wave, so
	 * waveCount is 1 when play begins.
	 */
	public final void start(boolean endlessMode) {
        this.endlessMode = endlessMode;
        gameOver = false;
        waveCount = 0;
        spawnRate = 30;
        score = 0;
        // 512 << 16 puts the cannon mid-world in 16.16, and cannonPos holds the same 512 in whole
        // pixels.
        cannonX = 512 << 16;
        cannonPos = 512;
        cannonY = Game.height >> 1 << 16;
        lives = 3;
        fireReady = true;
        // A game quit in mid-play leaves no missile, cool-down or turret direction behind.
        missileActive = false;
        fireCooldown = -1;
        turretSpeed = 8;
        lastTime = System.currentTimeMillis();
        blinkTimer = -1;

        // Then we reset the wave
        resetWave();
        // Clears particles left over from an earlier round.
        Game.particles.reset();
	}

	/**
	 * Rebuilds one wave. It marks all jumpers and tanks gone, respawns eight tanks on the ground
	 * and eight jumpers in row 0 above the screen, bumps the wave counter, shortens spawnRate and
	 * empties the explosion and shot slots.
	 */
	private void resetWave() {
        Game.view.clearExplosions();

        // Reset jumpers
        rowIndex = 0;
        while (rowIndex < 5) {
            colIndex = 0;
            while (colIndex < 8) {
                // Every row is set to state 3 here, and only row 0 is revived below, so rows 1 to
                // 4 never take part in play.
                jumpers[rowIndex][colIndex][5] = 3;
                colIndex++;
            }
            rowIndex++;
        }

        // Reset tank group
        colIndex = 0;
        while (colIndex < 8) {
            tanks[colIndex][5] = 3;
            groundLevels[colIndex] = 0;
            if (colIndex > 0 && groundLevels[colIndex - 1] > 0 && groundLevels[colIndex] > 0)
                groundLevels[colIndex] = 0;
            colIndex++;
        }
        for (colIndex = 0; colIndex < 8; colIndex++) {
            // Tanks start at a random world x on the ground line Game.height - 32, moving right at
            // 1 px per update. vy starts at -2 px and keeps that value until the tank first falls.
            tanks[colIndex][0] = Game.random(1024) << 16;
            tanks[colIndex][1] = (Game.height - 32) << 16;
            tanks[colIndex][2] = 65536;
            tanks[colIndex][3] = -131072;
            tanks[colIndex][4] = 0;
            tanks[colIndex][5] = 0;
            tanks[colIndex][6] = 0;
            tanks[colIndex][7] = 0;
            tanks[colIndex][8] = 0;
            // A roll above 50 sends the tank left at 1 px per update and sets its flip flag for
            // drawing.
            if (Game.random(100) > 50) {
                tanks[colIndex][2] = -65536;
                tanks[colIndex][6] = 1;
            }
        }

        int jumperType = 0;
        // Build jumpers
        for (colIndex = 0; colIndex < 8; colIndex++) {
            // Jumpers start at a random x with y of -64 or less and an upward speed of 2 px, which
            // the chase logic in update turns toward the paired tank by 0.5 px per update.
            jumpers[jumperType][colIndex][0] = Game.random(1024) << 16;
            jumpers[jumperType][colIndex][1] = (-64 - Game.random(128)) << 16;
            jumpers[jumperType][colIndex][2] = 0;
            jumpers[jumperType][colIndex][3] = -131072;
            jumpers[jumperType][colIndex][4] = 0;
            jumpers[jumperType][colIndex][5] = 0;
            jumpers[jumperType][colIndex][6] = 0;
            jumpers[jumperType][colIndex][7] = 0;
            jumpers[jumperType][colIndex][8] = 0;
            jumpers[jumperType][colIndex][9] = 0;
        }

        waveCount++;
        // Cleared waves and lost lives both call resetWave, and start calls it once. Outside
        // endless mode the fourth reset of either kind therefore ends the game.
        if (!endlessMode && waveCount > 3) {
            gameOver = true;
            gameOverTimer = 0;
        }
        // Starting from the 30 set by start, the first reset gives 28, then 26 and so on down to
        // 2, where it stays.
        if (spawnRate > 2)
            spawnRate -= 2;

        // Clear explosions
        explosionIndex = 0;
        while (explosionIndex < explosions.length) {
            // A counter of -1 frees the slot; paint skips it and spawnExplosion may reuse it.
            explosions[explosionIndex][2] = -1;
            explosionIndex++;
        }
        // Clear shots
        shotIndex = 0;
        while (shotIndex < 10) {
            // Zeroing [0] frees the slot, because update and paint both skip shots whose speed is
            // 0.
            enemyShots[shotIndex][0] = enemyShots[shotIndex][1] = enemyShots[shotIndex][2] = 0;
            playerShots[shotIndex][0] = playerShots[shotIndex][1] = playerShots[shotIndex][2] = 0;
            shotIndex++;
        }
	}

	/**
	 * Advances one tick in a fixed order: menu and game-over handling, missile flight, the
	 * wave-clear test, hits by player shots, particles, controls and firing, shot movement, then
	 * tanks and jumpers. The wave-clear test runs before the hit test, so a wave finished by a hit
	 * is reset on the next update.
	 */
	public final void update() {
        int xPos;
        int yPos;

        // Resume on key press
        if ((Game.menuRequested() || Game.menuKey) && !gameOver)
            Game.menu.open(false);

        // While the game is over nothing else moves. gameOverTimer counts updates for the closing
        // curtain in paint, and a confirm quits to the menu, passing the mode flag.
        if (gameOver) {
            if (Game.isConfirmed())
                Game.menu.quit(endlessMode);
            gameOverTimer++;
            return;
        }
        frame = (frame + 1) & 3;

        // Missile logic
        if (missileActive) {
            // missileVy grows by 2 px per update after each move, so a missile starting at -16
            // rises for eight updates, stalls for one and then falls faster each update.
            missileX += missileVx;
            missileY += missileVy;
            missileVy += 2;
            missileFrame++;
            if (missileFrame > 15)
                missileFrame = 0;
            // The limit is twice Game.width. Crossing it costs a life and recentres the cannon,
            // and resetWave then starts a fresh wave even when that life was the last.
            if (missileY > (Game.width << 1)) {
                cannonX = 512 << 16;
                cannonPos = 512;
                cannonY = Game.height >> 1 << 16;
                lives--;
                if (lives == 0) {
                    gameOverTimer = 0;
                    gameOver = true;
                }
                resetWave();
                missileActive = false;
            }
        }

        // A wave is clear once all eight row-0 jumpers are in state 3.
        allDestroyed = true;
        for (colIndex = 0; colIndex < 8; colIndex++) {
            if (jumpers[0][colIndex][5] != 3)
                allDestroyed = false;
        }
        if (allDestroyed) {
            waveClears++;
            resetWave();
        }

        // Player shots vs jumpers
        for (shotIndex = 0; shotIndex < 10; shotIndex++) {
            if (playerShots[shotIndex][0] == 0)
                continue;
            for (colIndex = 0; colIndex < 8; colIndex++) {
                if (jumpers[0][colIndex][5] == 3)
                    continue;
                // The shot must be within 16 px of the jumper's x and strictly between its y - 12
                // and y + 12. A jumper at (200, 100) is hit by a shot at (190, 95) but not by one
                // at (190, 112).
                xPos = playerShots[shotIndex][1];
                yPos = playerShots[shotIndex][2];
                int jumperX = jumpers[0][colIndex][0] >> 16;
                int bottom = (jumpers[0][colIndex][1] >> 16) + 12;
                int w = 16;
                int h = 24;
                if (Math.abs(jumperX - xPos) < w && yPos < bottom && yPos > (bottom - h)) {
                    // The score depends on the jumper's state: 200 while it chases its tank, 125
                    // while it lifts one and 55 once it hunts the cannon.
                    switch (jumpers[0][colIndex][5]) {
                        case 0:
                            score += 200;
                            break;
                        case 1:
                            score += 125;
                            break;
                        case 2:
                            score += 55;
                            break;
                    }
                    switch (jumpers[0][colIndex][5]) {
                        case 0:
                        case 2:
                            jumpers[0][colIndex][5] = 3;
                            spawnExplosion(jumpers[0][colIndex][0] >> 16, jumpers[0][colIndex][1] >> 16);
                            break;
                        case 1:
                            // Shooting a lifting jumper puts its tank into the falling state
                            // instead of losing the tank.
                            tanks[colIndex][5] = 2;
                            jumpers[0][colIndex][5] = 3;
                            spawnExplosion(jumpers[0][colIndex][0] >> 16, jumpers[0][colIndex][1] >> 16);
                            break;
                    }
                }
            }
        }

        Game.particles.update(Particles.CAPACITY);

        // Controls
        if (!missileActive) {
            // Each key press moves cannonPos 8 px. It wraps between -(Game.width >> 1) and 1023 +
            // (Game.width >> 1), because unary minus binds before the shift; with width 240,
            // passing -120 jumps to 1143 and the reverse.
            if (Game.leftKey) {
                cannonPos -= 8;
                if (cannonPos < -Game.width >> 1)
                    cannonPos = 1023 + (Game.width >> 1);
                // The last direction pressed sets both the shot speed and the side on which paint
                // draws the turret.
                turretSpeed = -12;
            }
            if (Game.rightKey) {
                cannonPos += 8;
                if (cannonPos > 1023 + (Game.width >> 1))
                    cannonPos = -Game.width >> 1;
                turretSpeed = 12;
            }
            if (Game.upKey) {
                // 262144 is 4 px in 16.16 and 2097152 is 32 px, so the cannon stays between y 32
                // and Game.height.
                cannonY -= 262144;
                if (cannonY < 2097152)
                    cannonY = 2097152;
            }
            if (Game.downKey) {
                cannonY += 262144;
                if (cannonY > (Game.height << 16))
                    cannonY = Game.height << 16;
            }
            // A shot takes the first free slot; if all ten are busy no shot appears, but the
            // cool-down still starts.
            if (Game.fireKey && fireCooldown < 0) {
                int currentX = cannonX >> 16;
                int currentY = cannonY >> 16;
                // Shot speed is turretSpeed in whole pixels per update: +12 after moving right,
                // -12 after moving left, and 8 until a direction is pressed.
                int velocity = turretSpeed;

                // Emit a projectile
                for (int i = 0; i < playerShots.length; i++) {
                    if (playerShots[i][0] != 0) continue;
                    playerShots[i][0] = velocity;
                    playerShots[i][1] = currentX;
                    playerShots[i][2] = currentY;
                    break;
                }
                // With the decrement below running in the same update, 16 becomes 15 at once and
                // reaches -1 sixteen updates later, so the next shot can come 17 updates after
                // this one.
                fireCooldown = 16;
            }
        }
        if (fireCooldown >= 0)
            fireCooldown--;
        // The fixed-point x is re-derived from cannonPos after input, so everything below uses
        // this update's position.
        cannonX = cannonPos << 16;

        // Shots update
        for (shotIndex = 0; shotIndex < 10; shotIndex++) {
            // Player shots are dropped once they are more than Game.width pixels left or right of
            // the cannon; enemy shots are dropped only on the right side.
            if (playerShots[shotIndex][0] != 0) {
                playerShots[shotIndex][1] += playerShots[shotIndex][0];
                if (playerShots[shotIndex][1] < (cannonX >> 16) - Game.width)
                    playerShots[shotIndex][0] = 0;
                if (playerShots[shotIndex][1] > (cannonX >> 16) + Game.width)
                    playerShots[shotIndex][0] = 0;
            }
            if (enemyShots[shotIndex][0] != 0) {
                enemyShots[shotIndex][1] += enemyShots[shotIndex][0];
                if (enemyShots[shotIndex][1] > (cannonX >> 16) + Game.width)
                    enemyShots[shotIndex][0] = 0;
            }
        }

        // Tanks logic
        for (colIndex = 0; colIndex < 8; colIndex++) {
            if (tanks[colIndex][5] == 3)
                continue;
            // Patrolling tanks move by vx and turn back past world x 0 and 1024. Lifted tanks in
            // state 1 fall to the default branch and are moved only by their jumper.
            switch (tanks[colIndex][5]) {
                case 0: {
                    tanks[colIndex][0] += tanks[colIndex][2];
                    if (tanks[colIndex][0] >> 16 < 0) {
                        tanks[colIndex][0] = 0;
                        tanks[colIndex][6] = 0;
                        tanks[colIndex][2] = 65536;
                    }
                    if (tanks[colIndex][0] >> 16 > 1024) {
                        // 1024 in 16.16 fixed point
                        tanks[colIndex][0] = 67108864;
                        tanks[colIndex][6] = 1;
                        tanks[colIndex][2] = -65536;
                    }
                    break;
                }
                case 2: {
                    // Gravity is added before the move. On a tank's first drop vy is still the -2
                    // px from resetWave, so it rises 1.5, 1 and then 0.5 px before falling back to
                    // the ground line.
                    tanks[colIndex][3] += gravity;
                    tanks[colIndex][1] += tanks[colIndex][3];
                    if (tanks[colIndex][1] > ((Game.height - 32) << 16)) {
                        // Landing snaps the tank to the ground line, clears vy and returns it to
                        // patrol.
                        tanks[colIndex][1] = ((Game.height - 32) << 16);
                        tanks[colIndex][3] = 0;
                        tanks[colIndex][5] = 0;
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // Jumpers AI
        for (colIndex = 0; colIndex < 8; colIndex++) {
            if (jumpers[0][colIndex][5] == 3)
                continue;
            switch (jumpers[0][colIndex][5]) {
                case 0: {
                    // Each jumper steers toward the tank with its own index, changing speed by 0.5
                    // px per update. The caps test the floored whole-pixel part, so rightward and
                    // downward speeds can reach 8.5 and 1.5 px before being reset to 8 and 1.
                    jumpers[0][colIndex][0] += jumpers[0][colIndex][2];
                    jumpers[0][colIndex][1] += jumpers[0][colIndex][3];
                    if (jumpers[0][colIndex][0] > tanks[colIndex][0]) {
                        jumpers[0][colIndex][2] -= 32768;
                        if (jumpers[0][colIndex][2] >> 16 < -8)
                            jumpers[0][colIndex][2] = -524288;
                    }
                    if (jumpers[0][colIndex][0] < tanks[colIndex][0]) {
                        jumpers[0][colIndex][2] += 32768;
                        if (jumpers[0][colIndex][2] >> 16 > 8)
                            jumpers[0][colIndex][2] = 524288;
                    }
                    if (jumpers[0][colIndex][1] < tanks[colIndex][1]) {
                        jumpers[0][colIndex][3] += 32768;
                        if (jumpers[0][colIndex][3] >> 16 > 1)
                            jumpers[0][colIndex][3] = 65536;
                    }
                    if (jumpers[0][colIndex][1] > tanks[colIndex][1]) {
                        jumpers[0][colIndex][3] -= 32768;
                        if (jumpers[0][colIndex][3] >> 16 < -1)
                            jumpers[0][colIndex][3] = -65536;
                    }
                    // A sum of squares below 16 means closer than 4 px after each gap is floored
                    // to whole pixels, and then jumper and tank enter the lift state together.
                    deltaY = (jumpers[0][colIndex][1] - tanks[colIndex][1]) >> 16;
                    deltaX = (jumpers[0][colIndex][0] - tanks[colIndex][0]) >> 16;
                    if (((deltaX * deltaX) + (deltaY * deltaY)) < 16) {
                        jumpers[0][colIndex][5] = 1;
                        tanks[colIndex][5] = 1;
                    }
                    break;
                }
                case 1: {
                    // Jumper and tank rise together at 0.5 px per update. Once the jumper is above
                    // y 32, the tank is lost with an explosion and the jumper turns to hunt the
                    // cannon.
                    jumpers[0][colIndex][1] -= 32768;
                    tanks[colIndex][1] -= 32768;
                    if (jumpers[0][colIndex][1] >> 16 < 32) {
                        spawnExplosion(jumpers[0][colIndex][0] >> 16, jumpers[0][colIndex][1] >> 16);
                        tanks[colIndex][5] = 3;
                        jumpers[0][colIndex][5] = 2;
                    }
                    break;
                }
                case 2: {
                    // The extra 0.5 px upward drift is applied on top of the chase, which compares
                    // against cannonX and cannonY in the same 16.16 units.
                    jumpers[0][colIndex][1] -= 32768;
                    jumpers[0][colIndex][0] += jumpers[0][colIndex][2];
                    jumpers[0][colIndex][1] += jumpers[0][colIndex][3];
                    if (jumpers[0][colIndex][0] > cannonX) {
                        jumpers[0][colIndex][2] -= 32768;
                        if (jumpers[0][colIndex][2] >> 16 < -8)
                            jumpers[0][colIndex][2] = -524288;
                    }
                    if (jumpers[0][colIndex][0] < cannonX) {
                        jumpers[0][colIndex][2] += 32768;
                        if (jumpers[0][colIndex][2] >> 16 > 8)
                            jumpers[0][colIndex][2] = 524288;
                    }
                    if (jumpers[0][colIndex][1] < cannonY) {
                        jumpers[0][colIndex][3] += 32768;
                        if (jumpers[0][colIndex][3] >> 16 > 1)
                            jumpers[0][colIndex][3] = 65536;
                    }
                    if (jumpers[0][colIndex][1] > cannonY) {
                        jumpers[0][colIndex][3] -= 32768;
                        if (jumpers[0][colIndex][3] >> 16 < -1)
                            jumpers[0][colIndex][3] = -65536;
                    }
                    // Contact counts only while no missile is in flight, so a flight in progress
                    // is never restarted. The missile starts at the cannon with an upward speed of
                    // 16 px and a random sideways speed, and controls stay locked until it falls
                    // off.
                    if (!missileActive) {
                        deltaY = (jumpers[0][colIndex][1] - cannonY) >> 16;
                        deltaX = (jumpers[0][colIndex][0] - cannonX) >> 16;
                        if (((deltaX * deltaX) + (deltaY * deltaY)) < 16) {
                            missileActive = true;
                            missileX = cannonX >> 16;
                            missileY = cannonY >> 16;
                            missileVx = Game.random(8) - 4;
                            missileVy = -16;
                            missileFrame = 0;
                            spawnExplosion(missileX, missileY);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
	}

	/**
	 * Draws the world through Camera.buffer and the camera, then draws the mini map straight onto
	 * g, followed by labels, numbers, the game-over screen and the warning lamp. It also advances
	 * the tank, jumper and explosion animation counters, so painting more often speeds them up.
	 */
	public final void paint(Graphics g) {
        Graphics tempG;

        // Viewport
        GameView.viewMode = 0;
        GameView.screenWidth = Game.width;
        GameView.screenHeight = Game.height;
        g.setClip(0, 0, Game.width, Game.height);
        // The camera follows the cannon horizontally at a fixed height.
        Game.camera.lookAt(cannonPos, viewY);
        Game.view.drawGradient(Camera.buffer);
        // The green band fills the bottom 32 px of the screen, the same Game.height - 32 line that
        // tanks rest on.
        for (stripeX = -(cannonPos & 127); stripeX < Game.width; stripeX += 128) {
            Camera.buffer.setColor(32, 128, 0);
            Camera.buffer.fillRect(0, Game.height - 32, Game.width, 32);
        }

        // Draw tanks
        for (colIndex = 0; colIndex < 8; colIndex++) {
            if (tanks[colIndex][5] == 3)
                continue;
            // Lifted tanks in state 1 are not drawn here; the lifting jumper draws a turret
            // sprite, offset by (-5, -10), underneath itself instead.
            switch (tanks[colIndex][5]) {
                case 0:
                    Game.camera.drawSprite(Game.turretSprites[0], tanks[colIndex][0] >> 16, tanks[colIndex][1] >> 16, tanks[colIndex][4], tanks[colIndex][6]);
                    // The walk frame cycles 0, 1, 2, advancing once per paint.
                    tanks[colIndex][4]++;
                    if (tanks[colIndex][4] > 2)
                        tanks[colIndex][4] = 0;
                    break;
                case 2:
                    Game.camera.drawSprite(Game.enemySprites[0], tanks[colIndex][0] >> 16, tanks[colIndex][1] >> 16, 0, tanks[colIndex][6]);
                    break;
                default:
                    break;
            }
        }

        // Draw jumpers
        for (colIndex = 0; colIndex < 8; colIndex++) {
            if (jumpers[0][colIndex][5] == 3)
                continue;
            switch (jumpers[0][colIndex][5]) {
                case 0:
                    Game.camera.drawSprite(Game.playerSprites, jumpers[0][colIndex][0] >> 16, jumpers[0][colIndex][1] >> 16, jumpers[0][colIndex][4], jumpers[0][colIndex][6]);
                    jumpers[0][colIndex][4]++;
                    if (jumpers[0][colIndex][4] > 2)
                        jumpers[0][colIndex][4] = 0;
                    break;
                case 1:
                    Game.camera.drawSprite(Game.turretSprites[0], (jumpers[0][colIndex][0] >> 16) - 5, (jumpers[0][colIndex][1] >> 16) - 10, 0, jumpers[0][colIndex][6]);
                    Game.camera.drawSprite(Game.playerSprites, jumpers[0][colIndex][0] >> 16, jumpers[0][colIndex][1] >> 16, jumpers[0][colIndex][4], jumpers[0][colIndex][6]);
                    jumpers[0][colIndex][4]++;
                    if (jumpers[0][colIndex][4] > 2)
                        jumpers[0][colIndex][4] = 0;
                    break;
                case 2:
                    // Hunting jumpers carry turretSprites[skinIndex] rather than entry 0, so they
                    // look different from lifting jumpers.
                    Game.camera.drawSprite(Game.turretSprites[skinIndex], (jumpers[0][colIndex][0] >> 16) - 5, (jumpers[0][colIndex][1] >> 16) - 10, 0, jumpers[0][colIndex][6]);
                    Game.camera.drawSprite(Game.playerSprites, jumpers[0][colIndex][0] >> 16, jumpers[0][colIndex][1] >> 16, jumpers[0][colIndex][4], jumpers[0][colIndex][6]);
                    jumpers[0][colIndex][4]++;
                    if (jumpers[0][colIndex][4] > 2)
                        jumpers[0][colIndex][4] = 0;
                    break;
                default:
                    break;
            }
        }

        // Explosions
        try {
            for (explosionIndex = 0; explosionIndex < explosions.length; explosionIndex++) {
                // The counter runs from 0 to 5. Frames 0, 1 and 2 are drawn, then 5 - counter
                // gives 2, 1 and 0, so the blast grows and shrinks over six paints. Debris spawns
                // once at counter 1, the slot frees after the sixth paint, and sprites are drawn
                // 32 px below the stored y.
                if (explosions[explosionIndex][2] >= 0) {
                    if (explosions[explosionIndex][2] == 1)
                        GameView.spawnDebris(explosions[explosionIndex][0], explosions[explosionIndex][1], 32);
                    if (explosions[explosionIndex][2] < 3)
                        Game.camera.drawSprite(Game.blastSprites, explosions[explosionIndex][0], explosions[explosionIndex][1] + 32, explosions[explosionIndex][2], 0);
                    else
                        Game.camera.drawSprite(Game.blastSprites, explosions[explosionIndex][0], explosions[explosionIndex][1] + 32, 5 - explosions[explosionIndex][2], 0);
                    explosions[explosionIndex][2]++;
                    if (explosions[explosionIndex][2] > 5)
                        explosions[explosionIndex][2] = -1;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        Game.particles.paint(g, Particles.CAPACITY, 0);
        for (shotIndex = 0; shotIndex < 10; shotIndex++) {
            if (enemyShots[shotIndex][0] != 0) {
                // The shot's direction picks the sprite frame: 0 or 15 for enemy shots, 4 or 12
                // for player shots. Every paint also adds smoke and a shadow jittered by
                // Game.random(4) - 2.
                if (enemyShots[shotIndex][0] > 0) {
                    Game.camera.drawSprite(Game.shadowSprites, enemyShots[shotIndex][1], (enemyShots[shotIndex][2] - 8) + (Game.random(4) - 2), 0, 0);
                    Game.camera.drawSprite(Game.shotSprites, enemyShots[shotIndex][1], enemyShots[shotIndex][2], 0, 0);
                } else {
                    Game.camera.drawSprite(Game.shadowSprites, enemyShots[shotIndex][1], (enemyShots[shotIndex][2] - 8) + (Game.random(4) - 2), 15, 0);
                    Game.camera.drawSprite(Game.shotSprites, enemyShots[shotIndex][1], enemyShots[shotIndex][2], 15, 0);
                }
                GameView.spawnSmoke(enemyShots[shotIndex][1], enemyShots[shotIndex][2]);
            }
            if (playerShots[shotIndex][0] != 0) {
                if (playerShots[shotIndex][0] > 0) {
                    Game.camera.drawSprite(Game.shadowSprites, (playerShots[shotIndex][1] - 8) - (Game.random(4) - 2), playerShots[shotIndex][2] - 1, 4, 0);
                    Game.camera.drawSprite(Game.shotSprites, playerShots[shotIndex][1], playerShots[shotIndex][2], 4, 0);
                } else {
                    Game.camera.drawSprite(Game.shadowSprites, (playerShots[shotIndex][1] + 8) - (Game.random(4) - 2), playerShots[shotIndex][2] - 1, 12, 0);
                    Game.camera.drawSprite(Game.shotSprites, playerShots[shotIndex][1], playerShots[shotIndex][2], 12, 0);
                }
                GameView.spawnSmoke(playerShots[shotIndex][1], playerShots[shotIndex][2]);
            }
        }

        // Draw cannon
        if (!missileActive) {
            // The turret is drawn unflipped 5 px left of the body after a move right, and flipped
            // 4 px right otherwise; the starting speed of 8 counts as right.
            if (turretSpeed > 0)
                Game.camera.drawSprite(Game.turretSprites[0], (cannonX >> 16) - 5, (cannonY >> 16) - 10, frame >> 1, 0);
            else
                Game.camera.drawSprite(Game.turretSprites[0], (cannonX >> 16) + 4, (cannonY >> 16) - 10, frame >> 1, 1);
        }
        // The body stays drawn during a missile flight, when locked controls keep it in place.
        Game.camera.drawSprite(Game.playerSprites, cannonX >> 16, cannonY >> 16, frame >> 1, 0);
        if (missileActive)
            Game.camera.drawSprite(Game.missileSprites[0], missileX, missileY, missileFrame, 0);

        // mini ground map
        tempG = g;
        tempG.setColor(0xFF00);
        tempG.drawLine(0, 52, Game.width, 52);
        // The two vertical lines mark the on-screen window, cannonPos plus and minus half the
        // screen width, at mini map scale.
        tempG.drawLine(((cannonPos - (Game.width >> 1)) * scaleX) >> 16, 0, ((cannonPos - (Game.width >> 1)) * scaleX) >> 16, 52);
        tempG.drawLine(((cannonPos + (Game.width >> 1)) * scaleX) >> 16, 0, ((cannonPos + (Game.width >> 1)) * scaleX) >> 16, 52);
        tempG.setColor(0xFFFF00);

        // Draw ground
        rowIndex = 0;
        while (rowIndex < 7) {
            // Seven segments link section i to section i + 1, 128 world px apart. Each y is
            // Game.height - 8, less 64 px per ground level, then scaled.
            tempG.drawLine(((rowIndex << 7) * scaleX) >> 16,
                    ((Game.height - 8 - (groundLevels[rowIndex] << 6)) * scaleY) >> 16,
                    (((rowIndex + 1) << 7) * scaleX) >> 16,
                    ((Game.height - 8 - (groundLevels[(rowIndex + 1)] << 6)) * scaleY) >> 16);
            rowIndex++;
        }
        // The eighth segment runs from world x 896 to 1024 and closes back to section 0, matching
        // the wrapping world.
        tempG.drawLine(((rowIndex << 7) * scaleX) >> 16,
                ((Game.height - 8 - (groundLevels[rowIndex] << 6)) * scaleY) >> 16,
                (((rowIndex + 1) << 7) * scaleX) >> 16,
                ((Game.height - 8 - (groundLevels[0] << 6)) * scaleY) >> 16);

        // jumpers mini map
        for (rowIndex = 0; rowIndex < 5; rowIndex++) {
            // Each row uses its own color from rowColors and draws a 2x2 dot for every jumper not
            // in state 3.
            tempG.setColor(rowColors[rowIndex]);
            for (colIndex = 0; colIndex < 8; colIndex++) {
                if (jumpers[rowIndex][colIndex][5] != 3)
                    tempG.fillRect(
                            ((jumpers[rowIndex][colIndex][0] >> 16) * scaleX) >> 16,
                            ((jumpers[rowIndex][colIndex][1] >> 16) * scaleY) >> 16,
                            2, 2);
            }
        }
        tempG.setColor(0xF08040);

        // tanks mini map
        for (colIndex = 0; colIndex < 8; colIndex++) {
            if (tanks[colIndex][5] == 3)
                continue;
            tempG.fillRect(
                    ((tanks[colIndex][0] >> 16) * scaleX) >> 16,
                    ((tanks[colIndex][1] >> 16) * scaleY) >> 16,
                    2,
                    2);
        }

        // Draw text
        Game.text.draw(Camera.buffer, 54, 2, 64, 20, Game.textColor);
        // The numbers are drawn at fixed offsets beside labels taken from Game.text. Lives sit at
        // the right edge less half the width of text 55.
        Game.camera.drawNumber(g, score, 24, 90, Game.textColor);

        Game.text.draw(Camera.buffer, 55, Game.width, 64, 24, Game.textColor);

        Game.camera.drawNumber(g, lives, Game.width - (Game.text.textWidth(55) >> 1), 90, Game.textColor);

        // Draw game over image
        if (gameOver) {
            // gameOverTimer rises by one per update, so the black curtain grows by Game.height /
            // 16 each update and covers the screen after 16. From then on the screen shows the
            // final score and the menu.
            if (gameOverTimer < 16) {
                g.setColor(0);
                g.fillRect(0, 0, Game.width, gameOverTimer * (Game.height >> 4));
            } else {
                g.setColor(0);
                g.fillRect(0, 0, Game.width, Game.height);
                Game.text.draw(Camera.buffer, 54, Game.width >> 1, Game.height >> 1, 17, Game.textColor);
                Game.camera.drawNumber(g, score, Game.width >> 1, (Game.height >> 1) + 24, Game.textColor);
                Game.menu.draw(g, -1, 0);
            }
        }

        // Warning lamp animation, restarted after a pause of more than a second
        if (!gameOver) {
            // start sets lastTime, so only a real gap starts the lamp. It then shows
            // steadily while blinkTimer is above 32, and after that flashes two paints on and two
            // off until it reaches -1.
            if (System.currentTimeMillis() - lastTime > 1000)
                blinkTimer = 128;
            lastTime = System.currentTimeMillis();
            if (blinkTimer >= 0) {
                blinkTimer--;
                int lampSpriteIndex = 0;
                int lampX = Game.width - 36;
                int lampY = Game.height - 36;
                if ((blinkTimer > 32) || ((blinkTimer & 2) != 0)) {
                    // The lamp is a black square with two red bars, drawn over a weapons icon 36
                    // px in from the bottom-right corner.
                    Game.weapons.drawIcon(g, lampX, lampY, lampSpriteIndex, 1);
                    g.setColor(0x000000);
                    g.fillRect(lampX + 2, lampY + 2, 24, 24);
                    g.setColor(255, 0, 0);
                    g.fillRect(lampX + 6, lampY + 6, 5, 16);
                    g.fillRect(lampX + 17, lampY + 6, 5, 16);
                }
            }
        }
	}

	/**
	 * Starts an explosion in the first free slot.
	 * @param x
	 * @param y
	 */
	private void spawnExplosion(int x, int y) {
		// Slots are scanned in order, and the first with a negative counter gets the pixel
		// position and counter 0. With all sixteen slots busy, the explosion is dropped.
		for (int i = 0; i < explosions.length; i++) {
			if (explosions[i][2] >= 0) continue;
			explosions[i][0] = x;
			explosions[i][1] = y;
			explosions[i][2] = 0;
			break;
		}
	}
}
