import javax.microedition.lcdui.Image;

/**
 * Operations a screen implementation provides to the game: text and list pages, menus and stage
 * titles, images and sprite frames, filled rectangles, dialogs, music and volume.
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
	public void drawScrollingTip(int index, int y);
	public void setVolume(int level);
	public void drawScrollingText(int mode);
	public void fillScreen(int color);
	public void drawConfirmBox(int style);
	public void previousTextPage(int index); 
	public void scrollListDown(String[] itemLabels);
	public void drawTextList(String[] textLabels); 
	public void setGameFlags(int[] values); 
	public void openGameCenter(int align); 
	public void drawTalkPanel(int h);
	public void setTextY(int y);
	public int getVolume(); 
	/**
	 * x and y are passed after the text, then align.
	 */
	public void drawText(int color, String text, int x, int y, int align); 
	/**
	 * The anchor comes before dx and dy; drawImageTransformed inserts a transform between them.
	 */
	public void drawImage(Image image, int x, int y, int anchor, int dx, int dy);
	public void drawImageTransformed(Image image, int x, int y, int anchor, int transform, int dx, int dy);
	/**
	 * flip and transform are separate ints; transform chooses how the frame is drawn.
	 */
	public void drawSpriteFrame(Image image, int srcX, int srcY, int srcW, int srcH, int x, int y, int flip, int transform, int dx, int dy);
	public void drawMessageBox(String[] items, int top, int step);  
	public void drawSplashScreen();
	public void drawPauseScreen();
	/**
	 * The color comes first, then the rectangle as x, y, width and height.
	 */
	public void fillRect(int color, int x, int y, int w, int h);
	public void drawMusicPrompt();
	/**
	 * Draws the current intro text with the 0键跳过 skip hint.
	 */
	public void drawIntroText();

}
