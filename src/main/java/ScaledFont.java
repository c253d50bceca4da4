/*
 * Wraps an MIDP Font and reports its metrics divided by ScaledGraphics.SCALE_X. Callers therefore
 * measure text in the same logical units that ScaledGraphics multiplies back into device pixels
 * when drawing.
 */
import javax.microedition.lcdui.Font;

public final class ScaledFont {

	public static final int STYLE_PLAIN = Font.STYLE_PLAIN;

	public static final int SIZE_SMALL = Font.SIZE_SMALL;

	public static final int SIZE_MEDIUM = Font.SIZE_MEDIUM;

	public static final int SIZE_LARGE = Font.SIZE_LARGE;

	public static final int FACE_DEFAULT = 0;

	private Font font;

	private ScaledFont(Font font) {
		this.font = font;
	}

	private ScaledFont(int newFace, int newStyle, int newSize) {
		this.font = Font.getFont(newFace, newStyle, newSize);
	}

	/**
	 * Steps from large to medium to small while the font is taller than 24 device pixels; the
	 * small font is kept even if it is still taller.
	 */
	public static ScaledFont chooseFont() {
		Font chosenFont = Font.getFont(FACE_DEFAULT, STYLE_PLAIN, SIZE_LARGE);
		if (chosenFont.getHeight() > 24)
			chosenFont = Font.getFont(FACE_DEFAULT, STYLE_PLAIN, SIZE_MEDIUM);
		if (chosenFont.getHeight() > 24)
			chosenFont = Font.getFont(FACE_DEFAULT, STYLE_PLAIN, SIZE_SMALL);
		return new ScaledFont(chosenFont);

	}

	public static ScaledFont create(int newFace, int newStyle, int newSize)
			throws IllegalArgumentException {
		return new ScaledFont(newFace, newStyle, newSize);
	}

	/**
	 * Integer division truncates, so a 25-pixel font reports a line height of 12 logical units.
	 */
	public final int getLineHeight() {
		return font.getHeight() / ScaledGraphics.SCALE_X;
	}

	public final int getCharWidth(char newChar) {
		return font.charWidth(newChar) / ScaledGraphics.SCALE_X;
	}

	public final int getStringWidth(String newString) {
		return font.stringWidth(newString) / ScaledGraphics.SCALE_X;
	}

	final Font getFont() {
		return font;
	}
}
