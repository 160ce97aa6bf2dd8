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
	public void drawLinkPage();
	public void scrollListUp(); 
	public void loadLinkPages();
	public void drawStageTitle();
	public void drawMenuLayout();
	public void loadStageMusic();
	public void loadMenuMusic();
	public void nextTextPage(int newSpeed);
	public void drawScrollingTip(int newX, int newY);
	public void setVolume(int newAlpha);
	public void drawScrollingText(int newColor);
	public void fillScreen(int newFlag);
	public void drawConfirmBox(int level);
	public void previousTextPage(int index); 
	public void scrollListDown(String[] itemLabels);
	public void drawTextList(String[] textLabels); 
	public void setGameFlags(int[] values); 
	public void openGameCenter(int align); 
	public void drawTalkPanel(int h);
	public void setTextY(int w);
	public int getVolume(); 
	/**
	 * anchor is passed first and sits where an x coordinate would be; y and align follow.
	 */
	public void drawText(int color, String text, int anchor, int y, int align); 
	public void drawImage(Image source, int anchor, int y, int width, int height, int align);
	public void drawImageTransformed(Image source, int anchor, int y, int width, int height, int scale, int align);
	/**
	 * flipH, flipV and rotation are separate ints; type chooses how the frame is drawn.
	 */
	public void drawSpriteFrame(Image source, int anchor, int y, int frameX, int frameY, int frameW, int frameH, int flipH, int flipV, int rotation, int type);
	public void drawMessageBox(String[] items, int h, int y);  
	public void drawSplashScreen();
	public void drawPauseScreen();
	public void fillRect(int anchor, int y, int width, int height, int color);
	public void drawMusicPrompt();
	/**
	 * Draws the current intro text with the 0键跳过 skip hint.
	 */
	public void drawIntroText();

}
