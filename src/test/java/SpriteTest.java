/*
 * Tests Sprite under JUnit in a headless MicroEmulator started once before any test, mostly by
 * drawing a sprite into a new mutable Image and reading its pixels back without alpha. They cover
 * loading a PNG by name, sharing one cached Image, palette and gray recolouring, cutting and
 * anchoring a frame with the caller's clip kept, and placement by move, offset and anchor,
 * including the constructors taking 1 and 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
    // indexed.png: set 0's three colours, then (90, 120, 150), which is in no set
    private static final int[] INDEXED = {0x2C3D7C, 0x4860B8, 0x5FA1DF, 0x5A7896};
    /**
     * A new mutable Image starts all white under MIDP, so any pixel a sprite does not cover reads
     * as this.
     */
    private static final int WHITE = 0xFFFFFF;

    @BeforeClass
    public static void startDevice() {
        // Starts the emulated device so lcdui Image and Graphics can be made in plain unit tests.
        org.microemu.app.Headless.main(new String[0]);
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            // getRGB gives ARGB; dropping the alpha byte lets expected colours be written as
            // 0xRRGGBB.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    private static int[] drawn(Sprite sprite) {
        Image image = Image.createImage(sprite.width, sprite.height);
        sprite.draw(image.getGraphics(), 0, 0);
        return pixels(image);
    }

    private static byte[] file(String path) throws Exception {
        InputStream in = SpriteTest.class.getResourceAsStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        return out.toByteArray();
    }

    @Test
    public void loadsTheNamedPng() {
        Sprite sprite = new Sprite("indexed");
        assertEquals(4, sprite.width);
        assertEquals(1, sprite.height);
        assertArrayEquals(INDEXED, drawn(sprite));
    }

    @Test
    public void sharedSpritesUseOneCachedImage() throws Exception {
        Sprite first = new Sprite("sheet", true);
        Sprite second = new Sprite("sheet", true);
        Field image = Sprite.class.getDeclaredField("image");
        image.setAccessible(true);
        // The field is private, so reflection reads it; the cache holds it under the name plus 1,
        // and both sprites hold that very Image rather than copies.
        assertSame(Sprite.imageCache.get("sheet1"), image.get(first));
        assertSame(image.get(first), image.get(second));
    }

    @Test
    public void recolorsThePalette() throws Exception {
        // Palette 0 replaces set 0's three colours and keeps the fourth, which is in no set; -1
        // turns every pixel gray, that fourth one included.
        assertArrayEquals(new int[] {0x006D68, 0x00A49D, 0x88C99D, 0x5A7896}, drawn(new Sprite("indexed", 0)));
        assertArrayEquals(new int[] {0x4C4C4C, 0x757575, 0x9F9F9F, 0x787878}, drawn(new Sprite("indexed", -1)));
        assertArrayEquals(INDEXED, drawn(new Sprite("indexed", 1)));
        // Recolouring leaves the PNG bytes kept by Resources equal to the file's.
        assertArrayEquals(file("/indexed.png"), Resources.getData("indexed.png"));
    }

    @Test
    public void recoloringWithoutPaletteOrPairLeavesTheImage() {
        // Neither a PNG without a palette nor a palette number with no colour pair changes a
        // pixel.
        assertArrayEquals(new int[] {0x2C3D7C, 0x5A7896}, drawn(new Sprite("truecolor", 0)));
        assertArrayEquals(INDEXED, drawn(new Sprite("indexed", 13)));
    }

    @Test
    public void drawsOneFrameOfASheetByItsAnchor() {
        // Frame (1, 1) of the 2 x 2 frames is cyan; drawn RIGHT | BOTTOM of (4, 4), it covers (2..3, 2..3).
        Sprite frame = new Sprite(new Sprite("sheet"), 1, 1, 2, 2);
        Image image = Image.createImage(6, 4);
        Graphics graphics = image.getGraphics();
        graphics.setClip(1, 1, 5, 3);
        frame.draw(graphics, 4, 4, Graphics.RIGHT | Graphics.BOTTOM);
        int c = 0x00FFFF;
        int w = WHITE;
        assertArrayEquals(new int[] {
                w, w, w, w, w, w,
                w, w, w, w, w, w,
                w, w, c, c, w, w,
                w, w, c, c, w, w}, pixels(image));
        // Whatever clipping draw does to cut out the frame, the clip is the caller's again once it
        // returns.
        assertArrayEquals(new int[] {1, 1, 5, 3}, new int[] {
                graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()});
    }

    @Test
    public void drawsAtItsPositionMovedAndAnchored() {
        Sprite sprite = new Sprite("indexed");
        sprite.move(1, 2);
        Image moved = Image.createImage(6, 3);
        sprite.draw(moved.getGraphics(), 1, 0);
        Image anchored = Image.createImage(6, 3);
        // Both calls land at (2, 2): position (1, 2) plus offset (1, 0); under RIGHT | BOTTOM, 5 -
        // 4 wide = 1 and 1 - 1 high = 0, plus that same position.
        sprite.draw(anchored.getGraphics(), 5, 1, Graphics.RIGHT | Graphics.BOTTOM);
        int w = WHITE;
        int[] expected = {w, w, w, w, w, w, w, w, w, w, w, w, w, w, INDEXED[0], INDEXED[1], INDEXED[2], INDEXED[3]};
        assertArrayEquals(expected, pixels(moved));
        assertArrayEquals(expected, pixels(anchored));
    }

    @Test
    public void anchorsInTheArea() {
        Sprite sprite = new Sprite("indexed");
        sprite.x = 10;
        // x = 10 acts as a margin from the right edge, 240 - 10 - 4 = 226, and TOP leaves y at 0.
        sprite.setAnchor(Graphics.RIGHT | Graphics.TOP, 240, 320);
        assertEquals(240 - 10 - 4, sprite.x);
        assertEquals(0, sprite.y);
        // HCENTER ignores the margin, giving (240 - 4) >> 1 = 118; BOTTOM gives 320 - 1 = 319,
        // then VCENTER (320 - 1) >> 1 = 159.
        sprite.setAnchor(Graphics.HCENTER | Graphics.BOTTOM, 240, 320);
        assertEquals((240 - 4) >> 1, sprite.x);
        assertEquals(320 - 1, sprite.y);
        sprite.setAnchor(Graphics.HCENTER | Graphics.VCENTER, 240, 320);
        assertEquals((320 - 1) >> 1, sprite.y);

        Sprite frame = new Sprite(sprite, 0, 0, 2, 1);
        // A frame made from a sprite stays at 0, 0 even under RIGHT | BOTTOM.
        frame.setAnchor(Graphics.RIGHT | Graphics.BOTTOM, 240, 320);
        assertEquals(0, frame.x);
        assertEquals(0, frame.y);

        Sprite mirrored = new Sprite(new Sprite("indexed"), 1);
        mirrored.x = 10;
        // With 1, LEFT gives what RIGHT gave above, 226; with 2, TOP gives what BOTTOM gave, 319.
        mirrored.setAnchor(Graphics.LEFT | Graphics.TOP, 240, 320);
        assertEquals(240 - 10 - 4, mirrored.x);
        Sprite flipped = new Sprite(new Sprite("indexed"), 2);
        flipped.setAnchor(Graphics.LEFT | Graphics.TOP, 240, 320);
        assertEquals(320 - 1, flipped.y);
    }
}
