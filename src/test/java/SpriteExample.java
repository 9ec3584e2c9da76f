/*
 * Puts a canvas on the display that clears to white and draws one image five ways: as loaded, with
 * palette 0, in gray, as a 16 by 16 frame cut from the loaded sprite, and anchored to the screen's
 * bottom-right corner.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Shows Sprite on MicroEmulator's screen: mvn -q test-compile exec:exec
public class SpriteExample extends MIDlet {
    protected void startApp() {
        Display.getDisplay(this).setCurrent(new Canvas() {
            private final Sprite loaded = new Sprite("example");
            private final Sprite recolored = new Sprite("example", 0);
            private final Sprite gray = new Sprite("example", -1);
            private final Sprite frame = new Sprite(loaded, 1, 0, 16, 16);
            private final Sprite anchored = new Sprite("example");

            protected void paint(Graphics g) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0x000000);
                g.drawString("loaded, palette 0, gray", 10, 4, Graphics.TOP | Graphics.LEFT);
                loaded.draw(g, 10, 24);
                recolored.draw(g, 10, 48);
                gray.draw(g, 10, 72);
                g.drawString("frame 1 of the sheet", 10, 96, Graphics.TOP | Graphics.LEFT);
                frame.draw(g, 10, 116);
                // setAnchor counts from the current x and y as a margin, so zeroing them on each
                // paint stops the last result being fed back in and pushing the sprite off the
                // corner.
                anchored.x = 0;
                anchored.y = 0;
                anchored.setAnchor(Graphics.RIGHT | Graphics.BOTTOM, getWidth(), getHeight());
                // draw adds its offset to the sprite's position, so 0, 0 puts it where setAnchor
                // chose.
                anchored.draw(g, 0, 0);
            }
        });
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
