/*
 * Container panel that holds child widgets and routes input by state. In state 2 it navigates its
 * own items, in state 1 keys go to the selected child, and in state 0 input is ignored. Firing
 * hands control to the selected child by making the panel that child's listener. The child's later
 * onEvent call sets the panel's state, and the panel then passes event 2 up to its own listener.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuPanel extends Widget implements ActionListener {
	private TextListener softKeyListener;

	public MenuPanel(String name, int x, int y, int w, int h) {
		this.name = name;
		caption = name;
		posX = x;
		posY = y;
		width = w;
		height = h;
		// Preallocated here, but addItem replaces it with an array sized to the items actually
		// added.
		children = new Widget[maxChildren];
		markVisible(true);
		setState(2);
	}

	public final boolean addItem(Widget widget) {
		if (itemCount > maxChildren - 1) {
			System.out.println("Item index too large.");
			return false;
		}

		// Grows by one per item through a temporary copy, so children.length matches itemCount;
		// the order of addition sets addOrder.
		if (itemCount == 0) {
			children = new Widget[itemCount + 1];
		} else {
			Widget[] temp = new Widget[itemCount + 1];

			System.arraycopy(children, 0, temp, 0, itemCount);

			children = new Widget[itemCount + 1];

			System.arraycopy(temp, 0, children, 0, itemCount);
		}

		children[itemCount] = widget;
		children[itemCount].addOrder = addOrder++;

		if (children[itemCount].isVisible()) {
			children[itemCount].itemIndex = count;
			count++;
		}

		itemCount++;
		return true;
	}

	public final void activate() {
		int currentIndex = findByIndex(selectedIndex);

		// with a single visible item, focus goes straight to it
		if (count == 1) {
			state = 1;

			// A negative index means no child matched the selected itemIndex, so no child is
			// focused.
			if (currentIndex >= 0) {
				children[currentIndex].listener = this;
				children[currentIndex].setState(2);
			}
		}

		switch (state) {
		case 0:
			return;

		case 1:
			if (currentIndex >= 0) {
				children[currentIndex].updateSelection();
			}

			break;

		case 2:
			updateSelection();
			break;
		}
	}

	protected final void setListener(ActionListener listener) {
		this.listener = listener;

		setState(2);
	}

	public final void onEvent(int eventId) {
		setState(eventId);

		if (listener != null) {
			listener.onEvent(2);
		}
	}

	public final void setListener(TextListener textListener) {
		softKeyListener = textListener;
	}

	public final void handleKey(int key) {
		// Codes 32 and 64 are reported as the left and right soft keys in every state, before any
		// state-based routing.
		if (key == 32) {
			softKeyListener.onValueSelected(command + "LSOFT");
			return;
		} else if (key == 64) {
			softKeyListener.onValueSelected(command + "RSOFT");
			return;
		}

		switch (state) {
		case 0:
			return;

		case 1:
			int currentIndex = findByIndex(selectedIndex);

			if (currentIndex >= 0) {
				children[currentIndex].handleNav(key);
			}

			break;

		case 2:
			handleNav(key);
			break;
		}
	}

	protected final void onFire() {
		// With no visible item there is nothing to open, so the panel reports event 2 straight
		// back.
		if (count <= 0) {
			if (listener != null) {
				listener.onEvent(2);
			}

			return;
		}

		int i = findByIndex(selectedIndex);

		if (i != -1) {
			if (listener != null) {
				listener.onEvent(1);
			}

			select();

			// The child gets this panel as its listener last; for a ChoiceBox this step also opens
			// its list.
			children[i].setListener(this);
		}
	}

	public final void paint(Graphics g, int offsetX, int offsetY) {
		super.paintBackground(g, offsetX, offsetY);

		for (int i = 0; i < itemCount; i++) {
			children[i].paint(g, posX + offsetX, posY + offsetY);
		}

		int j = findByIndex(selectedIndex);

		// The selected child is painted a second time so it lies over its siblings, which matters
		// when an opened list overlaps them.
		if (j != -1) {
			children[j].paint(g, posX + offsetX, posY + offsetY);
		}

		super.paintBorder(g, offsetX, offsetY);
	}
}
