package unnamed;

import biz.cyridor.isle.Main;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image plus an anchor and a transform. Images are shared through imageCache, keyed by
 * spec.toKey().
 */
public final class Sprite {
    // Sprite modifiers
    public Tile spec;
    public int anchorX;
    public int anchorY;
    public Image image;
    public int transform;

    // Statics
    public static int instanceCount = 0;
    public static int memoryUsage = 0;
    public static int drawCount;
    /**
     * Shared by every sprite with the same key, so release on any one of them removes the entry
     * for all.
     */
    public static Hashtable imageCache = new Hashtable();

    /** 
     * Creates a new sprite sharing the spec and anchor of the given one
     */
    public Sprite(Sprite source) {
        // The source's transform is not carried over.
        transform = 0;

        // Get the sprites properties
        anchorX = source.anchorX;
        anchorY = source.anchorY;

        // Share the spec and the cached image
        spec = source.spec;
        // Null if the source's cache entry was released. Drawing then does nothing.
        image = (Image) imageCache.get(spec.toKey());
        ++instanceCount;
    }

    
    /** 
     * Creates a new sprite from the given spec, loading its image
     * into the cache if it is not there yet
     * @param spec            the sprite's spec
     * @param img             optional image to use instead of loading one
     */
    private Sprite(Tile spec, Image img) {
        // Any failure is swallowed, leaving image null so the sprite draws nothing.
        try {
            this.spec = spec;

            // Save the spec's transform and clear it
            // so that we can load the raw frame into memory
            transform = spec.flags;
            // Cleared before toKey so every transform of the same frame shares one cached raw
            // image. The transform is applied at draw time instead.
            spec.flags = 0;
            image = (Image) imageCache.get(spec.toKey());

            // If the Sprite hasnt been loaded into memory, load it
            if (image == null) {
                // A supplied img is cached as-is under the key.
                if (img == null) {
                    // No image was supplied, so cut the region out of the image file
                    image = Image.createImage(Main.getImageFile(spec.kind), spec.row, spec.column, spec.width, spec.height, spec.flags);
                } else {
                    // Use the supplied image
                    image = img;
                }

                imageCache.put(spec.toKey(), image);
            }

            // Set the Sprite's anchor points
            anchorY = spec.offsetY;

            // If the sprite is mirrored, mirror the horizontal anchor point
            switch (transform) {
            case 2:
                anchorX = getWidth() - spec.offsetX;
                break;

            default:
                anchorX = spec.offsetX;
                break;
            }

            // Restore the spec's transform
            spec.flags = transform;
        } catch (Throwable e) {
            spec.flags = transform;
        }
    }

    public Sprite(Tile spec) {
        this(spec, null);
    }

    /**
     * Draw the sprite to the given coordinates, and anchor to the
     * Sprite's anchor point
     * @param g                   the drawing context
     * @param x                   the x coordinate to draw to
     * @param y                   the y coordinate to draw to
     */
    public final void drawAt(Graphics g, int x, int y) {
        // Draw offset (anchored) to given x,y position
        draw(g, x - anchorX, y - anchorY, 20);
    }

    /**
     * Draw the sprite at the given position, shifted down by the
     * Sprite's vertical anchor
     * @param g                   the drawing context
     * @param x                   the x coodinate to draw to
     * @param y                   the y coordinate to draw to
     */
    public final void drawWithOffset(Graphics g, int x, int y) {
        // Used by Font, which passes the top of the line, so anchorY shifts the glyph down
        // within it.
        draw(g, x, y + anchorY, 20);
    }

    /**
     * Draw the sprite to the given coordinate with the given draw flags and
     * the sprite's own transform
     * @param g                   the drawing context
     * @param x                   the x coordinate to draw to
     * @param y                   the y coordinate to draw to
     * @param drawFlags           the draw flags bitmask
     */
    public final void draw(Graphics g, int x, int y, int drawFlags) {
        drawInternal(g, x, y, drawFlags, transform);
    }

    /**
     * Internal render function - draw the sprite to the given transform
     * @param g                   the drawing context
     * @param x                   the x coordinate to draw to
     * @param y                   the y coordinate to draw to
     * @param drawFlags           the draw flags bitmask
     * @param transform           the sprite transform
     */
    private void drawInternal(Graphics g, int x, int y, int drawFlags, int transform) {
        ++drawCount;
        int adjustedX = x;
        int adjustedY = y;

        // Alignment is applied here by hand, so drawRegion always receives TOP|LEFT (20).
        if ((drawFlags & Graphics.LEFT) != Graphics.LEFT) {
            if ((drawFlags & Graphics.HCENTER) == Graphics.HCENTER) {
                adjustedX -= (getWidth() / 2);
            } else if ((drawFlags & Graphics.RIGHT) == Graphics.RIGHT) {
                adjustedX -= getWidth();
            }
        }

        if ((drawFlags & Graphics.TOP) != Graphics.TOP) {
            if ((drawFlags & Graphics.VCENTER) == Graphics.VCENTER) {
                adjustedY -= (getHeight() / 2);
            } else if ((drawFlags & Graphics.BOTTOM) == Graphics.BOTTOM) {
                adjustedY -= getHeight();
            }
        }

        if (image != null) {
            // The whole cached image is drawn, and the transform rotates or mirrors it around the
            // adjusted point.
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, adjustedX, adjustedY, 20);
        }
    }

    /**
     * Method getWidth
     *
     * @return int
     */
    public final int getWidth() {
        // Transforms that rotate by 90 or 270 degrees
        return ((transform == 5) || (transform == 6) || (transform == 7) || (transform == 4))
                                      ? spec.height
                                      : spec.width;
    }

    /**
     * Method getHeight    
     *
     * @return int
     */
    public final int getHeight() {
        // Transforms that rotate by 90 or 270 degrees
        return ((transform == 5) || (transform == 6) || (transform == 7) || (transform == 4))
                                      ? spec.width
                                      : spec.height;
    }

    /**
     * Remove the Sprite from memory (where possible) and
     * mark it for garbage collection
     */
    public final void release() {
        // Only the call that actually removes the cache entry subtracts from memoryUsage, so a
        // shared image is not counted twice.
        if (imageCache.remove(spec.toKey()) != null) {
            memoryUsage -= (image.getHeight() * image.getWidth());
        }

        // Other sprites sharing the image keep their own reference.
        image = null;
        System.gc();
    }

    
    /** 
     * Method releaseAll
     *
     * @param sprites the sprite array to free from memory
     */
    public static final void releaseAll(Sprite[] sprites) {
        // Null or empty arrays are ignored, and null entries are skipped.
        if (sprites == null || sprites.length == 0) {
            return;
        }

        for (int i = 0; i < sprites.length; ++i) {
            if (sprites[i] != null) {
                sprites[i].release();
            }
        }
    }
}
