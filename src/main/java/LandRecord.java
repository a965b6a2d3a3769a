/**
 * One bought plot: its tile type and cell number on the map, upgrade level 0..3, the owner's
 * layer, and where its building is drawn.
 */
final class LandRecord {

    int landType;
    int landId;
    int level;
    int owner;
    int x;
    int y;
    Sprite sprite;
}
