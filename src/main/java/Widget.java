/*
 * Base for screen elements: holds position, size, colors, caption, normal and focus images, a
 * state char and a children array, and paints through the paintBackground, paintBorder and
 * paintText helpers. handleKey, activate, paint, onFire and setListener are empty here for
 * subclasses to override. Selection works by itemIndex: handleNav moves selectedIndex within
 * 0..count-1, updateSelection sets state 1 on the matching visible child and 0 on the others, and
 * findByIndex maps an itemIndex back to an array position. Images with a transform are drawn
 * through Nokia's DirectGraphics.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Widget {

	/**
	 * System face, plain style, small size (MIDP constants 0, 0, 8).
	 */
	public Font font = Font.getFont(0, 0, 8);

	/**
	 * Largest value a byte can hold; MenuList uses it as its page limit.
	 */
	byte maxChildren = (byte) 127;
	public Widget[] children;

	private Image normalImage = null;
	private Image focusImage = null;
	private byte normalTransform = 0;
	private byte focusTransform = 0;
	ActionListener listener;
	/**
	 * Width of one CJK character in font, used as the line height when centering text vertically
	 * and as MenuList's tab height.
	 */
	byte glyphWidth;
	/**
	 * paintText indents left- and right-aligned text by half of this.
	 */
	byte padding;
	byte textAlign;
	private byte imageAlign;
	public int posX;
	public int posY;
	public int width;
	public int height;

	/**
	 * rowCount and step describe a grid for handleNav; step is how far keys 1 and 2 move.
	 */
	byte rowCount = 1;
	byte step = 1;
	

	protected boolean transparent = true;
	/**
	 * 0x444444 in hex; focusBgColor below is 0x999999.
	 */
	protected int bgColor = 4473924;
	protected boolean bordered = true;

	protected int borderColor = 0xFFFFFF;
	protected int textColor = 0xFFFFFF;
	
	/**
	 * 0 is normal and 1 focused; paintBackground uses focus colors for any nonzero state, while
	 * paintBorder draws the focus ring only for 1.
	 */
	protected char state = 0;  // 01, 02
	
	protected int focusBorderColor = 0xFFFFFF;
	protected int focusBgColor = 10066329;

	/**
	 * Selection key matched against a parent's selectedIndex, not the array position.
	 */
	protected byte itemIndex;
	
	/**
	 * count bounds handleNav's wrapping, while itemCount is how many children slots are filled;
	 * the two are kept separately.
	 */
	public byte count;  // choice count
	public byte selectedIndex = 0;  // current choice
	private boolean visible;
	public byte itemCount;  // items children;
	protected byte addOrder;

	public String name = "";
	protected String command  = "command";
	protected String caption = "";

	private int captionWidth;

	private int normalImageWidth;
	private int normalImageHeight;
	private int focusImageWidth;
	private int focusImageHeight;

	/**
	 * Obtained from the first Graphics that paints a transformed image and reused afterwards.
	 */
	private DirectGraphics directGraphics;

	public Widget() {
		
		glyphWidth = (byte) font.charWidth('中');
		padding = 4;
		textAlign = 1;
		imageAlign = 1;
		
	}

	public void handleKey(int key) {
	}

	public void activate() {
	}

	public void paint(Graphics g, int gx, int gy) {
	}

	public final void setNormalImage(Image image) {
		normalImage = image;
		if(normalImage != null) {
			normalImageWidth = normalImage.getWidth();
			normalImageHeight = normalImage.getHeight();
		}
	}

	public final void setFocusImage(Image image) {
		focusImage = image;
		if(focusImage != null) {
			focusImageWidth = focusImage.getWidth();
			focusImageHeight = focusImage.getHeight();
		}
	}

	public final void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}

	/**
	 * Also recolors every filled child recursively, so children must hold itemCount widgets.
	 */
	public final void setTextColor(int textColor) {
		this.textColor = textColor;
		for(int i = 0; i < itemCount; i++) {
			children[i].setTextColor(this.textColor);
		}
	}

	public final void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}

	public final void setBordered(boolean bordered) {
		this.bordered = bordered;
	}

	/**
	 * Like setTextColor, passes the color down to every child.
	 */
	public final void setBorderColor(int color) {
		borderColor = color;
		for(int i = 0; i < itemCount; i++) {
			children[i].setBorderColor(borderColor);
		}
	}

	public final void setState(int state) {
		this.state = (char) state;
	}

	public final void setFocusBorderColor(int focusBorderColor) {
		this.focusBorderColor = focusBorderColor;
	}

	public final void setFocusBgColor(int focusBgColor) {
		this.focusBgColor = focusBgColor;
	}

	public final void setCommand(String command) {
		this.command = command;
	}

	/**
	 * captionWidth is measured here so paintText can center or right-align without measuring on
	 * every paint.
	 */
	public void setCaption(String caption) {
		this.caption = caption;
		captionWidth = font.stringWidth(caption);
	}

	public void setTextAlign(int align) {
		textAlign = (byte) align;
	}

	public final void setImageAlign(int align) {
		imageAlign = (byte) align;
	}

	/**
	 * Until this runs, a child is skipped by updateSelection and findByIndex.
	 */
	public final void markVisible(boolean visible) {
		this.visible = true;
	}

	protected final boolean isVisible() {
		return visible;
	}

	protected final void setItemIndex(int itemIndex) {
		this.itemIndex = (byte) itemIndex;
	}

	/**
	 * Sets the focused state directly, without changing siblings.
	 */
	public final void select() {
		state = '\001';
	}

	protected void setListener(ActionListener acListener) {
	}

	public final void setNormalTransform(int transform) {
		normalTransform = (byte) transform;
	}

	public final void setFocusTransform(int transform) {
		focusTransform = (byte) transform;
	}

	/**
	 * Returns the first child whose name matches, or null.
	 */
	public final Widget findChild(String name) {
		Widget found = null;
		for(int i = 0; i < itemCount; i++) {
			if(children[i].name.equals(name)) {
				found = children[i];
				break;
			}
		}
		return found;
	}

	/**
	 * Keys 1 and 2 move by step, a row in a grid of rowCount rows; keys 4 and 8 move by one. All wrap
	 * within 0..count-1.
	 */
	protected final void handleNav(int key) {
		switch (key) {
			case 1:
				selectedIndex -= step;
				if(selectedIndex < 0) {
					if((selectedIndex + step) == 0) {
						selectedIndex = (byte) (count - 1);
					}
					else {
						// Moving up from the first row lands in the last column slot. Example:
						// step 3, rowCount 3, index -2 gives (-2 + 8) % 9 = 6.
						selectedIndex = (byte) ((selectedIndex + step * rowCount - 1) % (step * rowCount));
					}
				}
				break;
			case 2:
				// Down: past the last row, moves to the top of the next column. Example: count 9,
				// step 3, index 7 becomes 10, then (10 + 1) % 3 = 2; from 8, 11 reaches count +
				// step - 1 and wraps to 0.
				selectedIndex += step;
				if(selectedIndex <= count - step || selectedIndex <= count - 1)
					break;
				if(selectedIndex >= count + step - 1) {
					selectedIndex = 0;
				}
				else {
					selectedIndex = (byte) ((selectedIndex + 1) % step);
				}
				break;
			case 4:
				selectedIndex--;
				if(selectedIndex < 0) {
					selectedIndex = (byte) (count - 1);
				}
				break;
			case 8:
				selectedIndex++;
				if(selectedIndex > count - 1) {
					selectedIndex = 0;
				}
				break;
			// Key 16 fires the current choice through onFire, which is empty here.
			case 16:
				onFire();
				break;
		}
	}

	protected void onFire() {
	}

	/**
	 * Invisible children keep whatever state they had.
	 */
	protected void updateSelection() {
		for(int i = 0; i < itemCount; i++) {
			if(!children[i].visible) {
				continue;
			}
			if(children[i].itemIndex == selectedIndex) {
				children[i].state = 1;
			}
			else {
				children[i].state = 0;
			}
		}
	}

	/**
	 * Returns the array position of the first visible child with that itemIndex, or -1; the
	 * parameter hides the field of the same name.
	 */
	protected final int findByIndex(int selectedIndex) {
		for(int i = 0; i < itemCount; i++) {
			if(children[i].visible && children[i].itemIndex == selectedIndex) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Transparent widgets skip the fill but still draw their image.
	 */
	protected final void paintBackground(Graphics g, int gx, int gy) {
		g.setFont(font);
		if(state == 0) {
			if(!this.transparent) {
				g.setColor(bgColor);
				g.fillRect(gx + posX, posY + gy, width, height);
			}
			if(normalImage != null) {
				paintImage(g, normalImage, normalImageWidth, normalImageHeight, gx, gy, (int) normalTransform);
			}
		}
		else {
			if(!transparent) {
				g.setColor(focusBgColor);
				g.fillRect(gx + posX, posY + gy, width, height);
			}
			if(focusImage != null) {
				paintImage(g, focusImage, focusImageWidth, focusImageHeight, gx, gy, (int) focusTransform);
			}
		}
	}

	protected final void paintBorder(Graphics g, int gx, int gy) {
		if(bordered) {
			g.setColor(borderColor);
			g.drawRect(posX + gx, gy + posY, width, height);
			// The focus ring sits one pixel outside the plain border on every side and is drawn
			// after it.
			if(state == 1) {
				g.setColor(focusBorderColor);
				g.drawRect(posX + gx - 1, gy + posY - 1, width + 2, height + 2);
			}
		}
	}

	protected final void paintText(Graphics g, String text, int gx, int gy) {
		g.setColor(textColor);
		// Text is centered vertically using glyphWidth as its height; alignments other than 0, 1
		// and 2 draw nothing. Example: width 60 and captionWidth 24 start centered text at posX +
		// 18.
		switch (textAlign) {
			case 0:
				g.drawString(text, gx + posX + (padding >> 1), gy + posY + (height - glyphWidth) / 2, 0);
				break;
			case 1:
				g.drawString(text, gx + posX + (width - captionWidth) / 2, gy + posY + (height - glyphWidth) / 2, 0);
				break;
			case 2:
				g.drawString(text, gx + posX + (width - captionWidth) - (padding >> 1), gy + posY + (height - glyphWidth) / 2, 0);
				break;
		}
	}

	private void paintImage(Graphics g, Image image, int imageWidth, int imageHeight, int gx, int gy, int transform) {
		if (image == null) {
			return;
		} else {
			int imageX = 0;
			int imageY = 0;
			// transform 4 and up are the 90 and 270 degree turns, so the image's width and height
			// swap for placement.
			if(transform < 4) {
				switch (imageAlign) {
					case 0:
						imageX = gx + posX;
						imageY = posY + gy + (height - imageHeight) / 2;
						break;
					case 1:
						imageX = gx + posX + (width - imageWidth) / 2;
						imageY = posY + gy + (height - imageHeight) / 2;
						break;
					case 2:
						imageX = gx + posX + (width - imageWidth);
						imageY = gy + posY + (height - imageHeight) / 2;
						break;
				}
			} else {
				// rotated by 90 or 270 degrees: image width and height swap
				switch (imageAlign) {
					case 0:
						imageX = posX + gx;
						imageY = gy + posY + (height - imageWidth) / 2;
						break;
					case 1:
						imageX = gx + posX + (width - imageHeight) / 2;
						imageY = gy + posY + (height - imageWidth) / 2;
						break;
					case 2:
						imageX = gx + posX + (width - imageHeight);
						imageY = posY + gy + (height - imageWidth) / 2;
						break;
				}
			}
			if (transform > 0) {
				// Created once, then reused for later paints.
				if (directGraphics == null) {
					directGraphics = DirectUtils.getDirectGraphics(g);
				}
				// Indexed by transform: 1 and 2 are Nokia horizontal and vertical flips; 3, 5, 6 are
				// rotations in degrees. Anchor 20 is top left.
				int[] transforms = {0, 8192, 16384, 180, 0, 270, 90, 0};
				directGraphics.drawImage(image, imageX, imageY, 20, transforms[transform]);
			} else {
				// Transform 0 uses plain Graphics, which treats anchor 0 as top left.
				g.drawImage(image, imageX, imageY, 0);
			}
		}
	}


}
