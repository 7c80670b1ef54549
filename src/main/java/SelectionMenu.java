/*
 * Draws a framed grid of text cells with an optional title and moves a cursor through it on key
 * presses. Items fill the grid row by row, so a cell's index is row * columns + col, and only rows
 * topRow through topRow + visibleRows - 1 are painted. handleKey moves cursor and topRow and
 * reports a select key to iApp.Screen.onMenuAction. paint, updateScroll and removeItem read and
 * adjust the same cursor, topRow and rowCount. The static focused field marks the one menu whose
 * highlight is drawn; each constructor call and activate set it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SelectionMenu {
    public String[] items;
    public String[] hints;
    public int originX;
    public int originY;
    public int visibleRows;
    public int columns;
    public int cellWidth;
    public int cellHeight;
    /**
     * Starts at -1, but the constructor sets it to 0 through resetSelection. It is an index into
     * items, not a row.
     */
    int cursor = -1;
    int topRow;
    int rowCount;
    public boolean enabled = true;
    public boolean visible = true;
    public String title = null;
    private int iconOffset;
    public int leftPad;
    public boolean autoScroll;
    /**
     * Pixel shift that paint subtracts from each cell and highlight while updateScroll slides
     * toward the next row; hints do not use it.
     */
    int scrollOffset;
    public int itemCount;
    int animTick;
    static SelectionMenu focused;
    public byte alignment;

    public SelectionMenu(String title, String[] items, int originX, int originY, int visibleRows, int columns, int cellWidth) {
        this.title = title;
        this.items = items;
        int itemCount;
        if (this.items == null) itemCount = 0; else itemCount = this.items.length;
        setLayout(itemCount, originX, originY, visibleRows, columns);
        // Replaces the fixed 35 that setLayout writes, so the width is the argument plus
        // MainCanvas.cellPadX.
        this.cellWidth = cellWidth + MainCanvas.cellPadX;
        resetSelection();
        activate();
    }

    private void setLayout(int itemCount, int x, int y, int rows, int cols) {
        this.originX = x;
        this.originY = y;
        this.visibleRows = rows;
        this.columns = cols;
        cellWidth = 35;
        cellHeight = 23 + MainCanvas.cellPadY;
        this.itemCount = itemCount;
        // Rounds up: 7 items in 3 columns give 7 / 3 = 2, and 2 * 3 = 6 < 7 makes it 3 rows.
        // columns must not be 0, or the division throws.
        rowCount = this.itemCount / this.columns;
        if (rowCount * this.columns < this.itemCount) ++rowCount;
    }

    public final void resetSelection() {
        topRow = 0;
        cursor = 0;
    }

    public final void paint(Graphics graphics) {
        animTick += 70;
        if (animTick > 10000) animTick = 0;
        int titleSpace;
        if (title == null) titleSpace = 0;
        else titleSpace = 22 + MainCanvas.titleOffset;
        if (visible) {
            graphics.setColor(11141120);
            int bottomPad = 8;
            if (visibleRows == 0 || columns == 0 || items == null) bottomPad = 6;
            graphics.fillRect(originX, originY - 1, cellWidth * columns + 8, cellHeight * visibleRows + bottomPad + titleSpace);
            graphics.setColor(0);
            graphics.drawRect(originX, originY - 1, cellWidth * columns + 8, cellHeight * visibleRows + bottomPad + titleSpace);
            graphics.setColor(16776960);
            graphics.drawRect(originX + 1, originY, cellWidth * columns + 6, cellHeight * visibleRows + bottomPad + titleSpace - 2);
            graphics.setColor(14585088);
            graphics.drawRect(originX + 2, originY + 1, cellWidth * columns + 4, cellHeight * visibleRows + bottomPad + titleSpace - 4);
        }
        if (title != null) {
            graphics.setColor(16777215);
            GameScreen.drawOutlinedText(graphics, title, originX + 6, originY + 3, 0, 16776960);
        }
        int row = topRow;
        while (row < topRow + visibleRows) {
            for (int col = 0; col < columns; ++col) {
                int x = originX + cellWidth * col;
                int y = originY + cellHeight * (row - topRow);
                if (items != null) {
                    int offset = 0;
                    graphics.setColor(7929856);
                    // Centering example: cellWidth 40, one column and a 20-pixel text give offset
                    // = (40 - 20) / 2 - 5 = 5.
                    if (alignment == 1 && row * columns + col < itemCount) offset = (cellWidth * columns - GameScreen.measureWidth(items[row * columns + col])) / 2 - 5;
                    // Each item is drawn twice, first in a dark color one pixel right and down,
                    // then in yellow on top, which gives a shadow. Cells past itemCount stay
                    // empty.
                    if (row * columns + col < itemCount) graphics.drawString(items[row * columns + col], x + leftPad + 9 + offset + 1, y + titleSpace - scrollOffset + 6, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(16776960);
                    if (alignment == 1 && row * columns + col < itemCount) offset = (cellWidth * columns - GameScreen.measureWidth(items[row * columns + col])) / 2 - 5;
                    if (row * columns + col < itemCount) graphics.drawString(items[row * columns + col], x + leftPad + 9 + offset, y + titleSpace - scrollOffset + 5, Graphics.TOP | Graphics.LEFT);
                }
                if (focused == this && cursor == row * columns + col && enabled) {
                    // The box is skipped while GameScreen.screenState is 45, but the hint still
                    // shows. hints is indexed like items, so it needs an entry for every cell the
                    // cursor can reach.
                    if (GameScreen.screenState != 45) graphics.drawRect(x + leftPad + 6, y + titleSpace - scrollOffset + 4, cellWidth - 4, cellHeight - 2);
                    if (hints != null) GameScreen.drawOutlinedText(graphics, hints[row * columns + col], x + iconOffset + leftPad, y + titleSpace - 16, 0, 16777215);
                }
            }
            ++row;
        }
    }

    public final int getSelectedIndex() {
        if (itemCount > 0 && cursor < itemCount) return cursor;
        return -1;
    }

    public final void centerX() {
        originX = (MainCanvas.screenWidth - getGridWidth()) / 2;
    }

    public final void centerY() {
        originY = (MainCanvas.screenHeight - getGridHeight()) / 2;
    }

    private int getGridWidth() {
        return cellWidth * columns + 8;
    }

    private int getGridHeight() {
        int titleHeight = 0;
        // Reserves 14 pixels for the title band.
        if (title != null) titleHeight = 14;
        return cellHeight * visibleRows + titleHeight + 16;
    }

    /**
     * Only enabled is checked, not focused, so keys move whichever menu they are sent to. After a
     * select report the switch below still runs.
     */
    public final void handleKey(int key) {
        if (!enabled) return;
        // A select key reports the current cell to the controller before any move.
        if (GameScreen.isSelectKey(key) && getSelectedIndex() >= 0 && getSelectedIndex() < itemCount) dispatchSelection(0, getSelectedIndex());
        // Each case pairs GameScreen's arrow code with a number key: -1 and 2 up, -3 and 4 left,
        // -4 and 6 right, -2 and 8 down. Other keys do nothing.
        switch (key) {
            case -1:
            case Canvas.KEY_NUM2:
                // A single row makes up and down do nothing, and a single column does the same for
                // left and right.
                if (rowCount > 1) {
                    // Scrolls up one row before moving when the cursor is on the top visible row.
                    if (topRow > 0 && cursor / columns <= topRow) --topRow;
                    if (cursor >= columns) cursor -= columns;
                    else {
                        // Up from the first row wraps to the same column of the last row, or to
                        // the last item when that row is shorter.
                        cursor = Math.min(cursor + (rowCount - 1) * columns, itemCount - 1);
                        // Example: with 7 items in 3 columns, cursor 1 goes to min(1 + 6, 6) = 6
                        // and the view jumps to the last rows.
                        if (visibleRows > rowCount) topRow = 0;
                        else topRow = rowCount - visibleRows;
                    }
                    return;
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                if (columns > 1) {
                    if (cursor >= 1) --cursor;
                    else {
                        cursor = itemCount - 1;
                        topRow = Math.max(rowCount - visibleRows, 0);
                    }
                    return;
                }
                break;
            case -4:
            case Canvas.KEY_NUM6:
                if (columns > 1) {
                    // Right stops at the last visible cell. With topRow 0, visibleRows 2, 3
                    // columns and 10 items, min(6, 10) - 1 = 5, so right from cursor 5 wraps to 0
                    // rather than scrolling.
                    if (cursor < Math.min((topRow + visibleRows) * columns, itemCount) - 1) ++cursor;
                    else {
                        cursor = 0;
                        topRow = 0;
                    }
                    return;
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
                if (rowCount > 1) {
                    // Scrolls one row only while rows stay hidden below and the cursor's row is at
                    // least four rows below topRow.
                    if (rowCount - topRow > visibleRows && cursor / columns >= topRow + 4) ++topRow;
                    // Down moves one whole row, or to the last item when the last row is shorter;
                    // from the last row it wraps to the first cell.
                    if (cursor < (rowCount - 1) * columns) cursor = Math.min(cursor + columns, itemCount - 1);
                    else {
                        cursor = 0;
                        topRow = 0;
                    }
                    return;
                }
                break;
        }
    }

    private void dispatchSelection(int action, int index) {
        // The action argument is not passed on; the controller receives only this menu and the
        // index.
        iApp.Screen.onMenuAction(this, index);
    }

    public final void removeItem(int index) {
        // Shifts later entries left. The array keeps its length, so its last slot still holds its
        // old entry and only itemCount hides it. The count drops by one whatever index is given.
        for (int i = index; i < itemCount - 1; ++i) items[i] = items[i + 1];
        --itemCount;
        rowCount = itemCount / columns;
        if (rowCount * columns < itemCount) ++rowCount;
        if (visibleRows > rowCount) {
            visibleRows = rowCount;
            if (cursor >= rowCount) --cursor;
        }
        // When fewer rows remain below topRow than the window holds, the view moves up a row and
        // the cursor steps back one index with it.
        if (rowCount - topRow < visibleRows && topRow > 0) {
            --topRow;
            --cursor;
        }
    }

    public final void updateScroll() {
        // Must be called repeatedly. Each call slides 3 pixels, so with cellHeight 23 the eighth
        // call reaches 24, resets the offset and advances topRow. Sliding stops once the last row
        // is shown.
        if (autoScroll && topRow < rowCount - visibleRows) {
            scrollOffset += 3;
            if (scrollOffset >= cellHeight) {
                scrollOffset = 0;
                ++topRow;
            }
        }
    }

    public final void activate() {
        focused = this;
    }
}
