/*
 * Wraps an image for drawing, either whole or as a rectangle sharing another sprite's image.
 * Drawing shifts the position by offsetX and offsetY. It uses drawRegion whenever a region or
 * transform applies, else a plain drawImage.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	/*
	// Transform for not transform a sprite
	*/
	public static final int TRANS_NONE       = 0;
	/*
	// Transform for mirror reflection around the y-axis
	*/
	public static final int TRANS_MIRROR     = 2;

	public int regionX;
	public int regionY;
	/*
	// Current width/height of the sprite
	*/
	public int width;
	public int height;

	/*
	// Offsets added to the drawing position
	*/
	public int offsetX;
	public int offsetY;

	public int transform;

	public Image image;

	private boolean isSubImage = false;

	public Sprite(byte[] data)
	{
		image = Image.createImage(data, 0, data.length);
		width = image.getWidth();
		height = image.getHeight();
		isSubImage = false;
	}

	/**
	 * Offsets and transform start at 0 here rather than being taken from orig.
	 */
	public Sprite(Sprite orig, int x, int y, int w, int h)
	{
		this.width = w;
		this.height = h;
		this.image = orig.image;
		this.regionX = x;
		this.regionY = y;
		isSubImage = true;
	}

	public final void draw(Graphics g, int x, int y)
	{
		draw(g, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void draw(Graphics g, int x, int y, int anchor)
	{
		int drawX = x + offsetX;
		int drawY = y + offsetY;
		// Whole untransformed images skip drawRegion; a transformed whole image is drawn as region
		// 0,0 at full size.
		if (isSubImage || transform != TRANS_NONE)
			g.drawRegion(image, regionX, regionY, width, height, transform, drawX, drawY, anchor);
		else
			g.drawImage(image, drawX, drawY, anchor);
	}

};
