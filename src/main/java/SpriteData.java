/**
 * Sprite data as TycoonCanvas.loadSpriteData reads it: five values per module, four per frame
 * part, and per animation the frame and duration of each step.
 */
final class SpriteData {

    String[] imageNames;
    short[] modules;
    short[][] frames;
    short[][] boundingBoxes;
    short[][] hitBoxes;
    short[][] animations;
    byte[] animationLengths;
    byte[] animationOffsets;
}
