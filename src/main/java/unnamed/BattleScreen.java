/*
 * Runs one missile-defence round on a fixed screen: arrows fall from the top toward five ground
 * sites, and the player steers a cursor and releases fire to launch missiles from one of three
 * launchers. The update method moves the cursor, launches missiles, advances arrows and missiles
 * in 16.16 fixed point, grows ripples where either kind lands, scores arrows caught in ripples,
 * spawns new arrows and tracks waves. The paint method draws the same state and also steps the
 * spark animations. All state lives in fixed-size slot arrays, where a sentinel value marks a free
 * slot, and the start method must run before the first update to clear them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends BaseCanvas {

    /**
     * Scratch values shared by the loops below. The loop counters index, slot, targetIndex,
     * siteIndex and sparkIndex are also fields, so a helper call can leave them changed.
     */
    private int dx, dy, angle, rotation;
    private static int index;
    private boolean gameOver = false;
    private int overTimer;
    private boolean endless;

    /**
     * One row per arrow: x and y in 16.16 fixed point, x and y velocity, target site x and y, and
     * target site index. A y velocity of 0 marks the slot free.
     */
    private static int[][] arrows = new int[256][7];
    /**
     * Same layout as arrows, except column 6 holds the targets row the missile flies to. Missiles
     * always move upward, so a y velocity of 0 again means free.
     */
    private static int[][] missiles = new int[256][7];

    /**
     * One row per ripple: centre x, centre y and age. Any negative age marks the slot free,
     * whether it was cleared in start (-1) or expired (-3).
     */
    private static int[][] ripples = new int[256][4];
    private int slot;
    /**
     * A ripple grows until age midRadius and then shrinks, reaching size 0 at age maxRadius, when
     * it expires.
     */
    private int maxRadius = 128, midRadius = 64;

    /**
     * Aim markers: x, y and launcher lane. A lane of -1 frees the slot, and a missile's arrival or
     * exit from the screen sets it back to -1.
     */
    private static int[][] targets = new int[256][4];
    private int targetIndex;

    /**
     * Only state 1 (player control) is handled, and nothing shown changes this value.
     */
    private static int state = 1;

    private static int cursorX, cursorY;
    private int lane = 0;
    private int blinkTimer = 24;
    private boolean firePressed = false;
    private int score = 0;
    private int ammo;

    /**
     * Launch points indexed by lane 0 to 2; they equal the first three sites.
     */
    private static int[][] launchers = {
        {16, Game.height - 32},
        {Game.width >> 1, Game.height - 24},
        {Game.width - 16, Game.height - 48}
    };

    /**
     * Ground points that arrows aim at. Indices 0 to 2 are drawn as turrets and indices 3 and 4 as
     * bases.
     */
    private static int[][] sites = {
        {16, Game.height - 32},
        {Game.width >> 1, Game.height - 24},
        {Game.width - 16, Game.height - 48},
        {(Game.width >> 1) - (Game.width >> 2), Game.height - 12},
        {(Game.width >> 1) + (Game.width >> 2), Game.height - 12}
    };

    private int spawned = 0;
    private int wave = 0;
    private int spawnX;
    private int spawnTarget;
    /**
     * -1 means idle. An arrow reaching its site sets it to 32, and after 32 more ticks the round
     * ends; each later arrival restarts the count.
     */
    private static int endDelay = -1;
    private static int activeArrows;
    private static int activeMissiles;
    /**
     * Set when a live ripple covers a site, one flag per entry in sites.
     */
    private static boolean[] hit = new boolean[sites.length];
    private int siteIndex;
    private static int distSq;
    private int spare = 0;
    /**
     * Explosion animations: x, y and frame. Frame -1 means free, and paint moves each frame from 0
     * to 5.
     */
    private int[][] sparks = new int[16][4];
    private int sparkIndex;
    /**
     * Countdown for the warning icon drawn in paint; -1 hides it.
     */
    private int warnBlink = -1;
    /**
     * Time of the last paint, used to detect gaps of more than one second between frames.
     */
    private long lastTime = 0;

    /**
     * Resets a round. Most arrays are static, so this clears state shared by every instance.
     */
    public final void start(boolean endless) {
        this.endless = endless;
        ammo = 99;
        lane = 0;
        gameOver = false;
        score = 0;
        spawned = 0;
        wave = 0;
        for (slot = 0; slot < sparks.length; ++slot) {
            sparks[slot][2] = -1;
        }
        endDelay = -1;
        // Only columns 0 to 3 are cleared. Clearing column 3 frees the slot, and the spawn and
        // launch code rewrite columns 4 to 6 before they are read.
        for (index = 0; index < arrows.length; index++) {
            arrows[index][0] = 0;
            arrows[index][1] = 0;
            arrows[index][2] = 0;
            arrows[index][3] = 0;
            missiles[index][0] = 0;
            missiles[index][1] = 0;
            missiles[index][2] = 0;
            missiles[index][3] = 0;
        }
        for (targetIndex = 0; targetIndex < targets.length; ++targetIndex) {
            targets[targetIndex][0] = -1;
            targets[targetIndex][1] = 0;
            targets[targetIndex][2] = -1;
        }
        for (slot = 0; slot < ripples.length; ++slot) {
            ripples[slot][0] = 0;
            ripples[slot][1] = 0;
            ripples[slot][2] = -1;
        }
        for (siteIndex = 0; siteIndex < sites.length; ++siteIndex) {
            hit[siteIndex] = false;
        }
        cursorX = Game.width >> 1;
        cursorY = Game.height >> 1;
        // Seeding the clock here keeps the first paint from showing the warning icon.
        lastTime = System.currentTimeMillis();
        warnBlink = -1;
        Game.particles.reset();
    }

    public final void update() {
        // Opening the menu does not end this tick; the rest of the update still runs.
        if ((Game.menuRequested() || Game.menuKey) && !gameOver) {
            Game.menu.open(false);
        }
        // After game over only the confirm key and the curtain timer are handled, so nothing else
        // on the field moves.
        if (gameOver) {
            if (Game.isConfirmed()) {
                Game.menu.quit(endless);
            }
            ++overTimer;
            return;
        }

        switch (state) {
            case 1:
                // Each held direction moves the cursor 4 px. It is clamped to 0 at the low edge
                // and to width or height, not width-1, at the high edge.
                if (Game.leftKey && (cursorX -= 4) < 0) {
                    cursorX = 0;
                }
                if (Game.rightKey && (cursorX += 4) >= Game.width) {
                    cursorX = Game.width;
                }
                if (Game.upKey && (cursorY -= 4) < 0) {
                    cursorY = 0;
                }
                if (Game.downKey && (cursorY += 4) >= Game.height) {
                    cursorY = Game.height;
                }
                // Each tick that fire is held moves the lane on by one, 0 to 1 to 2 and back to 0,
                // so the launcher used depends on how long the key was down. Starting from lane 0,
                // a one-tick press fires from lane 1.
                if (Game.fireKey) {
                    lane++;
                    if (lane > 2) {
                        lane = 0;
                    }
                    if (ammo > 0) {
                        firePressed = true;
                    }
                }
                // The launch happens on release. The ammo check was made while the key was down,
                // and ammo is spent only if a missile actually leaves.
                if (!Game.fireKey && firePressed) {
                    firePressed = false;
                    int cursorXNow = cursorX;
                    int cursorYNow = cursorY;
                    int shotX = cursorXNow;
                    int shotLane = lane;
                    // Only the first free target slot is tried. The loop breaks whether or not the
                    // launch succeeds, so each release makes one attempt.
                    for (targetIndex = 0; targetIndex < targets.length; ++targetIndex) {
                        if (targets[targetIndex][2] >= 0) {
                            continue;
                        }
                        targets[targetIndex][0] = shotX;
                        targets[targetIndex][1] = cursorYNow;
                        targets[targetIndex][2] = shotLane;
                        // A failed launch (aim not above the launcher, or no free missile slot)
                        // frees the marker again and keeps the ammo.
                        if (!this.launchMissile(targetIndex)) {
                            targets[targetIndex][0] = 0;
                            targets[targetIndex][1] = 0;
                            targets[targetIndex][2] = -1;
                        } else {
                            ammo--;
                        }
                        break;
                    }

                }
		    	break;
        }

		try {
			// Update arrows
			activeArrows = 0;
			activeMissiles = 0;
			// Arrows and missiles have the same length, so one loop walks both. The active counts
			// include items that stop during this tick.
			for (index = 0; index < arrows.length; ++index) {
				if (arrows[index][3] != 0) {
					++activeArrows;

					// Positions carry 16 fractional bits, so >>16 gives the pixel.
					arrows[index][0] += arrows[index][2];
					arrows[index][1] += arrows[index][3];

					dx = Math.abs(arrows[index][4] - (arrows[index][0] >> 16));
					dy = Math.abs(arrows[index][5] - (arrows[index][1] >> 16));

					// An arrow within 3 px of its site on both axes lands there. It leaves a
					// ripple and a spark and starts the end-of-round countdown.
					if (dx < 4 && dy < 4) {
						arrows[index][3] = 0;
						this.addRipple(arrows[index][4], arrows[index][5]);
						this.addSpark(arrows[index][4], arrows[index][5]);
						endDelay = 32;
					} else {
						if (Game.random(10) > 6) {
							GameView.spawnPuff(arrows[index][0] >> 16, arrows[index][1] >> 16);
						}
					}

					for (slot = 0; slot < ripples.length; ++slot) {
						if (ripples[slot][2] >= 0) {
							// Each axis gap is cut by 8, down to 0, before squaring, so an arrow up to
							// 8 px off on an axis counts as 0 on that axis. The test radius is half the age,
							// matching the drawn core, and an arrow inside several ripples scores
							// 73 for each.
							dx = Math.max(0, Math.abs(ripples[slot][0] - (arrows[index][0] >> 16)) - 8);
							dy = Math.max(0, Math.abs(ripples[slot][1] - (arrows[index][1] >> 16)) - 8);
							distSq = dx * dx + dy * dy;

							// In the shrinking phase the radius is (128 - age) / 2. At age 100
							// that gives 14, so an arrow up to 22 px off on one axis, with 8 px
							// cut, is caught.
							if (ripples[slot][2] < this.midRadius) {
								if (distSq < (ripples[slot][2] >> 1) * (ripples[slot][2] >> 1)) {
									arrows[index][3] = 0;
									score += 73;
									this.addSpark(arrows[index][0] >> 16, arrows[index][1] >> 16);
								}
							} else if (distSq < (this.maxRadius - ripples[slot][2] >> 1) * (this.maxRadius - ripples[slot][2] >> 1)) {
								arrows[index][3] = 0;
								score += 73;
								this.addSpark(arrows[index][0] >> 16, arrows[index][1] >> 16);
							}
						}
					}

					// An arrow that leaves the screen is freed with no score and no penalty.
					if (arrows[index][0] >> 16 < 0 || arrows[index][0] >> 16 > Game.width) {
						arrows[index][3] = 0;
					} else if (arrows[index][1] >> 16 < 0 || arrows[index][1] >> 16 > Game.height) {
						arrows[index][3] = 0;
					}
				}

				if (missiles[index][3] != 0) {
					++activeMissiles;

					missiles[index][0] += missiles[index][2];
					missiles[index][1] += missiles[index][3];

					dx = Math.abs(missiles[index][4] - (missiles[index][0] >> 16));
					dy = Math.abs(missiles[index][5] - (missiles[index][1] >> 16));

					// Missiles use a looser tolerance of 5 px per axis. Arrival frees the aim
					// marker and leaves a ripple that can catch arrows.
					if (dx < 6 && dy < 6) {
						targets[missiles[index][6]][2] = -1;
						missiles[index][3] = 0;
						this.addRipple(missiles[index][4], missiles[index][5]);
						this.addSpark(missiles[index][4], missiles[index][5]);
					} else {
						if (Game.random(10) > 6) {
							GameView.spawnPuff(missiles[index][0] >> 16, missiles[index][1] >> 16);
						}
					}

					// A missile that overshoots its aim also frees its marker here. This happens
					// when the marker is very close above the launcher and the x step per tick
					// becomes large.
					if (missiles[index][0] >> 16 < 0 || missiles[index][0] >> 16 > Game.width) {
						targets[missiles[index][6]][2] = -1;
						missiles[index][3] = 0;
					} else if (missiles[index][1] >> 16 < 0 || missiles[index][1] >> 16 > Game.height) {
						targets[missiles[index][6]][2] = -1;
						missiles[index][3] = 0;
					}
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
        }

        // Ripples age by one per tick, including a ripple added earlier in this tick, which starts
        // at 0 and ends the tick at 1. Past age 128 the slot is freed with -3.
        for (slot = 0; slot < ripples.length; ++slot) {
            if (ripples[slot][2] >= 0) {
                ++ripples[slot][2];
                if (ripples[slot][2] > this.maxRadius) {
                    ripples[slot][2] = -3;
                }
            }
        }

        // The site test uses the full age, or 128 - age, as its radius, which is twice the radius
        // of the drawn core. At age 40 a site within 40 px is flagged; at age 100, within 28 px.
        for (siteIndex = 0; siteIndex < sites.length; ++siteIndex) {
            for (slot = 0; slot < ripples.length; ++slot) {
                if (ripples[slot][2] < 0) {
                    continue;
                }
                dx = Math.abs(ripples[slot][0] - sites[siteIndex][0]);
                dy = Math.abs(ripples[slot][1] - sites[siteIndex][1]);
                distSq = dx * dx + dy * dy;

                if (ripples[slot][2] < this.midRadius) {
                    if (distSq < ripples[slot][2] * ripples[slot][2]) {
                        hit[siteIndex] = true;
                    }
                    continue;
                }
                if (distSq < (this.maxRadius - ripples[slot][2]) * (this.maxRadius - ripples[slot][2])) {
                    hit[siteIndex] = true;
                }
            }
        }

        Game.particles.update(Particles.CAPACITY);

		// Spawn arrows
		if (activeArrows < 6) {
			// At most one arrow is added per tick, and only while fewer than six were active.
			for (index = 0; index < arrows.length; ++index) {
				if (arrows[index][3] == 0) {
					spawnX = Game.random(Game.width);
					spawnTarget = Game.random(sites.length);
					dx = sites[spawnTarget][0] - spawnX;
					dy = sites[spawnTarget][1];
					// The arrow falls 1 px per tick, and its x step is the horizontal gap divided
					// by the site's y, so it reaches the site's x just as it reaches the site's y.
					// For example, from x 0 toward a site at (16, 288) the step is (16<<16)/288 =
					// 3640.
					arrows[index][3] = 65536;
					arrows[index][2] = (dx << 16) / dy;
					arrows[index][0] = spawnX << 16;
					arrows[index][1] = 0;
					arrows[index][4] = sites[spawnTarget][0];
					arrows[index][5] = sites[spawnTarget][1];
					arrows[index][6] = spawnTarget;
					++spawned;
					break;
				}
			}
		}

        // The first three waves each end after 21 spawns and give 20 ammo and a wave banner. Later
        // waves end after 51 spawns and give 10 ammo with no banner.
        if (wave < 3) {
            if (spawned > 20) {
                ++wave;
                blinkTimer = 24;
                ammo += 20;
                spawned = 0;
            }
        } else if (spawned > 50) {
            ++wave;
            ammo += 10;
            spawned = 0;
        }
        // Without endless set, play stops once wave reaches 4.
        if (!this.endless && wave > 3) {
            gameOver = true;
            overTimer = 0;
        }
        // Once the countdown reaches 0 it stays there, so game over is set again on every later
        // tick until update stops early.
        if (endDelay > 0) {
            --endDelay;
        }
        if (endDelay == 0) {
            overTimer = 0;
            gameOver = true;
        }
    }

    /**
     * Draws the field with the camera centred on the screen. It also advances sparks, the wave
     * banner timer and the warning timer, so those run at the paint rate.
     */
    public final void paint(Graphics graphics) {
        GameView.viewMode = 0;
        GameView.screenWidth = Game.width;
        GameView.screenHeight = Game.height;
        graphics.setClip(0, 0, Game.width, Game.height);
        Game.camera.lookAt(Game.width >> 1, Game.height >> 1);
        Game.view.drawGradient(graphics);
        // The masked angle runs from 0 to 4095, and dividing by 228 turns it into a turret frame
        // from 0 to 17 that follows the cursor.
        rotation = (1152 - Camera.angle(cursorX - sites[0][0], cursorY - sites[0][1]) & 0xFFF) / 228;
        Game.camera.drawSprite(graphics, Game.tankSprites[0], sites[0][0], sites[0][1], rotation, 0);
        rotation = (1152 - Camera.angle(cursorX - sites[1][0], cursorY - sites[1][1]) & 0xFFF) / 228;
        Game.camera.drawSprite(graphics, Game.tankSprites[0], sites[1][0], sites[1][1], rotation, 0);
        rotation = (1152 - Camera.angle(cursorX - sites[2][0], cursorY - sites[2][1]) & 0xFFF) / 228;
        Game.camera.drawSprite(graphics, Game.tankSprites[0], sites[2][0], sites[2][1], rotation, 0);
        Game.camera.drawSprite(graphics, Game.barrelSprites[0], sites[3][0] - 4, sites[3][1] - 11, 0, 0);
        Game.camera.drawSprite(graphics, Game.baseSprite, sites[3][0], sites[3][1], 1, 0);
        Game.camera.drawSprite(graphics, Game.barrelSprites[0], sites[4][0] + 2, sites[4][1] - 11, 0, 1);
        Game.camera.drawSprite(graphics, Game.baseSprite, sites[4][0], sites[4][1], 0, 0);
        Game.particles.paint(graphics, Particles.CAPACITY, 0);
        for (index = 0; index < arrows.length; ++index) {
            if (arrows[index][3] != 0) {
                // Here the angle comes from the velocity, and >>8 turns the masked value into a
                // frame from 0 to 15.
                angle = (1152 + Camera.angle(arrows[index][2], arrows[index][3]) & 0xFFF) >> 8;
                Game.camera.drawSprite(graphics, Game.missileSprite, arrows[index][0] >> 16, (arrows[index][1] >> 16) + 6, angle, 0);
            }
            if (missiles[index][3] == 0) {
                continue;
            }
            angle = (1152 + Camera.angle(missiles[index][2], missiles[index][3]) & 0xFFF) >> 8;
            Game.camera.drawSprite(graphics, Game.missileSprite, missiles[index][0] >> 16, (missiles[index][1] >> 16) + 6, angle, 0);
        }
        // Each pending aim marker is drawn as an 8 px red square centred on its point.
        for (targetIndex = 0; targetIndex < targets.length; ++targetIndex) {
            if (targets[targetIndex][2] < 0) {
                continue;
            }
            graphics.setColor(255, 0, 0);
            graphics.drawRect(targets[targetIndex][0] - 4, targets[targetIndex][1] - 4, 8, 8);
        }
        // Every ripple is filled red 3 px larger on all sides, then the second pass fills the
        // yellow core over it, leaving a red rim.
        for (slot = 0; slot < ripples.length; ++slot) {
            if (ripples[slot][2] < 0) {
                continue;
            }
            if (ripples[slot][2] < this.midRadius) {
                graphics.setColor(255, 0, 0);
                graphics.fillArc(ripples[slot][0] - (ripples[slot][2] >> 1) - 3, ripples[slot][1] - (ripples[slot][2] >> 1) - 3, ripples[slot][2] + 6, ripples[slot][2] + 6, 0, 360);
                continue;
            }
            graphics.setColor(255, 0, 0);
            // In the shrinking phase the diameter is 128 - age, centred by (64 - age/2). At age 80
            // the core is 48 px wide with its corner 24 px up and left of the centre, and the red
            // rim is 54 px wide.
            graphics.fillArc(ripples[slot][0] - (this.midRadius - (ripples[slot][2] >> 1)) - 3, ripples[slot][1] - (this.midRadius - (ripples[slot][2] >> 1)) - 3, this.maxRadius - ripples[slot][2] + 6, this.maxRadius - ripples[slot][2] + 6, 0, 360);
        }
        for (slot = 0; slot < ripples.length; ++slot) {
            if (ripples[slot][2] < 0) {
                continue;
            }
            if (ripples[slot][2] < this.midRadius) {
                graphics.setColor(255, 255, 0);
                graphics.fillArc(ripples[slot][0] - (ripples[slot][2] >> 1), ripples[slot][1] - (ripples[slot][2] >> 1), ripples[slot][2], ripples[slot][2], 0, 360);
                continue;
            }
            graphics.setColor(255, 255, 0);
            graphics.fillArc(ripples[slot][0] - (this.midRadius - (ripples[slot][2] >> 1)), ripples[slot][1] - (this.midRadius - (ripples[slot][2] >> 1)), this.maxRadius - ripples[slot][2], this.maxRadius - ripples[slot][2], 0, 360);
        }

        try {
            // Frame 1 also spawns debris once. Frames 0 to 2 are drawn as themselves and frames 3
            // to 5 as 2 to 0, so the explosion grows and then shrinks before the slot is freed.
            for (slot = 0; slot < sparks.length; ++slot) {
                if (sparks[slot][2] >= 0) {
                    if (sparks[slot][2] == 1) {
                        GameView.spawnDebris(sparks[slot][0], sparks[slot][1], 32);
                    }
                    if (sparks[slot][2] < 3) {
                        Game.camera.drawSprite(graphics, Game.explosionSprite, sparks[slot][0], sparks[slot][1] + 32, sparks[slot][2], 0);
                    } else {
                        Game.camera.drawSprite(graphics, Game.explosionSprite, sparks[slot][0], sparks[slot][1] + 32, 5 - sparks[slot][2], 0);
                    }
                    ++sparks[slot][2];
                    if (sparks[slot][2] > 5) {
                        sparks[slot][2] = -1;
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        Game.camera.drawSprite(graphics, Game.cursorSprite, cursorX, cursorY + 10, 0, 0);
        Game.text.draw(Camera.buffer, 54, 2, 16, 20, Game.digitFont);
        Game.camera.drawNumber(graphics, score, 24, 40, Game.digitFont);

        // The wave number shows on two paints and hides on the next two while the timer, set to
        // 24, runs down.
        if (blinkTimer > 0) {
            if ((blinkTimer & 2) > 0) {
                Game.text.draw(Camera.buffer, 53, Game.width >> 1, 46, 17, Game.digitFont);
                Game.camera.drawNumber(graphics, wave, Game.width >> 1, 70, Game.digitFont);
            }
            --blinkTimer;
        }

        Game.weapons.drawIcon(graphics, Game.width - 30, 0, 2, 1);
        Game.camera.drawNumber(graphics, ammo, Game.width - 16, 40, Game.digitFont);
        // For the first 16 ticks a black band grows by height/16 per tick. After that the final
        // score and menu are drawn on black.
        if (gameOver) {
            if (overTimer < 16) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Game.width, overTimer * (Game.height >> 4));
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Game.width, Game.height);
                Game.text.draw(Camera.buffer, 54, Game.width >> 1, Game.height >> 1, 17, Game.digitFont);
                Game.camera.drawNumber(graphics, score, Game.width >> 1, (Game.height >> 1) + 24, Game.digitFont);
                Game.menu.draw(graphics, -1, 0);
            }
        }

        Graphics hudGfx = graphics;
        if (!gameOver) {
            // A gap of more than a second between paints shows the icon for 128 paints: held
            // steadily while above 32, then blinking every two paints.
            if (System.currentTimeMillis() - this.lastTime > 1000) {
                warnBlink = 128;
            }
            this.lastTime = System.currentTimeMillis();
            if (warnBlink >= 0) {
                --warnBlink;
                if (warnBlink > 32 || (warnBlink & 2) != 0) {
                    Game.weapons.drawIcon(hudGfx, Game.width - 36, Game.height - 36, 0, 1);
                    hudGfx.setColor(0);
                    hudGfx.fillRect(Game.width - 34, Game.height - 34, 24, 24);
                    hudGfx.setColor(255, 0, 0);
                    hudGfx.fillRect(Game.width - 30, Game.height - 30, 5, 16);
                    hudGfx.fillRect(Game.width - 19, Game.height - 30, 5, 16);
                }
            }
        }
    }

	/**
	 * Fills the first free ripple slot at age 0. When all slots are busy the ripple is dropped.
	 * The loop overwrites the shared slot field.
	 */
	private void addRipple(int x, int y) {
		try {
			for (slot = 0; slot < ripples.length; ++slot) {
				if (ripples[slot][2] >= 0) {
					continue;
				}
				ripples[slot][0] = x;
				ripples[slot][1] = y;
				ripples[slot][2] = 0;
				return;
			} 
		} catch (Exception exception) {
			exception.printStackTrace();
        }
    }

	/**
	 * Reserves the first free missile slot and aims it from the marker's launcher at the marker.
	 * It returns false when the marker is not above the launcher or no slot is free. It overwrites
	 * the shared index field, which works because the arrow loop resets index afterward.
	 */
	private boolean launchMissile(int target) {
		try {
			for (index = 0; index < missiles.length; ++index) {
				if (missiles[index][3] != 0) {
					continue;
				}
				dx = targets[target][0] - launchers[targets[target][2]][0];
				dy = -(targets[target][1] - launchers[targets[target][2]][1]);
				if (dy <= 0) {
					return false;
				}
				missiles[index][3] = -131072;
				// The missile climbs 2 px per tick, so its x step is scaled by <<17 to arrive in
				// step with y. A target 100 px right of and 100 px above the launcher gives
				// (100<<17)/100 = 131072, or 2 px per tick.
				missiles[index][2] = (dx << 17) / dy;
				missiles[index][0] = launchers[targets[target][2]][0] << 16;
				missiles[index][1] = launchers[targets[target][2]][1] << 16;
				missiles[index][4] = targets[target][0];
				missiles[index][5] = targets[target][1];
				missiles[index][6] = target;
				return true;
			}
			return false;
		} catch (Exception exception) {
			exception.printStackTrace();
        }
		return false;
    }

	/**
	 * Starts an explosion at frame 0 in the first free slot. With all 16 slots busy the spark is
	 * skipped.
	 */
	private void addSpark(int x, int y) {
		try {
			for (sparkIndex = 0; sparkIndex < sparks.length; ++sparkIndex) {
				if (sparks[sparkIndex][2] < 0) {
					sparks[sparkIndex][0] = x;
					sparks[sparkIndex][1] = y;
					sparks[sparkIndex][2] = 0;
					return;
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
        }
    }
}
