/*
 * Runs a single MIDlet that, on its first start, reads a stored sound flag, shows a MenuCanvas and
 * starts a thread that repaints it every 50 ms until destroyApp clears the running flag. It also
 * keeps one static image cache: loadScene fills it from a resource file and loadImage reads it by
 * index, so loadScene must run before any loadImage. Music goes through a single MIDI Player that
 * playMusic replaces and stopMusic releases, and updateSound saves the flag as the first byte of
 * record 1 in the "sound" store.
 */
package app.menu;

import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class PA extends MIDlet implements Runnable {
    /**
     * Static, so the cache outlives canvases and is shared by every caller of loadImage.
     */
    private static Image[] cache;
    public boolean musicEnabled = true;
    Player player;
    private MenuCanvas canvas;
    private boolean running;

    protected final void startApp() {
        // startApp may be called again after a pause, and the null check keeps setup to the first
        // call only.
        if(this.canvas == null) {
            try {
                RecordStore store = RecordStore.openRecordStore("sound", false);
                // A missing store makes openRecordStore with false throw, which the catch turns
                // into the default of music on; any non-zero byte means on.
                this.musicEnabled = store.getRecord(1)[0] != 0;
                store.closeRecordStore();
            } catch(Exception e) {
                // Nothing stored yet, so music stays on.
            }
            this.canvas = new MenuCanvas(this, true);
            Display.getDisplay(this).setCurrent(this.canvas);
            // Set before the thread starts, or run would see false and return at once.
            this.running = true;
            new Thread(this).start();
        }
    }

    // Frame loop: the splash counts paint calls, so one repaint every 50 ms times it.
    public final void run() {
        while(this.running) {
            this.canvas.repaint();
            // Blocks until the paint has finished, so frames never queue up faster than they are
            // drawn.
            this.canvas.serviceRepaints();
            try {
                Thread.sleep(50);
            } catch(InterruptedException e) {
            }
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        // The loop stops after its current sleep, at most about 50 ms later.
        this.running = false;
        this.stopMusic();
    }

    public final void exitGame() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    // A scene file holds its images one after another, each a PNG preceded by its length.
    public final void loadScene(String name) {
        Vector images = new Vector();
        try {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/res/" + name));
            try {
                while(true) {
                    // Each length is a 4-byte big-endian int, so the bytes 0,0,4,176 mean a
                    // 1200-byte PNG follows. The loop ends only when an exception is thrown, and a
                    // file cut off inside a PNG also ends it here.
                    byte[] png = new byte[in.readInt()];
                    in.readFully(png);
                    images.addElement(Image.createImage(png, 0, png.length));
                }
            } catch(EOFException e) {
                in.close();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Replaced even after a failure, holding only the images read before it.
        cache = new Image[images.size()];
        images.copyInto(cache);
    }

    public static Image loadImage(int i) {
        return cache[i];
    }

    public static void flushCache() {
        cache = null;
    }

    public final void drawBackground(Image img, int x, int y, int w, int h, Graphics g) {
        // The clip trims the last tiles: with w 100 and a 32-pixel tile, tiles start at x, x+32,
        // x+64 and x+96, and the last shows only 4 columns.
        g.setClip(x, y, w, h);
        for(int ty = y; ty < y + h; ty += img.getHeight()) {
            for(int tx = x; tx < x + w; tx += img.getWidth()) {
                g.drawImage(img, tx, ty, 0);
            }
        }
    }

    public final void playMusic(String resource, int loopCount) {
        // Keeps at most one Player alive.
        this.stopMusic();
        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(resource), "audio/midi");
            this.player.setLoopCount(loopCount);
            this.player.start();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public final void stopMusic() {
        if(this.player != null) {
            try {
                this.player.stop();
            } catch(Exception e) {
            }
            // Close runs even if stop threw, and the null lets stopMusic be called again safely.
            this.player.close();
            this.player = null;
        }
    }

    // Stores the sound setting, which startApp reads on the next start.
    public final void updateSound() {
        try {
            RecordStore store = RecordStore.openRecordStore("sound", true);
            byte[] data = {(byte) (this.musicEnabled ? 1 : 0)};
            // The first record added to an empty store gets ID 1, which is the ID startApp reads;
            // later saves overwrite it.
            if(store.getNumRecords() == 0) {
                store.addRecord(data, 0, 1);
            } else {
                store.setRecord(1, data, 0, 1);
            }
            store.closeRecordStore();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
