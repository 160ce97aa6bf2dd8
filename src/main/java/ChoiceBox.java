/*
 * Drop-down choice widget: a comma-terminated caption becomes one ChoiceItem child per option,
 * each styled from the box's own colors, borders and alignment. Outside state 2 it paints only the
 * selected option, plus a triangle marker at the right when bordered. In state 2 it also paints
 * the full option list beside or below itself. Firing reports the chosen option's name, prefixed
 * by command, to the TextListener and then sends event 2 to the ActionListener.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class ChoiceBox extends Widget implements ActionListener {
	private MenuPanel parentMenu;
    private TextListener valueListener;
    /**
     * Right-hand strip kept free for the triangle marker; options are this much narrower than the
     * box.
     */
    private int gap = 3 * padding;

    public ChoiceBox(MenuPanel menu, String text, int x, int y, int width, int height) {
    	parentMenu = menu;
    	name = text;
    	posX = x;
    	posY = y;
        this.width = width;
        this.height = height;
        markVisible(true);
        
        // Default list of two options, each ending in a comma as setCaption requires.
        setCaption("是,否,");
    }

    /**
     * Every option must end with ','. Text after the last comma is ignored, and options beyond
     * maxChildren are dropped with a message.
     */
    public final void setCaption(String s) {
    	// Both tallies restart, so a new caption replaces the old options instead of appending to
    	// them.
    	itemCount = count = 0;
		super.setCaption(s);
		
		caption = s;
		
		int startPos = 0;
    	
    	// Options are cut at each comma: "A,B,C," yields A, B and C, while "A,B" yields only A
    	// because B has no trailing comma.
    	for (int i = 0; i < s.length(); i++) {
    		if (s.charAt(i) != ',') {
	    		continue;
	    	}
    		
    		int endPos = i;
    		String option = s.substring(startPos, endPos);
    		
            if (itemCount > maxChildren - 1) {
                System.out.println("Item index too big.");
            } else {
                if (itemCount == 0) {
                    children = new Widget[itemCount + 1];
                } else {
                    // The array grows by exactly one per option, with existing items copied
                    // through a temporary array, so children.length equals itemCount after each
                    // addition.
                    Widget[] temp = new Widget[itemCount + 1];

                    System.arraycopy(children, 0, temp, 0, itemCount);

                    children = new Widget[itemCount + 1];

                    System.arraycopy(temp, 0, children, 0, itemCount);
                }

                // Each option sits at the box origin and is gap pixels narrower, which leaves room
                // for the marker.
                children[itemCount] = new ChoiceItem(option, posX, posY, width - gap, height);

                children[itemCount].setBordered(bordered);
                children[itemCount].setTransparent(false);
                children[itemCount].setCaption(option);
                children[itemCount].setTextAlign(textAlign);
                children[itemCount].setBorderColor(borderColor);
                children[itemCount].setFocusBorderColor(borderColor);
                children[itemCount].setFocusBgColor(focusBgColor);
                children[itemCount].setBgColor(bgColor);
                children[itemCount].setTextColor(textColor);

                // Only visible options get a running itemIndex, and count tracks how many of those
                // there are.
                if (children[itemCount].isVisible()) {
                    children[itemCount].itemIndex = count++;
                }

                itemCount++;
            }
    		
    		startPos = endPos + 1;
		}
    }
    
    public final void setTextAlign(int align) {
    	// Options created later pick up textAlign in setCaption; options that already exist are
    	// updated here.
    	textAlign = (byte)align;
    	
    	for (int i = 0; i < itemCount; i++) {
    		children[i].setTextAlign(textAlign);
    	}
    }

    public final void setListener(TextListener textListener) {
        valueListener = textListener;
    }
    
    /**
     * Attaching a listener also sets state 2, which makes paint draw the opened list.
     */
    protected final void setListener(ActionListener listener) {
        this.listener = listener;

        setState(2);
    }

    public final void onEvent(int eventId) {
        select();
    }

    /**
     * valueListener and listener are called without null checks, so both must be set before the
     * box can fire.
     */
    protected final void onFire() {
        children[selectedIndex].select();

        valueListener.onValueSelected(command + children[selectedIndex].name);
        listener.onEvent(2);
        select();
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        super.paintBackground(g, offsetX, offsetY);

        // The selected option takes on the box's state and transparency so that it draws like the
        // box itself.
        children[selectedIndex].setState(state);
        children[selectedIndex].setTransparent(transparent);
        children[selectedIndex].paint(g, offsetX, offsetY);

        switch (state) {
        case 2:
            children[selectedIndex].setTransparent(transparent);
            children[selectedIndex].paint(g, offsetX, offsetY);

            // opened list: draw every option, shifted up when it would run past the menu
            for (int i = 0; i < itemCount; i++) {
                children[i].setTransparent(false);

                int x;
                int y;

                // A box at the left edge opens its list to the right, starting at its own row; any
                // other box opens it downward, starting one row below.
                if (posX == 0) {
                    x = width + offsetX;

                    // Example at the left edge with height 20 and three options: the shift is 40,
                    // so the rows land at offsetY-39, -19 and +1, and the last row lines up with
                    // the box.
                    if (posY + itemCount * height > parentMenu.height) {
                        y = offsetY + i * height + 1 - (itemCount - 1) * height;
                    } else {
                        y = offsetY + i * height + 1;
                    }
                } else {
                    x = offsetX;

                    // Here the shift is (itemCount + 1) rows, so the last option ends one row
                    // above the box: with height 20 and three options the rows land at offsetY-59,
                    // -39 and -19.
                    if (posY + itemCount * height > parentMenu.height) {
                        y = offsetY + (i + 1) * height + 1 - (itemCount + 1) * height;
                    } else {
                        y = offsetY + (i + 1) * height + 1;
                    }
                }

                children[i].paint(g, x, y);
            }

            break;
        }

        super.paintBorder(g, offsetX, offsetY);

        g.setColor(borderColor);

        if (bordered) {
            // The marker is a downward triangle two paddings wide and one padding tall, centred
            // inside the reserved strip, with its apex one padding below its top edge.
            int x = posX + offsetX + width - gap + padding / 2;
            int y = posY + offsetY + padding + padding / 2;

            DirectUtils.getDirectGraphics(g).fillTriangle(
                x,
                y,
                posX + offsetX + width - padding / 2,
                posY + offsetY + padding + padding / 2,
                posX + offsetX + width - gap / 2,
                posY + offsetY + 2 * padding + padding / 2, borderColor);
        }
    }
}
