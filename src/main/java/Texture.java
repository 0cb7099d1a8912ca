/*
 * Holds a set of image frames, one of which is current and drawn at its position minus an offset.
 * read builds one from a stream where each frame is an int length followed by that many encoded
 * image bytes. textureCount counts the instances that currently hold a frame array.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Texture
{
	public static int			textureCount	= 0;
	public Image[]				frames		= null;
	public int					frame,		frameCount;
	public int					posX,		posY;
	public int					offsetX,	offsetY;
	public int					drawX,		drawY;
	
	
	public void reset() 
	{
		release();
		frame = frameCount = -1;
	}
	public void release() 
	{
		// The counter only drops when frames existed, matching the increment in allocate.
		if(frames != null)
		{
			textureCount--;
			for(int i = 0; i < frames.length; i++)
				frames[i] = null;
			frames = null;
		}
	}
	public void allocate(int n) 
	{
		release();
		// For n of 0 or less, frames stays null and frameCount keeps its previous value.
		if(n > 0)
		{
			textureCount++;
			frames = new Image[frameCount = n];
		}
	}
	private boolean setFrame(int n, Image i) 
	{
		if(n < frameCount)
		{
			frames[n] = i;
			return true;
		}
		return false;
	}
	public void setFrameIndex(int f)
	{
		if(frameCount != -1 && f < frameCount)
			frame = f;
	}
	public void setPosition(int x, int y) 
	{
		posX = x;
		posY = y;
		// E.g. position 100,50 with offset 8,16 gives a draw point of 92,34. setOffset does not
		// recompute these, so call setPosition after changing the offset.
		drawX = posX - offsetX;
		drawY = posY - offsetY;
	}
	public void setOffset(int x, int y) 
	{
		offsetX = x;
		offsetY = y;
	}
	
		
	public Image getFrame(int n) 
	{
		if(frames != null && n < frameCount)
			return frames[n];
		else
			return null;
	}
	public int getWidth2() 
	{
		return (frames != null && frame < frames.length) ? frames[frame].getWidth() : 0;
	}
	public int getHeight2() 
	{
		return (frames != null && frame < frames.length) ? frames[frame].getHeight() : 0;
	}
	
	public void paint(Graphics g) 
	{
		if(frames != null)
		{
			final int w = frames[frame].getWidth();
			final int h = frames[frame].getHeight();
			// Draws only if part of the frame overlaps the screen; with width 32, drawX of -31 is
			// drawn and -32 is skipped.
			if(drawX > -w && drawX < MainCanvas.screenWidth && drawY > -h && drawY < MainCanvas.screenHeight)
				g.drawImage(frames[frame], drawX, drawY, Graphics.TOP | Graphics.LEFT);
		}
	}
	public void paintUnchecked(Graphics g) 
	{
		if(frames != null)
			g.drawImage(frames[frame], drawX, drawY, Graphics.TOP + Graphics.LEFT);
	}
	
	public static Texture read(DataInputStream dis, int n)
	{
		Texture t = new Texture();
		t.allocate(n);
		
		try 
		{
			for(int i = 0; i < n; i++)
			{
				byte[] bytes = new byte[dis.readInt()];
				Resources.readResource(dis, bytes);
				t.setFrame(i, Image.createImage(bytes, 0, bytes.length));
				bytes = null;
			}
		} 
		catch (Exception ex)
		{
			Main.logError("KTexture.readFromSprite error: " + ex.toString());
			// The texture is still returned, but with frames null and so nothing to paint.
			t.release();
		}
		return t;
	}
}
