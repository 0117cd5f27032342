package app.menu;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the splash sequence and the menu system, driven by the screen and selection fields:
 * keyPressed changes them and paint draws whichever screen is current, all on a fixed 208 by 208
 * area.
 */
public final class MenuCanvas extends Canvas {
    /**
     * Index of the highlighted item: 0..5 on the main menu, 0..1 for the two sound choices, and
     * the page 0..1 on the help screen.
     */
    public int selection = 0;
    /**
     * Screen codes used here: 1 splash, 2 main menu, 3 sound choice, 6 help, 7 about; main-menu
     * items 0 and 1 also set 4 and 5.
     */
    public int screen;
    private Image[] splashImages = new Image[2];
    private Image[] menuImages = new Image[4];
    private Image backgroundImage;
    private Image[] helpImages = new Image[2];
    private Image aboutImage;
    PA game;
    /**
     * Counts paint calls; the splash timing and the periodic System.gc both read it.
     */
    public int frameCount;
    /**
     * Stays false until loadImages runs, so key presses during the splash do nothing.
     */
    private boolean initialized;

    /**
     * With showSplash, only the two splash images are loaded and the menu images wait until the
     * splash ends in paint; otherwise the menu loads at once.
     */
    public MenuCanvas(PA game, boolean showSplash) {
        this.game = game;
        this.setFullScreenMode(true);
        if(showSplash) {
            screen = 1;
            game.loadScene("menu");
            this.splashImages[0] = PA.loadImage(6);
            this.splashImages[1] = PA.loadImage(7);
            PA.flushCache();
        } else {
            this.loadImages();
        }
    }

    protected final void keyPressed(int keyCode) {
        if(this.initialized) {
            // The game action is taken from the raw key code, before the soft-key codes are
            // rewritten below.
            int action = this.getGameAction(keyCode);
            // soft keys are mapped to 21 (left) and 22 (right)
            if(Math.abs(keyCode)==6) keyCode=21;
            else if(Math.abs(keyCode)==7) keyCode=22;
            int sel=this.selection;
            if(this.screen == 2) {
                if(action == UP || keyCode==KEY_NUM2) {
                    if(sel > 0) {
                        sel--;
                    }
                } else if(action == DOWN || keyCode==KEY_NUM8) {
                    // The upper bound of 5 gives six main-menu entries, matching cases 0..5 below.
                    if(sel < 5) {
                        sel++;
                    }
                } else if((action == FIRE || Math.abs(keyCode) == 21)) {
                    // Entering the sound screen preselects the current state, for example 1 when
                    // music is off, so confirming without moving changes nothing.
                    switch(this.selection) {
                        case 0:
                            this.screen = 4;
                            break;
                        case 1:
                            this.screen = 5;
                            sel=0;
                            break;
                        case 2:
                            this.screen = 3;
                            if(this.game.musicEnabled) {
                                sel = 0;
                            } else {
                                sel = 1;
                            }
                            break;
                        case 3:
                            this.screen = 6;
                            sel=0;
                            break;
                        case 4:
                            this.screen = 7;
                            break;
                        case 5:
                            this.game.exitGame();
                        default:
                    }
                }

                // The working copy is written back only after the branch, so cursor moves and the
                // new screen's initial selection share this one store.
                this.selection=sel;
            } else {
                if(this.screen == 3) {
                    if(action == LEFT || keyCode==KEY_NUM4) {
                        sel = 0;
                    } else if(action == RIGHT || keyCode==KEY_NUM6) {
                        sel = 1;
                    } else if((action == FIRE || keyCode == 21)) {
                        switch(this.selection) {
                            case 0:
                                // Music is started or stopped only when the state actually
                                // changes, so confirming the current choice replays nothing.
                                if(!this.game.musicEnabled) {
                                    this.game.musicEnabled=true;
                                    this.game.playMusic("/res/bg.mid", -1);
                                    this.game.updateSound();
                                }
                                break;
                            case 1:
                                if(this.game.musicEnabled) {
                                    this.game.musicEnabled=false;
                                    this.game.stopMusic();
                                    this.game.updateSound();
                                }
                        }

                        // Returning with selection 2 leaves the cursor on the sound entry of the
                        // main menu.
                        this.screen = 2;
                        sel = 2;
                    } else if (keyCode == 22) {
                        this.screen = 2;
                        sel = 2;
                    }

                    this.selection=sel;
                } else if(this.screen == 6) {
                    if(action == UP || keyCode==KEY_NUM2) {
                        // The page index stays within 0..1, matching the two helpImages.
                        sel = sel > 0 ? sel - 1 : 0;
                    } else if(action == DOWN || keyCode==KEY_NUM8) {
                        sel = sel < 1 ? sel + 1 : 1;
                    } else if((action == FIRE || keyCode == 21 || keyCode == 22)) {
                        // Leaving help puts the cursor back on entry 3, the item that opened it;
                        // about restores entry 4 the same way.
                        this.selection=3;
                        this.screen = 2;
                        return;
                    }


                    this.selection=sel;
                } else if(this.screen == 7 && (action == FIRE || keyCode == 21 || keyCode == 22)) {
                    this.selection=4;
                    this.screen = 2;
                    return;
                }
            }

        }
    }

    protected final void paint(Graphics g) {
        // Wraps to 0 once past 99999, so the int never overflows.
        this.frameCount = this.frameCount > 99999 ? 0 : this.frameCount + 1;
        // Collection runs on every tenth frame, when the count ends in 9.
        if(this.frameCount % 10 == 9) {
            System.gc();
        }

        if(this.screen == 1) {
            // Frames 0 to 29 show the first splash image on white, frames 30 to 59 the second on
            // black, and from frame 60 the splash images are dropped and the menu is loaded; 104
            // is the centre of the 208-pixel area.
            if(this.frameCount < 30) {
                g.setClip(0, 0, 208, 208);
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, 208, 208);
                g.drawImage(this.splashImages[0], 104, 104, Graphics.HCENTER | Graphics.VCENTER);
            } else if(this.frameCount >= 60) {
                this.splashImages[0] = null;
                this.splashImages[1] = null;
                this.loadImages();
            } else {
                g.setColor(0);
                g.setClip(0, 0, 208, 208);
                g.fillRect(0, 0, 208, 208);
                g.drawImage(this.splashImages[1], 104, 104, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if(this.screen == 2) {
            g.setClip(0, 0, 208, 208);
            g.drawImage(this.menuImages[0], 0, 0, 0);
            g.setClip(85, 152, 80, 33);
            g.drawImage(this.menuImages[1], 85, 152, 0);
            g.setClip(90, 162, 71, 16);
            // The 16-pixel-tall strip is shifted up by one row per item inside a 16-pixel clip, so
            // selection 3 draws it at y 114 and shows only its fourth row.
            g.drawImage(this.menuImages[2], 90, 162 - this.selection * 16, 0);
        } else if(this.screen == 3) {
            g.drawImage(this.menuImages[3], 95, 152, 0);
            g.setColor(3820289);
            // Each choice is 35 pixels apart: selection 0 outlines x 102, selection 1 outlines x
            // 137.
            g.drawRect(102 + this.selection * 35, 172, 13, 12);
        } else if(this.screen == 6) {
            this.game.drawBackground(this.backgroundImage, 0, 0, 208, 208, g);
            g.setClip(0, 0, 208, 208);
            g.drawImage(this.helpImages[this.selection], 0, 0, 0);
        } else if(this.screen == 7) {
            this.game.drawBackground(this.backgroundImage, 0, 0, 208, 208, g);
            g.setClip(0, 0, 208, 208);
            g.drawImage(this.aboutImage, 0, 0, 0);
        }

    }

    /**
     * Drops the references to the background, help and about images.
     */
    public final void releaseImages() {
        for(int i = 0; i < 4; ++i) {
            this.menuImages = null;
        }

        this.backgroundImage = null;

        for(int i = 0; i < this.helpImages.length; ++i) {
            this.helpImages[i] = null;
        }

        this.aboutImage = null;
    }

    /**
     * Switches to the main menu and enables key handling before loading, then fills indices 0 to 3
     * for the menu, 4 and 5 for help and 8 for about under the "menu" scene. It then reads index 3
     * again under scene "c" as the backdrop for help and about.
     */
    private void loadImages() {
        this.screen = 2;
        this.initialized = true;
        this.game.loadScene("menu");

        for(int i = 0; i < 4; ++i) {
            this.menuImages[i] = PA.loadImage(i);
        }

        for(int i = 0; i < this.helpImages.length; ++i) {
            this.helpImages[i] = PA.loadImage(4 + i);
        }

        this.aboutImage = PA.loadImage(8);
        PA.flushCache();
        this.game.loadScene("c");
        this.backgroundImage = PA.loadImage(3);
        PA.flushCache();
        // Background music is started here when enabled, so it begins once the menu appears.
        if(this.game.musicEnabled) {
            this.game.playMusic("/res/bg.mid", -1);
        }

    }
}
