/*
 * Shows an empty full-screen canvas while a minimum-priority thread waits a few loop passes, then
 * hands the URL to the MIDlet's platformRequest. A normal return ends the MIDlet with
 * notifyDestroyed. An exception restarts it through startApp and puts the given race canvas on the
 * display.
 */
package unnamed;

import com.ixtatec.FourWheelX3D.FourWheelX3D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class PlatformLinkCanvas extends Canvas implements Runnable {

    private String url;
    private FourWheelX3D midlet;
    private Thread thread;
    private boolean requested;
    private int ticks;
    private boolean succeeded;
    private RaceCanvas nextScreen;

    public PlatformLinkCanvas( FourWheelX3D midlet, String url, RaceCanvas nextScreen ) {
        super();

        this.setFullScreenMode( true );

        this.url = url;
        this.midlet = midlet;

        requested = false;
        thread = null;
        ticks = 0;
        succeeded = false;

        this.nextScreen = nextScreen;
    }

    public void paint( Graphics g ) {
    }

    public void start() {
        // The null check means repeated calls start only one worker thread.
        if ( thread == null ) {
            thread = new Thread( this );
            thread.setPriority( Thread.MIN_PRIORITY );
            thread.start();
        }
    }

    public void run() {
        boolean alive = true;

        while ( alive ) {
            ticks++;
            // ticks starts at 0, so the request is made on the third pass; the loop ends right
            // after it, so it happens once.
            if ( ticks > 2 && !requested ) {
                // succeeded is set to true before the request and cleared only when the request
                // throws, so a normal return exits the app and an exception returns to the game
                // screen.
                succeeded = true;

                try {
                    midlet.platformRequest( url );
                } catch ( Exception e ) {
                    succeeded = false;
                }
                requested = true;

                if ( succeeded ) {
                    midlet.notifyDestroyed();

                } else {
                    midlet.startApp();
                    Display.getDisplay( GameCore.midlet ).setCurrent( nextScreen );
                }

                alive = false;
            }
            repaint();
            serviceRepaints();

            // Each pass repaints and then pauses, so the request follows two of these pauses.
            GameCore.pause( 10 );
        }
    }
}
