/*
 * Describes a rectangular area of a source image, along with flip flags and the device position
 * where ScaledGraphics last placed it. getTransform turns the two flips into an MIDP transform
 * code.
 */
import javax.microedition.lcdui.Image;

public final class Sprite {

	/**
	 * Set to null by clearImage, after which any draw passes a null image on to DrawUtil.
	 */
	private Image image;
	private int srcX;
	private int srcY;
	private int width;
	private int height;
	private boolean flipX;
	private boolean flipY;
	private int translateX;
	private int translateY;

	public Sprite(Image newImage, int newX, int newY, int newWidth, int newHeight) {
		this.image = newImage;
		this.srcX = newX;
		this.srcY = newY;
		this.width = newWidth;
		this.height = newHeight;
	}

	public final Image getImage() {
		return image;
	}

	public final int getSrcX() {
		return srcX;
	}

	public final int getSrcY() {
		return srcY;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final void setFlip(boolean flipX, boolean flipY) {
		this.flipX = flipX;
		this.flipY = flipY;
	}

	public final void setTranslate(int translateX, int translateY) {
		this.translateX = translateX;
		this.translateY = translateY;
	}

	public final int getTranslateX() {
		return translateX;
	}

	public final int getTranslateY() {
		return translateY;
	}

	// Values are the MIDP transform codes: 3 = rotate 180, 2 = mirror,
	// 1 = mirror + rotate 180, 0 = none.
	public final int getTransform() {
		// flipY alone maps to 1 because mirroring the image and then rotating it 180 degrees flips
		// it vertically.
		if (this.flipX && this.flipY)
			return 3;
		else if (this.flipX && !this.flipY)
			return 2;
		else if (!this.flipX && this.flipY)
			return 1;
		else
			return 0;
	}

	public final void clearImage() {
		this.image = null;
	}

}
