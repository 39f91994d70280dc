/**
 * Raw animation tables; each table row is an unsigned byte record indexed by AnimationPlayer.
 */
final class AnimationData {
    byte headerA;
    byte headerB;
    byte headerE;
    byte headerD;
    byte headerC;
    byte[][] partTable;
    byte[][] frameTable;
    byte[][] sequences;
    byte[][] initData;
}
