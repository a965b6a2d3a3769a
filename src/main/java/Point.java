/**
 * Mutable holder for an x and y pair; the constructor sets nothing.
 */
final class Point {

    int x;
    int y;

    Point(TycoonCanvas game) {
    }

}
