/*
 * Adapts an MIDP Graphics so callers can draw in logical coordinates that are multiplied by
 * SCALE_X into device pixels. The constructor picks a font through ScaledFont.chooseFont and
 * installs it on the Graphics. Most drawing methods scale their arguments, while translate,
 * setClip, drawRoundRect, drawSpriteAt and drawRegionRaw take device pixels as given. Sprite draws
 * first store the device position in the Sprite, then pass the sprite's fields to
 * DrawUtil.drawRegionSafely.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScaledGraphics {

	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;
	/**
	 * Logical-to-device multiplier: drawing methods multiply by it and the clip getters divide by
	 * it, so logical point (3, 4) lands on device pixel (6, 8).
	 */
	public static final int SCALE_X = 2;
	public static final int SCALE_Y = 2;
	public static final int TRANS_NONE = 0;
	public static final int MIRROR = 2;
	/**
	 * Divisor of the effect speeds in PlayField.
	 */
	public static final int zoom = 2;

	private Graphics graphics;

	private ScaledFont scaledFont;

	private int viewWidth;

	private int viewHeight;

	public ScaledGraphics(Graphics newGraphics, int newViewWidth, int newViewHeight) {
		this.graphics = newGraphics;
		this.viewWidth = newViewWidth;
		this.viewHeight = newViewHeight;
		this.scaledFont = ScaledFont.chooseFont();
		setFont(scaledFont);
	}

	public final void translate(int translateX, int translateY) {
		this.graphics.translate(translateX, translateY);
	}

	public final int getTranslateX() {
		return this.graphics.getTranslateX();
	}

	public final int getTranslateY() {
		return this.graphics.getTranslateY();
	}

	public final void setRgbColor(int red, int green, int blue) throws IllegalArgumentException {
		graphics.setColor(red, green, blue);
	}

	public final void setColor(int newColor) {
		graphics.setColor(newColor);
	}

	private void setFont(ScaledFont newScaledFont) {
		scaledFont = newScaledFont;
		graphics.setFont(scaledFont.getFont());
	}

	/**
	 * Converts the device clip back to logical units; integer division truncates, so a device clip
	 * x of 5 reports 2.
	 */
	private int getClipX() {
		return (graphics.getClipX() / SCALE_X);
	}

	private int getClipY() {
		return (graphics.getClipY() / SCALE_X);
	}

	private int getClipWidth() {
		return (graphics.getClipWidth() / SCALE_X);
	}

	private int getClipHeight() {
		return (graphics.getClipHeight() / SCALE_X);
	}

	/**
	 * Takes device pixels and ignores the call when x is below -width, y is below -height, or the
	 * origin is at or beyond the view size, leaving the previous clip in effect.
	 */
	public final void setClip(int newX, int newY, int newWidth, int newHeight) {
		if (!((newX < -newWidth) || (newY < -newHeight) || (newX >= viewWidth) || (newY >= viewHeight)))
			graphics.setClip(newX, newY, newWidth, newHeight);
	}

	/**
	 * Draws the segment four times, offset by 0 or 1 device pixel on each axis, which gives a
	 * 2-pixel-wide stroke.
	 */
	public final void drawThickLine(int newX1, int newY1, int newX2, int newY2) {
		graphics.drawLine((newX1 * SCALE_X) + 0, (newY1 * SCALE_X) + 0, (newX2 * SCALE_X) + 0, (newY2 * SCALE_X) + 0);
		graphics.drawLine((newX1 * SCALE_X) + 1, (newY1 * SCALE_X) + 0, (newX2 * SCALE_X) + 1, (newY2 * SCALE_X) + 0);
		graphics.drawLine((newX1 * SCALE_X) + 0, (newY1 * SCALE_X) + 1, (newX2 * SCALE_X) + 0, (newY2 * SCALE_X) + 1);
		graphics.drawLine((newX1 * SCALE_X) + 1, (newY1 * SCALE_X) + 1, (newX2 * SCALE_X) + 1, (newY2 * SCALE_X) + 1);
	}

	public final void fillScaledRect(int newX, int newY, int newWidth, int newHeight) {
		graphics.fillRect(newX * SCALE_X, newY * SCALE_X, newWidth * SCALE_X, newHeight * SCALE_X);
	}

	/**
	 * Two nested outlines make a 2-pixel border: at x = 3 with width 3, the outer outline spans
	 * device columns 6 to 13 and the inner one spans 7 to 12.
	 */
	public final void drawThickRect(int newX, int newY, int newWidth, int newHeight) {
		graphics.drawRect((newX * SCALE_X) + 0, (newY * SCALE_X) + 0, (newWidth * SCALE_X) + 1, (newHeight * SCALE_X)
				+ 1);
		graphics.drawRect((newX * SCALE_X) + 1, (newY * SCALE_X) + 1, (newWidth * SCALE_X) - 1, (newHeight * SCALE_X)
				- 1);
	}

	/**
	 * Unlike the other shapes, passes the coordinates and radii through unscaled.
	 */
	public final void drawRoundRect(int newX, int newY, int newWidth, int newHeight, int newRadiusX, int newRadiusY) {
		graphics.drawRoundRect(newX, newY, newWidth, newHeight, newRadiusX, newRadiusY);
	}

	public final void drawString(String newString, int newX, int newY, int newAnchor) {
		graphics.drawString(newString, (newX * SCALE_X) + 0, (newY * SCALE_X) + 0, newAnchor);
	}

	public final void drawImage(Image image, int x, int y, int anchor) {
		graphics.drawImage(image, x * SCALE_X, y * SCALE_X, anchor);
	}

	/**
	 * Stores the scaled destination in the sprite before drawing, so afterwards the sprite's
	 * translate fields hold the device position that was used.
	 */
	public final void drawSprite(Sprite sprite, int destX, int destY) {
		sprite.setTranslate(destX * SCALE_X, destY * SCALE_X);
		DrawUtil.drawRegionSafely(this.getGraphics(), sprite.getImage(), sprite.getSrcX(), sprite.getSrcY(), sprite.getWidth(),
				sprite.getHeight(), sprite.getTransform(), sprite.getTranslateX(), sprite.getTranslateY(), LEFT | TOP);
	}

	/**
	 * Same as drawSprite, except that destX and destY are already device pixels.
	 */
	public final void drawSpriteAt(Sprite sprite, int destX, int destY) {
		sprite.setTranslate(destX, destY);
		DrawUtil.drawRegionSafely(this.getGraphics(), sprite.getImage(), sprite.getSrcX(), sprite.getSrcY(), sprite.getWidth(),
				sprite.getHeight(), sprite.getTransform(), sprite.getTranslateX(), sprite.getTranslateY(), LEFT | TOP);
	}

	/**
	 * Sets the stored font on the Graphics again, restoring it if the Graphics font was changed.
	 */
	final void reapplyFont() {
		this.setFont(scaledFont);
	}


	/**
	 * Takes logical coordinates; any exception raised while drawing is caught and discarded, so a
	 * failed draw leaves nothing on screen instead of propagating.
	 */
	public final void drawRegion(Image source, int x_src, int y_src, int width, int height, int transform, int x_dest,
			int y_dest, int anchor) {
		try {
			if (transform == TRANS_NONE) {
				// Untransformed regions are drawn by clipping the whole image to the region
				int xClip, yClip, wClip, hClip;
				xClip = getClipX();
				yClip = getClipY();
				wClip = getClipWidth();
				hClip = getClipHeight();
				Graphics graphics = getGraphics();
				int deviceClipX = graphics.getClipX(), deviceClipY = graphics.getClipY(),
						deviceClipWidth = graphics.getClipWidth(), deviceClipHeight = graphics.getClipHeight();

				// Resolves the anchor by hand because the image is later drawn with TOP|LEFT; for
				// example, a width of 10 with HCENTER moves x_dest left by 5.
				if ((anchor & ScaledGraphics.HCENTER) != 0)
					x_dest -= width >> 1;
				else if ((anchor & ScaledGraphics.RIGHT) != 0)
					x_dest -= width;
				if ((anchor & ScaledGraphics.VCENTER) != 0)
					y_dest -= height >> 1;
				else if ((anchor & ScaledGraphics.BOTTOM) != 0)
					y_dest -= height;

				// Trims the region against the logical clip: with xClip 0, x_dest -3, width 10 and
				// x_src 20, the result is x_src 23, width 7 and x_dest 0.
				if (x_dest < xClip) {
					x_src += xClip - x_dest;
					width -= xClip - x_dest;
					x_dest = xClip;
				}
				if (x_dest + width > xClip + wClip)
					width = xClip + wClip - x_dest;
				if (y_dest < yClip) {
					y_src += yClip - y_dest;
					height -= yClip - y_dest;
					y_dest = yClip;
				}
				if (y_dest + height > yClip + hClip)
					height = yClip + hClip - y_dest;

				// Nothing is drawn when trimming leaves a zero or negative area.
				if (width > 0 && height > 0) {
					// Narrows the clip to the region, draws the whole image offset so the region
					// lands there, then restores the device clip, also when the draw throws.
					graphics.setClip(x_dest * SCALE_X, y_dest * SCALE_X, width * SCALE_X, height * SCALE_X);
					try {
						// Placing the image origin at x_dest - x_src makes source pixel x_src fall
						// on x_dest, and drawImage then scales this position by SCALE_X.
						drawImage(source, x_dest - x_src, y_dest - y_src, ScaledGraphics.TOP | ScaledGraphics.LEFT);
					} finally {
						graphics.setClip(deviceClipX, deviceClipY, deviceClipWidth, deviceClipHeight);
					}
				}
			} else {
				// Transformed regions go to DrawUtil with every coordinate and size scaled to
				// device pixels, and with the anchor passed unchanged.
				DrawUtil.drawRegionSafely(getGraphics(), source, x_src * SCALE_X, y_src * SCALE_X, width * SCALE_X,
						height * SCALE_X, transform, x_dest * SCALE_X, y_dest * SCALE_X, anchor);
			}
		} 
		catch (Exception e)
		{
		}		
	}

	/**
	 * Every argument is in device pixels and goes straight to DrawUtil; exceptions are swallowed
	 * here as they are in drawRegion.
	 */
	public final void drawRegionRaw(Image source, int x_src, int y_src, int width, int height, int transform,
			int x_dest, int y_dest, int anchor) {
		try
		{
			DrawUtil.drawRegionSafely(getGraphics(), source, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
		}
		catch (Exception e)
		{
		}
	}

	final Graphics getGraphics() {
		return graphics;
	}
}
