/*
 * Clips a source rectangle to the image bounds, then draws it with Graphics.drawRegion; any
 * RuntimeException, including one from a null graphics or image, silently skips the draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 画像の描画ユーティリティクラス
 * 画像のサイズ以上の描画範囲を指定しても描画が行われないようにする
 * ※ 実行時例外（ヌルポを含む）が発生した場合も描画をスキップする
 */
public final class DrawUtil {

	private DrawUtil(){}
	
	public static void drawRegionSafely(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) throws NullPointerException{
		try{
			if(srcX > image.getWidth() || srcY > image.getHeight()) {
				return;
			}else {
				// Example: image width 100, srcX 90 and width 20 give a clipped width of 10.
				if(srcX + width > image.getWidth()) {
					width = image.getWidth() - srcX;
				}
				if(srcY + height > image.getHeight()) {
					height = image.getHeight() - srcY;
				}
				graphics.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, anchor);			
			}
		} catch (RuntimeException e) {
			return;
		}
	}
}
