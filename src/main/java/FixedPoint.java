/**
 * Stores a 2D position in 24.8 fixed point: the constructor and setPosition shift whole units left
 * 8 bits, and the getters shift them back.
 */
final class FixedPoint {

	public int xPos;
	public int yPos;

	FixedPoint() {
		this.xPos = 0;
		this.yPos = 0;
	}

	FixedPoint(int xPos, int yPos) {
		this.xPos = xPos << 8;
		this.yPos = yPos << 8;
	}

	public final void setPosition(int xPos, int yPos) {
		this.xPos = xPos << 8;
		this.yPos = yPos << 8;
	}

	public final int getXPos() {
		return this.xPos >> 8;
	}

	public final int getYPos() {
		return this.yPos >> 8;
	}

}
