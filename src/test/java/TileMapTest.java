/*
 * Loads maps into the game's TileMap and calls its lookups, paint and camera by name, all in
 * pixels with 32-pixel cells on a 240×320 view. load starts the emulated game and builds a TileMap
 * on its canvas before reading the tile image and a grid file, so each test begins from a fresh
 * load. Checks cover the three shipped maps, exact and out-of-range lookups on map0, the first
 * paint, a file with one grid absent, and the camera's easing and clamping.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

/** TileMap on the shipped maps: the grids, their edges, and the camera. */
public class TileMapTest {

    private static Object load(String data) {
        Emu.launch();
        Object tiles = Emu.make("TileMap", Emu.canvas());
        Emu.call(tiles, "loadMap", "/Image/map.png", "/Image/" + data + ".bin", 0);
        return tiles;
    }

    private static int at(Object tiles, String grid, int x, int y) {
        return (Integer) Emu.call(tiles, grid, x, y);
    }

    @Test
    public void shippedMapsHoldEveryKindOfTileWithBuildingsOffTheRoad() {
        int[][][] starts = (int[][][]) Emu.get(Emu.canvas(), "startPositions");
        // Offsets of one cell up, down, left and right, indexed by the 0 to 3 that landSideAt
        // returns.
        int[][] sides = {{0, -32}, {0, 32}, {-32, 0}, {32, 0}};
        for (int map = 0; map < 3; map++) {
            Object tiles = load("map" + map);
            // Each map must be larger than the 240×320 view in both directions, so the camera has
            // room to scroll.
            assertTrue(Emu.num(tiles, "mapW") * 32 > 240 && Emu.num(tiles, "mapH") * 32 > 320);
            // One slot per tile type 0 to 14; a type of 15 or more would throw here rather than
            // fail an assertion.
            boolean[] kinds = new boolean[15];
            for (int y = 0; y < Emu.num(tiles, "mapH") * 32; y += 32) {
                for (int x = 0; x < Emu.num(tiles, "mapW") * 32; x += 32) {
                    int type = at(tiles, "tileTypeAt", x, y);
                    // A cell has no tile type exactly when it has no collision value.
                    assertEquals(type == -1, at(tiles, "collisionAt", x, y) == -1);
                    // For types 5 and up, the neighbouring cell on the side landSideAt names must
                    // have collision -1.
                    if (type >= 5) {
                        int[] side = sides[at(tiles, "landSideAt", x, y)];
                        assertEquals(-1, at(tiles, "collisionAt", x + side[0], y + side[1]));
                    }
                    if (type >= 0) {
                        kinds[type] = true;
                    }
                }
            }
            for (boolean kind : kinds) {
                assertTrue(kind);
            }
            // startPositions holds, for each map, cells as {column, row}, scaled here to pixels.
            for (int[] start : starts[map]) {
                assertTrue(at(tiles, "tileTypeAt", start[0] * 32, start[1] * 32) >= 0);
            }
        }
    }

    @Test
    public void lookupsAtCornersEdgesAndOutside() {
        Object tiles = load("map0");
        // Any pixel of a cell gives that cell's value: x = 9×32+31 = 319 still falls in column 9.
        assertEquals(1, at(tiles, "collisionAt", 96, 96));
        assertEquals(2, at(tiles, "collisionAt", 9 * 32 + 31, 12 * 32));
        assertEquals(0, at(tiles, "collisionAt", 96, 128));
        assertEquals(-1, at(tiles, "collisionAt", 0, 0));
        assertEquals(-1, at(tiles, "collisionAt", -1, 96));
        // map0 is 640 pixels wide, so 640 is the first column past the edge.
        assertEquals(-1, at(tiles, "collisionAt", 640, 96));
        assertEquals(-1, at(tiles, "collisionAt", 96, 5000));
        assertEquals(6, at(tiles, "tileTypeAt", 4 * 32, 96));
        // 95−32 = 63 is row 1, an empty cell above the type-6 tile in row 3.
        assertEquals(-1, at(tiles, "tileTypeAt", 4 * 32, 95 - 32));
        assertEquals(-1, at(tiles, "tileTypeAt", 96, -1));
        // Pixel (70, 40) is column 2, row 1, and the id is row × 20 + column, with 20 as map0's
        // width in cells.
        assertEquals(1 * 20 + 2, at(tiles, "landIdAt", 70, 40));
        assertEquals(-1, at(tiles, "landIdAt", -1, 40));
        assertEquals(0, at(tiles, "landSideAt", 4 * 32, 96));
        assertEquals(2, at(tiles, "landSideAt", 96, 4 * 32));
        // 577 is past map0's 576-pixel height.
        assertEquals(-1, at(tiles, "landSideAt", 96, 577));
    }

    @Test
    public void firstPaintDrawsTheWholeViewWithEmptyCellsBlack() {
        Object tiles = load("map0");
        ((short[][]) Emu.get(tiles, "mapTiles"))[0][1] = -1;
        // The graphics passed in are thrown away; the result is read from the TileMap's own
        // buffer.
        Emu.call(tiles, "paint", Image.createImage(240, 320).getGraphics());
        int[] pixel = new int[1];
        Image buffer = (Image) Emu.get(tiles, "buffer");
        buffer.getRGB(pixel, 0, 1, 5, 5, 1, 1);
        // The alpha byte is masked off, so only the RGB drawn from the tile image is compared.
        assertEquals(0x6eaa5a, pixel[0] & 0xffffff);
        buffer.getRGB(pixel, 0, 1, 37, 5, 1, 1);
        // The emptied cell is painted black.
        assertEquals(0, pixel[0] & 0xffffff);
    }

    @Test
    public void anAbsentGridIsSkippedAndTheNextOneRead() {
        Emu.launch();
        // the map lies among the test data, which the phone host is told to look in too
        ((MIDletClassLoader) Emu.midlet().getClass().getClassLoader())
                .addURL(TileMapTest.class.getProtectionDomain().getCodeSource().getLocation());
        // noCollision lacks a collision grid; the lookups show it was skipped and the tile-type
        // and land-side grids after it still read.
        Object tiles = load("noCollision");
        assertEquals(-1, at(tiles, "collisionAt", 40, 0));
        assertEquals(7, at(tiles, "tileTypeAt", 40, 0));
        assertEquals(1, at(tiles, "landSideAt", 40, 0));
    }

    /**
     * Points the camera at a bare Sprite placed at the given pixel position.
     */
    private static Object camera(Object tiles, int x, int y) {
        Object target = Emu.make("Sprite");
        Emu.set(target, "posX", x);
        Emu.set(target, "posY", y);
        Emu.call(tiles, "setTarget", target, false);
        return target;
    }

    @Test
    public void cameraEasesFasterUntilItCentresTheTarget() {
        Object tiles = load("map0");
        camera(tiles, 400, 300);
        int last = 0;
        int lastStride = 0;
        // For the first five moves each step of camX must be longer than the one before, so the
        // camera speeds up.
        for (int i = 0; i < 5; i++) {
            Emu.call(tiles, "moveCamera");
            int stride = Emu.num(tiles, "camX") - last;
            assertTrue(stride > lastStride);
            last += stride;
            lastStride = stride;
        }
        // At most 100 more moves, stopping once arrived is set.
        for (int i = 0; i < 100 && !(Boolean) Emu.get(tiles, "arrived"); i++) {
            Emu.call(tiles, "moveCamera");
        }
        // Centred means target minus 128 across and minus 176 down: 400 gives 272 and 300 gives
        // 124.
        assertEquals(400 - 128, Emu.num(tiles, "camX"));
        assertEquals(300 - 176, Emu.num(tiles, "camY"));
    }

    @Test
    public void cameraStopsAtTheMapBounds() {
        Object tiles = load("map0");
        camera(tiles, 630, 570);
        for (int i = 0; i < 100; i++) {
            Emu.call(tiles, "moveCamera");
        }
        // Clamped to map size minus view: 640−240 = 400 and 576−320 = 256, and arrived is set
        // though the target is not centred.
        assertEquals(640 - 240, Emu.num(tiles, "camX"));
        assertEquals(576 - 320, Emu.num(tiles, "camY"));
        assertTrue((Boolean) Emu.get(tiles, "arrived"));
        camera(tiles, 10, 10);
        for (int i = 0; i < 100; i++) {
            Emu.call(tiles, "moveCamera");
        }
        // 10−128 is negative, so both axes stop at 0.
        assertEquals(0, Emu.num(tiles, "camX"));
        assertEquals(0, Emu.num(tiles, "camY"));
    }
}
