/*
 * Boots PA headless in MicroEmulator on a 208 by 208 device, waits for its MenuCanvas, then calls
 * keyPressed directly and checks the canvas's screen, selection and frameCount fields, sampled
 * display pixels and PA's music state. The "memory" option keeps record stores for one run only,
 * while "file" keeps them under user.home so a second start can read what the first one saved.
 * After each test the MIDlet is destroyed so that its repaint thread and Player stop.
 */
package app.menu;

import static org.junit.Assert.*;

import java.io.File;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;

// Starts the MIDlet in MicroEmulator as the README does and drives MenuCanvas with the device's key codes.
public class MenuTest {
    /**
     * The device's negative key codes for the arrows, fire and the two soft keys; digit keys come
     * from Canvas constants.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    static {
        // A new, empty home for the file record stores of each run.
        System.setProperty("user.home", new File("target/home" + System.nanoTime()).getAbsolutePath());
    }
    PA game;
    MenuCanvas menu;

    void start(String rms) throws Exception {
        Headless.main(new String[] {"--rms", rms, "--resizableDevice", "208", "208", "--appclassloader", "system", "app.menu.PA"});
        // The previous instance is kept so the loop waits for a new MIDlet; without it the second
        // start in nextStartBeginsWithTheChosenSetting would stop at once on the old one.
        PA last = this.game;
        while(this.menu == null || this.game == last) {
            Thread.sleep(20);
            this.game = (PA) MIDletBridge.getCurrentMIDlet();
            this.menu = (MenuCanvas) Display.getDisplay(this.game).getCurrent();
        }
    }

    void startToMenu(String rms) throws Exception {
        this.start(rms);
        this.waitForMenu();
    }

    // Waits until the splash has ended and the menu has been painted.
    void waitForMenu() throws InterruptedException {
        // Screen 1 is the splash.
        while(this.menu.screen == 1) {
            Thread.sleep(20);
        }
        int frame = this.menu.frameCount;
        // Two more frames guarantee that at least one full paint has finished after the switch to
        // the menu.
        while(this.menu.frameCount < frame + 2) {
            Thread.sleep(20);
        }
    }

    @After
    public void stop() {
        if(this.game != null) {
            this.game.destroyApp(true);
        }
    }

    void press(int... keys) {
        for(int key : keys) {
            this.menu.keyPressed(key);
        }
    }

    static int pixel(int x, int y) throws InterruptedException {
        // 150 ms is three 50 ms frames, which lets the last key press reach the screen before it
        // is read. The mask drops the alpha byte.
        Thread.sleep(150);
        int[] rgb = new int[1];
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    // Waits until the frame count lies in [from, to] and returns the colours at the edge and the centre.
    int[] splashFrame(int from, int to) throws InterruptedException {
        while(true) {
            // A sample counts only if frameCount was at least from before it and at most to after
            // it. Two pixel calls take about 300 ms, roughly six frames, so with from 2 and to 27
            // a run from frame 5 to frame 11 is accepted.
            int before = this.menu.frameCount;
            int[] seen = {pixel(0, 0), pixel(104, 104)};
            if(before >= from && this.menu.frameCount <= to) {
                return seen;
            }
        }
    }

    void openItem(int item) {
        // Five UPs reach item 0 from any of the six items, because UP at the top stays put.
        this.press(UP, UP, UP, UP, UP);
        for(int i = 0; i < item; i++) {
            this.press(DOWN);
        }
        this.press(FIRE);
    }

    @Test
    public void splashShowsBothLogosThenTheMenu() throws Exception {
        this.start("memory");
        // The ranges keep a margin from each logo switch, so a sample never spans two logos.
        assertArrayEquals(new int[] {0xffffff, 0x0000a0}, this.splashFrame(2, 27));
        assertArrayEquals(new int[] {0x000000, 0xffc800}, this.splashFrame(32, 57));
        this.press(DOWN);
        this.waitForMenu();
        assertEquals(0, this.menu.selection);
        assertEquals(0xc82828, pixel(100, 170));
    }

    @Test
    public void menuMovesWithinItsSixItems() throws Exception {
        this.startToMenu("memory");
        this.press(UP);
        assertEquals(0, this.menu.selection);
        // KEY_NUM8 moves down like DOWN, so three steps take selection from 0 to 3.
        this.press(DOWN, Canvas.KEY_NUM8, DOWN);
        assertEquals(3, this.menu.selection);
        assertEquals(0xc8a028, pixel(100, 170));
        // Four steps from 3 stop at the last item, 5.
        this.press(DOWN, DOWN, DOWN, DOWN);
        assertEquals(5, this.menu.selection);
        this.press(Canvas.KEY_NUM2);
        assertEquals(4, this.menu.selection);
    }

    @Test
    public void helpHasTwoPagesAndEachLeavingKeyReturnsToItem3() throws Exception {
        this.startToMenu("memory");
        this.openItem(3);
        this.press(UP);
        assertEquals(0x5a825a, pixel(50, 50));
        this.press(DOWN, Canvas.KEY_NUM8);
        assertEquals(1, this.menu.selection);
        assertEquals(0x825a5a, pixel(50, 50));
        this.press(Canvas.KEY_NUM2, UP);
        assertEquals(0, this.menu.selection);
        this.leaveEachWay(3);
    }

    @Test
    public void aboutShowsItsPageAndEachLeavingKeyReturnsToItem4() throws Exception {
        this.startToMenu("memory");
        this.openItem(4);
        assertEquals(0x5a5a82, pixel(50, 50));
        this.leaveEachWay(4);
    }

    // Leaves the open screen by fire and by each soft key, reopening it from the menu in between.
    void leaveEachWay(int item) {
        int screen = this.menu.screen;
        for(int leave : new int[] {FIRE, SOFT1, SOFT2}) {
            assertEquals(screen, this.menu.screen);
            // Each key should bring back screen 2 with the item still selected, and openItem
            // reopens it for the next key.
            this.press(leave);
            assertEquals(2, this.menu.screen);
            assertEquals(item, this.menu.selection);
            this.openItem(item);
        }
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        this.startToMenu("memory");
        this.openItem(5);
        assertNotSame(this.game, MIDletBridge.getCurrentMIDlet());
        // Null because exit goes through destroyApp, which calls stopMusic.
        assertNull(this.game.player);
    }

    @Test
    public void musicLoopsAfterTheSplash() throws Exception {
        this.startToMenu("memory");
        assertTrue(this.game.musicEnabled);
        Player player = this.game.player;
        assertEquals(Player.STARTED, player.getState());
        Thread.sleep(1500);
        long early = player.getMediaTime();
        // Media time is in microseconds, so this means more than one second has played.
        assertTrue(early > 1000000);
        Thread.sleep(2500);
        assertEquals(Player.STARTED, player.getState());
        // A smaller time 2.5 s later means the track wrapped around, so it loops instead of
        // ending.
        assertTrue(player.getMediaTime() < early);
    }

    @Test
    public void soundScreenAppliesOrKeepsTheSetting() throws Exception {
        this.startToMenu("memory");
        this.openItem(2);
        assertEquals(3, this.menu.screen);
        assertEquals(0, this.menu.selection);
        // RIGHT picks off and FIRE applies it, which stops and drops the Player.
        this.press(RIGHT, FIRE);
        assertFalse(this.game.musicEnabled);
        assertNull(this.game.player);
        assertEquals(2, this.menu.screen);
        assertEquals(2, this.menu.selection);
        this.press(FIRE);
        // Reopened, the sound screen selects option 1, which matches the off setting.
        assertEquals(1, this.menu.selection);
        this.press(LEFT, SOFT1);
        assertTrue(this.game.musicEnabled);
        assertEquals(Player.STARTED, this.game.player.getState());
        // KEY_NUM6 moves like RIGHT, and SOFT2 leaves without applying, so music stays on.
        this.press(FIRE, Canvas.KEY_NUM6, SOFT2);
        assertTrue(this.game.musicEnabled);
        assertEquals(2, this.menu.screen);
        assertEquals(2, this.menu.selection);
    }

    @Test
    public void nextStartBeginsWithTheChosenSetting() throws Exception {
        for(boolean enabled : new boolean[] {false, true}) {
            this.startToMenu("file");
            this.openItem(2);
            // LEFT picks on and RIGHT picks off, then FIRE saves the choice through the "file"
            // store.
            this.press(enabled ? LEFT : RIGHT, FIRE);
            this.stop();
            this.startToMenu("file");
            assertEquals(enabled, this.game.musicEnabled);
            // On a start with music enabled a Player exists, and with it off there is none.
            assertEquals(enabled, this.game.player != null);
            this.stop();
        }
    }
}
