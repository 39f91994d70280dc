/**
 * Plays a sprite animation from Actor.spriteTable[animId]. setAnimation, or a later change to
 * sequenceIndex, restarts at the sequence's first step. update counts ticks and moves to the next
 * step, wrapping at the end. drawFrame draws each part of the current frame. The static
 * updateFlags, deltaTable, nibbleValue and paramBytes are shared by every player and hold whatever
 * the latest step load or channel start wrote.
 */
final class AnimationPlayer {
    final void loadStep(int aStep) {
        byte[] aSpriteStepData = Actor.spriteTable[animId].frameTable[aStep];
        // Read unsigned, so 0 to 255; update increments before comparing, so 3 shows the step for
        // three updates and 0 never matches until the counter wraps.
        this.frameDuration = aSpriteStepData[1] & 0xFF; // Frame time
        this.frameTimer = 0;
        updateFlags |= 2;

        for (int i = 0; i < 4; i++) {
            paramBytes[i] = aSpriteStepData[2 + i];
        }

        currentFrame = aStep;
    }

    final void setAnimation(int anAnimId, int aSequenceIndex) {
        animId = anAnimId;
        sequenceIndex = aSequenceIndex; // Sequence
        initChannel(true);
    }

    final void initChannel(boolean updateParams) {
        AnimationData animationData = Actor.spriteTable[animId];
        byte[] channelParams = animationData.initData[sequenceIndex];
        int numFrames = animationData.sequences[sequenceIndex][0] & 0xFF;

        updateFlags = 0;

        if (updateParams && (animationData.flags & 1) != 0) {
            updateFlags |= 1;
            nibbleValue = (byte) ((channelParams[0] & 0xF0) >> 4);

            // Scale the signed parameter bytes by 32
            for (int i = 0; i < deltaTable.length; i++) {
                if (i < channelParams.length - 1) {
                    byte paramValue = channelParams[1 + i];

                    if (paramValue < 0) {
                        // Both branches equal the value times 32, for example -3 gives -96 and 5
                        // gives 160.
                        deltaTable[i] = (short) (-(-paramValue << 5));
                    } else {
                        deltaTable[i] = (short) (paramValue << 5);
                    }
                }
            }
        }

        frameStep = 0;
        // Recording the started sequence lets update notice a later direct change to
        // sequenceIndex.
        lastSequenceIndex = sequenceIndex;
        if (numFrames > 0) {
            loadStep(animationData.sequences[sequenceIndex][1] & 0xFF);
        } else {
            currentFrame = -1;
        }
    }

    final void update(boolean updateParams) {
        frameTimer++;

        // A changed sequence restarts from its first step instead of advancing this tick.
        if (sequenceIndex != lastSequenceIndex) {
            initChannel(updateParams);
            return;
        }

        if (frameTimer == frameDuration) {
            byte[] sequence = Actor.spriteTable[animId].sequences[sequenceIndex];

            frameStep++;
            if (frameStep == (sequence[0] & 0xFF)) {
                frameStep = 0;
            }

            if ((sequence[0] & 0xFF) > 0) {
                int step = sequence[frameStep + 1] & 0xFF;
                loadStep(step);
            }
        }
    }

    final void drawFrame(int x, int y, int flags) {
        if (currentFrame < 0) {
            return;
        }

        AnimationData animationData = Actor.spriteTable[animId];
        byte[] frame = animationData.frameTable[currentFrame];
        // Byte 0 is the part count; part records start at byte 6, so part 2 reads bytes 12, 13 and
        // 14.
        int partCount = frame[0] & 0xFF;

        // Each part takes three bytes: part index (top bit mirrors), x offset, y offset
        for (int part = 0; part < partCount; part++) {
            int visible = 1;
            int partIndex;
            byte[] partRect;
            int partX;
            int transform;

            // The return ends the loop only at the last part, so for animation 0 that part is
            // skipped while the second queued sprite's lastSequenceIndex is nonzero.
            if ((part == partCount - 1) && (animId == 0) && (GameScreen.spriteQueue[1].motion.lastSequenceIndex != 0)) {
                return;
            }

            if ((part == 0) && (animId == 0) && (GameScreen.spriteQueue[0].motion.lastSequenceIndex != 0)) {
                visible = 0;
            }

            partIndex = frame[3 * part + 6 + 0];
            partRect = animationData.partTable[partIndex & 0x7F];

        if ((flags & 1) != 0) {
            // Bit 1 of flags mirrors about x, with partRect[2] as width: x 100, offset 10 and
            // width 20 start the part at 110 normally and 70 mirrored.
            partX = x - frame[3 * part + 6 + 1] - (partRect[2] & 0xFF);

            // 16384 is chosen when exactly one of the part's top bit and the mirror flag is set.
            if (partIndex < 0) {
              transform = 0;
            } else {
              transform = 16384;
            }
        } else {
            partX = x + frame[3 * part + 6 + 1];

            if (partIndex < 0) {
              transform = 16384;
            } else {
              transform = 0;
            }
        }

            int partY = y + frame[3 * part + 6 + 2];

            if (visible != 0) {
                // The low 16 bits of flags are replaced by the transform, the upper 16 pass
                // through.
                GameMidlet.engine.drawSpriteFrame(partX, partY, partRect[2] & 0xFF, partRect[3] & 0xFF, animationData.imageIndex, partRect[0] & 0xFF, partRect[1] & 0xFF, transform | flags & -65536);
            }
        }
    }


    int animId;
    int frameStep;
    int currentFrame;
    int frameTimer;
    int frameDuration;
    int priority;
    int lastSequenceIndex;
    int sequenceIndex;
    static int updateFlags;
    static short[] deltaTable = new short[6];
    static byte nibbleValue;
    static byte[] paramBytes = new byte[4];
}
