/*
 * Runs a lander mini-game on the shared Game and GameView objects. start resets the run and loads
 * the backdrop, isReady is then polled until the level loader finishes, and after that update and
 * paint are called once per frame. update moves the ship in 16.16 fixed point under gravity, wind
 * and thrust keys. It switches between flying, crashed and landed states through the static state
 * field, scoring leftover fuel on each landing and counting lives on each crash. paint turns the
 * fixed-point position into the static cameraX and cameraY, which the next update uses for the
 * landing-pad test, and draws the terrain, pad, ship, speed scale, fuel bar, water and score
 * display. The round banner and pause icon timers count down in paint, while the game-over fade
 * timer counts in update.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// The landing mini-game: the ship is steered down onto the landing pad.
public final class LandscapeScene extends BaseCanvas {
    // State: 1 flying, 2 crashed, 3 landed.
    private static int state = 1;
    /**
     * Whole-pixel ship position written by paint; update tests the pad against these, so the pad
     * test sees the position from before the current update's move.
     */
    private static int cameraX, cameraY;
    /**
     * Starts at 1 and rises by one on each landing; landing in round 2 or later raises windLevel,
     * and in timed mode landing in round 4 ends the game.
     */
    private static int roundNumber;
    /**
     * Set to 3 by start and lowered only when a crash phase ends, never on landing.
     */
    private static int livesLeft;
    /**
     * True: the game ends after the fourth round. */
    private boolean timedMode;
    /**
     * Sum of the fuel left at each landing; e.g. landing with power 600 adds 600.
     */
    private int score;
    /**
     * Frames left to show the round banner; paint counts it down and shows the banner only while
     * bit 1 is set, so 24 frames give six blinks of two frames each (23-22, 19-18 and so on down
     * to 3-2).
     */
    private int bannerTimer = 24;
    /**
     * Cleared by start and set by the first isReady call, so the loader is reset once per run.
     */
    private boolean initialized = false;

    // Fuel (0 to 1024): thrust spends it, and what is left is added to the score on landing.
    private int   power    = 1024;
    // Gravity (16.16 fixed point).
    private int   accel    = 65536;
    private int   scrollY = 0;    // Position (16.16 fixed point).
    private int velocityX = 0;
    private int velocityY = 0;
    private int  prevScrollX = 0, prevScrollY = 0; // Position in the frame before.
    private int phaseTimer = 0;   // Crash phase timer.
    private int hitTimer = 0;   // Landing phase timer.
    /**
     * Sideways push added to velocityX as wind << 9 on every flight frame; the clamp of ±100 caps
     * it at 51200, about 0.78 px/frame².
     */
    private int wind = 0;
    /**
     * Spread for the wind picked after each landing; it stays 0 through rounds 1 and 2 and grows
     * by 3 per landing from then on, e.g. 3 in round 3 and 6 in round 4.
     */
    private int windLevel = 0;
    /**
     * Used as the loop counter for the pad's middle tiles; it is left at 4 after the loop, so the
     * right end tile lands 128 pixels from the left end.
     */
    private int spriteIndex;
    /**
     * Tick spacing and running distance along the speed scale axes in paint.
     */
    private int stepSize, offset;
    /**
     * Length of the long ticks on the speed scale and the depth of each velocity marker.
     */
    private int arrowSize = 6;
    /**
     * Length of the short ticks and the half-width of each velocity marker.
     */
    private int arrowWidth = 3;
    /**
     * Marker shift from the axis centre: velocity >> 13 gives 8 screen pixels per px/frame, so the
     * 8 px/frame clamp (524288) maps to 64, the half-length of each axis.
     */
    private int arrowOffsetX, arrowOffsetY;
    /**
     * The landing pad: x, y, w, h. */
    private int[][] hitBox ={{225, 150, 63, 16}};
    private int spareCounter = 0;
    /**
     * Cycles 0, 1, 2; paint draws frame animFrame >> 1, so frame 0 shows for two paints and frame
     * 1 for one.
     */
    private int animFrame = 0;
    private boolean fireHeld = false;
    // Screen positions and speeds of the ship wreck and the blast after a crash.
    private int wreckX, wreckY, blastX,  blastY,  blastVX, wreckVX ;
    private int wreckVY, blastVY;
    /**
     * Blast animation frame, wrapped to 0..15 by the mask in paint.
     */
    private int blastFrame = 0;
    /**
     * Once set, update skips all flight and effect steps and only waits for a confirm key.
     */
    private boolean gameOver = false;
    /**
     * Frames since game over, counted in update; paint fades to black over the first 16.
     */
    private int endTimer;
    private int scrollX = 0;    // Position (16.16 fixed point).
    // Times the pause icon that blinks after a gap of over a second between frames.
    private int warnTimer = -1;
    /**
     * Time of the last paint or isReady call, compared in paint to spot long gaps between frames.
     */
    private long lastTickMillis = 0;
    /**
     * Resets score, lives, wind, fuel and the ship before isReady is polled, and loads the
     * backdrop image. If loading throws, the exception is printed and start carries on, with
     * backImage left null when the backdrop itself failed.
     */
    public final void start(boolean timedMode) {
        Game.particles.reset();
        this.timedMode = timedMode;
        score = 0;
        Game.view.clearExplosions();
        GameView.mapLayout = 0;
        roundNumber = 1;
        livesLeft = 3;
        windLevel = 0;
        wind = 0;
        power = 1024;
        accel =   65536;
        // 16777216 is 256 << 16, so every run and every respawn starts the ship at x 256, y 0, at
        // rest.
        scrollX =  16777216;
        scrollY = 0;
        velocityX = 0;
        velocityY = 0;
        prevScrollX = 0;
        prevScrollY = 0;
        gameOver = false;
        GameView.restartFlag = 1;
        Game.view.tileSetIndex  = 4;
        try
        {
            Game.view.backImage = null;
            Thread.sleep(250L);
            Game.view.backImage = Image.createImage("/landscape2_backdrop.png");
            new Sprite(Game.view.backImage, Game.view.backImage.getWidth(), Game.view.backImage.getHeight());
            Image.createImage("/worms_landscape2cap.png");
        }
        catch(Exception error)
        {
            error.printStackTrace();
        }
        // Forces the next isReady call to restart the loader.
        initialized = false;
        // A run quit from the pause menu can leave these statics mid-wreck or over the pad.
        state = 1;
        cameraY = 0;
        Game.view.setViewMode(0);
    }

    /**
     * start clears initialized, so the first call after each start restarts the loader from stage
     * 0. Later calls only poll it.
     */
    public final boolean isReady() {
        if(!initialized)
        {
            Game.view.loadStep = 0;
            Game.view.auxValue = 0;
            Game.view.auxCount = 0;
            Game.view.quickLoad = true;
            initialized = true;
        }
        lastTickMillis = System.currentTimeMillis();
        return Game.view.loadNextStep();
    }

    /**
     * Advances one frame of game logic; the pad test inside reads cameraX and cameraY, which only
     * paint updates.
     */
    public final void update() {
        // The menu cannot be opened once the game is over.
        if((Game.menuRequested() || Game.menuKey) && !gameOver)
            Game.menu.open(false);
        // The return also skips the effect updates at the end, so particles, dust and explosions
        // freeze while the fade runs.
        if (gameOver) {
            if (Game.isConfirmed())  Game.menu.quit(timedMode);
            endTimer++;
            return;
        }
        switch (state) {
            case 1: {             // Flying.
                // This overwrites the 65536 set by start on every flight frame. Gravity is 0.125
                // px/frame², so full upward thrust (-0.25) nets -0.125.
                accel = 8192;
                // The position is saved before moving so the terrain test can check the whole
                // segment travelled this frame.
                prevScrollX = scrollX;
                prevScrollY = scrollY;
                scrollX += velocityX;
                scrollY += velocityY;
                // Horizontal limit is 0 to 1023 pixels; 67043328 is 1023 << 16.
                if(scrollX >> 16 > 1023)
                    scrollX = 67043328;
                if(scrollX < 0)
                    scrollX = 0;
                // Falling below y 511 pins the ship there (33488896 is 511 << 16) and starts a
                // 100-frame crash, longer than the 64 of the other crashes. The rest of the flight
                // frame still runs, so a pad or terrain hit in the same frame overwrites
                // phaseTimer with 64.
                if(scrollY >> 16 > 511)
                {
                    scrollY = 33488896;
                    Game.view.addExplosion(scrollX >> 16, scrollY >> 16, 32);
                    phaseTimer = 100;
                    state = 2;
                    wreckX = Game.width >> 1;
                    wreckY = Game.height >> 1;
                    blastX = Game.width >> 1;
                    blastY = Game.height >> 1;
                    blastVX = Game.random(8) - 4;
                    wreckVX = Game.random(8) - 4;
                    blastVY = -10;
                    wreckVY = -6;
                }
                if(scrollY < 0)
                    scrollY = 0;
                // Gravity and wind are applied after the move, so they first change position on
                // the next frame. The clamps compare whole pixels after the shift: a downward 8.9
                // px/frame passes and only 9 or more is cut back to 8, while the negative tests
                // catch anything below exactly -8.
                velocityY = velocityY += accel;
                if(velocityY >> 16 > 8)
                    velocityY = 524288;
                velocityX = velocityX += wind << 9;
                if(velocityX >> 16 < -8)
                    velocityX = -524288;
                if(velocityX >> 16 > 8)
                    velocityX = 524288;
                // The pad test uses the camera position of the last paint.
                int px = cameraX;
                int py = cameraY;
                // Strict comparisons make the pad span x 226 to 287 and y 151 to 165 in camera
                // pixels.
                if(px > hitBox[0][0] && px < hitBox[0][0] + hitBox[0][2]
                        && py > hitBox[0][1] && py < hitBox[0][1] + hitBox[0][3])
                {
                    // Crash test in 16.16 units. velocityY >> 15 counts half pixels, so falling at
                    // 1 px/frame (65536) or faster wrecks the ship. velocityX >> 18 counts 4-pixel
                    // steps, so only +8 px/frame or below -4 px/frame does. The arrow colours in
                    // paint use the same tests and must stay in step with these.
                    if(Math.abs(velocityY >> 15) > 1 || Math.abs(velocityX >> 18) > 1)
                    {
                        // Upward speed counts too: velocityY >> 15 is -2 for anything rising
                        // faster than 0.5 px/frame, so climbing through the pad also wrecks the
                        // ship.
                        Game.view.addExplosion(scrollX >> 16, scrollY >> 16, 32);
                        phaseTimer = 64;
                        state = 2;
                        wreckX = Game.width >> 1;
                        wreckY = Game.height >> 1;
                        blastX = Game.width >> 1;
                        blastY = Game.height >> 1;
                        blastVX = Game.random(8) - 4;
                        wreckVX = Game.random(8) - 4;
                        blastVY = -10;
                        wreckVY = -6;
                    } else
                    {
                        // A safe touch holds the landed state for 64 frames before the score and
                        // next round are applied.
                        hitTimer = 64;
                        state = 3;
                    }
                }
                // The terrain test checks the pixel segment from the previous to the new position;
                // on a hit the ship is moved to the reported hitX and hitY, its speeds are halved
                // and the 64-frame crash begins.
                if(Game.weapons.collides(prevScrollX >> 16, prevScrollY >> 16, scrollX >> 16, scrollY >> 16))
                {
                    scrollX = Game.weapons.hitX << 16;
                    scrollY = Game.weapons.hitY << 16;
                    prevScrollX = Game.weapons.hitX << 16;
                    prevScrollY = Game.weapons.hitY << 16;
                    velocityX = velocityX >> 1;
                    velocityY = velocityY >> 1;
                    Game.view.addExplosion(Game.weapons.hitX, Game.weapons.hitY, 32);
                    phaseTimer = 64;
                    state = 2;
                    wreckX = Game.width >> 1;
                    wreckY = Game.height >> 1;
                    blastX = Game.width >> 1;
                    blastY = Game.height >> 1;
                    blastVX = Game.random(8) - 4;
                    wreckVX = Game.random(8) - 4;
                    blastVY = -10;
                    wreckVY = -6;
                }
                // Each side key costs 4 fuel and adds 0.25 px/frame (16384) of sideways speed;
                // pressing both in one frame costs 8 and cancels out. The smoke starts on the far
                // side, e.g. to the right of the ship for a left burn.
                if(Game.leftKey && power > 0)
                {
                    power -= 4;
                    velocityX = velocityX -= 16384;
                    if(velocityX >> 16 < -8)
                        velocityX = -524288;
                    Game.particles.spawn(GameView.smokeEffect, (scrollX >> 16) + Game.random(8), (scrollY >> 16) + (Game.random(8) - 4), 262144, 
                        Game.random(4) - 2 << 15, 20, 0);
                    Game.particles.spawn(GameView.smokeEffect, (scrollX >> 16) + Game.random(8), (scrollY >> 16) + (Game.random(8) - 4), 262144, 
                        Game.random(4) - 2 << 15, 20, 0);
                }
                if(Game.rightKey && power > 0)
                {
                    power -= 4;
                    velocityX = velocityX += 16384;
                    if(velocityX >> 16 > 8)
                        velocityX = 524288;
                    Game.particles.spawn(GameView.smokeEffect, (scrollX >> 16) - Game.random(8), (scrollY >> 16) + (Game.random(8) - 4), -262144, 
                        Game.random(4) - 2 << 15, 20, 0);
                    Game.particles.spawn(GameView.smokeEffect, (scrollX >> 16) - Game.random(8), (scrollY >> 16) + (Game.random(8) - 4), -262144, 
                        Game.random(4) - 2 << 15, 20, 0);
                }
                // Upward thrust costs 8 fuel, twice a side burn, for the same 0.25 px/frame, and
                // puts four smoke puffs below the ship.
                if(Game.upKey && power > 0)
                {
                    power -= 8;
                    velocityY = velocityY += -16384;
                    if(velocityY >> 16 < -8)
                        velocityY = -524288;
                    Game.particles.spawn(GameView.smokeEffect, (scrollX >> 16) + (Game.random(8) - 4), (scrollY >> 16) + Game.random(8), 
                        Game.random(4) - 2 << 15, 262144, 20, 0);
                    Game.particles.spawn(GameView.smokeEffect, (scrollX >> 16) + (Game.random(8) - 4), (scrollY >> 16) + Game.random(8), 
                        Game.random(4) - 2 << 15, 262144, 20, 0);
                    Game.particles.spawn(GameView.smokeEffect, (scrollX >> 16) + (Game.random(8) - 4), (scrollY >> 16) + Game.random(8), 
                        Game.random(4) - 2 << 15, 262144, 20, 0);
                    Game.particles.spawn(GameView.smokeEffect, (scrollX >> 16) + (Game.random(8) - 4), (scrollY >> 16) + Game.random(8), 
                        Game.random(4) - 2 << 15, 262144, 20, 0);
                }
                if(Game.fireKey)
                    fireHeld = true;
                if(!Game.fireKey && fireHeld)
                    fireHeld = false;
                break;
            }
            // These effect updates run on top of the ones after the switch, so particles, dust and
            // explosions advance twice per frame while crashed or landed.
            case 2:
                Game.particles.update(Particles.CAPACITY);
                Game.view.updateDust();
                Game.view.updateExplosions();
                // phaseTimer counts down from 64, or 100 after hitting the bottom; the ship then
                // respawns at x 256 with full fuel in the same round, and the wind is kept.
                if(--phaseTimer <= 0)
                {
                    // Game over is only set right after state returns to 1, here or in case 3.
                    state = 1;
                    scrollX =  16777216;
                    scrollY = 0;
                    velocityX = 0;
                    velocityY = 0;
                    prevScrollX = 0;
                    prevScrollY = 0;
                    power   = 1024;
                    livesLeft--;
                    // Three lives from start means the third crash ends the game.
                    if(livesLeft == 0)
                    {
                        endTimer     = 0;
                        gameOver = true;
                    }
                }
                break;

            // The ship stays on the pad for 64 frames, then the fuel left becomes score and the
            // next round starts from x 256.
            case 3:
                Game.particles.update(Particles.CAPACITY);
                Game.view.updateDust();
                Game.view.updateExplosions();
                hitTimer--;
                if(hitTimer <= 0)
                {
                    // power is added before the reset to 1024 below; swapping the two would score
                    // a full tank every time.
                    score += power;
                    state     = 1;
                    scrollX =  16777216;
                    scrollY = 0;
                    velocityX = 0;
                    velocityY = 0;
                    prevScrollX = 0;
                    prevScrollY = 0;
                    power    = 1024;
                    roundNumber++;
                    bannerTimer = 24;
                    if(roundNumber > 2)
                        windLevel += 3;
                    // Landing in round 4 makes roundNumber 5, which ends a timed game; in either
                    // mode losing all lives also ends it.
                    if(timedMode && roundNumber > 4)
                    {
                        gameOver     = true;
                        endTimer = 0;
                    }
                    // The new wind lies within the spread set by windLevel, is clamped to ±100 and
                    // is passed to the view as its tilt.
                    wind = Game.random(windLevel << 1) - windLevel;
                    if(wind > 100)
                        wind = 100;
                    if(wind < -100)
                        wind = -100;
                    Game.view.setTilt(wind);
                }
                break;
        }
        // Effects advance here on every frame in every state until game over.
        Game.particles.update(Particles.CAPACITY);
        Game.view.updateDust();
        Game.view.updateExplosions();
    }

    /**
     * Draws the world layers first, then the ship overlay for the current state, then water, text
     * and overlays on top; the camera position stored here is what the next update's pad test
     * reads.
     */
    public final void paint(Graphics g) {
        GameView.viewMode = 0;
        GameView.screenWidth = Game.width;
        GameView.screenHeight = Game.height;
        cameraX = scrollX >> 16;
        cameraY = scrollY >> 16;
        g.setClip(0,0, Game.width,Game.height);
        Game.camera.lookAt(cameraX,cameraY);
        Game.view.drawSky(g);
        Game.view.drawBackDust(g);
        Game.view.drawTerrain(g);

        // The pad is drawn 32 pixels below the hitBox top as five tiles at 32-pixel steps: a left
        // end (frame 0), three middle tiles (frame 1) and a right end (frame 2).
        int targetX = hitBox[0][0];
        int targetY = hitBox[0][1];
        Game.camera.drawSprite(Game.padSprite, targetX, targetY + 32, 0, 0);
        for(spriteIndex = 1; spriteIndex < 4; spriteIndex++)
            Game.camera.drawSprite(Game.padSprite, targetX + (spriteIndex << 5), targetY + 32, 1, 0);

        Game.camera.drawSprite(Game.padSprite, targetX + (spriteIndex << 5), targetY + 32, 2, 0);
        Game.particles.paint(g, Particles.CAPACITY, 0);
        switch(state)
        {
        case 1: // Flying.
            animFrame++;
            if(animFrame > 2)
                animFrame = 0;
            // The camera keeps the ship at screen centre, so the flame and ship are drawn at fixed
            // screen positions, the flame 5 pixels left and 10 up.
            Game.camera.drawSprite(g, Game.flySprites[0], (Game.width >> 1) - 5, (Game.height >> 1) - 10, animFrame >> 1, 0);
            Game.camera.drawSprite(g, Game.shipSprite, Game.width >> 1, Game.height >> 1, animFrame >> 1, 0);
            // The speed scale.
            int centerX = Game.width >> 1;
            int centerY = Game.height >> 1;
            int frameY = centerY;
            int frameX  = centerX;
            g.setColor(40960);
            // Two 128-pixel axes form an L around the ship: a vertical one 64 pixels left of
            // centre and a horizontal one 64 pixels below.
            g.drawLine(frameX - 64, frameY + 64, frameX - 64, frameY - 64);
            g.drawLine(frameX - 64, frameY + 64, frameX + 64, frameY + 64);
            stepSize     = 4;
            offset = 0;
            int limit = 128;
            // Each pass draws four ticks 4 pixels apart, the first long and the rest short, so
            // long ticks fall every 16 pixels; the loop stops at offset 128, where the next lines
            // add the final long tick.
            while(offset < limit )
            {
                g.drawLine(frameX - 64 - arrowSize, (frameY - 64) + offset, frameX - 64, (frameY - 64) + offset);
                g.drawLine(frameX - 64 + offset, (frameY + 64) + arrowSize, frameX - 64 + offset, frameY + 64);
                offset += stepSize;
                g.drawLine(frameX - 64 - arrowWidth, (frameY - 64) + offset, frameX - 64, (frameY - 64) + offset);
                g.drawLine(frameX - 64 + offset, (frameY + 64) + arrowWidth, frameX - 64 + offset, frameY + 64);
                offset += stepSize;
                g.drawLine(frameX - 64 - arrowWidth, (frameY - 64) + offset, frameX - 64, (frameY - 64) + offset);
                g.drawLine(frameX - 64 + offset, (frameY + 64) + arrowWidth, frameX - 64 + offset, frameY + 64);
                offset += stepSize;
                g.drawLine(frameX - 64 - arrowWidth, (frameY - 64) + offset, frameX - 64, (frameY - 64) + offset);
                g.drawLine(frameX - 64 + offset, (frameY + 64) + arrowWidth, frameX - 64 + offset, frameY + 64);
                offset += stepSize;
            }
            g.drawLine(frameX - 64 - arrowSize, (frameY - 64) + offset, frameX - 64, (frameY - 64) + offset);
            g.drawLine(frameX - 64 + offset, (frameY + 64) + arrowSize, frameX - 64 + offset, frameY + 64);
            // The double-length ticks mark each axis centre, where a marker sits at zero speed.
            g.drawLine(frameX - 64 - (arrowSize << 1), frameY, frameX - 64, frameY);
            g.drawLine(frameX, (frameY + 64) + (arrowSize << 1), frameX, frameY + 64);

            arrowOffsetX = velocityX != 0 ? velocityX  >> 13 : 0;
            arrowOffsetY = velocityY != 0 ? velocityY  >> 13 : 0;

            // Each marker takes the first colour when the crash test in update would pass for that
            // axis and the second when it would fail.
            g.setColor(Math.abs(velocityX  >> 18) <= 1 ? 65280 : 16711680); 
            g.fillTriangle(
                    frameX + arrowOffsetX, frameY + 64,
                    frameX + arrowOffsetX + arrowWidth,frameY + 64 + arrowSize,
                    frameX + arrowOffsetX - arrowWidth, frameY + 64 + arrowSize);

            g.setColor(Math.abs(velocityY  >> 15) <= 1 ? 65280 : 16711680);
            g.fillTriangle(
                    frameX - 64, frameY + arrowOffsetY,
                    frameX - 64 - arrowSize, frameY + arrowOffsetY + arrowWidth,
                    frameX - 64 - arrowSize, frameY + arrowOffsetY - arrowWidth);

            // The fuel bar.
            g.setColor(16711680);
            // The bar colour changes at fuel levels 128, 256 and 512.
            if(power > 128)
                g.setColor(10485760);
            if(power > 256)
                g.setColor(10526720);
            if(power > 512)
                g.setColor(40960);
            // The bar grows up from the bottom: its height is (height - 16) * power / 1024 and its
            // top is pushed down by the spent share, e.g. on a 208-pixel screen with power 512 it
            // is 96 pixels tall starting at y 104.
            g.fillRect(4, 8 + ((Game.height - 16) * (1024 - power) >> 10), 4, (Game.height - 16) * power >> 10);
            g.drawRect(4, 8, 4, Game.height - 17);
            break;

        case 2: 
            // Ship and blast arc. Their vertical speeds start at -6 and -10 and grow by 1 each
            // frame, so both rise and then fall; sideways drift uses the random wreckVX and blastVX.
            wreckX += wreckVX;
            blastX += blastVX;
            wreckY += wreckVY;
            blastY += blastVY;
            wreckVY++;
            blastVY++;
            // The mask keeps blastFrame cycling through sixteen frames.
            blastFrame = (blastFrame + 1) & 0xf;
            Game.camera.drawSprite(g, Game.crashSprites[0], blastX, blastY, blastFrame, 0);
            Game.camera.drawSprite(g, Game.shipSprite, wreckX, wreckY, 0, 0);
            break;
        case 3: 
            animFrame++;
            if(animFrame > 2)
                animFrame = 0;
            Game.camera.drawSprite(g, Game.landSprites[0], Game.width >> 1, (Game.height >> 1) - 10, animFrame >> 1, 0);
            Game.camera.drawSprite(g, Game.shipSprite, Game.width >> 1, Game.height >> 1, 0, 0);
            break;
        }
        Game.view.drawExplosions();
        // The view's top edge sits half a screen above the ship, matching the ship being drawn at
        // screen centre.
        Game.view.cameraY = cameraY - (Game.height >> 1);
        // Water shows once the view's bottom is within 16 pixels of groundLine: the fill covers
        // the rows below groundLine, and the margin lets the wave strip, drawn 16 pixels above the
        // waterline, appear before any fill.
        if(Game.view.cameraY + GameView.screenHeight > GameView.groundLine - 16)
        {
            g.setColor(50, 137, 251);
            g.fillRect(0, GameView.screenHeight - (Game.view.cameraY + GameView.screenHeight - GameView.groundLine), GameView.screenWidth, Game.view.cameraY + GameView.screenHeight - GameView.groundLine);
            // Waves tile every 64 pixels, shifted by cameraX & 63 so they scroll with the camera;
            // (width >> 6) + 2 tiles cover the partial tiles at both edges, and anchor 20 is TOP |
            // LEFT.
            for(GameView.waveIndex = 0; GameView.waveIndex < (GameView.screenWidth >> 6) + 2; GameView.waveIndex++)
                g.drawImage(Game.view.waterImage, -(Game.view.cameraX & 0x3f) + 64 * GameView.waveIndex, GameView.screenHeight - (Game.view.cameraY + GameView.screenHeight - GameView.groundLine) - 16, 20);

        }
        Game.view.drawDust(g);
        Game.text.draw(Camera.buffer, 54, 2, 16, 20, Game.font);
        Game.camera.drawNumber(g, score, 24, 40, Game.font);
        Game.text.draw(Camera.buffer, 55, Game.width, 16, 24, Game.font);
        // The lives count is placed half the width of text 55 in from the right edge.
        Game.camera.drawNumber(g, livesLeft, Game.width - (Game.text.textWidth(55) >> 1), 40, Game.font);
        // Shows the round number after each landing, since update resets bannerTimer to 24 when a
        // round starts.
        if (bannerTimer > 0)
        {
            if((bannerTimer & 2) > 0)
            {
                Game.text.draw(Camera.buffer, 53, Game.width >> 1, 46, 17, Game.font);
                Game.camera.drawNumber(g, roundNumber, Game.width >> 1, 70, Game.font);
            }
            bannerTimer--;
        }
        // The black fill covers endTimer * (height >> 4) rows, so the screen is black after 16
        // update frames, and then the final score and the menu are drawn over it.
        if (gameOver)
        {
            if(endTimer < 16)
            {
                g.setColor(0);
                g.fillRect(0, 0, Game.width, endTimer * (Game.height >> 4));
            } else
            {
                g.setColor(0);
                g.fillRect(0, 0, Game.width, Game.height);
                Game.text.draw(Camera.buffer, 54, Game.width >> 1, Game.height >> 1, 17, Game.font);
                Game.camera.drawNumber(g, score, Game.width >> 1, (Game.height >> 1) + 24, Game.font);
                Game.menu.draw(g, -1, 0);
            }
        }
        if (!gameOver)
        {
            // A gap over 1 s between frames shows the pause icon for 128 frames: steady while
            // above 32, then blinking. isReady sets lastTickMillis while the map loads, so the
            // load does not trigger it.
            if (System.currentTimeMillis() - lastTickMillis > 1000L)
                warnTimer = 128;
            lastTickMillis = System.currentTimeMillis();
            // The icon is drawn as the weapons icon covered by a black square with two red bars.
            if (warnTimer >= 0)
            {
                warnTimer--;
                if(warnTimer > 32 || (warnTimer & 2) != 0)
                {
                    Game.weapons.drawIcon(g, Game.width - 36, Game.height - 36, 0, 1);
                    g.setColor(0);
                    g.fillRect(Game.width - 34, Game.height - 34, 24, 24);
                    g.setColor(255, 0, 0);
                    g.fillRect(Game.width - 30, Game.height - 30, 5, 16);
                    g.fillRect(Game.width - 19, Game.height - 30, 5, 16);
                }
            }
        }
    }

}
