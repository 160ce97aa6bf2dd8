import javax.microedition.lcdui.Image;

/**
 * Drawing and playback surface used by screens; the index, labels and values passed in set what is
 * drawn.
 */
public interface Surface {  
	public String[] getLabels(int index);  
	public String[] getOptions(int index);  
	public int getCount(); 
	public String getTitle();
	public void reset();
	public void show(); 
	public void hide();
	public void start2();
	public void stop();
	public void pause();
	public void resume();
	public void setSpeed(int newSpeed);
	public void setOffset(int newX, int newY);
	public void setAlpha(int newAlpha);
	public void setColor(int newColor);
	public void setFlag(int newFlag);
	public void setLevel(int level);
	public void setIndex(int index); 
	public void setItems(String[] itemLabels);
	public void setLabels(String[] textLabels); 
	public void setValues(int[] values); 
	public void setAlign(int align); 
	public void setHeight(int h);
	public void setWidth(int w);
	public int getSelection(); 
	/**
	 * anchor is passed first and sits where an x coordinate would be; y and align follow.
	 */
	public void drawText(int color, String text, int anchor, int y, int align); 
	public void drawImage(Image source, int anchor, int y, int width, int height, int align);
	public void drawImageScaled(Image source, int anchor, int y, int width, int height, int scale, int align);
	/**
	 * flipH, flipV and rotation are separate ints; type chooses how the frame is drawn.
	 */
	public void drawSpriteFrame(Image source, int anchor, int y, int frameX, int frameY, int frameW, int frameH, int flipH, int flipV, int rotation, int type);
	public void drawItems(String[] items, int h, int y);  
	public void clear();
	public void update();
	public void fillRect(int anchor, int y, int width, int height, int color);
	public void flush();
	/**
	 * After dispose the surface is not expected to be drawn on again.
	 */
	public void dispose();

}
