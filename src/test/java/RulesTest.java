import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that play rests on, on a scene of their own that the loop does not drive. */
public class RulesTest {
    static Graphics graphics;
    GameScene scene;

    @BeforeClass
    public static void startHost() {
        GameTest.start();
        graphics = Image.createImage(GameScene.screenWidth, GameScene.screenHeight).getGraphics();
    }

    /** Play with the hoop in place on the left, its target line at y 100. */
    @Before
    public void playing() {
        scene = new GameScene();
        scene.sceneState = 2;
        scene.state = 0;
        scene.side = 0;
        scene.slideOffset = 0;
        scene.spriteY = 100;
        scene.updateAnchors();
    }

    /** One frame of about 60 ms with the ball in flight from (x, y); returns whether it scored. */
    boolean fly(int x, int y, int speedY, int farthestFromTarget) {
        scene.subState = 2;
        scene.posX = (long) x << 16;
        scene.posY = (long) y << 16;
        scene.velX = 0L;
        scene.velY = (long) speedY << 16;
        scene.farthestFromTarget = farthestFromTarget;
        scene.lastTime = System.currentTimeMillis() - 60L;
        scene.drawFrame(graphics);
        return scene.state == 2;
    }

    @Test
    public void aFallingBallScoresThroughTheTargetBetweenFrames() {
        assertTrue(fly(28, 95, 1000, 30));
        assertTrue(scene.posY >> 16 > 140);
        playing();
        assertTrue(!fly(28, 95, 1000, 0));
        playing();
        assertTrue(!fly(28, 140, -1000, 30));
        playing();
        assertTrue(!fly(60, 95, 1000, 30));
    }

    void step(int x, int y, int speedX, int speedY) {
        scene.posX = (long) x << 16;
        scene.posY = (long) y << 16;
        scene.velX = (long) speedX << 16;
        scene.velY = (long) speedY << 16;
        scene.stepPhysics(graphics, 1966L);
    }

    @Test
    public void theBallBouncesOffWallsGroundAndAnchors() {
        step(16, 60, -200, 0);
        assertTrue(scene.velX > 0L && scene.velX <= 101L << 16);
        step(GameScene.rightWall - 1, 60, 200, 0);
        assertTrue(scene.velX < 0L && scene.velX >= -101L << 16);

        scene.state = 2;
        step(88, GameScene.groundY - 1, 0, 400);
        assertTrue(scene.velY < 0L && scene.posY >> 16 <= GameScene.groundY);
        assertEquals(3, scene.state);

        // The anchor at (42, 102) turns back a ball moving into it, not one moving away.
        step(50, 92, -100, 100);
        assertTrue(scene.velX > 0L && scene.velY < 0L);
        step(50, 92, 20, -20);
        assertTrue(scene.velX > 0L && scene.velY < 0L);
    }

    @Test
    public void theSineTableCoversFourQuadrants() {
        for (int i = 0; i < 128; i++) {
            assertTrue(scene.sine(i << 16) >= 0);
            assertEquals(-scene.sine(i << 16), scene.sine(i + 128 << 16));
        }

        for (int i = 0; i < 64; i++) {
            assertEquals(scene.sine(i << 16), scene.sine(127 - i << 16));
        }

        assertEquals(0, scene.sine(0));
        assertEquals(126, scene.sine(64 << 16));
        assertEquals(-126, scene.sine(-64 << 16));
        assertEquals(126, scene.cosine(0));
    }

    @Test
    public void levelsPastTheLastReuseItsRecord() {
        byte[] data = GameScene.levelData;
        // A first run's table: the last record's level and the one after it share a slot.
        GameScene.initBestTimes();
        scene.level = (data.length - 4) / 3;
        scene.resetLevel(true);
        int lastSlot = scene.levelIndex;
        scene.level++;
        scene.resetLevel(true);
        assertEquals(lastSlot, scene.levelIndex);
        scene.level = 9;
        scene.resetLevel(true);
        assertEquals(data[data.length - 3], scene.basketsLeft);
        assertEquals(data[data.length - 2], scene.timer >> 16);
        assertEquals(data[data.length - 1], scene.trailLength);
        assertEquals(0L, scene.angle);
        assertEquals(GameScene.bestTimes.length - 1, scene.levelIndex);
    }
}
