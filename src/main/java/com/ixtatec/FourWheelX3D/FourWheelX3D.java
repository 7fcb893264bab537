/*
 * MIDlet entry point that builds the race canvas on the first start, hands it and itself to
 * GameCore.init, and starts it; later starts only run a garbage collection and restart that same
 * canvas. Pausing and destroying both just call hideNotify on the canvas. When the game asks to
 * leave, switchToNextScreen either shows a link canvas or ends the MIDlet.
 */
package com.ixtatec.FourWheelX3D;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCore;
import unnamed.PlatformLinkCanvas;
import unnamed.RaceCanvas;

public class FourWheelX3D extends MIDlet {
    public static FourWheelX3D instance;
    private RaceCanvas gameView;
    private PlatformLinkCanvas nextScreen;

    @Override // javax.microedition.midlet.MIDlet
    public void startApp() {
        // The static instance doubles as the first-start flag, so the canvas and GameCore are set
        // up only once and a resume reuses gameView.
        if (instance == null) {
            instance = this;
            this.gameView = new RaceCanvas(this);
            GameCore.init(this, this.gameView);
            System.gc();
            this.gameView.start();
            return;
        }
        System.gc();
        this.gameView.start();
    }

    @Override // javax.microedition.midlet.MIDlet
    public void pauseApp() {
        RaceCanvas raceCanvas = this.gameView;
        if (raceCanvas != null) {
            raceCanvas.hideNotify();
        }
    }

    @Override // javax.microedition.midlet.MIDlet
    public void destroyApp(boolean z) {
        pauseApp();
    }

    /**
     * With a pending platform link (GameCore.pendingLinkUrl holds its URL) the link screen is shown and
     * the link is cleared; otherwise the MIDlet ends.
     */
    public void switchToNextScreen() {
        if (GameCore.hasPendingLink()) {
            Display.getDisplay(this).setCurrent(null);
            this.nextScreen = new PlatformLinkCanvas(this, GameCore.pendingLinkUrl, this.gameView);
            this.nextScreen.start();
            Display.getDisplay(this).setCurrent(this.nextScreen);
            // Cleared only after the link canvas has received the URL; the next call ends the
            // MIDlet unless hasPendingLink reports a link again.
            GameCore.pendingLinkUrl = null;
            return;
        }
        notifyDestroyed();
    }
}
