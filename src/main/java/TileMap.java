/*
 * Loads a tiled map and its optional collision, tile-type and attribute grids from a binary
 * stream, then draws the visible part through a wrap-around off-screen buffer while moving a
 * camera toward a target sprite. loadMap must run first, because it sizes the view, the ring
 * buffer and the camera bounds that every other method reads. Each frame, moveCamera eases camX
 * and camY toward the target. paint then draws only the tile strips newly exposed into the buffer
 * and copies the buffer to the screen in up to four pieces. The grid lookups turn a map pixel
 * position into a cell value and return -1 outside the grid.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    /**
     * Source image of 32-pixel tiles laid out in rows; in mode 1 it is instead drawn whole as a
     * scrolling background.
     */
    private Image tileSheet;
    /**
     * Ring buffer of tilesAcross by tilesDown cells: map cell (x, y) is drawn at (x % tilesAcross,
     * y % tilesDown) times 32, so tiles scrolling in overwrite those that scrolled out.
     */
    private Image buffer;
    private Graphics bufferGraphics;

    /**
     * Top-left corner of the view, in map pixels.
     */
    public int camX;
    public int camY;

    private int tilesAcross;
    private int tilesDown;
    /**
     * A shift of 5 treats cells as 32 pixels in the buffer and bounds math, whatever tileW and
     * tileH loadMap reads.
     */
    private int tileShiftX = 5;
    private int tileShiftY = 5;
    private int tilesPerSheetRow;
    private int pageW;
    private int pageH;
    private int mapW;
    private int mapH;
    public int tileW = 32;
    public int tileH = 32;
    /**
     * Row-major grid indexed [row][column]. Each short packs a sheet index in its low 8 bits and a
     * flip code from bit 12 up, and -1 marks an empty black cell.
     */
    private short[][] mapTiles; 

    private byte[][] collision; 
    private int collisionRows;
    private int collisionCols;
    private int collisionTileW;
    private int collisionTileH;
    /**
     * Pixel extent of the collision grid, used as the bounds check in collisionAt; the default of
     * 32 stays when the map has no collision grid.
     */
    private int collisionPixelW = 32;
    private int collisionPixelH = 32;

    private short[][] layerTiles; 
    private int layerRows;
    private int layerCols;
    private int layerTileW;
    private int layerTileH;
    private int layerPixelW = 32;
    private int layerPixelH = 32;

    private byte[][] attributes; 
    private int attributeRows;
    private int attributeCols;
    private int attributeTileW;
    private int attributeTileH;
    private int attributePixelW = 32;
    private int attributePixelH = 32;

    private int viewW;
    private int viewH;
    private int prevLeft;
    private int prevRight = -1;
    private int prevTop;
    private int prevBottom;
    /**
     * Camera goal in map pixels and the per-frame step toward it, refreshed from target by
     * moveCamera.
     */
    private int targetX;
    private int targetY;
    private int stepX;
    private int stepY;
    private int halfW;
    private int halfH;
    private Sprite target;
    /**
     * Extra pixels added to each step while the camera is far from its goal; they grow by 2 per
     * frame and reset to 0 on arrival.
     */
    private int easeX;
    private int easeY;
    /**
     * Camera limits in map pixels, set by setBounds.
     */
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    private int screenH;
    private int screenW;
    /**
     * Offset of the mode 1 background, lowered by 10 on each moveCamera call.
     */
    private int bgOffset;
    private int mode;
    /**
     * Set once both axes reach the goal or a limit; nothing in this class clears it.
     */
    public boolean arrived;

    /**
     * Each method compares one of these with its ChecksumTable.codes entry and, on a mismatch,
     * returns at once with no change or a 0 result.
     */
    public static int verifyCode8 = 7824;
    public static int verifyCode9 = 31048;
    public static int verifyCode10 = 15126;
    public static int verifyCode11 = 39197;
    public static int verifyCode12 = 30946;
    public static int verifyCode13 = 52589;

    public TileMap(TycoonCanvas game) {
        
    }

    public final void loadMap(String tileSheetPath, String mapDataPath, int backgroundMode) {
        if (TileMap.verifyCode13 != ChecksumTable.codes[13]) {
            return;
        }
        // Mode 0 makes paint draw tiles; mode 1 is the scrolling-background path.
        mode = 0;
        try {
            DataInputStream input = TycoonCanvas.openStream(mapDataPath);
            
            // The first header byte is skipped, and the height is read before the width.
            input.readUnsignedByte();
            mapH = input.readUnsignedShort();
            mapW = input.readUnsignedShort();
            tileW = input.readUnsignedByte();
            tileH = input.readUnsignedByte();
            mapTiles = new short[mapH][mapW];
            for (int row = 0; row < mapH; row++) {
                for (int col = 0; col < mapW; col++) {
                    mapTiles[row][col] = input.readShort();
                }
            }
            // A row count of -1 marks an absent grid, which then stays null; the three optional
            // grids must appear in this order.
            collisionRows = input.readShort();
            if (collisionRows != -1) {
                collisionCols = input.readUnsignedShort();
                collisionTileW = input.readUnsignedByte();
                collisionTileH = input.readUnsignedByte();
                collisionPixelW = collisionCols * collisionTileW;
                collisionPixelH = collisionRows * collisionTileH;
                collision = new byte[collisionRows][collisionCols];
                for (int row = 0; row < collisionRows; row++) {
                    for (int col = 0; col < collisionCols; col++) {
                        collision[row][col] = input.readByte();
                    }
                }
            }
            layerRows = input.readShort();
            if (layerRows != -1) {
                layerCols = input.readUnsignedShort();
                layerTileW = input.readUnsignedByte();
                layerTileH = input.readUnsignedByte();
                layerPixelW = layerCols * layerTileW;
                layerPixelH = layerRows * layerTileH;
                layerTiles = new short[layerRows][layerCols];
                for (int row = 0; row < layerRows; row++) {
                    for (int col = 0; col < layerCols; col++) {
                        layerTiles[row][col] = input.readShort();
                    }
                }
            }
            attributeRows = input.readShort();
            if (attributeRows != -1) {
                attributeCols = input.readUnsignedShort();
                attributeTileW = input.readUnsignedByte();
                attributeTileH = input.readUnsignedByte();
                attributePixelW = attributeCols * attributeTileW;
                attributePixelH = attributeRows * attributeTileH;
                attributes = new byte[attributeRows][attributeCols];
                for (int row = 0; row < attributeRows; row++) {
                    for (int col = 0; col < attributeCols; col++) {
                        attributes[row][col] = input.readByte();
                    }
                }
            }
            TycoonCanvas.closeStream(input);
        } catch (IOException ex) {
            // On a read error, the grids keep whatever was read so far, and the sizing below still
            // runs.
            ex.printStackTrace();
        }
        screenW = TycoonCanvas.screenWidth;
        screenH = TycoonCanvas.screenHeight;
        // Screen width rounded down to whole tiles, plus one tile. w is already a multiple of
        // tileW, so the next line leaves it unchanged. A 176-pixel screen with 32-pixel tiles
        // gives 5 * 32 + 32 = 192.
        int w = TycoonCanvas.screenWidth / tileW * tileW + tileW;
        viewW = w + w % tileW;
        int h = TycoonCanvas.screenHeight / tileH * tileH + tileH;
        viewH = h + h % tileH;
        halfW = viewW >> 1;
        halfH = viewH >> 1;
        // One more cell than the view spans, so the buffer also holds the partly visible edge
        // tile: 192 >> 5 = 6, plus 1 gives 7 cells and a 224-pixel page.
        tilesAcross = (viewW >> tileShiftX) + 1;
        tilesDown = (viewH >> tileShiftY) + 1;
        pageW = tilesAcross << tileShiftX;
        pageH = tilesDown << tileShiftY;
        tileSheet = TycoonCanvas.loadImage(tileSheetPath);
        // One tile larger than the view on each axis, which matches pageW and pageH when tiles are
        // 32 pixels.
        buffer = Image.createImage(viewW + tileW, viewH + tileH);
        bufferGraphics = buffer.getGraphics();
        tilesPerSheetRow = tileSheet.getWidth() >> tileShiftX;
        // Camera limits default to the whole map.
        setBounds(0, 0, mapW, mapH);
    }

    /**
     * Only stores the target and copies its position and speed as the goal; moveCamera reads the
     * sprite again each frame.
     */
    public final void setTarget(Sprite target, boolean immediate) {
        if (TileMap.verifyCode11 != ChecksumTable.codes[11]) {
            return;
        }
        this.target = target;
        int tgtX = this.target.posX;
        int tgtY = this.target.posY;
        int tgtSpeedX = this.target.velX;
        int tgtSpeedY = this.target.velY;
        // snapping is switched off: the camera always eases toward the target
        boolean snap = false;
        if (snap) {
            camX = tgtX - halfW;
            camY = tgtY - halfH;
            if (camX < 0) {
                camX = 0;
            }
            if (camY < 0) {
                camY = 0;
            }
            prevLeft = camX >> tileShiftX;
            prevRight = camX + viewW >> tileShiftX;
            prevTop = camY >> tileShiftY;
            prevBottom = camY + viewH >> tileShiftY;
            if (mapTiles != null) {
                drawCells(prevLeft, prevTop, prevRight, prevBottom);
            }
        } else {
            targetX = tgtX;
            targetY = tgtY;
            stepX = tgtSpeedX;
            stepY = tgtSpeedY;
        }
    }

    public final void moveCamera() {
        if (TileMap.verifyCode9 != ChecksumTable.codes[9]) {
            return;
        }
        if (target != null) {
            targetX = target.posX;
            targetY = target.posY;
            // Speeds are taken as magnitudes and raised to 1 when the camera and target
            // coordinates differ, so a stationary target is still reached.
            stepX = Math.abs(target.velX);
            stepY = Math.abs(target.velY);
            if (camX != targetX && stepX == 0) {
                stepX = 1;
            }
            if (camY != targetY && stepY == 0) {
                stepY = 1;
            }
        }
        bgOffset -= 10;
        boolean done = false;
        boolean doneY = false;
        // Goal for the top-left corner that puts the target at the center of the view.
        int destX = targetX - halfW;
        int destY = targetY - halfH;
        // Moves only while below lo, which is the goal less one step and the ease; between lo and
        // destX the camera snaps to the goal. Example: destX 304, camX 200, stepX 4 and easeX 0
        // give lo 300, so camX becomes 204 and, being 96 pixels short, easeX rises to 2.
        int lo = destX - stepX - easeX;
        if (camX < lo) {
            camX += stepX + easeX;
            if (Math.abs(camX - lo) > 20) {
                easeX += 2;
            }
        } else if (camX > destX) {
            camX -= stepX + easeX;
            if (Math.abs(camX - lo) > 20) {
                easeX += 2;
            }
        } else {
            easeX = 0;
            stepX = 0;
            camX = targetX - halfW;
            done = true;
        }
        lo = destY - stepY - easeY;
        if (camY < lo) {
            camY += stepY + easeY;
            if (Math.abs(camY - lo) > 20) {
                easeY += 2;
            }
        } else if (camY > targetY - halfH) {
            camY -= stepY + easeY;
            if (Math.abs(camY - lo) > 20) {
                easeY += 2;
            }
        } else {
            easeY = 0;
            stepY = 0;
            camY = targetY - halfH;
            doneY = true;
        }

        // The upper limit subtracts the screen width so the view's right edge stops at maxX;
        // hitting either limit also counts as done for that axis.
        if (camX <= minX) {
            camX = minX;
            done = true;
        } else if (camX >= maxX - screenW) {
            camX = maxX - screenW;
            done = true;
        }
        if (camY <= minY) {
            camY = minY;
            doneY = true;
        } else if (camY >= maxY - screenH) {
            camY = maxY - screenH;
            doneY = true;
        }
        if (done && doneY) {
            arrived = true;
        }
    }

    public final void paint(Graphics g) {
        if (TileMap.verifyCode12 != ChecksumTable.codes[12]) {
            return;
        }
        if (mode == 1) {
            // Mode 1 draws the sheet image twice side by side and slides it left as bgOffset
            // falls, wrapping when it reaches 0.
            if (bgOffset <= 0) {
                bgOffset = tileSheet.getWidth();
            }
            if (bgOffset <= tileSheet.getWidth()) {
                g.drawImage(tileSheet, bgOffset - tileSheet.getWidth(), 0, 0);
            }
            g.drawImage(tileSheet, bgOffset, 0, 0);
            return;
        }
        // Visible cell range, inclusive; the right and bottom edges may fall in a partly visible
        // cell.
        int curLeft = camX >> tileShiftX;
        int curTop = camY >> tileShiftY;
        int curRight = camX + viewW >> tileShiftX;
        int curBottom = camY + viewH >> tileShiftY;
        // Draws only cells that came into view since the last paint. prev* must be updated
        // afterwards, or the same strip is drawn again next frame. prevRight starts at -1, so the
        // first paint draws every column from 0.
        if (curLeft != prevLeft || curRight != prevRight) {
            if (curRight > prevRight) {
                drawCells(prevRight + 1, curTop, curRight, curBottom);
            } else if (curLeft < prevLeft) {
                drawCells(curLeft, curTop, prevLeft - 1, curBottom);
            }
            prevLeft = curLeft;
            prevRight = curRight;
        }
        if (curTop != prevTop || curBottom != prevBottom) {
            if (curBottom > prevBottom) {
                drawCells(curLeft, prevBottom + 1, curRight, curBottom);
            } else if (curTop < prevTop) {
                drawCells(curLeft, curTop, curRight, prevTop - 1);
            }
            prevTop = curTop;
            prevBottom = curBottom;
        }
        // Positions of the view's edges inside the ring buffer. wrappedX is true when the right
        // edge lies past the left, meaning the columns are contiguous and one copy covers the
        // width.
        int clipX = camX % pageW;
        int clipY = camY % pageH;
        int clipR = (camX + viewW) % pageW;
        int clipB = (camY + viewH) % pageH;
        boolean wrappedX = clipX < clipR;
        boolean wrappedY = clipY < clipB;
        if (wrappedX && wrappedY) {
            drawRegion(g, clipX, clipY, viewW, viewH, 0, 0);
        } else if (wrappedY) {
            // Columns wrap: the part up to the page end is copied first, then the rest from buffer
            // column 0 is placed after it. Example: pageW 224, camX 150 and viewW 192 give clipX
            // 150 and clipR 118, so the pieces are 74 and 118 pixels wide.
            int w1 = pageW - clipX;
            drawRegion(g, clipX, clipY, w1, viewH, 0, 0);
            drawRegion(g, 0, clipY, clipR, viewH, w1, 0);
        } else if (wrappedX) {
            int h1 = pageH - clipY;
            drawRegion(g, clipX, clipY, viewW, h1, 0, 0);
            drawRegion(g, clipX, 0, viewW, clipB, 0, h1);
        } else {
            // Both axes wrap, so the view is assembled from four corner pieces of the buffer.
            int w1 = pageW - clipX;
            int h1 = pageH - clipY;
            drawRegion(g, clipX, clipY, w1, h1, 0, 0);
            drawRegion(g, 0, clipY, clipR, h1, w1, 0);
            drawRegion(g, clipX, 0, w1, clipB, 0, h1);
            drawRegion(g, 0, 0, clipR, clipB, w1, h1);
        }
        // Resets the clip so later drawing covers the whole screen.
        g.setClip(0, 0, TycoonCanvas.screenWidth, TycoonCanvas.screenHeight + 20);
    }

    /**
     * Draws an inclusive range of cells into the ring buffer, stopping at the map edges.
     */
    private void drawCells(int startX, int startY, int endX, int endY) {
        if (TileMap.verifyCode13 != ChecksumTable.codes[13]) {
            return;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(bufferGraphics);
        bufferGraphics.setColor(0);
        for (int y = startY; y <= endY && y < mapTiles.length; y++) {
            for (int x = startX; x <= endX && x < mapTiles[0].length; x++) {
                short tile = mapTiles[y][x];
                int px = (x % tilesAcross) << 5;
                int py = (y % tilesDown) << 5;
                // Bits 8 to 11 of the tile are not read. Example: index 13 on a sheet 8 tiles wide
                // gives u = 5 * 32 = 160 and v = 1 * 32 = 32.
                int index = tile & 0xff;
                int flipCode = tile >> 12 & 0xff;
                int u = (index % tilesPerSheetRow) << 5;
                int v = (index / tilesPerSheetRow) << 5;
                // Codes 1 and 2 are swapped before being passed on; other codes pass through
                // unchanged.
                if (flipCode == 1) {
                    flipCode = 2;
                } else if (flipCode == 2) {
                    flipCode = 1;
                }
                // An empty cell is filled with black so the tile previously held in that buffer
                // slot does not show.
                if (tile == -1) {
                    bufferGraphics.fillRect(px, py, tileW, tileH);
                } else {
                    TycoonCanvas.drawTransformed(dg, bufferGraphics, tileSheet, u, v, tileW, tileH, flipCode, px, py, 0);
                }
            }
        }
    }

    /**
     * Clips to the destination rectangle and offsets the whole buffer so that buffer point (clipX,
     * clipY) lands at (dstX, dstY).
     */
    private void drawRegion(Graphics g, int clipX, int clipY, int width, int height, int dstX, int dstY) {
        if (TileMap.verifyCode11 != ChecksumTable.codes[11]) {
            return;
        }
        if (g != null) {
            g.setColor(0);
            g.setClip(dstX, dstY, width, height);
            g.drawImage(buffer, dstX - clipX, dstY - clipY, 0);
        }
    }

    /**
     * Divides the pixel coordinates by the cell size. The check allows a coordinate equal to the
     * grid extent, which indexes one cell past the end. The catch turns that case, an absent grid
     * or a zero cell size into -1, the same result as for negative or larger positions.
     */
    public final int collisionAt(int px, int py) {
        if (TileMap.verifyCode9 != ChecksumTable.codes[9]) {
            return 0;
        }
        try {
            if (px >= 0 && py >= 0 && px <= collisionPixelW && py <= collisionPixelH) {
                int row = py / collisionTileH;
                int col = px / collisionTileW;
                return collision[row][col];
            }
        } catch (Exception ex) {
        }
        return -1;
    }

    /**
     * Same lookup as collisionAt, on the tile-type grid.
     */
    public final int tileTypeAt(int px, int py) {
        if (TileMap.verifyCode11 != ChecksumTable.codes[11]) {
            return 0;
        }
        try {
            if (px >= 0 && py >= 0 && px <= layerPixelW && py <= layerPixelH) {
                int row = py / layerTileH;
                int col = px / layerTileW;
                return layerTiles[row][col];
            }
        } catch (Exception ex) {
        }
        return -1;
    }

    /**
     * Returns the row-major cell number without reading the grid: with 32-pixel cells and 10
     * columns, (70, 40) gives 1 * 10 + 2 = 12.
     */
    public final int landIdAt(int px, int py) {
        if (TileMap.verifyCode8 != ChecksumTable.codes[8]) {
            return 0;
        }
        try {
            if (px >= 0 && py >= 0 && px <= layerPixelW && py <= layerPixelH) {
                return py / layerTileH * layerCols + px / layerTileW;
            }
        } catch (Exception ex) {
        }
        return -1;
    }

    /**
     * Same lookup as collisionAt, on the attribute grid.
     */
    public final int landSideAt(int px, int py) {
        if (TileMap.verifyCode13 != ChecksumTable.codes[13]) {
            return 0;
        }
        try {
            if (px >= 0 && py >= 0 && px <= attributePixelW && py <= attributePixelH) {
                int row = py / attributeTileH;
                int col = px / attributeTileW;
                return attributes[row][col];
            }
        } catch (Exception ex) {
        }
        return -1;
    }

    /**
     * Mode 1 has no collision, so every position reports 0.
     */
    public final int blockAt(int px, int py) {
        if (TileMap.verifyCode8 != ChecksumTable.codes[8]) {
            return 0;
        }
        if (mode == 1) {
            return 0;
        } else {
            return collisionAt(px, py);
        }
    }

    /**
     * Takes cell coordinates and stores pixel limits by shifting by 5; -1 for right or bottom
     * means the map edge. A map 20 cells wide gives maxX 640.
     */
    void setBounds(int left, int top, int right, int bottom) {
        minX = left << tileShiftX;
        maxX = right == -1 ? mapW << tileShiftX : right << tileShiftX;
        minY = top << tileShiftY;
        maxY = bottom == -1 ? mapH << tileShiftY : bottom << tileShiftY;
    }
}
