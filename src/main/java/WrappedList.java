/*
 * A scrolling list that splits a comma-separated caption into entries, wraps each entry into lines
 * that fit the width, and holds one LabelItem per line. setCaption adds a trailing comma if needed
 * and then rebuilds every row. Paint moves a window of visibleRows rows to keep selectedIndex in
 * view and, when the list is opaque, draws only the selected row opaque. It also draws a scroll
 * bar whose thumb shows the window's share of all rows.
 */
import javax.microedition.lcdui.Graphics;

public final class WrappedList extends Widget {
  private int frames;
  private int scrollBarWidth;
  private int firstRow;
  private int lastRow;
  private byte visibleRows;

  public WrappedList(String name, String caption, int posX, int posY, int width, int height) {
    scrollBarWidth = padding;
    firstRow = 0;
    lastRow = 0;
    this.frames = 0;
    this.visibleRows = 0;
    this.name = name;
    this.caption = caption;
    this.posX = posX;
    this.posY = posY;
    this.width = width;
    this.height = height;
    // Each row is glyphWidth + padding high; for example height 50, padding 4 and glyphWidth 8
    // give (50 - 8) / 12 = 3 visible rows.
    this.visibleRows = (byte) ((height - 2 * padding) / (glyphWidth + padding));
    setCaption(caption);
    markVisible(true);
  }

  public final void setCaption(String caption) {
    // wrapText only emits text that ends at a comma, so without this the last entry would be
    // dropped.
    if (!caption.endsWith(",")) {
      caption = new StringBuffer().append(caption).append(",").toString();
    }
    super.setCaption(caption);
    this.caption = caption;
    wrapText(caption);
  }

  public final void setTextAlign(int align) {
    textAlign = (byte) align;
    for (int index = 0; index < itemCount; index++) {
      children[index].setTextAlign(textAlign);
    }
  }

  // Splits the comma-separated entries into lines that fit the width and adds one label per line.
  private void wrapText(String text) {
    children = new Widget[128];
    this.itemCount = 0;
    this.count = 0;
    int start = 0;
    for (int index = 0; index < text.length(); index++) {
      if (text.charAt(index) == ',') {
        int commaIndex = index;
        String segment = text.substring(start, commaIndex);
        // Leaves 16 pixels free for the scroll bar drawn on the right.
        int maxWidth = width - 16;
        String rest = segment;
        int lineCount = 0;
        String[] lines = new String[128];
        while (true) {
          String current = rest;
          int lineWidth = 0;
          int charIndex = 0;
          int breakAt;
          // Measures one line: each character costs glyphWidth, a newline ends the line just after
          // itself, and breakAt 0 means the whole remainder fits. With maxWidth 24 and glyphWidth
          // 8, three characters fit and breakAt is 3.
          while (true) {
            if (charIndex >= current.length()) {
              breakAt = 0;
              break;
            }
            if (current.charAt(charIndex) == '\n') {
              breakAt = charIndex + 1;
              break;
            }
            if ((lineWidth += this.glyphWidth) > maxWidth) {
              breakAt = charIndex;
              break;
            }
            charIndex++;
          }
          int breakPos = breakAt;
          // breakAt 0 also arises for an empty remainder, or when even the first glyph overflows
          // maxWidth; the whole remainder then becomes the final line before all collected lines
          // turn into labels.
          if (breakAt == 0) {
            lines[lineCount++] = rest;
            String[] trimmed = new String[lineCount];
            System.arraycopy(lines, 0, trimmed, 0, lineCount);
            for (int k = 0; k < trimmed.length; k++) {
              String item = trimmed[k];
              // Labels past maxChildren are skipped with a message rather than stored.
              if (itemCount > maxChildren - 1) {
                System.out.println("Item index too large.");
              } else {
                // Every label starts at posY; paint supplies each row's vertical offset when it
                // draws it.
                this.children[this.itemCount] = new LabelItem(item, this.posX + this.padding / 2, this.posY, this.width - this.padding - this.scrollBarWidth, this.glyphWidth + this.padding);
                this.children[this.itemCount].setBordered(false);
                this.children[this.itemCount].setTransparent(true);
                this.children[this.itemCount].setCaption(item);
                this.children[this.itemCount].setTextAlign(this.textAlign);
                this.children[this.itemCount].setBorderColor(this.borderColor);
                this.children[this.itemCount].setFocusBorderColor(this.focusBorderColor);
                this.children[this.itemCount].setFocusBgColor(this.focusBgColor);
                this.children[this.itemCount].setBgColor(this.bgColor);
                this.children[this.itemCount].setTextColor(this.textColor);
                this.children[this.itemCount].markVisible(true);
                if (this.children[this.itemCount].isVisible()) {
                  this.children[this.itemCount].itemIndex = this.count++;
                }
                this.itemCount++;
                this.rowCount = this.itemCount;
              }
            }
            start = commaIndex + 1;
            break;
          }
          String line;
          // A newline break leaves breakPos one past the newline, so the newline is dropped from
          // the line but still consumed from rest.
          if (rest.charAt(breakPos - 1) == '\n') {
            line = rest.substring(0, breakPos - 1);
          } else {
            line = rest.substring(0, breakPos);
          }
          lines[lineCount++] = line;
          rest = rest.substring(breakPos, rest.length());
        }
      }
    }
    // A shorter caption leaves no row at the old selection, so it goes back to the first row.
    if (selectedIndex >= itemCount) {
      selectedIndex = 0;
    }
  }

  protected final void updateSelection() {
  }

  protected final void setListener(ActionListener listener) {
    this.listener = listener;
    setState(2);
  }

  protected final void onFire() {
    listener.onEvent(2);
    select();
  }

  public final void paint(Graphics graphics, int offsetX, int offsetY) {
    this.frames++;
    super.paintBackground(graphics, offsetX, offsetY);
    // State 1 draws a focus rectangle one pixel outside the bounds; state 2 fills the area with
    // focusBgColor unless the list is transparent.
    switch (state) {
      case 1:
        graphics.setColor(focusBorderColor);
        graphics.drawRect((posX + offsetX) - 1, (posY + offsetY) - 1, width + 2, height + 2);
        break;
      case 2:
        if (!transparent) {
          graphics.setColor(focusBgColor);
          graphics.fillRect(posX + offsetX, posY + offsetY, width, height);
          break;
        }
        break;
    }
    // Opaque lists mark every row transparent except the selected one, which is the only row drawn
    // opaque.
    if (!transparent) {
      for (int index = 0; index < itemCount; index++) {
        children[index].setTransparent(true);
      }
      children[selectedIndex].setTransparent(false);
    }
    // Scroll so that the selected row stays inside the visible window.
    if (selectedIndex > (firstRow + visibleRows) - 1) {
      // With visibleRows 3 and firstRow 0, selecting row 4 sets firstRow to 2, so rows 2 to 4 are
      // shown.
      firstRow = (selectedIndex + 1) - visibleRows;
    } else if (selectedIndex < firstRow) {
      firstRow = selectedIndex;
    }
    lastRow = firstRow + visibleRows;
    if (lastRow > itemCount) {
      lastRow = itemCount;
    }
    for (int row = firstRow; row < lastRow; row++) {
      children[row].setBgColor(bgColor);
      // Rows are stacked by each label's own height, counted from firstRow, below a top margin of
      // half the padding.
      children[row].paint(graphics, offsetX, offsetY + (padding / 2) + ((row - firstRow) * children[row].height));
    }
    if (bordered) {
      graphics.setColor(borderColor);
      graphics.drawRect(((posX + offsetX) + width) - scrollBarWidth - 1, posY + offsetY, scrollBarWidth + 1, height);
      // The thumb's start and length scale the window by (height - 3) / itemCount. With height 60,
      // 10 rows, firstRow 2 and lastRow 5, it starts 13 px down (2 + 2*57/10) and is 17 px long
      // (3*57/10).
      graphics.fillRect(((posX + offsetX) + width) - scrollBarWidth + 1, (posY + offsetY) + 2 + ((firstRow * (height - 3)) / itemCount), scrollBarWidth - 2, ((lastRow - firstRow) * (height - 3)) / itemCount);
      graphics.setColor(borderColor);
      graphics.drawRect(posX + offsetX, posY + offsetY, width, height);
    }
  }
}
