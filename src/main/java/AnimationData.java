/**
 * Holds one animation's image index, counts, flags and byte tables.
 */
final class AnimationData {
    byte imageIndex;
    byte partCount;
    byte frameCount;
    byte sequenceCount;
    byte flags;
    byte[][] partTable;
    byte[][] frameTable;
    byte[][] sequences;
    byte[][] initData;
}
