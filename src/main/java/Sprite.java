/*
 * Loads PNG images, optionally through a shared cache or with a palette swap, and draws them
 * either whole or as a frame cut out of a larger sheet. Images come from Resources data or the
 * "/name.png" resource. Recolouring copies the PNG bytes, rewrites colours in the PLTE chunk,
 * recomputes that chunk's CRC and then decodes the result. Frame sprites share their source's
 * Image and record where the frame sits in it, and drawing one narrows the Graphics clip to the
 * frame and restores the caller's clip afterwards. setAnchor places an unclipped sprite within an
 * area, and draw adds the stored x and y to the position passed in.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    // Pairs of colour sets: colours of set n are replaced by those of set n + 1
    private static short[][][] palettes = {
            {{44, 61, 124}, {72, 96, 184}, {95, 161, 223}},
            {{0, 109, 104}, {0, 164, 157}, {136, 201, 157}},
            {{44, 61, 124}, {72, 96, 184}, {95, 161, 223}},
            {{98, 29, 29}, {185, 52, 52}, {240, 90, 66}},
            {{255, 84, 0}, {255, 143, 53}, {255, 244, 104}, {10, 140, 108}, {39, 197, 158}, {119, 245, 214}},
            {{10, 140, 108}, {39, 197, 158}, {119, 245, 214}, {255, 84, 0}, {255, 143, 53}, {255, 244, 104}},
            {{255, 84, 0}, {255, 143, 53}, {255, 244, 104}, {114, 80, 214}, {156, 109, 243}, {235, 211, 253}},
            {{114, 80, 214}, {156, 109, 243}, {235, 211, 253}, {255, 84, 0}, {255, 143, 53}, {255, 244, 104}},
            {{228, 239, 96}, {153, 204, 51}, {137, 224, 72}, {166, 213, 134}, {107, 191, 79}, {33, 167, 140}, {70, 135, 26}, {53, 96, 43}},
            {{167, 70, 108}, {144, 70, 73}, {157, 111, 90}, {179, 129, 157}, {141, 106, 118}, {80, 82, 155}, {109, 56, 67}, {95, 32, 82}},
            {{148, 162, 171}, {116, 132, 142}, {102, 147, 121}, {70, 91, 72}, {208, 223, 224}},
            {{29, 76, 130}, {0, 39, 109}, {0, 78, 83}, {0, 0, 45}, {93, 152, 166}},
            {{228, 239, 96}, {153, 204, 51}, {137, 224, 72}, {166, 213, 134}, {107, 191, 79}, {33, 167, 140}, {70, 135, 26}, {53, 96, 43}},
            {{131, 133, 54}, {89, 114, 29}, {80, 125, 40}, {116, 149, 94}, {94, 138, 64}, {23, 117, 98}, {49, 94, 18}, {37, 67, 30}}
    };
    /**
     * Holds images loaded by the (String, boolean) constructor, keyed by the name with "1"
     * appended, so each such name is decoded once and its Image is shared by every sprite built
     * that way.
     */
    public static Hashtable imageCache = new Hashtable();
    public int height, width;
    /**
     * Offset added to the left and top passed to draw; setAnchor and move change it.
     */
    public int x, y;
    private Image image;
    /**
     * Top-left corner of this sprite's frame inside the image; it is zero for whole-image sprites.
     */
    private int originX, originY;
    private int flipMode;
    /**
     * True for frame sprites: draw then clips to width by height, and setAnchor does nothing.
     */
    private boolean isClipped = false;

    /**
     * Cuts frame (column, row) out of a grid of equal frames, measured from the source's own
     * origin so that a frame of a frame stays relative; column 3 with frameWidth 16 gives originX
     * = source.originX + 48. x and y start at 0.
     */
    public Sprite(Sprite source, int column, int row, int frameWidth, int frameHeight) {
        this.image = source.image;
        this.width = frameWidth;
        this.height = frameHeight;
        this.originX = source.originX + column * frameWidth;
        this.originY = source.originY + row * frameHeight;
        this.isClipped = true;
    }

    /**
     * Shares the source's image, frame and offsets; only flipMode differs, and setAnchor is the
     * only code that reads it.
     */
    public Sprite(Sprite source, int flipMode) {
        this.image = source.image;
        this.width = source.width;
        this.height = source.height;
        this.x = source.x;
        this.y = source.y;
        this.originX = source.originX;
        this.originY = source.originY;
        this.isClipped = source.isClipped;
        this.flipMode = flipMode;
    }

    public Sprite(String name) {
        if (this.image == null) {
            this.image = loadImage(name);
        }
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
        this.isClipped = false;
    }

    /**
     * The cache lookup comes first, so sprites made this way with the same name share one Image;
     * "hero" is stored under "hero1".
     */
    public Sprite(String name, boolean shared) {
        String key = name + 1;
        this.image = (Image) imageCache.get(key);
        if (this.image == null) {
            this.image = loadImage(name);
            imageCache.put(key, this.image);
        }
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
        this.isClipped = false;
    }

    /**
     * Index 1 loads the image unchanged. -1 turns the palette gray, and any other n replaces
     * colour set n by set n + 1; isClipped keeps its default of false.
     */
    public Sprite(String name, int paletteIndex) {
        if (this.image == null) {
            if (paletteIndex != 1) {
                this.image = loadRecoloredImage(name, paletteIndex);
            } else {
                this.image = loadImage(name);
            }
        }
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
    }

    public final void setAnchor(int anchor, int areaWidth, int areaHeight) {
        if (this.isClipped) {
            return;
        }
        // These masks use the MIDP Graphics anchor bits. The horizontal mask keeps HCENTER, LEFT
        // and RIGHT, and the vertical mask keeps VCENTER, TOP and BOTTOM.
        int horizontal = anchor & 0x00D;
        int vertical = anchor & 0x032;
        // Flip mode 1 turns a LEFT request into RIGHT and the reverse; flip mode 2 does the same
        // for TOP and BOTTOM.
        if (this.flipMode == 1) {
            if ((horizontal & 0x004) != 0) {
                horizontal = 8;
            } else if ((horizontal & 0x008) != 0) {
                horizontal = 4;
            }
        } else if (this.flipMode == 2) {
            if ((vertical & 0x010) != 0) {
                vertical = 32;
            } else if ((vertical & 0x020) != 0) {
                vertical = 16;
            }
        }
        anchor = horizontal | vertical;
        // RIGHT mirrors the existing x offset from the area's right edge: with areaWidth 240,
        // width 40 and x 10, x becomes 190. HCENTER ignores the old x, and LEFT leaves it as it
        // is.
        if ((anchor & 0x008) != 0) {
            this.x = areaWidth - this.x - this.width;
        } else if ((anchor & 0x001) != 0) {
            this.x = (areaWidth - this.width) >> 1;
        }
        // BOTTOM sets y to the area's bottom edge without using the old y; VCENTER centres, and
        // TOP keeps the current y.
        if ((anchor & 0x020) != 0) {
            this.y = areaHeight - this.height;
        } else if ((anchor & 0x002) != 0) {
            this.y = (areaHeight - this.height) >> 1;
        }
    }

    public final void move(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    /**
     * Anchor 20 is TOP | LEFT (16 | 4).
     */
    public final void draw(Graphics graphics, int left, int top) {
        draw(graphics, left, top, 20);
    }

    /**
     * Clipped sprites apply the anchor by hand because the sheet itself is drawn with anchor 0,
     * which MIDP treats like TOP | LEFT; for example, RIGHT with width 16 moves left back by 16.
     */
    public final void draw(Graphics graphics, int left, int top, int anchor) {
        if (this.isClipped) {
            if ((anchor & 0x008) != 0) {
                left -= this.width;
            } else if ((anchor & 0x001) != 0) {
                left -= this.width >> 1;
            }
            if ((anchor & 0x020) != 0) {
                top -= this.height;
            } else if ((anchor & 0x002) != 0) {
                top -= this.height >> 1;
            }

            // The caller's clip is saved because clipRect only intersects the current clip, and
            // setClip puts the saved rectangle back afterwards.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int screenX = left + this.x;
            int screenY = top + this.y;
            graphics.clipRect(screenX, screenY, this.width, this.height);
            // The whole sheet is drawn shifted by the frame origin so the frame lands at screenX,
            // screenY: with originX 32 and screenX 100 the sheet starts at 68, and only sheet
            // columns 32 to 47 of a 16-wide frame pass the clip.
            graphics.drawImage(this.image, screenX - this.originX, screenY - this.originY, 0);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            graphics.drawImage(this.image, left + this.x, top + this.y, anchor);
        }
    }

    // Rewrites the PLTE chunk of PNG data: colours of set paletteIndex become those of
    // set paletteIndex + 1 (or gray when paletteIndex is -1), then the chunk CRC is recomputed.
    private static void recolorPalette(byte[] png, int paletteIndex) {
        try {
            int chunkStart = 0;
            int crc = -1;
            // Scans for the ASCII chunk type "PLTE". If none is found, chunkStart stays 0, and
            // reading the length at chunkStart - 4 throws before any byte has changed.
            for (int pos = 0; pos < png.length - 3; pos++) {
                if ((png[pos] != 80) || (png[(pos + 1)] != 76) || (png[(pos + 2)] != 84) || (png[(pos + 3)] != 69)) {
                    continue;
                }
                chunkStart = pos;
                break;
            }
            // The PNG chunk CRC is a CRC-32 over the chunk type and data, so the four type bytes
            // are fed in first, starting from an all-ones register.
            for (int t = 0; t < 4; t++) {
                int value = png[(chunkStart + t)];
                crc ^= value & 0xFF;
                for (int bit = 0; bit < 8; bit++) {
                    if ((crc & 0x1) != 0) {
                        crc = crc >>> 1 ^ 0xEDB88320;
                    } else
                        crc >>>= 1;
                }
            }
            // The big-endian data length is stored in the four bytes before the type, and the
            // palette holds length / 3 RGB entries.
            int length = ((png[(chunkStart - 4)] & 0xFF) << 24) | ((png[(chunkStart - 3)] & 0xFF) << 16) |
                    ((png[(chunkStart - 2)] & 0xFF) << 8) | (png[(chunkStart - 1)] & 0xFF);
            for (int entry = 0; entry < length; entry += 3) {
                int red = png[(chunkStart + 4 + entry)] & 0xFF;
                int green = png[(chunkStart + 4 + entry + 1)] & 0xFF;
                int blue = png[(chunkStart + 4 + entry + 2)] & 0xFF;
                if (paletteIndex != -1) {
                    // Each entry takes the first exact match in the source set and becomes the
                    // colour at the same position in the next set; entries with no match stay as
                    // they are.
                    short[][] fromColors = palettes[paletteIndex];
                    short[][] toColors = palettes[(paletteIndex + 1)];
                    for (int c = 0; c < fromColors.length; c++) {
                        if ((fromColors[c][0] != red) || (fromColors[c][1] != green) || (fromColors[c][2] != blue))
                            continue;
                        png[(chunkStart + 4 + entry)] = (byte) toColors[c][0];
                        png[(chunkStart + 4 + entry + 1)] = (byte) toColors[c][1];
                        png[(chunkStart + 4 + entry + 2)] = (byte) toColors[c][2];
                        break;
                    }

                } else {
                    // Grayscale uses the plain average: (255, 84, 0) gives 339 / 3 = 113.
                    int gray = (red + green + blue) / 3;

                    png[(chunkStart + 4 + entry)] = (byte) gray;
                    png[(chunkStart + 4 + entry + 1)] = (byte) gray;
                    png[(chunkStart + 4 + entry + 2)] = (byte) gray;
                }

                // Each entry's bytes are fed to the CRC after rewriting, so the CRC covers the new
                // palette.
                int value = png[(chunkStart + 4 + entry)];
                crc ^= value & 0xFF;
                for (int bit = 0; bit < 8; bit++) {
                    if ((crc & 0x1) != 0) {
                        crc = crc >>> 1 ^ 0xEDB88320;
                    } else
                        crc >>>= 1;
                }
                value = png[(chunkStart + 4 + entry + 1)];
                crc ^= value & 0xFF;
                for (int bit = 0; bit < 8; bit++) {
                    if ((crc & 0x1) != 0) {
                        crc = crc >>> 1 ^ 0xEDB88320;
                    } else
                        crc >>>= 1;
                }
                value = png[(chunkStart + 4 + entry + 2)];
                crc ^= value & 0xFF;
                for (int bit = 0; bit < 8; bit++) {
                    if ((crc & 0x1) != 0) {
                        crc = crc >>> 1 ^ 0xEDB88320;
                    } else
                        crc >>>= 1;
                }
            }
            // After the final complement, the CRC is stored big-endian directly after the palette
            // data.
            crc = crc ^ 0xFFFFFFFF;
            png[(chunkStart + 4 + length)] = (byte) (crc >> 24);
            png[(chunkStart + 4 + length + 1)] = (byte) (crc >> 16);
            png[(chunkStart + 4 + length + 2)] = (byte) (crc >> 8);
            png[(chunkStart + 4 + length + 3)] = (byte) crc;
        } catch (Exception localException) {
            // Any failure, such as a missing chunk or a paletteIndex with no following set, ends
            // the method silently, and the bytes are decoded as they stand.
            return;
        }
    }

    private static Image loadImage(String name) {
        byte[] data = null;
        Image img = null;
        try {
            // Data from Resources is tried first. Otherwise the image is read from the "/name.png"
            // resource. An exception reaches the caller with its message.
            data = Resources.getData(new StringBuffer(String.valueOf(name)).append(".png").toString());
            if (data == null) {
                img = Image.createImage(new StringBuffer("/").append(name).append(".png").toString());
            } else
                img = Image.createImage(data, 0, data.length);
        } catch (Exception localException) {
            throw new RuntimeException(localException.toString());
        }
        return img;
    }

    /**
     * The fallback is Resources.loadData rather than Image.createImage, because recolouring needs
     * the raw bytes; if both sources return null, an IOException naming the resource path is
     * raised.
     */
    private static Image loadRecoloredImage(String name, int paletteIndex) {
        byte[] data;
        byte[] copy;
        try {
            data = Resources.getData(new StringBuffer(String.valueOf(name)).append(".png").toString());
            if (data == null) {
                data = Resources.loadData(name);
            }
            if (data == null)
                throw new IOException(new StringBuffer("/").append(name).append(".png").toString());
            // Recolouring works on a copy, so the array returned by Resources keeps its original
            // colours.
            copy = new byte[data.length];
            System.arraycopy(data, 0, copy, 0, data.length);
            recolorPalette(copy, paletteIndex);
        } catch (Exception localException) {
            throw new RuntimeException(localException.toString());
        }
        // Decoding sits outside the try, so a failure here reaches the caller as thrown rather
        // than wrapped in a RuntimeException.
        return Image.createImage(copy, 0, copy.length);
    }
}
