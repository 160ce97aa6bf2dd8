/*
 * Lays out a grid of empty ChoiceItem cells above a footer WrappedList. It reports the selected
 * cell's command, prefixed by the panel's own command, to a text listener. The constructor and
 * setCaption both go through buildGrid, which derives cell sizes from width, height, step and
 * footer height and recreates every cell and the footer. Paint pushes the panel's colours and
 * flags into each cell and the footer, then paints the selected cell again last, with the panel
 * state.
 */
import javax.microedition.lcdui.Graphics;

public final class GridPanel extends Widget {
  private WrappedList footerBox;
  private TextListener textListener;
  private int footerHeight;
  private int cellWidth;
  private int cellHeight;

  public GridPanel(String name, int posX, int posY, int width, int height, int columns, int rows, int footerSize) {
    this.name = name;
    // Caption is always built with 3 rows and step 3, whatever columns and rows were passed.
    caption = new StringBuffer().append(3).append(",").append(3).append(",").append(footerSize).append(",").toString();
    this.posX = posX;
    this.posY = posY;
    this.width = width;
    this.height = height;
    markVisible(true);
    buildGrid(3, 3, footerSize);
  }

  /**
   * Cells are placed row by row: index i goes to column i % step and row i / step. With width 240,
   * height 200, footer 50 and a 3 by 3 grid, cellWidth is 80 and cellHeight 50, so item4 sits at
   * posX+80, posY+50.
   */
  private void buildGrid(int rows, int stepCount, int footerSize) {
    step = (byte) stepCount;
    rowCount = (byte) rows;
    cellWidth = width / step;
    this.footerHeight = footerSize;
    // Cell height shares the space above the footer among the rows.
    cellHeight = (height - this.footerHeight) / rowCount;
    children = new Widget[128];
    itemCount = 0;
    count = 0;
    for (int index = 0; index < (rows * stepCount); index++) {
      String itemName = new StringBuffer().append("item").append(index).toString();
      // maxChildren comes from the base class; once itemCount reaches it, further cells are
      // skipped with a console message.
      if (itemCount > this.maxChildren - 1) {
        System.out.println("Item index too large.");
      } else {
        if (this.itemCount == 0) {
          this.children = new Widget[this.itemCount + 1];
        } else {
          // The array grows by one slot per cell: existing entries are copied to a temporary and
          // then back into a new array one longer.
          Widget[] grown = new Widget[this.itemCount + 1];
          System.arraycopy(this.children, 0, grown, 0, this.itemCount);
          this.children = new Widget[this.itemCount + 1];
          System.arraycopy(grown, 0, this.children, 0, this.itemCount);
        }
        this.children[this.itemCount] = new ChoiceItem(itemName, this.posX + (this.cellWidth * (this.itemCount % this.step)), this.posY + (this.cellHeight * (this.itemCount / this.step)), this.cellWidth, this.cellHeight);
        this.children[this.itemCount].setBordered(false);
        this.children[this.itemCount].setCaption("");
        this.children[this.itemCount].setTransparent(true);
        if (this.children[this.itemCount].isVisible()) {
          // Only visible cells take a running itemIndex from count; the ChoiceItem constructor
          // marks each one visible.
          this.children[this.itemCount].itemIndex = this.count++;
        }
        this.itemCount++;
      }
    }
    // Text box is laid over the bottom footerHeight pixels of the panel.
    footerBox = new WrappedList("tb", new String("hp:+50,3s,"), posX, (posY + height) - this.footerHeight, width, this.footerHeight);
    footerBox.setBordered(false);
    footerBox.setTextColor(16777215);
    footerBox.setTransparent(true);
  }

  // Caption holds three comma-terminated numbers: row count, step and footer height.
  public final void setCaption(String caption) {
    int start = 0;
    int fieldIndex = 0;
    for (int index = 0; index < caption.length(); index++) {
      if (caption.charAt(index) == ',') {
        int commaIndex = index;
        if (fieldIndex == 0) {
          // Values are cast to byte. Text after the last comma is ignored, and every field after
          // the second overwrites footerHeight.
          rowCount = (byte) Integer.parseInt(caption.substring(start, commaIndex));
        } else if (fieldIndex == 1) {
          step = (byte) Integer.parseInt(caption.substring(start, commaIndex));
        } else {
          footerHeight = Integer.parseInt(caption.substring(start, commaIndex));
        }
        start = commaIndex + 1;
        fieldIndex++;
      }
    }
    buildGrid(rowCount, step, footerHeight);
  }

  protected final void setListener(ActionListener listener) {
    this.listener = listener;
    setState(2);
  }

  public final void setListener(TextListener listener) {
    this.textListener = listener;
  }

  protected final void onFire() {
    listener.onEvent(2);
    // The reported value joins the panel's command directly to the selected cell's command, so a
    // panel command "g" and the cell "item4" give "gitem4".
    textListener.onValueSelected(new StringBuffer().append(command).append(children[selectedIndex].command).toString());
    select();
  }

  public final void paint(Graphics graphics, int offsetX, int offsetY) {
    super.paintBackground(graphics, offsetX, offsetY);
    for (int index = 0; index < itemCount; index++) {
      children[index].paint(graphics, offsetX, offsetY);
      // Styling is copied after each cell has painted, so a change to the panel's colours reaches
      // the cells from the next frame.
      children[index].setBordered(bordered);
      children[index].setTransparent(transparent);
      children[index].setBorderColor(borderColor);
      children[index].setFocusBorderColor(focusBorderColor);
      children[index].setFocusBgColor(focusBgColor);
      children[index].setBgColor(bgColor);
      children[index].setTextColor(textColor);
    }
    footerBox.setBordered(bordered);
    footerBox.setTransparent(transparent);
    footerBox.setBorderColor(borderColor);
    footerBox.setFocusBorderColor(focusBorderColor);
    footerBox.setFocusBgColor(focusBgColor);
    footerBox.setBgColor(bgColor);
    footerBox.setTextColor(textColor);
    // The selected cell takes the panel's state and is painted a second time after all the other
    // cells, so its look is drawn over its neighbours.
    children[selectedIndex].setState(state);
    children[selectedIndex].paint(graphics, offsetX, offsetY);
    footerBox.paint(graphics, offsetX, offsetY);
    super.paintBorder(graphics, offsetX, offsetY);
  }
}
