/*
 * Shows a row of tab headers across the top and one MenuPanel page below, with pages added one at
 * a time by addItem. Each page is paired by position with a ChoiceItem header in itemViews, and
 * its itemIndex equals its position because count and itemCount rise together. In state 2, keys 4
 * and 8 switch tabs; other keys, and every key in states 0 and 1, go to the current page.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Tabbed list of MenuPanel pages, each with a header ChoiceItem itemSpacing wide and tabHeight
 * high.
 */
public final class MenuList extends Widget implements ActionListener {

	private ChoiceItem[] itemViews;

	/**
	 * Horizontal distance between tab headers, three glyph widths; paint places header i at i *
	 * itemSpacing.
	 */
	private int itemSpacing;
	private int tabHeight; //the header height


	/**
	 * x and y are not used; the list always sits at 0,0. Starting in state 2 lets left and right
	 * keys switch tabs at once.
	 */
	public MenuList(int x, int y, int width, int height) {
		// Room for maxChildren (127) pages; addItem refuses more.
		itemViews = new ChoiceItem[maxChildren];
		itemSpacing = 3 * glyphWidth;
		tabHeight = glyphWidth;
		this.posX = 0;
		posY = 0;
		this.width = width;
		this.height = height;
		setState(2);
	}

	public final boolean addItem(String name) {
		// With maxChildren 127, this refuses once 127 pages exist.
		if(itemCount > maxChildren - 1) {
			System.out.println("Item index too big.");
			return false;
		}
		if(itemCount == 0) {
			children = new Widget[itemCount + 1];
		}
		else {
			// children grows by exactly one slot per page, copied through temp.
			Widget[] temp = new Widget[itemCount + 1];
			System.arraycopy(children, 0, temp, 0, itemCount);
			children = new Widget[itemCount + 1];
			System.arraycopy(temp, 0, children, 0, itemCount);
		}

		children[itemCount] = new MenuPanel(name, posX, posY, width, height);
		children[itemCount].itemIndex = count;
		children[itemCount].setCaption(name);

		// header items
		itemViews[itemCount] = new ChoiceItem(children[itemCount].name, posX, posY, itemSpacing, tabHeight);
		itemViews[itemCount].setCaption(children[itemCount].caption);
		itemViews[itemCount].setBordered(bordered);
		itemViews[itemCount].setTransparent(transparent);
		itemViews[itemCount].setBorderColor(borderColor);
		itemViews[itemCount].setTextColor(textColor);
		// The newest page becomes the selected tab.
		selectedIndex = count;
		count++;
		itemCount++;
		updateSelection();

		return true;
	}

	public final void onEvent(int event) {
		setState(event);
		updateSelection();
	}

	public final void activate() {
		((MenuPanel) children[selectedIndex]).activate();
	}

	
	public final MenuPanel currentItem() {
		return ((MenuPanel) children[selectedIndex]);
	}

	/**
	 * Unlike Widget.updateSelection this ignores visibility, and it hands this list to the
	 * selected page as its listener.
	 */
	protected final void updateSelection() {
		for(int i = 0; i < itemCount; i++) {
			if(children[i].itemIndex == selectedIndex) {
				children[i].setState(state);
				itemViews[i].setState(state);

				children[i].setListener(this);
			}
			else {
				children[i].setState(0);
				itemViews[i].setState(0);
			}
		}
	}

	public final void handleKey(int key) {
		switch (state) {
			case '\0':
				currentItem().handleKey(key);
				break;

			case '\001':
				currentItem().handleKey(key);
				break;

			case '\002':
				switch (key) {
					case 4:
						selectedIndex--;
						// Wraps from the first tab to the last; with count 4 the index becomes 3.
						if(selectedIndex < 0) {
							selectedIndex = (byte) (count - 1);
						}
						updateSelection();
						break;
					case 8:
						selectedIndex++;
						if(selectedIndex > count - 1) {
							selectedIndex = (byte) 0;
						}
						updateSelection();
						break;
					default:
						currentItem().handleKey(key);
						break;
				}
				break;
		}
	}

	public final void paint(Graphics g, int gx, int gy) {
		int i = 0;
		while(i < itemCount) {
			if(children[i].transparent) {
				itemViews[i].setCaption(children[i].caption);
				itemViews[i].paint(g, gx + i * itemSpacing, gy);
			}
			i++;
		}
		// Erases two rows of the selected tab's bottom edge in bgColor, between its inner columns,
		// so the header opens into the page.
		if(itemCount > 0) {
			if(currentItem().transparent) {
				g.setColor(bgColor);
				g.drawLine(
						gx + posX + (selectedIndex * itemSpacing) + 1,
						gy + posY + tabHeight - 1,
						gx + posX + (selectedIndex * itemSpacing) + itemSpacing - 1,
						gy + posY + tabHeight - 1
						);
				g.drawLine(
						gx + posX + (selectedIndex * itemSpacing) + 1,
						gy + posY + tabHeight,
						gx + posX + (selectedIndex * itemSpacing) + itemSpacing - 1,
						gy + posY + tabHeight
						);
			}
			// The page is drawn at gy; the two tabHeight terms cancel.
			currentItem().paint(g, gx, gy + tabHeight - tabHeight);
		}
	}

}
