/**
 * Mutable holder for a rectangle's left, top, width and height plus a count.
 */
final class Box {

    int left;
    int top;
    int width;
    int height;
    int count;

    Box(TycoonCanvas game) {
    }

}
