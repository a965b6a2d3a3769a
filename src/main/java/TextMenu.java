/*
 * Lays out a grid menu of strings, centers it on the screen width, paints the rows in view and
 * moves a selection with number and arrow keys, wrapping at the ends. layout fixes the row and
 * column counts, and reset and center must run before paint draws anything. handleKey and update
 * shift topRow so that the selection or an automatic scroll stays inside the visible window.
 * Pressing a select key reports the current index to the shared static listener.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//a generic menu class
public final class TextMenu {

    private String[] items; 
    private int itemCount;
    private int left;
    private int top;
    int totalRows;
    private int itemWidth;
    private int rowHeight;
    public int columns;
    public int visibleRows;

    /**
     * Index of the first row drawn; paint shows rows topRow through topRow + visibleRows - 1.
     */
    private int topRow;
    /**
     * Starts at -1, but reset sets it to 0 during construction.
     */
    int selected = -1;
    private boolean centered = true;

    public boolean clipped;
    private int tick;

    private String[] labels = null;

    private boolean ready;

    private int scrollPx;
    private int scrollStep = 1;
    public boolean enabled = true;

    /**
     * Shared by every menu; handleKey passes the menu itself so the receiver can tell which one
     * fired.
     */
    public static TycoonCanvas listener;

    /**
     * The image constructor keeps these only for their count; paint draws from items alone.
     */
    private Image[] images;


    /**
     * Each method compares one of these with its ChecksumTable.codes entry and, on a mismatch,
     * returns at once with no change or a 0 result.
     */
    public static int verifyCode14 = 38768;
    public static int verifyCode15 = 57861;
    public static int verifyCode16 = 28168;
    public static int verifyCode17 = 14245;


    /**
     * Lays out with fixed gaps of 5, ten visible rows and one column rather than the left, top,
     * visibleRows and columns arguments. itemWidth is assigned after layout because layout resets
     * it to 35. A null array gives zero items.
     */
    public TextMenu(String[] items, int left, int top, int visibleRows, int columns, int itemWidth) {
        this.items = items;
        layout(items == null ? 0 : items.length, 5, 5, 10, 1);
        this.itemWidth = itemWidth;
        reset();
        center();
    }

    public TextMenu(Image[] images, int hGap, int vGap, int visibleRows, int columns) {
        this.images = images;
        layout(this.images.length, hGap, vGap, visibleRows, columns);
        reset();
        center();
    }

    /**
     * Columns times itemWidth plus 8 pixels; for example, 3 columns of 35 give 113.
     */
    private int contentWidth() {
        if (TextMenu.verifyCode15 != ChecksumTable.codes[15]) {
            return 0;
        }
        return itemWidth * columns + 8;
    }

    /**
     * totalRows is itemCount over columns, rounded up: 7 items in 3 columns gives 2, and because 2
     * * 3 < 7 it rises to 3.
     */
    private void layout(int itemCount, int hGap, int vGap, int visibleRows, int columns) {
        if (TextMenu.verifyCode15 != ChecksumTable.codes[15]) {
            return;
        }
        left = hGap;
        top = vGap;
        this.visibleRows = visibleRows;
        this.columns = columns;
        itemWidth = 35;
        rowHeight = 19;
        this.itemCount = itemCount;
        totalRows = itemCount / this.columns;
        if (totalRows * this.columns < itemCount) {
            totalRows++;
        }
    }

    public final void reset() {
        if (TextMenu.verifyCode14 != ChecksumTable.codes[14]) {
            return;
        }
        topRow = 0;
        selected = 0;
    }

    /**
     * centered starts true and nothing in this class clears it, so the left from layout is
     * replaced. A 176-pixel screen with content width 113 gives (176 - 113) / 2 = 31. Setting
     * ready lets paint start drawing.
     */
    public final void center() {
        if (TextMenu.verifyCode14 != ChecksumTable.codes[14]) {
            return;
        }
        if (centered) {
            left = (TycoonCanvas.screenWidth - contentWidth()) / 2;
        }
        ready = true;
    }

    public final void paint(Graphics g) {
        if (TextMenu.verifyCode14 != ChecksumTable.codes[14]) {
            return;
        }
        if (!ready) {
            return;
        }
        tick += 70;
        if (tick > 10000) {
            tick = 0;
        }

        if (clipped) {
            g.setClip(left + 3, top + 3, contentWidth() - 6, rowHeight * visibleRows + 16 - 6);
        }
        for (int y = topRow; y < topRow + visibleRows; y++) {
            for (int x = 0; x < columns; x++) {
                int cellX = left + itemWidth * x;
                int cellY = top + rowHeight * (y - topRow);
                // Row-major index; cells at or past items.length, as in a partial last row, are
                // left blank.
                int itemIndex = y * columns + x;
                if (items != null) {
                    g.setColor(0);
                    if (itemIndex < items.length) {
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT; subtracting scrollPx slides
                        // every row up during automatic scrolling.
                        g.drawString(items[itemIndex], cellX + 20, cellY - scrollPx + 5, 20);
                    }
                }
            }
        }
        // Restores the full-screen clip so later drawing is not confined to the menu window.
        g.setClip(0, 0, TycoonCanvas.screenWidth, TycoonCanvas.screenHeight);
    }

    public final int getSelected() {
        if (TextMenu.verifyCode16 != ChecksumTable.codes[16]) {
            return 0;
        }
        // An empty menu, or a selection past the last item, reports -1.
        if (itemCount > 0 && selected < itemCount) {
            return selected;
        } else {
            return -1;
        }
    }

    public final void handleKey(int keyCode) {
        if (TextMenu.verifyCode14 != ChecksumTable.codes[14]) {
            return;
        }
        if (!enabled) {
            return;
        }
        // Runs before the movement switch, so the listener sees the selection as it was before
        // this key moves it.
        if (TycoonCanvas.isSelectKey(keyCode)
                && (getSelected() >= 0 && getSelected() < itemCount) && listener != null) {
            listener.onMenuSelect(this, getSelected());
        }
        // negative codes are the device's arrow keys
        switch (keyCode) {
            case Canvas.KEY_NUM8:
            case -2: {
                if (totalRows <= 1) {
                    return;
                }
                // Scrolls the window down once the selected row is at or below its middle and rows
                // remain below it. Example: one column, ten visible rows, fifteen rows, topRow 0
                // and selected 5; 15 - 0 > 10 and 5 >= 5, so topRow becomes 1 and selected becomes
                // 6.
                if (totalRows - topRow > visibleRows && selected / columns - topRow >= visibleRows / 2) {
                    topRow++;
                }
                // From the last row, wraps to the first item and the top of the list.
                if (selected < (totalRows - 1) * columns) {
                    selected += columns;
                } else {
                    selected = 0;
                    topRow = 0;
                }
                break;
            }
            case Canvas.KEY_NUM2:
            case -1: {
                if (totalRows <= 1) {
                    return;
                }
                if (topRow > 0 && selected / columns - topRow <= visibleRows / 2) {
                    topRow--;
                }
                if (selected >= columns) {
                    selected -= columns;
                } else {
                    // Wraps to the first cell of the last row and scrolls so that row sits at the
                    // bottom of the window, or to the top when every row fits.
                    selected = (totalRows - 1) * columns;
                    if (visibleRows > totalRows) {
                        topRow = 0;
                    } else {
                        topRow = totalRows - visibleRows;
                    }
                }
                break;
            }
            case Canvas.KEY_NUM6:
            case -4: {
                if (columns <= 1) {
                    return;
                }
                // Steps through cells in row-major order and wraps to 0 after the last cell of the
                // grid.
                if (selected < totalRows * columns - 1) {
                    selected++;
                } else {
                    selected = 0;
                    topRow = 0;
                }
                break;
            }
            case Canvas.KEY_NUM4:
            case -3: {
                if (columns <= 1) {
                    return;
                }
                // Stepping back from the first item wraps to the last item.
                if (selected >= 1) {
                    selected--;
                } else {
                    selected = itemCount - 1;
                    topRow = totalRows - visibleRows;
                }
            }
        }
    }

    
    /**
     * Each call in clipped mode adds scrollStep pixels to scrollPx. With step 1 and rowHeight 19,
     * the 19th call resets the offset and advances topRow. Scrolling stops once the last row
     * reaches the bottom of the window.
     */
    public final void update() {
        if (TextMenu.verifyCode16 != ChecksumTable.codes[16]) {
            return;
        }
        if (clipped && topRow < totalRows - visibleRows) {
            scrollPx += scrollStep;
            if (scrollPx >= rowHeight) {
                scrollPx = 0;
                topRow++;
            }
        }
    }

    static {
        // Requests the large bold system font when the class loads; the returned Font is not kept.
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

}
