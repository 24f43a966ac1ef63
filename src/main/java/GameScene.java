/*
 * Runs one level of a ball-throwing game on a MIDP canvas, in which a thrown ball must drop
 * through a target on a hoop sprite that slides in from the screen edges. paint is the per-frame
 * driver: it dispatches on sceneState between message screens, a picture screen and play, while
 * handleKey and releaseKey feed it input. During play drawFrame lets the player set an angle and
 * launch power, then hands the ball to stepPhysics, which integrates gravity and friction in 16.16
 * fixed point and bounces off walls, ground and the hoop's rim points. A second state machine in
 * updateSlide, driven by the field state, slides the hoop in from alternating sides, registers
 * scores, spends baskets and ends the level. The constructor calls resetLevel, which reads
 * bestTimes, so readBestTimes or initBestTimes must run before any GameScene is created.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
    public static final int screenWidth = GameUtil.getScreenWidth();
    public static final int screenHeight = GameUtil.getScreenHeight();
    public static final int pictureCount = Clock.pictureCount;
    public static final byte[] levelData = GameUtil.loadBytes("/k30.hex", false);
    /**
     * Right limit for the ball centre; the left limit in stepPhysics is x 15, matching the
     * 15-pixel offset the ball sprite is drawn at.
     */
    public static final int rightWall = screenWidth - 15;
    // Quarter sine wave, scaled to 126
    public static final byte[] sineTable = {
        0, 3, 6, 9, 12, 15, 18, 21,
        24, 27, 30, 33, 36, 39, 42, 45,
        48, 51, 54, 57, 59, 62, 65, 67,
        70, 73, 75, 78, 80, 82, 85, 87,
        89, 91, 94, 96, 98, 100, 102, 103,
        105, 107, 108, 110, 112, 113, 114, 116,
        117, 118, 119, 120, 121, 122, 123, 123,
        124, 125, 125, 126, 126, 126, 126, 126
    };
    public static final int spawnRange = screenHeight - 58;
    public static final int groundY = screenHeight - 24;
    public static final int shadowY = groundY - 14;
    /**
     * Rim points of the hoop, in pixels from the screen edge the hoop sits against and from
     * spriteY; updateAnchors turns them into anchorOffsets, and pointRadii gives each its
     * collision radius.
     */
    public static final long[][] anchorPoints = {
        {2, 2},
        {10, 2},
        {42, 2}
    };

    /**
     * frameImage holds the composed background and HUD; every play frame starts by copying it to
     * the screen, and drawBaskets draws into it through frameGraphics.
     */
    public static Graphics frameGraphics;
    public static Graphics hudGraphics;
    public static Image hudImage;
    public static Image frameImage;

    /**
     * Starts from GameUtil.currentLevel; advanceLevel increments both, and resetLevel reads the
     * record and picture for it.
     */
    public int level = GameUtil.currentLevel;
    /**
     * Scene phase handled by paint and handleKey: 0 intro, 1 start, 2 play, 3 paused, 4 result, 5
     * picture, 6 and 9 rebuild the level, 7 completion text, 8 time up.
     */
    public int sceneState;
    public int result = 0;
    public boolean dirty = true;
    /**
     * Clock delay saved on pause, restored by resumeScene or quitScene.
     */
    public int startTick;
    public int previousState;
    /**
     * Index into bestTimes, clamped to its last entry for levels beyond it.
     */
    public int levelIndex;
    public boolean blinkOn;
    public int basketsLeft;
    public int[] pointRadii = {8, 8, 4};
    public long[][] anchorOffsets = new long[anchorPoints.length][2];

    // Positions, velocities and timer are 16.16 fixed point
    public long posX;
    public long posY;
    public long velX;
    public long velY;
    /**
     * Seconds remaining; it only counts down during play and stops at zero.
     */
    public long timer;
    /**
     * Throw phase during play: 0 aiming, 1 launch requested by FIRE, 2 ball in flight.
     */
    public byte subState;
    public boolean upHeld;
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean downHeld;
    /**
     * Per-direction ramps, zeroed on release, so holding a key speeds up the change.
     */
    public long leftAccel;
    public long rightAccel;
    public long upAccel;
    public long downAccel;
    /**
     * Aim angle in 16.16 table steps, 256 per turn; 0 throws straight up.
     */
    public long angle;
    /**
     * Kept between -45.0 and -10.0 while aiming; negative because screen y grows downwards.
     */
    public long launchPower;
    /**
     * Wall-clock time of the previous frame, 0 when there was no previous play frame.
     */
    public long lastTime;
    /**
     * Number of dots in the aim trail, from the level record; 0 hides the trail.
     */
    public int trailLength;
    public long trailPhase;
    public int spriteX;
    public int spriteY;
    public int frameWidth;
    /**
     * 0 when the hoop is on the left edge, 1 on the right.
     */
    public int side;
    /**
     * Hoop phase run by updateSlide: 0 idle, 1 sliding in, 2 scored, 3 sliding out, 4 and 5 spend
     * a basket and respawn, 6 to 8 end the level, 9 ended with a new best.
     */
    public int state;
    /**
     * How far the hoop is pushed off-screen, in 16.16 pixels, from 0 (fully in) to slideMax (fully
     * out).
     */
    public int slideOffset;
    public int slideMax;
    /**
     * x of the scoring target's centre; its y is spriteY.
     */
    public int targetX;
    public int farthestFromTarget;
    /**
     * Best result per level as whole seconds left on the timer; higher is better and 0 means none.
     */
    public static int[] bestTimes;

    public Sprite ballSprite = null;
    public Sprite[] hoopSprites = new Sprite[2];
    public Sprite digitFont = null;
    public Sprite hudPanel = null;
    public Sprite groundSprite = null;
    public Sprite levelSprite;
    public String leftLabel;
    public String rightLabel;
    public String hintText;
    public String completeText;
    public String levelText;
    public String bestText;
    public String resultText;
    public String failText;
    public String newRecordText;

    public GameScene() {
        resetLevel(true);
    }

    public final int getResult() {
        return result;
    }

    public final void markDirty() {
        dirty = true;
    }

    public final void timeUp() {
        sceneState = 8;
    }

    /**
     * Every state but 5, 6 and 7 first draws the play frame via drawFrame, then the switch
     * overlays text or moves the state on. The 7 to 6 step spreads the level change over two
     * paints: the picture and completion text are drawn on one, and resetLevel runs on the next
     * without drawing over them.
     */
    public final void paint(Graphics graphics) {
        if (sceneState == 7) {
            levelSprite.draw(graphics, 0, 0, 0);
            GameUtil.drawText(graphics, completeText, 10000,
                (screenHeight - GameUtil.panel.height >> 1) - (Fonts.height >> 1));
            sceneState = 6;
            return;
        }

        if (sceneState != 6) {
            if (sceneState == 5) {
                levelSprite.draw(graphics, 0, 0, 0);
            } else {
                drawFrame(graphics);
            }
        }

        switch (sceneState) {
            case 0:
                Clock.setDelay(200);
                // With 75 stored seconds this gives minutes 1 and seconds 15, shown as "1:15",
                // with a 0 padded in for seconds under 10; a zero entry shows only the level line.
                int totalSeconds = bestTimes[levelIndex];
                int minutes = totalSeconds / 60;
                int seconds = totalSeconds - minutes * 60;
                drawMessage(
                    graphics,
                    new StringBuffer().append(levelText).append(" ").append(level).toString(),
                    bestTimes[levelIndex] == 0
                        ? null
                        : new StringBuffer()
                            .append(bestText)
                            .append(" ")
                            .append(minutes)
                            .append(":")
                            .append(seconds < 10 ? "0" : "")
                            .append(seconds)
                            .toString(),
                    false
                );
                // Flipping blinkOn on each paint makes the hint in drawMessage blink; message
                // screens set a Clock delay of 200 against 5 during play.
                blinkOn = !blinkOn;
                markDirty();
                break;

            case 1:
                // Restores the short delay and drops any pause request raised before play began,
                // then enters play on the same paint.
                Clock.setDelay(5);
                GameUtil.pauseRequested = false;
                sceneState = 2;
                break;

            case 2:
                // A pause requested through GameUtil is handled like pauseScene, but also clears
                // every held direction and its ramp so no key stays held when play resumes.
                if (GameUtil.pauseRequested) {
                    GameUtil.pauseRequested = false;
                    previousState = sceneState;
                    startTick = Clock.getDelay();
                    sceneState = 3;
                    leftHeld = false;
                    leftAccel = 0L;
                    rightHeld = false;
                    rightAccel = 0L;
                    upHeld = false;
                    upAccel = 0L;
                    downHeld = false;
                    downAccel = 0L;
                }
                break;

            case 3:
                Clock.setDelay(200);
                if (blinkOn) {
                    GameUtil.drawText(graphics, leftLabel, 1, screenHeight - Fonts.height - 1);
                    // The right label is placed by using drawText's return value with a null
                    // Graphics as its width, ending one pixel from the right edge.
                    GameUtil.drawText(
                        graphics,
                        rightLabel,
                        screenWidth - GameUtil.drawText(null, rightLabel, 0, 0) - 1,
                        screenHeight - Fonts.height - 1
                    );
                }
                blinkOn = !blinkOn;
                markDirty();
                break;

            case 4:
                Clock.setDelay(200);
                // state 9 is set by updateSlide when this run beat the stored best, which adds
                // newRecordText as a second line.
                drawMessage(graphics, resultText, state == 9 ? newRecordText : null, false);
                blinkOn = !blinkOn;
                markDirty();
                break;

            case 5:
                // showHint moves the blinking hint to the bottom edge, under the picture drawn
                // above.
                drawMessage(graphics, "", null, true);
                blinkOn = !blinkOn;
                break;

            case 6:
                // resetLevel sets sceneState back to 0, so the next paint shows the intro of the
                // new level.
                resetLevel(false);
                break;

            case 8:
                Clock.setDelay(200);
                drawMessage(graphics, failText, null, false);
                blinkOn = !blinkOn;
                markDirty();
                break;

            case 9:
                // After time ran out level was not advanced, so the same level is rebuilt.
                resetLevel(true);
                break;
        }
    }

    public final void drawFrame(Graphics graphics) {
        // Draws one play frame over a copy of the background and, only while sceneState is 2,
        // advances the hoop, aiming or ball physics by the elapsed time. The timer and HUD run on
        // every call, but deltaTime is 0 outside play, so the timer only moves during play.
        long currentTime = System.currentTimeMillis();
        long oldX = posX;
        long oldY = posY;
        if (sceneState != 2) {
            lastTime = 0L;
        }

        // Elapsed seconds as 16.16 fixed point, capped at about 0.1 s
        long deltaTime;
        if (lastTime == 0L) {
            deltaTime = 0L;
        } else {
            // Seconds in 16.16 fixed point, not milliseconds. For example, 50 ms
            // gives (50 << 16) / 1000 = 3276. The cap of 6553 (about 0.1 s) keeps a stalled frame
            // from moving the ball far in one go. lastTime is zeroed outside play, so the first
            // frame after a pause advances nothing.
            deltaTime = Math.min((currentTime - lastTime << 16) / 1000L, 6553L);
        }

        lastTime = currentTime;
        graphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (sceneState == 2) {
            updateSlide(deltaTime);
            switch (subState) {
                case 0:
                    if (leftHeld) {
                        // Holding left or right ramps a turn rate by 0.8 × deltaTime per frame up
                        // to 6.0 (393216), and that rate is added to angle once per frame without
                        // time scaling.
                        leftAccel = Math.min(leftAccel + (deltaTime * 52428L >> 16), 393216L);
                        angle += leftAccel;
                    }
                    if (rightHeld) {
                        rightAccel = Math.min(rightAccel + (deltaTime * 52428L >> 16), 393216L);
                        angle -= rightAccel;
                    }
                    if (upHeld) {
                        // Power ramps differently: upAccel grows by 0.8 each frame and is
                        // multiplied by deltaTime. Up makes launchPower more negative, a stronger
                        // upward throw.
                        upAccel += 52428L;
                        launchPower -= deltaTime * upAccel >> 16;
                    }
                    if (downHeld) {
                        downAccel += 52428L;
                        launchPower += deltaTime * downAccel >> 16;
                    }

                    // 3276800 is 50.0 steps of the 256-step turn, about 70 degrees either side of
                    // straight up; power stays 10 to 45 in magnitude.
                    angle = Math.max(angle, -3276800L);
                    angle = Math.min(angle, 3276800L);
                    launchPower = Math.max(launchPower, -2949120L);
                    launchPower = Math.min(launchPower, -655360L);
                    break;

                case 1:
                    // Velocity is power × table value × 5242 / 65536 in 16.16 pixels per second;
                    // with power -17.5 and angle 0, sine gives 0 and cosine 126, so velX is 0 and
                    // velY about -176. Resetting farthestFromTarget makes the scoring check wait
                    // for a fresh 30-pixel swing; physics starts on the next frame.
                    subState = 2;
                    farthestFromTarget = 0;
                    velX = launchPower * sine((int) angle) * 5242L >> 16;
                    velY = launchPower * cosine((int) angle) * 5242L >> 16;
                    break;

                case 2:
                    // stepPhysics returns true once the ball rests on the ground, which returns to
                    // aiming from where the ball lies.
                    if (stepPhysics(graphics, deltaTime)) {
                        subState = 0;
                    }
                    break;
            }
        }

        // Once zero with baskets left, timeUp fires only while the hoop is idle in state 0; the
        // check repeats on each later frame with elapsed time.
        timer -= deltaTime;
        if (timer < 0L) {
            timer = 0L;
            if (basketsLeft > 0 && state == 0) {
                timeUp();
            }
        }

        int minutes = 0;
        int digitX = 1 + hudPanel.width + 3;
        // Splits whole seconds into minutes by repeated subtraction: 125 seconds gives minutes 2
        // and seconds 5, drawn as digit frame 2, frame 10, then 0 and 5. Each glyph advances by
        // its width minus 2, so neighbours overlap by two pixels.
        int seconds = (int) (timer >> 16);
        while (seconds > 59) {
            seconds -= 60;
            minutes++;
        }

        digitFont.draw(graphics, minutes, digitX, 1);
        int timerX = digitX + (digitFont.frames[minutes].getWidth() - 2);
        digitFont.draw(graphics, 10, timerX, 1);
        timerX += digitFont.frames[10].getWidth() - 2;
        int tens = seconds / 10;
        digitFont.draw(graphics, tens, timerX, 1);
        timerX += digitFont.frames[tens].getWidth() - 2;
        digitFont.draw(graphics, seconds - tens * 10, timerX, 1);

        int ballX = (int) posX >> 16;
        int ballY = (int) posY >> 16;
        // The aim marker and trail need play, aiming, baskets left, no finished slide-out (state
        // 4) and not the last basket's slide-out (state 3 with one basket left).
        boolean aiming = sceneState == 2 && subState == 0 && basketsLeft > 0 && state != 4 && (basketsLeft > 1 || state != 3);
        // Layering is shadow, hoop frame 1, ball, trail, hoop frame 0, aim marker, so the ball
        // appears between the two hoop frames. Ball frame 0 is clipped to above the bottom
        // 32-pixel band, and frame 1 is drawn once the ball's lower edge reaches that band.
        ballSprite.draw(graphics, 3, ballX - 15, shadowY);
        hoopSprites[side].draw(graphics, 1, spriteX, spriteY);
        if (ballY + 15 >= screenHeight - 32) {
            ballSprite.draw(graphics, 1, ballX - 15, ballY - 15);
        }

        setClipRect(graphics, 0, 0, screenWidth, screenHeight - 32);
        ballSprite.draw(graphics, 0, ballX - 15, ballY - 15);
        setClipRect(graphics, 0, 0, screenWidth, screenHeight);
        if (aiming && trailLength > 0) {
            drawTrail(graphics, trailLength, deltaTime);
        }

        hoopSprites[side].draw(graphics, 0, spriteX, spriteY);
        if (aiming) {
            // The marker lies along the throw direction at power × table value / 2^22 pixels; with
            // power -17.5 and angle 0 that is 35 pixels above the ball centre.
            ballSprite.draw(
                graphics,
                2,
                (int) (ballX + (launchPower * sine((int) angle) >> 22) - 2),
                (int) (ballY + (launchPower * cosine((int) angle) >> 22) - 2)
            );
        }

        // Falling ball: check whether its last move crossed the target segment
        if (velY > 0L && farthestFromTarget >= 30) {
            // hitDistance starts as the squared pixel distance from the ball to (targetX,
            // spriteY). The test below intersects the ball's move from (oldX, oldY) with the
            // 20-pixel horizontal segment centred on targetX: t is the fraction along that segment
            // and u the fraction along the move, both 0 to 65536 for a real crossing.
            int hitDistance = (ballX - targetX) * (ballX - targetX) + (ballY - spriteY) * (ballY - spriteY);
            long deltaX = posX - oldX;
            long deltaY = posY - oldY;
            long targetStartX = targetX - 10 << 16;
            long targetStartY = spriteY << 16;
            long targetDeltaX = 20 << 16;
            long targetDeltaY = 0L;
            long numeratorA = -(oldX - targetStartX) * deltaY + (oldY - targetStartY) * deltaX >> 16;
            long denominatorA = -targetDeltaX * deltaY + targetDeltaY * deltaX >> 16;
            // A zero denominator means no vertical movement this frame; 1 keeps the division
            // defined.
            if (denominatorA == 0L) {
                denominatorA = 1L;
            }

            long t = (numeratorA << 16) / denominatorA;
            if (t >= 0L && t <= 65536L) {
                long numeratorB = (targetStartX - oldX) * targetDeltaY - (targetStartY - oldY) * targetDeltaX >> 16;
                long denominatorB = deltaX * targetDeltaY - deltaY * targetDeltaX >> 16;
                if (denominatorB == 0L) {
                    denominatorB = 1L;
                }

                long u = (numeratorB << 16) / denominatorB;
                if (u >= 0L && u <= 65536L) {
                    hitDistance = 0;
                }
            }

            // A crossing, or a ball within about 2.4 pixels of the target point, scores by setting
            // state 2; the next ground bounce in stepPhysics starts the slide-out.
            if (hitDistance < 6) {
                state = 2;
            }
        }
    }

    /**
     * Draws into the background buffer, so the count stays on screen until the next call.
     * Restoring hudImage first erases old icons; with 3 baskets left, frame 11 is drawn three
     * times leftwards from the right edge.
     */
    public final void drawBaskets() {
        int x = screenWidth - 1;
        frameGraphics.drawImage(hudImage, screenWidth - 48 - 1, 1, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < basketsLeft; i++) {
            x -= digitFont.frames[11].getWidth();
            digitFont.draw(frameGraphics, 11, x, 1);
        }
    }

    /**
     * Centres one or two lines around the screen middle. Without a bottom line lineSpace is half a
     * line, so Fonts.height 10 and spacing 2 give 6 instead of 12. The hint shows only while
     * blinkOn, a line below, or at the bottom edge with showHint.
     */
    public final void drawMessage(Graphics graphics, String topText, String bottomText, boolean showHint) {
        int lineSpace = (Fonts.height + Fonts.spacing) / (bottomText == null ? 2 : 1);
        int y = screenHeight - Fonts.height >> 1;
        GameUtil.drawText(graphics, topText, 10000, y - lineSpace);
        if (bottomText != null) {
            GameUtil.drawText(graphics, bottomText, 10000, y);
        }

        if (blinkOn) {
            int hintY = y + lineSpace;
            if (showHint) {
                hintY = screenHeight - Fonts.height - 1;
            }

            GameUtil.drawText(graphics, hintText, 10000, hintY);
        }
    }

    /**
     * Advances the ball in substeps of at most 1966 (about 0.03 s), so a capped 6553 frame takes
     * 1966, 1966, 1966 and 655. Each substep moves by velocity, damps it by 5 % per second of
     * step, adds 300 pixels per second squared of gravity, then resolves rim points, walls and
     * ground. Returns true as soon as the ball rests, dropping the frame's remaining time.
     */
    public final boolean stepPhysics(Graphics graphics, long deltaTime) {
        while (deltaTime > 0L) {
            long step = deltaTime > 1966L ? 1966L : deltaTime;
            deltaTime -= step;
            posX += velX * step >> 16;
            posY += velY * step >> 16;
            long friction = 65536L - (3276L * step >> 16);
            velX = velX * friction >> 16;
            velY = velY * friction >> 16;
            velY += 300L * step;

            // Rim contacts only change velocity, not position.
            for (int i = 0; i < anchorOffsets.length; i++) {
                constrainAnchor(i, pointRadii[i], graphics);
            }

            int x = (int) (posX >> 16);
            int y = (int) (posY >> 16);
            // The widest horizontal gap between ball and target since launch gates the scoring
            // check in drawFrame.
            farthestFromTarget = Math.max(farthestFromTarget, Math.abs(targetX - x));
            // Walls act only on a ball moving outward, so a ball still past the limit after a
            // bounce is not flipped back on the next substep.
            if ((x <= 15 && velX < 0L) || (x >= rightWall && velX > 0L)) {
                applyBounce(true);
                velX = -velX;
            }

            if (y >= groundY && velY > 0L) {
                applyBounce(false);
                // The overshoot below groundY is mirrored above it: y 203 with groundY 200 becomes
                // 197, with the fraction dropped.
                int bouncedY = groundY - (y - groundY);
                velY = -velY;
                posY = bouncedY << 16;
                // After a score the first ground bounce starts the hoop's slide-out from offset 0.
                if (state == 2) {
                    state = 3;
                    slideOffset = 0;
                }
            }

            // Rest means both speeds under 10 pixels per second and the ball within two pixels of
            // the ground line; zeroing velocity makes the next throw start from rest.
            if (Math.abs(velX) < 655360L && Math.abs(velY) < 655360L && posY >> 16 > groundY - 2) {
                velY = 0L;
                velX = 0L;
                return true;
            }
        }

        return false;
    }

    /**
     * Advances the hoop state machine, then recomputes spriteX and targetX from side and
     * slideOffset. States 4 to 8 each last one call; reaching 8 records the result and advances
     * the level.
     */
    public final void updateSlide(long deltaTime) {
        switch (state) {
            case 1:
                slideOffset = (int) (slideOffset - deltaTime * getSpeed());
                if (slideOffset < 0) {
                    slideOffset = 0;
                    state = 0;
                }
                updateAnchors();
                break;

            case 3:
                slideOffset = (int) (slideOffset + deltaTime * getSpeed());
                if (slideOffset > slideMax) {
                    slideOffset = slideMax;
                    state = 4;
                }
                updateAnchors();
                break;

            // Each finished slide-out costs one basket. At zero, states 6 and 7 each last one
            // frame before 8 ends the level.
            case 4:
                state = 5;
                if (basketsLeft > 0) {
                    basketsLeft--;
                    drawBaskets();
                }

                if (basketsLeft == 0) {
                    state = 6;
                }
                break;

            case 5:
                state = 1;
                // The hoop respawns on the opposite side, fully off-screen, at a random height,
                // then slides in under state 1.
                if (side == 0) {
                    side = 1;
                    slideOffset = slideMax;
                } else {
                    side = 0;
                    slideOffset = slideMax;
                }

                spriteY = 20 + GameUtil.random(spawnRange - 20);
                break;

            case 6:
                state = 7;
                break;

            case 7:
                state = 8;
                break;

            case 8:
                state = 0;
                // Seconds left are the score: 75 left beats a stored 60 and is saved, and state 9
                // makes the result screen add newRecordText; advanceLevel then switches the scene
                // to 4.
                int secondsLeft = (int) (timer >> 16);
                if (secondsLeft > bestTimes[levelIndex]) {
                    bestTimes[levelIndex] = secondsLeft;
                    state = 9;
                }
                advanceLevel();
                break;
        }

        // Side 0 hugs the left edge and moves left as slideOffset grows; side 1 hugs the right
        // edge and moves right. targetX is 28 pixels in from the hoop's outer edge on either side.
        if (side == 0) {
            spriteX = -slideOffset >> 16;
            targetX = spriteX + 28;
        } else {
            spriteX = screenWidth - frameWidth + (slideOffset >> 16);
            targetX = spriteX + frameWidth - 28;
        }
    }

    /**
     * Pixels per second, rising with the offset: slideOffset >> 15 is twice the offset in pixels,
     * so 32 pixels out gives 4 + 64 = 68, and a 50 ms frame (deltaTime 3276) then moves about 3.4
     * pixels.
     */
    public final int getSpeed() {
        return 4 + (slideOffset >> 15);
    }

    /**
     * Previews the throw with stepPhysics' per-substep arithmetic at the full 1966 step (friction
     * 65438, gravity 589800 = 300 × 1966) from the ball, without walls, rim or ground. A dot is
     * drawn every 6 steps, the first after 10 to 15, up to segmentCount dots, stopping at the
     * first dot below groundY.
     */
    public final void drawTrail(Graphics graphics, int segmentCount, long deltaTime) {
        long x = posX;
        long y = posY;
        long velocityX = launchPower * sine((int) angle) * 5242L >> 16;
        long velocityY = launchPower * cosine((int) angle) * 5242L >> 16;
        int stepCount = 10;
        // trailPhase gains twice the elapsed time and wraps after about half a second, shifting
        // the first dot by 0 to 5 steps so the dots travel along the path.
        trailPhase += deltaTime << 1;
        if (trailPhase >= 65536L) {
            trailPhase = 0L;
        }

        stepCount += (int) (trailPhase * 6L >> 16);
        while (segmentCount > 0) {
            x += velocityX * 1966L >> 16;
            y += velocityY * 1966L >> 16;
            velocityX = velocityX * 65438L >> 16;
            velocityY = (velocityY * 65438L >> 16) + 589800L;
            stepCount--;
            if (stepCount == 0) {
                stepCount = 6;
                segmentCount--;
                int intY = (int) (y >> 16);
                if (intY > groundY) {
                    return;
                }

                graphics.setColor(0xC00000);
                graphics.fillRect((int) (x >> 16), intY, 2, 2);
            }
        }
    }

    /**
     * Treats a rim point as a round obstacle. The squared-distance threshold is 32 × (radius + 2)
     * pixels squared: 320 for radius 8 (about 17.9 pixels) and 192 for radius 4 (about 13.9).
     */
    public final void constrainAnchor(int anchorIndex, int radius, Graphics graphics) {
        long deltaX = posX - anchorOffsets[anchorIndex][0];
        long deltaY = posY - anchorOffsets[anchorIndex][1];
        if (fixedMul(deltaX, deltaX) + fixedMul(deltaY, deltaY) <= 32L * (radius + 2) << 16) {
            long distance = fixedSqrt(fixedMul(deltaX, deltaX) + fixedMul(deltaY, deltaY));
            long normalX = divideFixed(deltaX, distance);
            long normalY = divideFixed(deltaY, distance);
            long normalSpeed = fixedMul(velX, normalX) + fixedMul(velY, normalY);
            long projectX = fixedMul(normalX, normalSpeed);
            long projectY = fixedMul(normalY, normalSpeed);
            // Reflect the velocity off the anchor and damp it
            if (fixedMul(-projectX, normalX) >= 0L) {
                // Subtracting the projection twice mirrors the velocity about the tangent, then
                // 52428 scales it by 0.8; the test passes only when the ball heads towards the
                // point or normalX is zero.
                velX = velX - projectX;
                velY = velY - projectY;
                velX = velX - projectX;
                velY = velY - projectY;
                velX = fixedMul(velX, 52428L);
                velY = fixedMul(velY, 52428L);
            }
        }
    }

    /**
     * Scales velocity by 0.5 + 0.5 × min(normalY², 1) for a wall and 0.5 + 0.5 × min(normalX², 1)
     * for the ground, with normalX and normalY the velocity divided by speed; a ball moving
     * straight into a wall has normalY 0 and keeps half. The caller flips the sign afterwards.
     */
    public final void applyBounce(boolean verticalNormal) {
        long speed = fixedSqrt(velX * velX + velY * velY);
        if (speed == 0L) {
            // Replacing 0 with 1 keeps the divisions below defined.
            speed = 1L;
        }

        long normalX = divideFixed(velX, speed);
        long normalY = divideFixed(velY, speed);
        long elasticity = 32768L + (Math.min(
            Math.abs(normalX * (verticalNormal ? 0L : normalX) + normalY * (verticalNormal ? normalY : 0L) >> 16),
            65536L
        ) * 32768L >> 16);
        velX = velX * elasticity >> 16;
        velY = velY * elasticity >> 16;
    }

    /**
     * Places the rim points in 16.16 screen coordinates: x from the left edge on side 0, mirrored
     * from the right edge on side 1, shifted by slideOffset like the sprite; y is spriteY plus the
     * offset. Only sliding states call it, so the points stay where the last slide left them.
     */
    public final void updateAnchors() {
        for (int i = 0; i < anchorPoints.length; i++) {
            if (side == 0) {
                anchorOffsets[i][0] = (anchorPoints[i][0] << 16) - slideOffset;
            } else {
                anchorOffsets[i][0] = (screenWidth - anchorPoints[i][0] << 16) + slideOffset;
            }

            anchorOffsets[i][1] = anchorPoints[i][1] + spriteY << 16;
        }
    }

    // The angle's high bits (bits 16..23) select one of 256 steps per full turn
    public final int sine(int angle) {
        // Only the first quarter is stored; index 100 reads entry 27 (78), and index 200 reads
        // entry 55 negated (-123).
        int index = angle >> 16 & 255;
        if (index < 64) {
            return sineTable[index];
        }

        if (index < 128) {
            return sineTable[127 - index];
        }

        if (index < 192) {
            return -sineTable[index - 128];
        }

        return -sineTable[63 - (index - 192)];
    }

    public final int cosine(int angle) {
        // 4194304 is 64 << 16, a quarter turn, so cosine(0) reads entry 63 (126).
        return sine(angle + 4194304);
    }

    /**
     * Resets input, rests the ball at mid-width on the ground line, reads the level record, loads
     * shared sprites on first use, composes frameImage and places the first hoop.
     */
    public final void resetLevel(boolean advanceSeed) {
        sceneState = 0;
        subState = 0;
        blinkOn = true;
        dirty = true;
        leftHeld = false;
        rightHeld = false;
        upHeld = false;
        downHeld = false;
        rightAccel = leftAccel = downAccel = upAccel = 0L;
        posY = groundY << 16;
        posX = screenWidth << 15;
        velX = velY = 0L;

        // Level records are 3 bytes after a 4-byte header: baskets, seconds and trail length. Levels
        // past the last record reuse it. Level 1 reads from offset 4.
        int dataOffset = 4 + Math.min(levelData.length - 4 - 3, (level - 1) * 3);
        basketsLeft = levelData[dataOffset];
        // Adding 65536 - 1 keeps the shown whole seconds at the record's value for the first
        // second: 60 gives just under 61.0, shown as 1:00.
        timer = 65536 + (levelData[dataOffset + 1] << 16) - 1;
        trailLength = levelData[dataOffset + 2];
        // Levels with a trail start tilted by -6 steps (table index 250); the others start
        // straight up.
        angle = trailLength == 0 ? 0L : -393216L;
        launchPower = -1146880L;
        levelIndex = Math.min(bestTimes.length - 1, level - 1);

        // hudPanel being null marks the first call, so these sprites load once per instance.
        if (hudPanel == null) {
            ballSprite = Sprite.load("/k20.hex", 0);
            hoopSprites[0] = Sprite.load("/k21.hex", 0);
            hoopSprites[1] = Sprite.load("/k21.hex", 32);
            Sprite.loadMode = 160;
            Sprite.loadOffset = 0;
            groundSprite = Sprite.load("/z01.hex", 4096);
            digitFont = Sprite.load("/k22.hex", 0);
            hudPanel = Sprite.load("/k23.hex", 0);
        }

        // State 5 with side 1 makes updateSlide(0) flip to side 0, so each level's first hoop
        // slides in from the left.
        state = 5;
        side = 1;
        frameWidth = hoopSprites[0].width;
        slideMax = frameWidth << 16;
        levelSprite = null;
        System.gc();

        if (frameImage == null) {
            frameImage = Image.createImage(screenWidth, screenHeight);
            frameGraphics = frameImage.getGraphics();
            hudImage = Image.createImage(48, digitFont.height);
            hudGraphics = hudImage.getGraphics();
        }

        // Pictures cycle with the level: with pictureCount 5, level 6 uses picture 1. Each of the
        // three passes is released before the next loads.
        int imageIndex = 1 + (level - 1) % pictureCount;
        Sprite.loadMode = levelData[0];
        Sprite.loadOffset = 0;
        levelSprite = new Sprite(4160, imageIndex);
        levelSprite.draw(frameGraphics, 0, 0, 0);
        levelSprite = null;
        System.gc();

        // Second pass repaints only the top 12 pixels, with header byte 1 as load mode.
        Sprite.loadMode = levelData[1];
        levelSprite = new Sprite(4160, imageIndex);
        setClipRect(frameGraphics, 0, 0, screenWidth, 12);
        levelSprite.draw(frameGraphics, 0, 0, 0);
        setClipRect(frameGraphics, 0, 0, screenWidth, screenHeight);
        levelSprite = null;
        System.gc();

        // Third pass fills only the bottom 32-pixel band, with header bytes 2 and 3 as load mode
        // and offset.
        Sprite.loadMode = levelData[2];
        Sprite.loadOffset = levelData[3];
        levelSprite = new Sprite(5184, imageIndex);
        int minimapTop = screenHeight - 32;
        setClipRect(frameGraphics, 0, minimapTop, screenWidth, 32);
        levelSprite.draw(frameGraphics, 0, 0, minimapTop - 32 - (levelSprite.height - screenHeight));
        setClipRect(frameGraphics, 0, 0, screenWidth, screenHeight);
        levelSprite = null;
        System.gc();

        hudPanel.draw(frameGraphics, 0, 1, 1);
        // Copies the 48-pixel area under the basket counter from the finished background into
        // hudImage. This must come before drawBaskets, which restores that area before drawing the
        // remaining icons.
        hudGraphics.drawImage(frameImage, 49 - screenWidth, -1, Graphics.TOP | Graphics.LEFT);
        drawBaskets();
        groundSprite.draw(frameGraphics, 0, 0, screenHeight - groundSprite.height);
        groundSprite.draw(frameGraphics, 1, screenWidth - groundSprite.width, screenHeight - groundSprite.height);
        // A zero-time step sets side, spriteY, spriteX and targetX before the first frame.
        updateSlide(0L);

        // Texts are fetched once per instance and reused by later resets.
        if (hintText == null) {
            completeText = GameUtil.getText(10);
            leftLabel = GameUtil.getText(0);
            rightLabel = GameUtil.getText(15);
            hintText = GameUtil.getText(7);
        }

        if (bestText == null) {
            levelText = GameUtil.getText(6);
            resultText = GameUtil.getText(8);
            failText = GameUtil.getText(9);
            newRecordText = GameUtil.getText(12);
            bestText = GameUtil.getText(11);
        }

        Clock.setDelay(5);
    }

    /**
     * Reads what writeBestTimes writes: a count, then that many ints; levelIndex clamps to this
     * count.
     */
    public static final void readBestTimes(DataInputStream input) throws IOException {
        bestTimes = new int[input.readInt()];
        for (int i = 0; i < bestTimes.length; i++) {
            bestTimes[i] = input.readInt();
        }
    }

    public static final void writeBestTimes(DataOutputStream output) throws IOException {
        output.writeInt(bestTimes.length);
        for (int i = 0; i < bestTimes.length; i++) {
            output.writeInt(bestTimes[i]);
        }
    }

    /**
     * One zero entry per 3-byte record after the 4-byte header; a 34-byte file gives 10 levels.
     */
    public static final void initBestTimes() {
        bestTimes = new int[(levelData.length - 4) / 3];
        for (int i = 0; i < bestTimes.length; i++) {
            bestTimes[i] = 0;
        }
    }

    /**
     * Key -6 pauses, or resumes when paused; -7 pauses, or quits with result 3 when paused; both
     * are ignored on screens 4 and 5. Directions only set held flags read while aiming, and FIRE
     * steps the scene: intro to play, aiming to launch, result to picture, picture to completion,
     * time-up to restart.
     */
    public final void handleKey(int keyCode, int gameAction) {
        if (isLeftKey(keyCode)) {
            if (sceneState != 4 && sceneState != 5) {
                if (sceneState == 3) {
                    resumeScene();
                } else {
                    pauseScene(true);
                }
            }

            return;
        }

        if (isRightKey(keyCode)) {
            if (sceneState != 4 && sceneState != 5) {
                if (sceneState == 3) {
                    quitScene();
                } else {
                    pauseScene(false);
                }
            }

            return;
        }

        switch (keyCode) {
            case Canvas.KEY_STAR:
                // Jumps to the result screen and the next level.
                if (Fonts.cheatsEnabled) {
                    advanceLevel();
                }
                break;
            default:
                switch (gameAction) {
                    case Canvas.UP:
                        upHeld = true;
                        break;
                    case Canvas.LEFT:
                        leftHeld = true;
                        break;
                    case Canvas.RIGHT:
                        rightHeld = true;
                        break;
                    case Canvas.DOWN:
                        downHeld = true;
                        break;
                    case Canvas.FIRE:
                        switch (sceneState) {
                            case 0:
                                sceneState = 1;
                                break;
                            case 2:
                                if (subState == 0) {
                                    subState = 1;
                                }
                                break;
                            case 4:
                                levelSprite = null;
                                System.gc();
                                // advanceLevel already incremented level, so level - 2 picks the
                                // finished level's picture: finishing level 5 with pictureCount 5
                                // loads picture 5.
                                levelSprite = Sprite.loadPicture(1 + (level - 2) % pictureCount, 64);
                                sceneState = 5;
                                break;
                            case 5:
                                sceneState = 7;
                                break;
                            case 8:
                                sceneState = 9;
                                break;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Clearing the ramp makes the next press start slow again; keys -6 and -7 have no release
     * action.
     */
    public final void releaseKey(int keyCode, int gameAction) {
        if (isLeftKey(keyCode) || isRightKey(keyCode)) {
            return;
        }

        switch (gameAction) {
            case Canvas.UP:
                upHeld = false;
                upAccel = 0L;
                break;
            case Canvas.LEFT:
                leftHeld = false;
                leftAccel = 0L;
                break;
            case Canvas.RIGHT:
                rightHeld = false;
                rightAccel = 0L;
                break;
            case Canvas.DOWN:
                downHeld = false;
                downAccel = 0L;
                break;
        }
    }

    public final boolean isLeftKey(int keyCode) {
        return keyCode == -6;
    }

    public final boolean isRightKey(int keyCode) {
        return keyCode == -7;
    }

    /**
     * Saves the phase and Clock delay for resumeScene or quitScene to restore.
     */
    public final void pauseScene(boolean useLeft) {
        previousState = sceneState;
        startTick = Clock.getDelay();
        sceneState = 3;
    }

    public final void resumeScene() {
        Clock.setDelay(startTick);
        sceneState = previousState;
        markDirty();
    }

    public final void quitScene() {
        Clock.setDelay(startTick);
        result = 3;
    }

    /**
     * Saves progress before the result screen appears.
     */
    public final void advanceLevel() {
        GameUtil.currentLevel++;
        level++;
        GameUtil.saveProgress();
        sceneState = 4;
    }

    /**
     * setClip replaces the clip and clipRect intersects it with the same rectangle, leaving
     * exactly that rectangle.
     */
    public static final void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.clipRect(x, y, width, height);
    }

    /**
     * Keeps 16 fraction bits: 3.0 / 2.0 gives 98304 (1.5); callers pass a non-zero divisor.
     */
    private static final long divideFixed(long value, long divisor) {
        return (value << 16) / divisor;
    }

    /**
     * 1.5 × 2.0 is 98304 × 131072 >> 16 = 196608 (3.0).
     */
    private static final long fixedMul(long left, long right) {
        return left * right >> 16;
    }

    // Integer square root of a 16.16 value, result in 16.16
    private static final long fixedSqrt(long value) {
        // One trial subtraction per bit from 2^30 down to 2^8, 23 rounds, shifting the remainder
        // left each round; the final shift by 8 rescales the result.
        long result = 0L;
        long remainder = value;
        for (long bit = 1073741824L; bit >= 256L; bit >>= 1) {
            long attempt = result + bit;
            if (remainder >= attempt) {
                remainder -= attempt;
                result = attempt + bit;
            }
            remainder <<= 1;
        }

        return result >> 8;
    }
}
