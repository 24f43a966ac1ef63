/*
 * Plays the game end to end on MicroEmulator's headless device: each test starts the MIDlet, sends
 * keys through the canvas on the display's event thread, and polls the scene's public fields while
 * the canvas thread keeps running frames. Helpers reach play, force a scoring throw or finish a
 * level by setting scene fields directly. Results are checked against the level records in
 * GameScene.levelData, the best-time table and record 1 of the progress store. All tests share the
 * static canvas and scene of the latest start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Plays the game as a player would: the MIDlet on MicroEmulator's headless device, keys on its canvas. */
public class GameTest {
    static GameCanvas canvas;
    static GameScene scene;

    /** Starts the MIDlet as a new process would, with the emulator's empty record store. */
    static GameScene start(String... arguments) {
        // After an earlier start in this JVM, currentLevel still holds the level that test
        // reached, so it goes back to 1 first.
        if (canvas != null) {
            GameUtil.currentLevel = 1;
        }
        // The fixed options name the class loader and the MIDlet class; any extra arguments, such
        // as a JAD file, follow them.
        String[] all = new String[arguments.length + 3];
        all[0] = "--appclassloader";
        all[1] = "system";
        all[2] = "GameMIDlet";
        System.arraycopy(arguments, 0, all, 3, arguments.length);
        Headless.main(all);
        // Takes the canvas and scene that GameMIDlet.startApp stored.
        canvas = (GameCanvas) GameUtil.canvas;
        return scene = canvas.scene;
    }

    /** Runs on the event thread, where the host calls paint and the key handlers. */
    static void onEvents(Runnable action) throws InterruptedException {
        // The latch holds the caller until the action has run on the event thread, and the test
        // fails if that takes over 5 seconds.
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(canvas.midlet).callSerially(() -> {
            action.run();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    static void press(int gameAction) throws InterruptedException {
        // getKeyCode turns the game action into a key code, which the canvas maps back through
        // getGameAction before the scene sees it.
        onEvents(() -> canvas.keyPressed(canvas.getKeyCode(gameAction)));
    }

    static void release(int gameAction) throws InterruptedException {
        onEvents(() -> canvas.keyReleased(canvas.getKeyCode(gameAction)));
    }

    static void key(int keyCode) throws InterruptedException {
        // Presses and releases a raw key code in one event, as for -6, -7 or the star key.
        onEvents(() -> {
            canvas.keyPressed(keyCode);
            canvas.keyReleased(keyCode);
        });
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 1000 tries, about 10 seconds, then checks once more, so a
        // timeout fails the test.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Starts level play and waits for the hoop to stand in place. */
    static void play() throws InterruptedException {
        press(Canvas.FIRE);
        waitFor(() -> scene.sceneState == 2 && scene.state == 0);
    }

    /** Drops the ball from above the target, as a throw that falls through the hoop. */
    static void score() throws InterruptedException {
        // Waits for the ball at rest, then puts it in flight with no speed at the target x, 20
        // pixels above the target line; << 16 turns pixels into the scene's 16.16 fixed point, and
        // a farthestFromTarget of 30 rather than 0 lets the fall count, as RulesTest shows.
        waitFor(() -> scene.state == 0 && scene.subState == 0);
        onEvents(() -> {
            scene.posX = (long) scene.targetX << 16;
            scene.posY = (long) (scene.spriteY - 20) << 16;
            scene.velX = scene.velY = 0L;
            scene.farthestFromTarget = 30;
            scene.subState = 2;
        });
    }

    static int record(int offset) {
        // Level records are 3 bytes each after 4 leading bytes, so offset 3 is the second level's
        // basket count.
        return GameScene.levelData[4 + offset];
    }

    @Test
    public void startOpensLevelOneIntro() throws Exception {
        start();
        waitFor(() -> Clock.getDelay() == 200);
        assertTrue(canvas.isShown());
        assertEquals(0, scene.sceneState);
        assertEquals(1, scene.level);
        assertEquals(record(0), scene.basketsLeft);
        // The timer is 16.16 fixed point, so only its whole part is compared with the record.
        assertEquals(record(1), scene.timer >> 16);
    }

    @Test
    public void fireStartsPlayAndTheHoopSlidesIn() throws Exception {
        start();
        press(Canvas.FIRE);
        waitFor(() -> scene.sceneState == 2 && scene.state == 1 && scene.slideOffset < scene.slideMax);
        waitFor(() -> scene.state == 0 && scene.slideOffset == 0 && scene.spriteX == 0);
    }

    static void hold(int gameAction, LongSupplier value, long bound) throws InterruptedException {
        press(gameAction);
        waitFor(() -> value.getAsLong() == bound);
        release(gameAction);
    }

    static void tap(int gameAction, LongSupplier value) throws InterruptedException {
        // Once the key is released, the value must stay put for 100 ms, so aiming stops on
        // release.
        long before = value.getAsLong();
        press(gameAction);
        waitFor(() -> value.getAsLong() != before);
        release(gameAction);
        long after = value.getAsLong();
        Thread.sleep(100);
        assertEquals(after, value.getAsLong());
    }

    @Test
    public void arrowsAimWithinBoundsUntilReleased() throws Exception {
        start();
        play();
        LongSupplier angle = () -> scene.angle;
        LongSupplier power = () -> scene.launchPower;
        // The bounds in 16.16 are an angle of ±50 and a power from -45 to -10; each hold runs a
        // value to its bound, and the tap after it checks that the opposite key moves it away
        // again.
        hold(Canvas.LEFT, angle, 3276800L);
        tap(Canvas.RIGHT, angle);
        hold(Canvas.RIGHT, angle, -3276800L);
        tap(Canvas.LEFT, angle);
        hold(Canvas.UP, power, -2949120L);
        tap(Canvas.DOWN, power);
        hold(Canvas.DOWN, power, -655360L);
        tap(Canvas.UP, power);
    }

    @Test
    public void fireThrowsTheBallWhichComesToRest() throws Exception {
        start();
        play();
        press(Canvas.FIRE);
        // The throw must rise above groundY - 20, and the ball must then settle within 2 pixels of
        // the ground with no speed.
        waitFor(() -> scene.subState == 2 && scene.posY >> 16 < GameScene.groundY - 20);
        waitFor(() -> scene.subState == 0);
        assertEquals(0L, scene.velX);
        assertEquals(0L, scene.velY);
        assertTrue(scene.posY >> 16 > GameScene.groundY - 2);
    }

    @Test
    public void basketCostsAnIconAndBringsTheHoopBackOnTheOtherSide() throws Exception {
        start();
        play();
        // After a basket, side flips and the hoop settles at the right edge, at screenWidth -
        // frameWidth.
        int side = scene.side;
        score();
        waitFor(() -> scene.state == 3);
        waitFor(() -> scene.basketsLeft == record(0) - 1 && scene.side != side);
        waitFor(() -> scene.state == 0 && scene.spriteX == GameScene.screenWidth - scene.frameWidth);
    }

    /** Scores the last basket of the level being played. */
    static void finishLevel() throws InterruptedException {
        play();
        // With one basket left, the next score ends the level, shown by sceneState 4.
        onEvents(() -> scene.basketsLeft = 1);
        score();
        waitFor(() -> scene.sceneState == 4);
    }

    static int savedLevel() throws Exception {
        RecordStore store = RecordStore.openRecordStore("progress", false);
        int level = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
        store.closeRecordStore();
        return level;
    }

    @Test
    public void lastBasketRecordsTheBestTimeAndOpensTheNextLevel() throws Exception {
        start();
        finishLevel();
        // Level one's best time is the time left, so it lies between 0 and the level's starting
        // time.
        int left = GameScene.bestTimes[0];
        assertTrue(left > 0 && left <= record(1));
        assertEquals(9, scene.state);
        assertEquals(2, scene.level);
        // Ending the level has already saved level 2 to the store.
        assertEquals(2, savedLevel());

        // The first FIRE moves to sceneState 5, and the second opens the intro of level 2.
        press(Canvas.FIRE);
        assertEquals(5, scene.sceneState);
        press(Canvas.FIRE);
        waitFor(() -> scene.sceneState == 0);
        assertEquals(record(3), scene.basketsLeft);

        // A best time with more time left stays.
        GameScene.bestTimes[1] = 127;
        finishLevel();
        // The stored 127 beats this run, so it stays, and the scene ends in state 0 instead of 9.
        assertEquals(127, GameScene.bestTimes[1]);
        assertEquals(0, scene.state);
        assertEquals(3, savedLevel());
    }

    @Test
    public void timeUpShowsTheMessageAndFireReplaysTheLevel() throws Exception {
        start();
        play();
        // 1 << 14 is a quarter of one whole timer unit, so the time runs out within a few frames.
        onEvents(() -> scene.timer = 1L << 14);
        waitFor(() -> scene.sceneState == 8);
        press(Canvas.FIRE);
        waitFor(() -> scene.sceneState == 0);
        assertEquals(1, scene.level);
        assertEquals(record(1), scene.timer >> 16);
    }

    @Test
    public void softKeysPauseResumeAndQuit() throws Exception {
        start();
        play();
        // -6 toggles pause: sceneState 3, then back to 2.
        key(-6);
        assertEquals(3, scene.sceneState);
        key(-6);
        assertEquals(2, scene.sceneState);

        press(Canvas.LEFT);
        // Hiding the canvas while LEFT is held pauses play and clears the held key and its
        // acceleration.
        onEvents(() -> canvas.hideNotify());
        waitFor(() -> scene.sceneState == 3);
        assertFalse(scene.leftHeld);
        assertEquals(0L, scene.leftAccel);

        // -7 makes getResult return 3, which ends the canvas loop and so the MIDlet.
        key(-7);
        assertEquals(3, scene.getResult());
        // The host drops the context of a MIDlet that ended.
        waitFor(() -> MIDletBridge.getMIDletContext(canvas.midlet) == null);
    }

    @Test
    public void progressIsThereAtTheNextStart() throws Exception {
        start();
        finishLevel();
        int left = GameScene.bestTimes[0];
        // What a new process has before the MIDlet reads the record store.
        GameUtil.currentLevel = 1;
        GameScene.bestTimes = null;
        // Reads back the level and best times that finishLevel saved.
        new GameMIDlet().startApp();
        assertEquals(2, ((GameCanvas) GameUtil.canvas).scene.level);
        assertEquals(left, GameScene.bestTimes[0]);
    }

    @Test
    public void starSkipsTheLevelOnlyWithCheatsOn() throws Exception {
        start();
        // Without the Cheats property, star does nothing; cheats.jad turns cheats on, and then
        // star ends level 1.
        key(Canvas.KEY_STAR);
        assertEquals(0, scene.sceneState);
        assertEquals(1, scene.level);

        start("--propertiesjad", GameTest.class.getResource("/cheats.jad").getFile());
        key(Canvas.KEY_STAR);
        assertEquals(4, scene.sceneState);
        assertEquals(2, scene.level);
    }
}
