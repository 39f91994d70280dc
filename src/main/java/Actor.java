/*
 * Models each object in a level as an Actor decoded from a byte record, keeping position, velocity
 * and speed in 1/256-pixel fixed point. The constructor runs load plus a per-type setup and
 * snapshots the spawn values that reset later restores. update dispatches on type to a behaviour
 * routine that mostly picks the next animation sequence. move applies velocity, advances the
 * AnimationPlayer and adopts the motion modes and hit boxes it reports, and syncView draws. Tile
 * collision reads tile types through tileAt, backed by a small per-actor cache that updateGrid
 * refreshes; actors share state through spriteTable, hitCounters, lastActorIndex and GameScreen
 * statics such as playerSprite, the two spriteQueue actors and goalCount.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
   /**
    * Animation data shared by all actors, filled by loadSprite under the id in each resource's
    * first byte and looked up through AnimationPlayer.animId in isFrameDone; slot 0 is also read
    * directly by hasFloorBelow.
    */
   static AnimationData[] spriteTable = new AnimationData[28];
   /**
    * Actor currently touched or ridden. attach stores what a spriteQueue actor hit, tryGrab stores
    * the platform (type 10 or 11) the player rides, and updateDoor stores a door (type 6) the
    * player stands at. updateFist clears it after each read.
    */
   Actor contact;
   AnimationPlayer motion = new AnimationPlayer();
   /**
    * Taken from record byte 1; selects the setup branch in the constructor, the routine in update
    * and whether reset restores the actor.
    */
   byte type;
   /**
    * Hit box in pixels relative to the position: [0] left, [1] top, [2] right, [3] bottom. It is
    * refreshed whenever the animation reports new box values, and is used by overlaps and every
    * tile probe.
    */
   byte[] bounds = new byte[4];
   /**
    * Per-type scratch values. For type 0, updatePlayer copies keysDown, keysPressed and
    * keysReleased into [3], [4] and [5]; [12] and [1] are the hurt timers; [10] and [11] drive the
    * idle sequences; [15] marks an edge hold; [16] keeps the pixel Y where a fall or push began.
    */
   int[] state;
   /**
    * Copy of state taken at construction time. reset copies it back, and updateThrower reloads its
    * throw pattern and slot counter from it.
    */
   int[] initialState;
   // world position in 1/256 pixel units
   long posX;
   /**
    * Same fixed-point scale as posX: shifting right by 8 gives pixels, and a further shift by 3
    * gives the 8-pixel tile row.
    */
   long posY;
   /**
    * Displacement that the next move adds to the position. move recomputes it from speedX and
    * speedY, and the collision routines in updatePlayer adjust it in between, so their corrections
    * are what the next move applies.
    */
   short velX;
   short velY;
   /**
    * Motion mode chosen by setMode or set directly by behaviour code. Only modes 8, 9 and 10 are
    * read back, by stepSpeed, to decide which axes accelerate.
    */
   short mode;
   /**
    * Speed per update in 1/256 pixels. When flag bit 16 and bit 0 are both set, move negates
    * speedX before using it as velX, so code that flips the facing bit reuses the same speed value
    * for the opposite direction.
    */
   short speedX;
   short speedY;
   /**
    * Per-update change applied to speedX or speedY by stepSpeed until the speed passes limitX or
    * limitY, at which point the speed is clamped and the acceleration zeroed.
    */
   short accelX;
   short accelY;
   short limitX;
   short limitY;
   /**
    * Bit flags. Bit 0 mirrors horizontally and reset derives facingRight from it; bit 2 mirrors
    * vertically; bit 1 counts the actor toward goalCount; bit 8 takes it out of play (launch
    * clears it again); bit 16 means move uses the animation's mode; bits 32 and 64 are read by
    * updateThrower.
    */
   short flags;
   /**
    * Spawn snapshot taken at the end of the constructor. reset restores position, sequence and
    * flags from it, and updatePlayer moves spawnX and spawnY to a door when sequence 37 finishes.
    */
   long spawnX;
   long spawnY;
   int spawnState;
   short spawnFlags;
   /**
    * Cached tile types around the anchor cell (gridX, gridY). The player's 6 by 5 grid with
    * gridOffX 2 and gridOffY 4 covers columns x-2..x+2 and rows y-4..y+1; platforms cache only
    * their own cell.
    */
   byte[][] tileGrid;
   /**
    * Start far off the map so that no real cell falls inside the cache window before the first
    * updateGrid; tileAt then reads from the engine instead.
    */
   short gridX;
   short gridY;
   short gridOffX;
   short gridOffY;
   /**
    * Facing with hysteresis. updateTurn nudges facingCounter by one per update while moving
    * against the current facing and flips facingRight once the counter passes -1 or 1; other code
    * sets it to plus or minus 2 or 4 to commit to a side.
    */
   boolean facingRight;
   int facingCounter;
   /**
    * Vertical hysteresis kept by updateTurn: turnCounter moves with the sign of velY, and
    * turnState becomes 1 after the counter exceeds 4, or -1 after it drops below -4. Several
    * sequences reset both to zero.
    */
   int turnState;
   int turnCounter;
   /**
    * One counter per spriteQueue actor, incremented by updatePlayer while the player is in
    * sequences 15, 16, 25 or 35 and zeroed when a charge starts. The launch force grows by 80 per
    * update, so after 12 updates it is 12*80+2256 = 3216, and the cap of 3840 is reached after 20.
    */
   static int[] hitCounters = new int[2];
   /**
    * spriteQueue index picked by activeIndex for the throw in progress; later launches and the
    * reset of hitCounters in updatePlayer use the stored value.
    */
   static int lastActorIndex = 0;

   /**
    * Record layout as read here and in load: byte 0 holds the animation parameter in the low
    * nibble and the initial flags in the high nibble; byte 1 is the type; bytes 2 to 5 are the
    * pixel position; bytes from 6 on carry per-type data.
    */
   public Actor(byte[] data) {
      this.load(data);
      switch(this.type) {
      case 0:
         // The player gets 17 state slots. Bit 1 of state[0] starts set because kick only acts
         // while that bit is present.
         this.state = new int[17];
         this.state[1] = 0;
         this.state[12] = 0;
         this.state[0] |= 2;
         this.contact = null;
         this.tileGrid = new byte[6][5];
         this.gridX = -20;
         this.gridY = -20;
         this.gridOffX = 2;
         this.gridOffY = 4;
         this.facingRight = true;
         break;
      case 1:
         // Type 1 starts out of play (bit 8) at sequence 0 until launch clears the bit.
         this.flags = (short)(this.flags | 8);
         this.motion.sequenceIndex = 0;
         this.contact = null;
         break;
      case 6:
         this.state = new int[1];
         // Door number read unsigned; updateDoor compares it with unlockedLevel, and updatePlayer
         // passes it to setCommand when the player enters the door.
         this.state[0] = data[6] & 255;
         break;
      case 7:
         this.flags = (short)(this.flags | 2);
         break;
      case 10:
      case 11:
         this.state = new int[2];
         // Signed byte taken as the sequence a platform switches to once the player grabs it. The
         // 1 by 1 cache with zero offsets holds just the tile under the platform's anchor.
         this.state[0] = data[6];
         this.tileGrid = new byte[1][1];
         this.gridX = -10;
         this.gridY = -10;
         this.gridOffX = 0;
         this.gridOffY = 0;
         break;
      case 12:
         this.state = new int[1];
         // Number of hits the cage needs: updateCage decrements it after each finished hit
         // sequence, so the first hit returns 2 to 1 and goes back to idle, and the second reaches
         // 0 and opens it. A non-zero data[6] selects the alternate sequence branch starting at 5.
         this.state[0] = 2;
         if(data[6] != 0) {
            this.motion.sequenceIndex = 5;
         }
         break;
      case 19:
         this.state = new int[2];
         // Frame threshold for updateLurkingEnemy; state[1] counts up from 0 and must exceed this
         // before the actor emerges.
         this.state[0] = 30;
         break;
      case 22:
         this.state = new int[6];
         // state[0] indexes engine.sprites for the object thrown, state[1] is the hit count left,
         // and state[4] is a hit cooldown.
         this.state[0] = data[6] & 255;
         this.state[1] = data[7] & 255;
         this.state[2] = data[8] & 255;
         this.state[2] <<= 16;
         this.state[2] |= data[9] & 255;
         // Builds a 32-bit throw pattern: data[8] lands in bits 16 to 31 twice and data[9] in bits
         // 0 to 15 twice. For 0x81 and 0x02 the result is 0x81810202. updateThrower tests bits 16
         // and 0 and shifts right once per 15-update slot.
         this.state[2] |= this.state[2] << 8;
         this.state[5] = data[10] & 255;
         // 240 updates form 16 slots of 15, one per pattern shift; when the count reaches 0 the
         // pattern and count reload from initialState.
         this.state[3] = 240;
         this.state[4] = 0;
         break;
      case 25:
         // Type 25 also starts out of play; updateThrower activates it by clearing bit 8 when it
         // throws.
         this.flags = (short)(this.flags | 8);
      }

      // Every actor with flag bit 1 adds to goalCount. takeDamage decrements it again, and
      // updatePlayer treats zero as level done.
      if((this.flags & 2) != 0) {
         GameScreen.goalCount++;
      }

      this.spawnX = this.posX;
      this.spawnY = this.posY;
      this.spawnState = this.motion.sequenceIndex;
      this.spawnFlags = this.flags;
      if(this.state != null) {
         this.initialState = new int[this.state.length];
         System.arraycopy(this.state, 0, this.initialState, 0, this.state.length);
      }

   }

   /**
    * Turns the other actor's box into a pixel rectangle (left, top, width, height) and tests it
    * against this actor's box. A null argument simply yields false.
    */
   final boolean overlaps(Actor other) {
      if(other == null) {
         return false;
      } else {
         int offsetX = (int)((other.posX >> 8) + other.bounds[0]);
         int offsetY = (int)((other.posY >> 8) + other.bounds[1]);
         int width = other.bounds[2] - other.bounds[0];
         int height = other.bounds[3] - other.bounds[1];
         return this.overlapsRect(offsetX, offsetY, width, height);
      }
   }

   /**
    * Separating-axis test using this actor's pixel box. All comparisons are strict, so boxes whose
    * edges only touch still count: a right edge at 10 against x = 10 passes the first check.
    */
   final boolean overlapsRect(int x, int y, int w, int h) {
      if((int)(this.posX >> 8) + this.bounds[2] < x) {
         return false;
      } else {
         int otherX;
         if((otherX = (int)(this.posX >> 8) + this.bounds[0]) > x + w) {
            return false;
         } else {
            int otherY;
            if((otherY = (int)(this.posY >> 8) + this.bounds[1]) > y + h) {
               return false;
            } else if((int)(this.posY >> 8) + this.bounds[3] < y) {
               return false;
            } else {
               return true;
            }
         }
      }
   }

   /**
    * params is AnimationPlayer.deltaTable as filled by the animation. Mode 2 is ignored entirely,
    * leaving mode and speeds untouched. Mode 0 zeros speed and acceleration, and mode 1 only
    * records itself.
    */
   final void setMode(byte newMode, short[] params) {
      if(newMode != 2) {
         this.mode = newMode;
         switch(this.mode) {
         case 0:
            this.speedX = this.speedY = 0;
            this.accelX = this.accelY = 0;
         case 1:
         case 2:
         default:
            break;
         case 3:
            this.speedX = params[0];
            this.speedY = params[1];
            break;
         case 4:
            this.speedX = params[0];
            this.speedY = 0;
            break;
         case 5:
            this.speedY = params[0];
            this.speedX = 0;
            break;
         case 6:
            this.speedX = params[0];
            break;
         case 7:
            this.speedY = params[0];
            break;
         case 8:
            this.limitX = params[0];
            this.accelX = params[1];
            this.limitY = params[2];
            this.accelY = params[3];
            break;
         case 9:
            this.limitX = params[0];
            this.accelX = params[1];
            break;
         case 10:
            this.limitY = params[0];
            this.accelY = params[1];
            break;
         case 11:
            this.speedX = params[0];
            this.speedY = params[1];
            this.limitX = params[2];
            this.accelX = params[3];
            this.limitY = params[4];
            this.accelY = params[5];
            // Modes 11 to 13 also seed the starting speed, then store themselves as 8, 9 or 10 so
            // that stepSpeed keeps accelerating them.
            this.mode = 8;
            break;
         case 12:
            this.speedX = params[0];
            this.limitX = params[1];
            this.accelX = params[2];
            this.mode = 9;
            break;
         case 13:
            this.speedY = params[0];
            this.limitY = params[1];
            this.accelY = params[2];
            this.mode = 10;
         }

      }
   }

   /**
    * Adds acceleration per axis and stops at the limit. Example: speedX 0, accelX 256, limitX 768
    * gives 256, 512 and 768 (equal, so no clamp yet); the next call gives 1024, which is clamped
    * to 768 with accelX set to 0. A limit of 0 never clamps.
    */
   final void stepSpeed() {
      if((this.mode == 8 || this.mode == 9) && this.accelX != 0) {
         this.speedX += this.accelX;
         if(this.limitX > 0 && this.speedX > this.limitX || this.limitX < 0 && this.speedX < this.limitX) {
            this.speedX = this.limitX;
            this.accelX = 0;
         }
      }

      if((this.mode == 8 || this.mode == 10) && this.accelY != 0) {
         this.speedY += this.accelY;
         if(this.limitY > 0 && this.speedY > this.limitY || this.limitY < 0 && this.speedY < this.limitY) {
            this.speedY = this.limitY;
            this.accelY = 0;
         }
      }

   }

   /**
    * Each sprite loads only once per id. A second request only sets bit 1 of flags again. The
    * low 7 bits of byte 0 are the id, and the high bit becomes bit 0 of flags.
    */
   static final void loadSprite(int resourceIndex, int imageIndex) {
      byte[] data;
      if((data = GameScreen.resources[resourceIndex]) == null) {
         return;
      }

      // Resource layout: byte 0 holds id and flag, bytes 1 to 3 hold part, frame and sequence
      // counts, and the tables follow in that order.
      int id = data[0] & 127;
      if(spriteTable[id] != null) {
         spriteTable[id].flags = (byte)(spriteTable[id].flags | 2);
         return;
      }

      AnimationData anim = new AnimationData();
      spriteTable[id] = anim;
      anim.imageIndex = (byte)imageIndex;
      anim.flags = (byte)((data[0] & 128) != 0?1:0);
      anim.partCount = data[1];
      anim.frameCount = data[2];
      anim.sequenceCount = data[3];
      anim.flags = (byte)(anim.flags | 2);
      int partCount = anim.partCount & 255;
      anim.partTable = new byte[partCount][];
      int offset = 4;

      int part;
      for(part = 0; part < partCount; ++part) {
         anim.partTable[part] = new byte[4];
         // Each part entry is four bytes, later passed by drawFrame to the engine.
         System.arraycopy(data, offset, anim.partTable[part], 0, 4);
         offset += 4;
      }

      int frameCount = anim.frameCount & 255;
      anim.frameTable = new byte[frameCount][];

      int frame;
      int size;
      for(frame = 0; frame < frameCount; ++frame) {
         // A frame's length is 6 bytes plus 3 per entry, where the entry count is its first byte;
         // a first byte of 2 gives a 12-byte frame.
         size = 6 + 3 * (data[offset + 0] & 255);
         anim.frameTable[frame] = new byte[size];
         System.arraycopy(data, offset, anim.frameTable[frame], 0, size);
         offset += size;
      }

      // The part variable is reused here as the sequence count and then as the loop index.
      part = anim.sequenceCount & 255;
      anim.sequences = new byte[part][];
      anim.initData = new byte[part][];

      for(part = 0; part < anim.sequences.length; ++part) {
         // A sequence is its length byte plus that many bytes; isFrameDone uses byte 0 as the step
         // count. Right after it comes an init block whose size is 1 plus the low nibble of its
         // first byte.
         anim.sequences[part] = new byte[1 + (data[offset + 0] & 255)];
         System.arraycopy(data, offset, anim.sequences[part], 0, anim.sequences[part].length);
         int initOffset = offset + anim.sequences[part].length;
         anim.initData[part] = new byte[1 + (data[initOffset + 0] & 15)];
         System.arraycopy(data, initOffset, anim.initData[part], 0, anim.initData[part].length);
         offset = initOffset + anim.initData[part].length;
      }

   }

   // true once the current sequence has played its last step
   final boolean isFrameDone() {
      // A pending sequence change makes this false, so checking right after assigning
      // sequenceIndex in the same update reports the new sequence as not yet finished.
      if(this.motion.sequenceIndex != this.motion.lastSequenceIndex) {
         return false;
      }

      // Done when both the tick inside the step and the step inside the sequence are on their last
      // value: frameTimer+1 reaches frameDuration and frameStep+1 reaches the sequence's step
      // count.
      if(this.motion.frameTimer + 1 >= this.motion.frameDuration && this.motion.frameStep + 1 >= spriteTable[this.motion.animId].sequences[this.motion.sequenceIndex][0]) {
         return true;
      }

      return false;
   }

   /**
    * Forwards the four unsigned bytes of the chosen part entry, the image index and the draw flags
    * to the engine's drawSpriteFrame.
    */
   static final void drawFrame(AnimationData anim, int index, int x, int y, int flags, Graphics graphics) {
      byte[] part = anim.partTable[index];
      GameMidlet.engine.drawSpriteFrame(x, y, part[2] & 255, part[3] & 255, anim.imageIndex, part[0] & 255, part[1] & 255, flags);
   }

   /**
    * Position moves first using the velocity computed earlier, then the animation advances, then
    * the velocity for the next call is rebuilt from speed. Collision code that adjusts velX or
    * velY between calls therefore changes the step this method takes.
    */
   final void move() {
      this.posX += this.velX;
      this.posY += this.velY;
      // Cleared so that only events raised by this update are seen: bit 1 carries a new motion
      // mode, bit 2 a new hit box.
      AnimationPlayer.updateFlags = 0;
      this.motion.update(true);
      if((AnimationPlayer.updateFlags & 1) != 0) {
         this.setMode(AnimationPlayer.nibbleValue, AnimationPlayer.deltaTable);
         this.flags = (short)(this.flags | 16);
      }

      if((AnimationPlayer.updateFlags & 2) != 0) {
         // With a horizontal flip, the box edges are negated and swapped so left stays below
         // right: params left -4 and right 6 become left -6 and right 4. The vertical flip does
         // the same for top and bottom.
         if((this.flags & 1) != 0) {
            this.bounds[0] = (byte)(-AnimationPlayer.paramBytes[2]);
            this.bounds[2] = (byte)(-AnimationPlayer.paramBytes[0]);
         } else {
            this.bounds[0] = AnimationPlayer.paramBytes[0];
            this.bounds[2] = AnimationPlayer.paramBytes[2];
         }

         if((this.flags & 4) != 0) {
            this.bounds[1] = (byte)(-AnimationPlayer.paramBytes[3]);
            this.bounds[3] = (byte)(-AnimationPlayer.paramBytes[1]);
         } else {
            this.bounds[1] = AnimationPlayer.paramBytes[1];
            this.bounds[3] = AnimationPlayer.paramBytes[3];
         }
      }

      // Speeds are mirrored only for animation-driven motion (bit 16); otherwise the speed is
      // copied into the velocity unchanged.
      if((this.flags & 16) != 0 && (this.flags & 1) != 0) {
         this.velX = (short)(-this.speedX);
      } else {
         this.velX = this.speedX;
      }

      if((this.flags & 16) != 0 && (this.flags & 4) != 0) {
         this.velY = (short)(-this.speedY);
      } else {
         this.velY = this.speedY;
      }

      // Acceleration is applied after the velocity is taken, so it first affects the following
      // call.
      if((this.flags & 16) != 0) {
         this.stepSpeed();
      }

   }

   final void syncView() {
      // Skips drawing the player while state[1] is odd and a type 22 actor while state[4] is odd.
      // Both count through a hurt or hit period, which makes the sprite blink every other update.
      // Both flip bits go to the draw call.
      if((this.type != 0 || (this.state[1] & 1) != 1) && (this.type != 22 || (this.state[4] & 1) != 1)) {
         this.motion.drawFrame((int)(this.posX >> 8), (int)(this.posY >> 8), this.flags & 5);
      }

   }

   /**
    * Positions are read as signed 16-bit pixels and shifted into fixed point. Speeds are zeroed
    * before setAnimation so that only a mode reported by the new animation takes effect.
    */
   final void load(byte[] data) {
      this.type = data[1];
      this.posX = GameScreen.readShort(data, 2);
      this.posX <<= 8;
      this.posY = GameScreen.readShort(data, 4);
      this.posY <<= 8;
      short param = (short)(data[0] & 15);
      this.flags = (short)((data[0] & 240) >> 4);
      this.speedY = this.speedX = this.accelY = this.accelX = this.limitY = this.limitX = 0;
      AnimationPlayer.updateFlags = 0;
      this.motion.setAnimation(this.type, param);
      if((AnimationPlayer.updateFlags & 1) != 0) {
         this.setMode(AnimationPlayer.nibbleValue, AnimationPlayer.deltaTable);
         this.flags = (short)(this.flags | 16);
      }

      // Bounds from the initial animation step are adopted here too; with a flip flag set, each
      // value is negated in place.
      if((AnimationPlayer.updateFlags & 2) != 0) {
         if((this.flags & 1) != 0) {
            this.bounds[0] = (byte)(-AnimationPlayer.paramBytes[0]);
            this.bounds[2] = (byte)(-AnimationPlayer.paramBytes[2]);
         } else {
            this.bounds[0] = AnimationPlayer.paramBytes[0];
            this.bounds[2] = AnimationPlayer.paramBytes[2];
         }

         if((this.flags & 4) != 0) {
            this.bounds[1] = (byte)(-AnimationPlayer.paramBytes[1]);
            this.bounds[3] = (byte)(-AnimationPlayer.paramBytes[3]);
         } else {
            this.bounds[1] = AnimationPlayer.paramBytes[1];
            this.bounds[3] = AnimationPlayer.paramBytes[3];
         }
      }

      this.velX = this.velY = 0;
   }

   /**
    * Shifts velY so the next move rests the actor on the floor. A position at 100 px moving 2 px
    * down reaches row 12; if that row is tile 1, velY becomes 12*8*256 - 25600 = -1024, lifting
    * the actor to 96 px. The loop then climbs through any solid tiles stacked above.
    */
   final boolean landOnFloor() {
      if(this.velY < 0) {
         return false;
      }

      int tileX = (int)(this.posX + this.velX >> 8 >> 3);
      int tileY = (int)(this.posY + this.velY >> 8 >> 3);
      byte tile;
      if((tile = this.tileAt(tileX, tileY)) == 0) {
         // look further down when moving sideways
         tileY = (int)(this.posY + this.velY + Math.abs(this.velX) >> 8 >> 3);
         if((tile = this.tileAt(tileX, tileY)) == 0) {
            return false;
         }
      }

      boolean landed = false;
      // Tiles 1 and 31 count as solid. Each pass targets the top of the current row and steps one
      // row up, so the result is the top of the highest solid tile in the stack.
      for(; tile == 1 || tile == 31; tile = this.tileAt(tileX, tileY)) {
         landed = true;
         this.velY = (short)((tileY << 8 << 3) - this.posY);
         --tileY;
      }

      // Tile 2 and tiles 4 to 9 take a per-column offset from tileFrame, using the pixel column
      // inside the tile (0 to 7), added to the top of the row.
      if(tile != 2 && (tile < 4 || tile > 9)) {
         return landed;
      }

      int sStart = GameMidlet.engine.tileFrame(tile, (int)(this.posX + this.velX >> 8 & 7L));
      this.velY = (short)((tileY << 8 << 3) + sStart - this.posY);
      return true;
   }

   /**
    * Probes the column under the leading box edge (left when velX is not positive) across the
    * box's rows, excluding the top and bottom pixel rows. On a solid tile it returns true unless a
    * tile of type 2 or 4 to 9 lies between the two edges on that row.
    */
   final boolean checkLedge() {
      byte offsetX;
      if(this.velX <= 0) {
         offsetX = this.bounds[0];
      } else {
         offsetX = this.bounds[2];
      }

      int tileX = (int)(this.posX + this.velX >> 8) + offsetX >> 3;
      int tileBottom = (int)(this.posY + this.velY >> 8) + this.bounds[3] - 1 >> 3;

      int scanY;
      for(scanY = (int)(this.posY + this.velY >> 8) + this.bounds[1] + 1 >> 3; scanY <= tileBottom; ++scanY) {
         byte tile;
         if((tile = this.tileAt(tileX, scanY)) == 1 || tile == 31) {
            if(this.velX < 0) {
               int endX = (int)(this.posX + this.velX >> 8) + this.bounds[2] >> 3;

               for(int x = tileX; x < endX; ++x) {
                  byte side;
                  if((side = this.tileAt(x + 1, scanY)) == 2 || side >= 4 && side <= 9) {
                     return false;
                  }
               }
            } else {
               for(int x = tileX; x > (int)(this.posX + this.velX >> 8) + this.bounds[0] >> 3; --x) {
                  byte side;
                  if((side = this.tileAt(x - 1, scanY)) == 2 || side >= 4 && side <= 9) {
                     return false;
                  }
               }
            }

            // The new velX is 8 minus the edge's pixel offset inside its tile, in fixed point: an
            // edge at pixel 83 in tile 10 gives (8-3)<<8 = 1280. updatePlayer sets velX to 0
            // whenever this returns true.
            this.velX = (short)((8 - (char)((int)((this.posX >> 8) + offsetX - (tileX << 3)))) << 8);
            return true;
         }
      }

      return false;
   }

   /**
    * Sequence 0 is the live state: touching the player hurts it, and a hit from either spriteQueue
    * actor switches to sequence 1 with a sound. Once sequence 1 ends, bit 8 takes the actor out of
    * play.
    */
   final void updateWeakEnemy() {
      int seq;
      switch(seq = this.motion.lastSequenceIndex) {
      case 0:
         if(this.overlaps(GameScreen.playerSprite)) {
            GameScreen.playerSprite.hurt();
            this.motion.sequenceIndex = 1;
         }

         for(int i = 0; i <= 1; ++i) {
            if(GameScreen.spriteQueue[i].attach(this)) {
               this.motion.sequenceIndex = 1;
               GameMidlet.engine.playSoundDefault(26, true);
               return;
            }
         }

         return;
      case 1:
         if(this.isFrameDone()) {
            this.flags = (short)(this.flags | 8);
         }
      default:
         break;
      }

   }

   /**
    * A hit switches to sequence 1, and the actor returns to 0 only after that sequence ends while
    * both spriteQueue actors have bit 8 set. It keeps hurting the player on contact in both
    * sequences and is never taken out of play here.
    */
   final void updateToughEnemy() {
      switch(this.motion.lastSequenceIndex) {
      case 0:
         for(int i = 0; i <= 1; ++i) {
            if(GameScreen.spriteQueue[i].attach(this)) {
               this.motion.sequenceIndex = 1;
               break;
            }
         }

         if(this.overlaps(GameScreen.playerSprite)) {
            GameScreen.playerSprite.hurt();
         }
         break;
      case 1:
         if(this.isFrameDone()) {
            if((GameScreen.spriteQueue[0].flags & 8) != 0 && (GameScreen.spriteQueue[1].flags & 8) != 0) {
               this.motion.sequenceIndex = 0;
            }
         }

         if(this.overlaps(GameScreen.playerSprite)) {
            GameScreen.playerSprite.hurt();
         }
         break;
      default:
         break;
      }

   }

   /**
    * Runs two parallel cycles, 0→2→3→4→0 and 1→5→6→7→1, where the second cycle replaces each step
    * of the first. state[1] counts updates while hidden; after it passes state[0] (30) with the
    * player within 16384 (64 px) on both axes, the actor emerges.
    */
   final void updateLurkingEnemy() {
      int seq;
      switch(seq = this.motion.lastSequenceIndex) {
      case 0:
      case 1:
         if(++this.state[1] > this.state[0] && Math.abs(GameScreen.playerSprite.posX - this.posX) < 16384L && Math.abs(GameScreen.playerSprite.posY - this.posY) < 16384L) {
            if(seq == 1) {
               this.motion.sequenceIndex = 5;
            } else {
               this.motion.sequenceIndex = 2;
            }
         }
         break;
      case 2:
      case 5:
         if(this.overlaps(GameScreen.playerSprite)) {
            GameScreen.playerSprite.hurt();
         }

         // A hit in the emerged sequences sends it to the retreat sequence (4 or 7) and restarts
         // the hidden-time count.
         for(int index = 0; index < 2; ++index) {
            if(GameScreen.spriteQueue[index].attach(this)) {
               if(seq == 5) {
                  this.motion.sequenceIndex = 7;
               } else {
                  this.motion.sequenceIndex = 4;
               }

               GameMidlet.engine.playSoundDefault(26, true);
               this.state[1] = 0;
               break;
            }
         }

         if(this.isFrameDone()) {
            if(seq == 5) {
               this.motion.sequenceIndex = 6;
            } else {
               this.motion.sequenceIndex = 3;
            }
         }
         break;
      case 3:
      case 6:
         if(this.overlaps(GameScreen.playerSprite)) {
            GameScreen.playerSprite.hurt();
         }

         for(int index = 0; index < 2; ++index) {
            if(GameScreen.spriteQueue[index].attach(this)) {
               this.state[1] = 0;
               if(seq == 6) {
                  this.motion.sequenceIndex = 7;
               } else {
                  this.motion.sequenceIndex = 4;
               }

               GameMidlet.engine.playSoundDefault(26, true);
               break;
            }
         }
         break;
      case 4:
      case 7:
         if(this.isFrameDone()) {
            if(seq == 7) {
               this.motion.sequenceIndex = 1;
            } else {
               this.motion.sequenceIndex = 0;
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * In sequence 0, a hit from a spriteQueue actor switches to 2; a player within 64 px on both
    * axes triggers sequence 1.
    */
   final void updateDivingEnemy() {
      int seq;
      switch(seq = this.motion.lastSequenceIndex) {
      case 0:
         if(this.overlaps(GameScreen.playerSprite)) {
            GameScreen.playerSprite.hurt();
         }

         for(int i = 0; i < 2; ++i) {
            if(GameScreen.spriteQueue[i].attach(this)) {
               this.motion.sequenceIndex = 2;
               GameMidlet.engine.playSoundDefault(26, true);
               break;
            }
         }

         if(Math.abs(GameScreen.playerSprite.posX - this.posX) < 16384L && Math.abs(GameScreen.playerSprite.posY - this.posY) < 16384L) {
            this.motion.sequenceIndex = 1;
            // Speed is the fixed-point offset to the player divided by 32. A player 48 px to the
            // right (12288) gives speedX 384, which is 1.5 px per update.
            this.speedX = (short)((int)((GameScreen.playerSprite.posX - this.posX) / 32L));
            this.speedY = (short)((int)((GameScreen.playerSprite.posY - this.posY) / 32L));
         }
         break;
      case 1:
         if(this.overlaps(GameScreen.playerSprite)) {
            GameScreen.playerSprite.hurt();
         }

         for(int i = 0; i < 2; ++i) {
            if(GameScreen.spriteQueue[i].attach(this)) {
               this.motion.sequenceIndex = 2;
               GameMidlet.engine.playSoundDefault(26, true);
               break;
            }
         }

         // Once the actor has left the view during sequence 1 it is taken out of play; control
         // then falls into default.
         if(!GameMidlet.engine.isVisible(this)) {
            this.flags = (short)(this.flags | 8);
         }
      default:
         break;
      case 2:
         if(this.isFrameDone()) {
            this.flags = (short)(this.flags | 8);
         }
      }

   }

   final void handleTouch() {
      int i;
      // Type 9 reacts to either active spriteQueue actor (bit 8 clear) rather than the player. It
      // retires both, stops the music and puts the player into sequence 27 at this actor's
      // position. The pixel position goes to state[13] and state[14], which updateState uses to
      // anchor sequence 27.
      if(this.type == 9) {
         for(i = 0; i < 2; ++i) {
            Actor other;
            if(((other = GameScreen.spriteQueue[i]).flags & 8) == 0 && this.overlaps(other)) {
               GameScreen.spriteQueue[0].flags = (short)(GameScreen.spriteQueue[0].flags | 8);
               GameScreen.spriteQueue[1].flags = (short)(GameScreen.spriteQueue[1].flags | 8);
               lastActorIndex = 0;
               GameScreen.spriteQueue[0].motion.lastSequenceIndex = 0;
               GameScreen.spriteQueue[1].motion.lastSequenceIndex = 0;
               GameScreen.playerSprite.contact = null;
               GameScreen.playerSprite.motion.sequenceIndex = 27;
               GameMidlet.engine.stopMusic();
               // move runs before the position is overwritten, so the new sequence and its box
               // take effect while any displacement it applied is discarded.
               GameScreen.playerSprite.move();
               GameScreen.playerSprite.posX = this.posX;
               GameScreen.playerSprite.posY = this.posY;
               GameScreen.playerSprite.state[13] = (int)this.posX >> 8;
               GameScreen.playerSprite.state[14] = (int)this.posY >> 8;
            }
         }
      } else if(this.overlaps(GameScreen.playerSprite)) {
         // Every other touch type is collected: bit 8 removes it, then the type decides the
         // reward.
         this.flags = (short)(this.flags | 8);
         switch(this.type) {
         case 2:
            GameScreen.lumCount++;
            GameScreen.showHudPanel(2);
            GameMidlet.engine.playSoundDefault(28, true);
            return;
         case 3:
            // Lives rise by one but not past 99.
            GameScreen.lives += GameScreen.lives < 99?1:0;
            GameScreen.showHudPanel(0);
            GameMidlet.engine.playSoundDefault(30, true);
            return;
         case 4:
            // state[7] = -1 is what updateState and updatePlayer test in sequence 9 to switch to
            // the vertical-control branch.
            GameScreen.playerSprite.state[7] = -1;
            GameScreen.playerSprite.motion.sequenceIndex = 9;
            GameMidlet.engine.playSoundDefault(28, true);
            return;
         case 5:
            // Energy is capped at 5.
            GameScreen.energy += GameScreen.energy < 5?1:0;
            GameScreen.showHudPanel(0);
            GameMidlet.engine.playSoundDefault(29, true);
            return;
         default:
            return;
         case 24:
            // Becomes the player's respawn point: reset places the type 0 actor here.
            GameScreen.lastSprite = this;
            GameMidlet.engine.playSoundDefault(28, true);
         }
      }

   }

   /**
    * Two mirrored branches, 0→2→4 and 5→7→9. A hit plays the hit sequence, each finished hit
    * decrements state[0], and reaching zero adds to cageCount and shows HUD panel 1. The open
    * sequence removes the cage once it ends or the cage leaves the view.
    */
   final void updateCage() {
      switch(this.motion.lastSequenceIndex) {
      case 0:
         for(int i = 0; i <= 1; ++i) {
            if(GameScreen.spriteQueue[i].attach(this)) {
               GameMidlet.engine.playSoundDefault(24, true);
               this.motion.sequenceIndex = 2;
               return;
            }
         }

         return;
      case 2:
         if(this.isFrameDone()) {
            if(--this.state[0] != 0) {
               this.motion.sequenceIndex = 0;
            } else {
               GameMidlet.engine.playSoundDefault(23, true);
               GameScreen.cageCount++;
               this.motion.sequenceIndex = 4;
               GameScreen.showHudPanel(1);
            }
         }
         break;
      case 4:
         if(this.isFrameDone() || !GameMidlet.engine.isVisible(this)) {
            this.flags = (short)(this.flags | 8);
         }
         break;
      case 5:
         for(int i = 0; i < 2; ++i) {
            if(GameScreen.spriteQueue[i].attach(this)) {
               GameMidlet.engine.playSoundDefault(24, true);
               this.motion.sequenceIndex = 7;
               return;
            }
         }

         return;
      case 7:
         if(this.isFrameDone()) {
            if(--this.state[0] != 0) {
               this.motion.sequenceIndex = 5;
            } else {
               GameMidlet.engine.playSoundDefault(23, true);
               GameScreen.cageCount++;
               this.motion.sequenceIndex = 9;
               GameScreen.showHudPanel(1);
            }
         }
         break;
      case 9:
         if(this.isFrameDone() || !GameMidlet.engine.isVisible(this)) {
            this.flags = (short)(this.flags | 8);
         }
         break;
      default:
         break;
      }

   }

   final void updatePlatform() {
      int seq = this.motion.lastSequenceIndex;
      boolean hit = false;
      // No grab is possible while the player is in sequence 27.
      if(GameScreen.playerSprite.motion.lastSequenceIndex != 27) {
         hit = GameScreen.playerSprite.tryGrab(this);
      }

      switch(seq) {
      case 0:
         if(hit) {
            // An idle platform starts moving once grabbed, using the sequence number stored from
            // its record.
            this.motion.sequenceIndex = this.state[0];
         }
         break;
      case 5:
         if(!GameMidlet.engine.isVisible(this)) {
            // A platform in sequence 5 returns to its spawn state once off screen.
            this.reset();
         }
         break;
      case 10:
         if(--this.state[1] > 0) {
            return;
         }
         // wait is over: continue with the tile check below
      default: {
         int tileX = (int)(this.posX >> 8 >> 3);
         int tileY = (int)(this.posY >> 8 >> 3);
         // Refreshes the one-cell cache so the tileAt call that follows reads from it.
         this.updateGrid(tileX, tileY);
         byte tile;
         switch(tile = this.tileAt(tileX, tileY)) {
         // Tiles 20 and 21 reverse the platform. Arriving in the matching sequence (4 on 20, 6 on
         // 21) starts a 20-update pause in sequence 10. If the platform is still on tile 20 when
         // the pause ends, seq is then 10 rather than 4, so it takes sequence 6.
         case 20:
            if(seq == 4) {
               this.state[1] = 20;
               this.motion.sequenceIndex = 10;
            } else {
               this.motion.sequenceIndex = 6;
            }
            break;
         case 21:
            if(seq == 6) {
               this.state[1] = 20;
               this.motion.sequenceIndex = 10;
            } else {
               this.motion.sequenceIndex = 4;
            }
            break;
         // Tiles 22 to 28 each steer the platform into a fixed sequence; any other tile keeps the
         // current one.
         case 22:
            this.motion.sequenceIndex = 8;
            break;
         case 23:
            this.motion.sequenceIndex = 2;
            break;
         case 24:
            this.motion.sequenceIndex = 9;
            break;
         case 25:
            this.motion.sequenceIndex = 7;
            break;
         case 26:
            this.motion.sequenceIndex = 3;
            break;
         case 27:
            this.motion.sequenceIndex = 1;
            break;
         case 28:
            this.motion.sequenceIndex = 5;
            break;
         default:
            break;
         }
         break;
      }
      }

   }

   final void chaseTarget() {
      Actor player = GameScreen.playerSprite;
      // Once something has been hit, the actor stops horizontally and switches to sequence 5.
      if(this.contact != null) {
         this.velX = 0;
         this.motion.sequenceIndex = 5;
         return;
      }

      int dx;
      if((dx = (int)(this.posX - player.posX)) < 0) {
         dx *= -1;
      }

      // keep homing while the target is ahead and within range
      if(dx >= 3072 && ((this.flags & 1) != 0 || this.posX <= player.posX) && ((this.flags & 1) == 0 || this.posX >= player.posX) && dx <= 65536) {
         int dy = (int)(player.posY - this.posY);
         // The vertical nudge scales the height difference by 1024/dx: 10 px up (-2560) at 80 px
         // (20480) adds -128 to velY, applied by the next move.
         int step = dy * 1024 / dx;
         this.velY += step;
         return;
      }

      // Out of range or behind, the actor is retired (bit 8) with its last sequence reset to 0,
      // which activeIndex and updateTurn treat as available.
      this.flags = (short)(this.flags | 8);
      this.motion.lastSequenceIndex = 0;
   }

   final void updateFist() {
      switch(this.motion.lastSequenceIndex) {
      case 1:
         if(this.contact != null) {
            this.velX = 0;
            this.motion.sequenceIndex = 3;
            break;
         }

         // launch starts speedX negative, so a value of zero or more means the outward run is over
         // and the return sequence 4 begins.
         if(this.speedX >= 0) {
            this.motion.sequenceIndex = 4;
            break;
         }

         // A solid tile 1 at the top edge also ends the outward run.
         if(this.tileAt((int)(this.posX >> 8 >> 3), (int)((this.posY >> 8) + this.bounds[1] >> 3)) == 1) {
            this.motion.sequenceIndex = 3;
         }
         break;
      case 2:
         if(this.isFrameDone()) {
            this.motion.sequenceIndex = 4;
         }
         break;
      case 3:
         this.chaseTarget();
         if(this.isFrameDone()) {
            this.motion.sequenceIndex = 4;
         }
         break;
      case 4:
         this.chaseTarget();
         break;
      case 5:
         if(this.isFrameDone()) {
            this.motion.sequenceIndex = 4;
         }
         break;
      default:
         break;
      }

      // Cleared after reading, so only hits recorded by attach since the previous call are seen.
      this.contact = null;
   }

   /**
    * The mask -6 clears both flip bits before dir is set as the horizontal flip. The player's
    * facing is committed to its own bit 0 with a counter of plus or minus 2. The actor starts 2 px
    * (512) to that side of the player's next position.
    */
   final void launch(int dir, int force) {
      Actor player = GameScreen.playerSprite;
      this.flags = (short)(byte)(dir | this.flags & -6);
      int xOffset;
      if((player.flags & 1) == 0) {
         player.facingRight = false;
         player.facingCounter = -2;
         xOffset = -512;
      } else {
         player.facingRight = true;
         player.facingCounter = 2;
         xOffset = 512;
      }

      // Force is capped at 3840 (15 px per update) and stored as a negative speed, the direction
      // flags determining the side.
      if(force > 3840) {
         force = 3840;
      }

      this.speedX = (short)(-force);
      this.velX = this.velY = 0;
      this.posX = player.posX + player.velX + xOffset;
      this.posY = player.posY - player.velY;
      // Clearing bit 8 puts the actor into play; activeIndex stops offering it until it is retired
      // again.
      this.flags &= -9;
      this.motion.sequenceIndex = 1;
      GameMidlet.engine.playSoundDefault(38, false);
   }

   final boolean attach(Actor other) {
      // An actor out of play (bit 8) never registers a hit; on overlap the target is remembered in
      // contact for updateFist.
      if((this.flags & 8) != 0) {
         return false;
      } else if(this.overlaps(other)) {
         this.contact = other;
         return true;
      } else {
         return false;
      }
   }

   final int activeIndex() {
      // Returns the first spriteQueue index whose actor has bit 8 set, meaning it is not in flight
      // and can be launched, or -1 when both are in use.
      return (GameScreen.spriteQueue[0].flags & 8) != 0?0:((GameScreen.spriteQueue[1].flags & 8) != 0?1:-1);
   }

   final void updateDoor() {
      int seq;
      switch(seq = this.motion.lastSequenceIndex) {
      case 0:
      case 2:
         if(this.overlaps(GameScreen.playerSprite)) {
            // Registering the door as the player's contact is what lets updateState enter sequence
            // 37 on the action key.
            GameScreen.playerSprite.contact = this;
         } else if(GameScreen.playerSprite.contact == this) {
            GameScreen.playerSprite.contact = null;
         }
         break;
      case 1:
         // The door opens (sequence 4) when its number is at most 8 and already unlocked, or when
         // the low byte of lumCount is at least 140 with at least 12 cages freed.
         if(this.state[0] <= 8 && this.state[0] <= GameScreen.unlockedLevel || (GameScreen.lumCount & 255) >= 140 && GameScreen.cageCount >= 12) {
            this.motion.sequenceIndex = 4;
         }
         break;
      default:
         break;
      case 3:
         int playerSeq = GameScreen.playerSprite.motion.lastSequenceIndex;
         // In sequence 3 the door is registered only while the player is in one of the listed
         // sequences; stepping away or into another sequence drops it.
         if(this.overlaps(GameScreen.playerSprite) && (playerSeq == 0 || playerSeq == 2 || playerSeq == 4 || playerSeq == 3 || playerSeq == 5 || playerSeq == 6 || playerSeq == 15 || playerSeq == 16 || playerSeq == 13 || playerSeq == 39 || playerSeq == 40)) {
            if(GameScreen.playerSprite.contact != this) {
               GameScreen.playerSprite.contact = this;
               // Setting frameCounter to 16 on the first touch only also applies when re-entering.
               GameMidlet.engine.frameCounter = 16;
            }
         } else if(GameScreen.playerSprite.contact == this) {
            GameScreen.playerSprite.contact = null;
         }
         break;
      case 4:
         if(this.isFrameDone()) {
            this.motion.sequenceIndex = 2;
            return;
         }
      }

   }

   final void updateGoal() {
      int seq;
      switch(seq = this.motion.lastSequenceIndex) {
      case 0:
         // Only counts when the player is in sequence 0, 2, 4, 5, 7 or 12. For type 7, takeDamage
         // succeeds only when this is the last counted goal, and success sets actionPending.
         if(this.overlaps(GameScreen.playerSprite) && (GameScreen.playerSprite.motion.lastSequenceIndex == 0 || GameScreen.playerSprite.motion.lastSequenceIndex == 2 || GameScreen.playerSprite.motion.lastSequenceIndex == 5 || GameScreen.playerSprite.motion.lastSequenceIndex == 4 || GameScreen.playerSprite.motion.lastSequenceIndex == 12 || GameScreen.playerSprite.motion.lastSequenceIndex == 7) && this.takeDamage()) {
            GameMidlet.engine.actionPending = true;
         }
      case 1:
      default:
      }
   }

   /**
    * Removed once it leaves the view or on hitting the player, which takes one hurt.
    */
   final void updateProjectile() {
      if(!GameMidlet.engine.isVisible(this)) {
         this.flags = (short)(this.flags | 8);
      }

      if(this.overlaps(GameScreen.playerSprite)) {
         GameScreen.playerSprite.hurt();
         this.flags = (short)(this.flags | 8);
      }

   }

   final void updateThrower() {
      // On a floor it stops vertical acceleration by setting mode 0 directly, without setMode
      // zeroing speeds. Off a floor, mode 10 accelerates downward by 256 per update up to 1792.
      if(this.landOnFloor()) {
         this.mode = 0;
      } else {
         this.limitY = 1792;
         this.accelY = 256;
         this.mode = 10;
      }

      switch(this.motion.lastSequenceIndex) {
      case 0:
         // The pattern advances only while the player is in play. At each 15-update slot boundary,
         // bit 16 starts a throw of type sequence 1 and bit 0 one of type 3. A throw subtracts a
         // whole slot at once, since the sequence change stops this branch until the throw ends;
         // no throw subtracts 1, and 14 more updates reach the next boundary.
         if((GameScreen.playerSprite.flags & 8) == 0) {
            if(this.state[3] % 15 == 0) {
               if((this.state[2] & 65536) != 0) {
                  this.motion.sequenceIndex = 1;
                  this.state[3] -= 15;
               } else if((this.state[2] & 1) != 0) {
                  this.motion.sequenceIndex = 3;
                  this.state[3] -= 15;
               } else {
                  this.state[3] -= 1;
               }

               this.state[2] >>= 1;
            } else {
               this.state[3] -= 1;
            }

            if(this.state[3] == 0) {
               this.state[2] = this.initialState[2];
               this.state[3] = this.initialState[3];
            }
         }
         break;
      case 1:
         if(this.isFrameDone()) {
            // At the end of the throw animation, the object's speed sign is set to match this
            // actor's facing. The object is placed 20 px (5120) horizontally and 16 px up, then
            // activated, and state[4] = 0 lets spriteQueue hits land at once.
            Actor other = GameMidlet.engine.sprites[this.state[0]];
            if((this.flags & 1) == 0 && other.speedX > 0 || (this.flags & 1) != 0 && other.speedX < 0) {
               other.speedX = (short)(-other.speedX);
            }

            other.posX = this.posX - (5 * 1024 * ((this.flags & 1) == 0?1:-1)) + this.velX;
            other.posY = this.posY - 4096L + this.velY;
            other.flags = (short)(other.flags & -9);
            this.state[4] = 0;
            this.motion.sequenceIndex = 2;
         }
         break;
      case 2:
         if(this.isFrameDone()) {
            this.motion.sequenceIndex = 0;
         }
         break;
      case 3:
         if(this.isFrameDone()) {
            Actor other = GameMidlet.engine.sprites[this.state[0]];
            if((this.flags & 1) == 0 && other.speedX > 0 || (this.flags & 1) != 0 && other.speedX < 0) {
               other.speedX = (short)(-other.speedX);
            }

            // The second throw kind starts lower and closer: 14 px (3584) horizontally and 7 px
            // up.
            other.posX = this.posX - (7 * 512 * ((this.flags & 1) == 0?1:-1)) + this.velX;
            other.posY = this.posY - 1792L + this.velY;
            other.flags = (short)(other.flags & -9);
            this.state[4] = 0;
            this.motion.sequenceIndex = 4;
         }
         break;
      case 4:
         if(this.isFrameDone()) {
            this.motion.sequenceIndex = 0;
         }
         break;
      case 5:
         if(this.isFrameDone()) {
            // After the hit recoil, the slot counter rounds down to a slot boundary, then up to 16
            // slots are skipped until the next throw bit, reloading the pattern whenever the count
            // reaches zero.
            while(this.state[3] % 15 != 0) {
               this.state[3] -= 1;
            }

            for(int step = 0; step < 16 && (this.state[2] & 65536) == 0 && (this.state[2] & 1) == 0; ++step) {
               this.state[2] >>= 1;
               this.state[3] -= 15;
               if(this.state[3] == 0) {
                  this.state[2] = this.initialState[2];
                  this.state[3] = this.initialState[3];
               }
            }

            this.motion.sequenceIndex = 0;
         }
         break;
      case 6:
         if(this.isFrameDone()) {
            // When the defeat sequence ends, bit 32 turns into bit 64 instead of removal; without
            // bit 32, takeDamage removes the actor and updates goalCount.
            if((this.flags & 32) != 0) {
               this.flags = (short)(this.flags | 64);
               return;
            }

            this.takeDamage();
         }

         return;
      }

      boolean hit = false;
      // While state[4] is non-zero no hit can land; it counts down once per update, 50 updates
      // after each hit.
      if(this.state[4] == 0) {
         for(int i = 0; i < 2 && !(hit = GameScreen.spriteQueue[i].attach(this)); ++i) {
            ;
         }
      } else {
         this.state[4] = this.state[4] - 1;
      }

      if(hit) {
         // state[1] holds the remaining hits. Above zero a hit only causes recoil (sequence 5); at
         // zero the defeat sequence 6 starts, and on levels 4 and 8 actionPending is set.
         this.state[1] = this.state[1] - 1;
         if(this.state[1] > 0) {
            this.motion.sequenceIndex = 5;
            this.state[4] = 50;
            GameMidlet.engine.playSoundDefault(26, true);
            return;
         }

         this.motion.sequenceIndex = 6;
         if(GameScreen.currentLevel == 8 || GameScreen.currentLevel == 4) {
            GameMidlet.engine.actionPending = true;
         }

         GameMidlet.engine.playSoundDefault(25, true);
      } else if(this.overlaps(GameScreen.playerSprite)) {
         GameScreen.playerSprite.hurt();
         // When the two facing bits differ, the player's horizontal speed and velocity are zeroed
         // after the hurt.
         if((this.flags & 1) == 0 && (GameScreen.playerSprite.flags & 1) != 0 || (this.flags & 1) != 0 && (GameScreen.playerSprite.flags & 1) == 0) {
            GameScreen.playerSprite.speedX = 0;
            GameScreen.playerSprite.velX = 0;
         }
      }

   }

   final boolean hasFloorBelow() {
      int tileX = (int)(this.posX >> 8 >> 3);
      int tileY = (int)(this.posY >> 8 >> 3);
      byte height;
      // Tile count is the height byte [3] of the first frame of sequence 0 in spriteTable slot 0,
      // rounded up to whole tiles: a height of -20 gives |-20/8| = 2, and the remainder -4 adds
      // one for 3.
      int tiles = Math.abs((height = spriteTable[0].frameTable[spriteTable[0].sequences[0][1]][3]) / 8);
      if(height % 8 != 0) {
         ++tiles;
      }

      // Checks rows tileY-1 through tileY-tiles in the actor's column and returns true at the
      // first solid tile (1 or 31).
      for(int dist = 1; dist <= tiles; ++dist) {
         byte tile;
         if((tile = this.tileAt(tileX, tileY - dist)) == 1 || tile == 31) {
            return true;
         }
      }

      return false;
   }

   final void applyPush(int dir, int amount) {
      // Pushing off a riding platform (type 10 or 11) detaches from it with a 2 px upward kick.
      if(this.contact != null && (this.contact.type == 11 || this.contact.type == 10)) {
         this.contact = null;
         this.velY -= 512;
      }

      if(dir > 0) {
         // snapToEdge may move the actor and zero its velocity; when it does, the speed is set
         // outright rather than added to. Off an edge with amount set to -speedX, the result is
         // speedX - (768 + speedX) = -768, the same whatever the current speed.
         if(this.snapToEdge()) {
            this.speedX = (short)(-(dir - amount));
         } else {
            this.speedX = (short)(this.speedX - (dir - amount));
         }

         this.flags = (short)(byte)(1 | this.flags & -6);
      } else if(dir < 0) {
         if(this.snapToEdge()) {
            this.speedX = (short)(dir + amount);
         } else {
            this.speedX = (short)(this.speedX + (dir + amount));
         }

         this.flags = (short)(byte)(0 | this.flags & -6);
      } else {
         // With dir 0 the push uses amount alone, negated when either flip bit is set.
         this.speedX = (short)((this.flags & 5) != 0?-amount:amount);
      }

      this.motion.sequenceIndex = 7;
      // Speed is clamped to plus or minus 1792 (7 px per update).
      if(this.speedX > 1792) {
         this.speedX = 1792;
      } else if(this.speedX < -1792) {
         this.speedX = -1792;
      }

      // Records the start height for updateTurn and the sequence 11 handling, and drops any edge
      // hold.
      this.state[16] = (int)(this.posY >> 8);
      this.state[15] = 0;
      this.accelX = 0;
   }

   final void kick(int dir) {
      // Works only while state[0] bit 1 is set; clearing it at the end allows one kick until
      // updatePlayer sets it again.
      if((this.state[0] & 2) != 2) {
         return;
      }

      this.motion.sequenceIndex = 9;
      this.accelX = 0;
      // A positive dir faces the actor right with a negative speed, a negative dir faces left with
      // the raw value, and dir 0 keeps the current speed and facing.
      if(dir > 0) {
         this.speedX = (short)(-dir);
         this.flags = (short)(byte)(1 | this.flags & -6);
      } else if(dir < 0) {
         this.speedX = (short)dir;
         this.flags = (short)(byte)(0 | this.flags & -6);
      }

      // Restarts the count that updatePlayer uses to end sequence 9 after more than 25 unsupported
      // updates.
      this.state[6] = 0;
      this.state[0] &= -3;
   }

   /**
    * Key-driven state machine for the player, switching on the sequence that last played. state[3]
    * holds keys held, state[4] keys newly pressed and state[5] keys released, tested bit by bit.
    * Most branches only set the next sequence, flip bits or speed; facingCounter is adjusted at
    * the end from the pressed keys.
    */
   final void updateState() {
      switch(this.motion.lastSequenceIndex) {
      case 0:
      case 12:
      case 39:
      case 40:
         // While both spriteQueue actors are in use, the idle handling is skipped entirely.
         if(this.activeIndex() == -1) {
            break;
         }

         if(this.state[3] == 0 && this.state[4] == 0) {
            this.turnState = 0;
            this.turnCounter = 0;
         }

         // Mask 14 covers bits 2, 4 and 8: with one held and newly pressed, bit 4 pushes in place,
         // bit 2 pushes with dir -768 and bit 8 with dir 768.
         if((this.state[3] & 14) != 0 && (this.state[4] & 14) != 0) {
            if((this.state[4] & 4) != 0) {
               this.applyPush(0, 0);
            } else if((this.state[4] & 2) != 0) {
               this.applyPush(-768, 0);
            } else if((this.state[4] & 8) != 0) {
               this.applyPush(768, 0);
            }
         }

         if((this.state[3] & 256) != 0 && (this.state[4] & 256) != 0) {
            this.motion.sequenceIndex = 3;
         }

         if((this.state[3] & 16) != 0) {
            // The first presses only turn the actor: its flip bit is cleared and facingCounter
            // moves toward -2, or snaps to -2 on a platform moving only vertically. Once already
            // facing that way with the counter at -2 or below, sequence 2 starts.
            if((this.flags & 1) != 0 || this.facingCounter >= -1) {
               this.flags = (short)(byte)(0 | this.flags & -6);
               if(this.contact != null && (this.contact.type == 11 || this.contact.type == 10) && this.contact.velY != 0 && this.contact.velX == 0) {
                  this.facingRight = false;
                  this.facingCounter = -2;
               } else {
                  --this.facingCounter;
               }
            } else {
               this.motion.sequenceIndex = 2;
            }
         }

         if((this.state[3] & 64) != 0) {
            if((this.flags & 1) == 0 || this.facingCounter <= 1) {
               this.flags = (short)(byte)(1 | this.flags & -6);
               if(this.contact != null && (this.contact.type == 11 || this.contact.type == 10) && this.contact.velY != 0 && this.contact.velX == 0) {
                  this.facingRight = true;
                  this.facingCounter = 2;
               } else {
                  ++this.facingCounter;
               }
            } else {
               this.motion.sequenceIndex = 2;
            }
         }

         if((this.state[3] & 128) != 0) {
            this.flags = (short)(byte)(0 | this.flags & -6);
            this.motion.sequenceIndex = 3;
         }

         if((this.state[3] & 512) != 0) {
            this.flags = (short)(byte)(1 | this.flags & -6);
            this.motion.sequenceIndex = 3;
         }

         if((this.state[4] & 32) != 0) {
            // At a door in sequence 0 or 2 the action key enters sequence 37. Otherwise, with a
            // free spriteQueue actor, the charge sequence 15 starts and its counter resets.
            if(this.contact != null && this.contact.type == 6 && (this.contact.motion.lastSequenceIndex == 2 || this.contact.motion.lastSequenceIndex == 0)) {
               if(this.contact.motion.lastSequenceIndex == 2 || this.contact.motion.lastSequenceIndex == 0) {
                  GameMidlet.engine.playSoundDefault(29, true);
               }

               this.motion.sequenceIndex = 37;
            } else if((lastActorIndex = this.activeIndex()) != -1) {
               this.motion.sequenceIndex = 15;
               hitCounters[lastActorIndex] = 0;
            }
         }

         // state[10] counts updates with no new key press; updatePlayer starts an idle sequence
         // once it passes 75.
         if(this.state[4] == 0) {
            this.state[10]++;
         } else {
            this.state[10] = 0;
         }
         break;
      case 2:
         if((this.state[3] & 16) != 0) {
            this.flags = (short)(byte)(0 | this.flags & -6);
         } else if((this.state[3] & 64) != 0) {
            this.flags = (short)(byte)(1 | this.flags & -6);
         }

         if((this.state[4] & 4) != 0) {
            this.applyPush(0, 0);
         } else if((this.state[4] & 256) != 0) {
            this.motion.sequenceIndex = 3;
         } else if((this.state[4] & 8) != 0) {
            // amount = -speedX makes applyPush set the speed to exactly -768 when no edge is
            // snapped, whatever the current speed.
            this.applyPush(768, -this.speedX);
         } else if((this.state[4] & 2) != 0) {
            this.applyPush(-768, -this.speedX);
         } else if((this.state[4] & 128) != 0) {
            this.flags = (short)(byte)(0 | this.flags & -6);
            this.motion.sequenceIndex = 3;
         } else if((this.state[4] & 512) != 0) {
            this.flags = (short)(byte)(1 | this.flags & -6);
            this.motion.sequenceIndex = 3;
         } else if((this.state[3] & 64) == 0 && (this.state[3] & 16) == 0) {
            this.motion.sequenceIndex = 0;
         }

         if((this.state[4] & 32) != 0 && (lastActorIndex = this.activeIndex()) != -1) {
            this.motion.sequenceIndex = 15;
            hitCounters[lastActorIndex] = 0;
         }
         break;
      case 4:
         if((this.state[3] & 16) != 0 || (this.state[3] & 128) != 0) {
            this.flags = (short)(byte)(0 | this.flags & -6);
            this.motion.sequenceIndex = 5;
         } else if((this.state[3] & 64) != 0 || (this.state[3] & 512) != 0) {
            this.flags = (short)(byte)(1 | this.flags & -6);
            this.motion.sequenceIndex = 5;
         }

         // With no hold on keys 256, 128 or 512 and hasFloorBelow false, the actor leaves
         // sequences 4 and 5 for sequence 6.
         if((this.state[3] & 256) == 0 && (this.state[3] & 128) == 0 && (this.state[3] & 512) == 0 && !this.hasFloorBelow()) {
            this.motion.sequenceIndex = 6;
         }
         break;
      case 5:
         if((this.state[3] & 128) != 0) {
            this.flags = (short)(byte)(0 | this.flags & -6);
         } else if((this.state[3] & 512) != 0) {
            this.flags = (short)(byte)(1 | this.flags & -6);
         } else if((this.state[3] & 256) != 0) {
            this.motion.sequenceIndex = 4;
         }

         if((this.state[3] & 256) == 0 && (this.state[3] & 128) == 0 && (this.state[3] & 512) == 0) {
            if(!this.hasFloorBelow()) {
               this.motion.sequenceIndex = 6;
            } else {
               this.motion.sequenceIndex = 4;
            }
         }
         break;
      case 6:
         if((this.state[4] & 32) != 0 && !this.hasFloorBelow() && (lastActorIndex = this.activeIndex()) != -1) {
            this.motion.sequenceIndex = 15;
            hitCounters[lastActorIndex] = 0;
         }
         break;
      case 7:
         // priority holds the sequence played before the current one. Coming from 28 or 29, speedY
         // drops by 256 per update and state[9] is set so high that the extra lift in sequence 8
         // cannot run; otherwise state[9] = 0 permits 8 lift updates.
         if(this.motion.priority != 28 && this.motion.priority != 29) {
            this.state[9] = 0;
         } else {
            this.speedY = (short)(this.speedY - 256);
            this.state[9] = 134217727;
         }
         break;
      case 8:
         if((this.state[4] & 4) != 0) {
            if(this.speedX < 0) {
               this.speedX = 0;
            }

            this.speedY = 0;
            this.accelY = 0;
            this.kick(0);
         } else if((this.state[4] & 8) != 0) {
            this.speedY = 0;
            this.accelY = 0;
            this.kick(768);
         } else if((this.state[4] & 2) != 0) {
            this.speedY = 0;
            this.accelY = 0;
            this.kick(-768);
         }

         // Each of up to 8 updates with key 2, 4 or 8 held reduces speedY by a further 153.
         if(((this.state[3] & 4) != 0 || (this.state[3] & 2) != 0 || (this.state[3] & 8) != 0) && this.state[9]++ < 8) {
            this.speedY = (short)(this.speedY - 153);
         }

         // Both branches reduce speedX by 256 toward -768 and differ only in the facing bit they
         // set, because the facing bit mirrors the speed in move.
         if((this.state[3] & 16) != 0 || (this.state[3] & 2) != 0 || (this.state[3] & 128) != 0) {
            this.flags = (short)(byte)(0 | this.flags & -6);
            if(this.speedX > -768) {
               this.speedX = (short)(this.speedX - 256);
               if(this.speedX < -768) {
                  this.speedX = -768;
               }
            }
         } else if((this.state[3] & 64) != 0 || (this.state[3] & 8) != 0 || (this.state[3] & 512) != 0) {
            this.flags = (short)(byte)(1 | this.flags & -6);
            if(this.speedX > -768) {
               this.speedX = (short)(this.speedX - 256);
               if(this.speedX < -768) {
                  this.speedX = -768;
               }
            }
         }

         if((this.state[4] & 32) != 0 && (lastActorIndex = this.activeIndex()) != -1) {
            this.motion.sequenceIndex = 10;
            // A throw while airborne takes the free spriteQueue actor at a fixed force of 2880.
            GameScreen.spriteQueue[lastActorIndex].launch(this.flags & 1, 2880);
         }
         break;
      case 9:
         if(this.activeIndex() == -1) {
            break;
         }

         // With state[7] set by the type 4 pickup, vertical speed is steered directly: -512 while
         // key 2, 4 or 8 is held; otherwise it first stops any rise, then grows by 128 per update
         // up to 512.
         if(this.state[7] != 0) {
            if((this.state[3] & 4) == 0 && (this.state[3] & 2) == 0 && (this.state[3] & 8) == 0) {
               if(this.speedY < 0) {
                  this.speedY = 0;
               }

               this.speedY = (short)(this.speedY + 128);
               if(this.speedY > 512) {
                  this.speedY = 512;
               }
            } else {
               this.speedY = -512;
            }
         }

         if((this.state[3] & 16) != 0 || (this.state[3] & 2) != 0 || (this.state[3] & 128) != 0) {
            this.flags = (short)(byte)(0 | this.flags & -6);
            if(this.speedX > -768) {
               this.speedX = (short)(this.speedX - 256);
               if(this.speedX < -768) {
                  this.speedX = -768;
               }
            }
         } else if((this.state[3] & 64) != 0 || (this.state[3] & 8) != 0 || (this.state[3] & 512) != 0) {
            this.flags = (short)(byte)(1 | this.flags & -6);
            if(this.speedX > -768) {
               this.speedX = (short)(this.speedX - 256);
               if(this.speedX < -768) {
                  this.speedX = -768;
               }
            }
         }

         if((this.state[3] & 16) == 0 && (this.state[3] & 2) == 0 && (this.state[3] & 128) == 0 && (this.state[3] & 64) == 0 && (this.state[3] & 8) == 0 && (this.state[3] & 512) == 0) {
            this.speedX = 0;
         }

         // Without a held key, the first 5 updates of sequence 9 also freeze vertical motion;
         // holding a key resets that count.
         if((this.state[3] & 4) == 0 && (this.state[3] & 2) == 0 && (this.state[3] & 8) == 0) {
            if(this.state[7] != 0 && this.state[8]++ < 5) {
               this.speedY = 0;
               this.velY = 0;
            }
         } else {
            this.state[8] = 0;
         }

         if((this.state[4] & 32) != 0 && (lastActorIndex = this.activeIndex()) != -1) {
            if(this.state[7] != 0) {
               this.motion.sequenceIndex = 34;
               break;
            }

            this.motion.sequenceIndex = 10;
            GameScreen.spriteQueue[lastActorIndex].launch(this.flags & 1, 2880);
         }
         break;
      case 11:
         if((this.state[4] & 4) != 0) {
            this.kick(0);
         } else if((this.state[4] & 8) != 0) {
            this.kick(768);
         } else if((this.state[4] & 2) != 0) {
            this.kick(-768);
         }

         if((this.state[3] & 16) != 0 || (this.state[3] & 2) != 0 || (this.state[3] & 128) != 0) {
            this.flags = (short)(byte)(0 | this.flags & -6);
            if(this.speedX > -768) {
               this.speedX = (short)(this.speedX - 256);
               if(this.speedX < -768) {
                  this.speedX = -768;
               }
            }
         } else if((this.state[3] & 64) != 0 || (this.state[3] & 8) != 0 || (this.state[3] & 512) != 0) {
            this.flags = (short)(byte)(1 | this.flags & -6);
            if(this.speedX > -768) {
               this.speedX = (short)(this.speedX - 256);
               if(this.speedX < -768) {
                  this.speedX = -768;
               }
            }
         }

         if((this.state[4] & 32) != 0 && (lastActorIndex = this.activeIndex()) != -1) {
            this.motion.sequenceIndex = 10;
            GameScreen.spriteQueue[lastActorIndex].launch(this.flags & 1, 2880);
         }
         break;
      case 13:
         if((this.state[4] & 4) != 0) {
            this.applyPush(0, 0);
            break;
         }

         if((this.state[3] & 256) != 0) {
            this.motion.sequenceIndex = 3;
            break;
         }

         if((this.state[4] & 16) != 0) {
            this.flags = (short)(byte)(0 | this.flags & -6);
            this.motion.sequenceIndex = 2;
            break;
         }

         if((this.state[4] & 64) != 0) {
            this.motion.sequenceIndex = 2;
            this.flags = (short)(byte)(1 | this.flags & -6);
            break;
         }

         if((this.state[4] & 8) != 0) {
            this.applyPush(768, 0);
            break;
         }

         if((this.state[4] & 2) != 0) {
            this.applyPush(-768, 0);
            break;
         }

         if((this.state[4] & 128) != 0) {
            this.flags = (short)(byte)(0 | this.flags & -6);
            this.motion.sequenceIndex = 3;
            break;
         }

         if((this.state[4] & 512) != 0) {
            this.flags = (short)(byte)(1 | this.flags & -6);
            this.motion.sequenceIndex = 3;
         }
         break;
      case 15:
      case 16:
         if((this.state[5] & 32) != 0) {
            this.motion.sequenceIndex = 13;
            lastActorIndex = this.activeIndex();
            // Releasing key 32 throws with the force charged through hitCounters. lastActorIndex
            // is refreshed from activeIndex at the moment of release.
            GameScreen.spriteQueue[lastActorIndex].launch(this.flags & 1, hitCounters[lastActorIndex] * 80 + 2256);
         }
         break;
      case 17: {
         // Arriving from sequences 7 to 11 resets the vertical hysteresis in updateTurn.
         if(this.motion.priority == 11 || this.motion.priority == 9 || this.motion.priority == 7 || this.motion.priority == 8 || this.motion.priority == 10) {
            this.turnState = 0;
            this.turnCounter = 0;
         }

         // A new throw from this sequence needs spriteQueue[1] free and goes through sequence 25,
         // which always launches spriteQueue[1].
         if((this.state[4] & 32) != 0 && (lastActorIndex = this.activeIndex()) != -1 && (GameScreen.spriteQueue[1].flags & 8) != 0) {
            this.motion.sequenceIndex = 25;
            hitCounters[lastActorIndex] = 0;
            return;
         }

         if((this.state[3] & 4) != 0) {
            // hasBlock returns true when the probed tile is empty. A new press moves only if the
            // way is clear; holding into a blocked side starts one of the transition sequences 18
            // to 22.
            boolean clear = this.hasBlock(4);
            if((this.state[4] & 4) != 0) {
               if(clear) {
                  this.posY -= 2048L;
                  this.applyPush(0, 0);
               }
            } else if(!clear) {
               this.motion.sequenceIndex = 18;
            }
         }

         if((this.state[3] & 256) != 0) {
            boolean clear = this.hasBlock(8);
            if((this.state[4] & 256) != 0) {
               if(clear) {
                  this.motion.sequenceIndex = 11;
                  this.state[15] = 0;
                  this.posY += 3072L;
               }
            } else if(!clear) {
               this.motion.sequenceIndex = 20;
            }
         }

         if((this.state[3] & 16) != 0) {
            this.flags = (short)(byte)(0 | this.flags & -6);
            boolean clear = this.hasBlock(1);
            if((this.state[4] & 16) != 0) {
               if(clear) {
                  this.facingCounter -= 2;
               }
            } else if(!clear) {
               this.motion.sequenceIndex = 22;
            }
         }

         if((this.state[3] & 64) != 0) {
            this.flags = (short)(byte)(1 | this.flags & -6);
            boolean clear = this.hasBlock(2);
            if((this.state[4] & 64) != 0) {
               if(clear) {
                  this.facingCounter += 2;
               }
            } else if(!clear) {
               this.motion.sequenceIndex = 22;
            }
         }

         if((this.state[3] & 8) != 0) {
            this.flags = (short)(byte)(1 | this.flags & -6);
            boolean clear = this.hasBlock(6);
            if((this.state[4] & 8) != 0) {
               if(clear) {
                  this.posY -= 2048L;
                  this.posX += 2048L;
                  // A diagonal move that would carry the right edge past the level width is
                  // clamped inside it, leaving 2 px, and pushes straight up instead of sideways.
                  if(this.posX + (this.bounds[2] << 8) > (GameMidlet.engine.levelWidth << 3 << 8)) {
                     this.posX = (GameMidlet.engine.levelWidth << 3) - (this.bounds[2] + 2) << 8;
                     this.applyPush(0, 0);
                  } else {
                     this.applyPush(768, 0);
                  }
               }
            } else if(!clear) {
               this.motion.sequenceIndex = 19;
            }
         }

         if((this.state[3] & 2) != 0) {
            this.flags = (short)(byte)(0 | this.flags & -6);
            boolean clear = this.hasBlock(5);
            if((this.state[4] & 2) != 0) {
               if(clear) {
                  this.posX -= 2048L;
                  this.posY -= 2048L;
                  // The same guard on the left keeps the left edge at pixel 0 or beyond.
                  if(this.posX + (this.bounds[0] << 8) < 0L) {
                     this.posX = -this.bounds[0] << 8;
                     this.applyPush(0, 0);
                  } else {
                     this.applyPush(-768, 0);
                  }
               }
            } else if(!clear) {
               this.motion.sequenceIndex = 19;
            }
         }

         if((this.state[3] & 512) != 0) {
            this.flags = (short)(byte)(1 | this.flags & -6);
            boolean clear = this.hasBlock(8);
            boolean sideClear = this.hasBlock(2);
            if((this.state[4] & 512) != 0) {
               if(clear) {
                  this.motion.sequenceIndex = 11;
                  this.state[15] = 0;
                  this.posY += 3072L;
               }
            } else if(!(clear | sideClear)) {
               this.motion.sequenceIndex = 21;
            }
         }

         if((this.state[3] & 128) != 0) {
            this.flags = (short)(byte)(0 | this.flags & -6);
            boolean clear = this.hasBlock(8);
            boolean sideClear = this.hasBlock(1);
            if((this.state[4] & 128) != 0) {
               if(clear) {
                  this.motion.sequenceIndex = 11;
                  this.state[15] = 0;
                  this.posY += 3072L;
               }
               break;
            }

            if(!(clear | sideClear)) {
               this.motion.sequenceIndex = 21;
            }
         }
         break;
      }
      case 18:
         if((this.state[3] & 14) != 0 && this.hasBlock(4)) {
            if((this.state[4] & 4) != 0) {
               this.applyPush(0, 0);
            } else if((this.state[4] & 2) != 0) {
               this.applyPush(-768, 0);
            } else if((this.state[4] & 8) != 0) {
               this.applyPush(768, 0);
            } else {
               this.motion.sequenceIndex = 17;
            }
         }

         if((this.state[3] & 4) == 0) {
            this.motion.sequenceIndex = 17;
         }
         break;
      case 19: {
         if((this.state[3] & 2) != 0) {
            this.flags = (short)(byte)(0 | this.flags & -6);
            boolean clear = this.hasBlock(4);
            boolean sideClear = this.hasBlock(1);
            // In sequences 19 and 21, whichever of the two probed directions is blocked has its
            // speed component zeroed; when both are clear the actor returns to sequence 17, as it
            // also does once the matching key is let go.
            if(clear && !sideClear) {
               this.speedY = 0;
            } else if(!clear && sideClear) {
               this.speedX = 0;
            } else if(clear && sideClear) {
               this.motion.sequenceIndex = 17;
            }
         }

         if((this.state[3] & 8) != 0) {
            this.flags = (short)(byte)(1 | this.flags & -6);
            boolean clear = this.hasBlock(4);
            boolean sideClear = this.hasBlock(2);
            if(clear && !sideClear) {
               this.speedY = 0;
            } else if(!clear && sideClear) {
               this.speedX = 0;
            } else if(clear && sideClear) {
               this.motion.sequenceIndex = 17;
            }
         }

         int mask = (this.flags & 1) == 0?2:8;
         if((this.state[3] & mask) == 0) {
            this.motion.sequenceIndex = 17;
         }
         break;
      }
      case 20:
         // Mask 896 is bits 128, 256 and 512 together: a new press with the tile below clear drops
         // the actor 8 px into the fall sequence 11.
         if((this.state[3] & 896) != 0 && this.hasBlock(8)) {
            if((this.state[4] & 896) != 0) {
               this.motion.sequenceIndex = 11;
               this.state[15] = 0;
               this.posY += 2048L;
            } else {
               this.motion.sequenceIndex = 17;
            }
         }

         if((this.state[3] & 256) == 0) {
            this.motion.sequenceIndex = 17;
         }
         break;
      case 21: {
         if((this.state[3] & 128) != 0) {
            this.flags = (short)(byte)(0 | this.flags & -6);
            boolean hit = this.hasBlock(8);
            boolean onWall = this.hasBlock(1);
            if(hit && !onWall) {
               this.speedY = 0;
            } else if(!hit && onWall) {
               this.speedX = 0;
            } else if(hit && onWall) {
               this.motion.sequenceIndex = 17;
            }
         }

         if((this.state[3] & 512) != 0) {
            this.flags = (short)(byte)(1 | this.flags & -6);
            boolean hit = this.hasBlock(8);
            boolean onWall = this.hasBlock(2);
            if(hit && !onWall) {
               this.speedY = 0;
            } else if(!hit && onWall) {
               this.speedX = 0;
            } else if(hit && onWall) {
               this.motion.sequenceIndex = 17;
            }
         }

         int mask = (this.flags & 1) == 0?128:512;
         if((this.state[3] & mask) == 0) {
            this.motion.sequenceIndex = 17;
         }
         break;
      }
      case 22: {
         if((this.state[3] & 16) != 0) {
            boolean wall = this.hasBlock(1);
            this.flags = (short)(byte)(0 | this.flags & -6);
            if(wall) {
               this.motion.sequenceIndex = 17;
            }
         }

         if((this.state[3] & 64) != 0) {
            boolean wall = this.hasBlock(2);
            this.flags = (short)(byte)(1 | this.flags & -6);
            if(wall) {
               this.motion.sequenceIndex = 17;
            }
         }

         int mask = (this.flags & 1) == 0?16:64;
         if((this.state[3] & mask) == 0) {
            this.motion.sequenceIndex = 17;
         }
         break;
      }
      case 25:
         if((this.state[5] & 32) != 0) {
            this.motion.sequenceIndex = 23;
            GameScreen.spriteQueue[1].launch(this.flags & 1, hitCounters[lastActorIndex] * 80 + 2256);
         }
         break;
      case 27:
         if((this.state[4] & 4) != 0) {
            this.applyPush(0, 0);
         } else if((this.state[4] & 8) != 0) {
            this.applyPush(768, 0);
         } else {
            if((this.state[4] & 2) == 0) {
               return;
            }

            this.applyPush(-768, 0);
         }

         // Re-anchors to the pixel position saved in state[13] and state[14], shifted by half the
         // sum of the box edges, then applies one move and drops any contact.
         this.posX = this.state[13] + (this.bounds[0] + this.bounds[2] >> 1);
         this.posY = this.state[14] + (this.bounds[1] + this.bounds[3] >> 1);
         this.posX <<= 8;
         this.posY <<= 8;
         this.move();
         this.contact = null;
         break;
      case 28:
         // Clearing the hysteresis and then falling into sequence 29 gives both sequences the same
         // key handling.
         this.turnState = 0;
         this.turnCounter = 0;
      case 29:
         if((this.state[4] & 4) != 0) {
            if((this.flags & 1) == 0) {
               this.applyPush(-256, 0);
               break;
            }

            this.applyPush(256, 0);
            break;
         }

         if((this.state[4] & 256) != 0) {
            // Letting go moves the actor 8 px down and 2 px away from the facing side before
            // starting the fall.
            this.posY += 2048L;
            if((this.flags & 1) == 0) {
               this.posX += 512L;
            } else {
               this.posX -= 512L;
            }

            this.motion.sequenceIndex = 11;
            break;
         }

         if((this.state[4] & 8) != 0) {
            this.applyPush(256, 0);
            break;
         }

         if((this.state[4] & 2) != 0) {
            this.applyPush(-256, 0);
         }
         break;
      case 30:
         if((this.state[3] & 16) != 0 || (this.state[3] & 2) != 0) {
            this.flags = (short)(byte)(0 | this.flags & -6);
            this.motion.sequenceIndex = 31;
         } else if((this.state[3] & 64) != 0 || (this.state[3] & 8) != 0) {
            this.flags = (short)(byte)(1 | this.flags & -6);
            this.motion.sequenceIndex = 31;
         }

         if((this.state[3] & 256) != 0 || (this.state[3] & 128) != 0 || (this.state[3] & 512) != 0) {
            // Releasing with key 256, 128 or 512 drops 8 px into sequence 11, with turnState
            // preset to 1 and turnCounter to 5.
            this.turnState = 1;
            this.turnCounter = 5;
            this.motion.sequenceIndex = 11;
            this.posY += 2048L;
         }
         break;
      case 31:
         if((this.state[3] & 16) != 0 || (this.state[3] & 2) != 0) {
            this.flags = (short)(byte)(0 | this.flags & -6);
         } else if((this.state[3] & 64) != 0 || (this.state[3] & 8) != 0) {
            this.flags = (short)(byte)(1 | this.flags & -6);
         }

         if((this.state[5] & 256) == 0 && (this.state[5] & 128) == 0 && (this.state[5] & 512) == 0) {
            if((this.state[3] & 16) == 0 && (this.state[3] & 2) == 0 && (this.state[3] & 64) == 0 && (this.state[3] & 8) == 0) {
               this.motion.sequenceIndex = 30;
            }
         } else {
            this.turnState = 1;
            this.turnCounter = 5;
            this.motion.sequenceIndex = 11;
            this.posY += 2048L;
         }
         break;
      case 34:
      case 35:
         if((this.state[5] & 32) != 0) {
            this.motion.sequenceIndex = 36;
            lastActorIndex = this.activeIndex();
            // This throw ramps 10 per charge update from 2880 instead of 80 from 2256.
            GameScreen.spriteQueue[lastActorIndex].launch(this.flags & 1, hitCounters[lastActorIndex] * 10 + 2880);
         }
         break;
      default:
         break;
      }

      // Mask 146 is bits 2, 16 and 128 and mask 584 is bits 8, 64 and 512; each press moves
      // facingCounter one step toward that side.
      if((this.state[4] & 146) != 0) {
         --this.facingCounter;
      }

      if((this.state[4] & 584) != 0) {
         ++this.facingCounter;
      }

   }

   /**
    * If the top edge after velocity sits in a solid tile 1, the actor is pushed down until its top
    * is 2 px into the first free row. A top at pixel 78 with bounds[1] = -24, row 9 solid and row
    * 10 free gives posY = 80+24+2 = 106 px.
    */
   final boolean snapUp() {
      int tileX = (int)(this.posX >> 8 >> 3);
      int tileY = (int)((this.posY + this.velY >> 8) + this.bounds[1] >> 3);
      byte tile;
      if((tile = this.tileAt(tileX, tileY)) == 1) {
         while(tile == 1) {
            tile = this.tileAt(tileX, ++tileY);
         }

         this.posY = (tileY << 3) - this.bounds[1] + 2 << 8;
         this.velY = 0;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Probes the tile 40 px above the position after velocity; on tile 30 the position is set to 44
    * px below the top of that row, so row 5 gives 84 px.
    */
   final boolean snapDown() {
      int tileX = (int)(this.posX + this.velX >> 8 >> 3);
      int tileY = (int)((this.posY + this.velY >> 8) - 40L >> 3);
      byte tile;
      if((tile = this.tileAt(tileX, tileY)) == 30) {
         this.posY = (tileY << 3) + 40 + 4 << 8;
         this.velY = 0;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Applies only when the top-edge row and the row below are both tile 16. X snaps so the box
    * sits against the column's open side, and Y aligns the top with the row when the neighbouring
    * row in the travel direction is not 16.
    */
   final boolean snapToEdge() {
      int tileX = (int)(this.posX + this.velX >> 8 >> 3);
      int tileY = (int)((this.posY + this.velY >> 8) + this.bounds[1] >> 3);
      if(this.tileAt(tileX, tileY) == 16 && this.tileAt(tileX, tileY + 1) == 16) {
         if(this.tileAt(tileX + 1, tileY) != 16) {
            this.posX = (tileX << 3) + 8 - this.bounds[2] << 8;
         } else if(this.tileAt(tileX - 1, tileY) != 16) {
            this.posX = (tileX << 3) - this.bounds[0] << 8;
         }

         if(this.velY > 0 && this.tileAt(tileX, tileY - 1) != 16) {
            this.posY = (tileY << 3) - this.bounds[1] << 8;
         } else if(this.velY < 0 && this.tileAt(tileX, tileY + 2) != 16) {
            this.posY = (tileY << 3) - this.bounds[1] << 8;
         }

         this.velX = this.velY = 0;
         // state[15] = 1 keeps the hold: updatePlayer stops calling this and the other snaps while
         // it is set, until applyPush clears it.
         this.state[15] = 1;
      } else {
         this.state[15] = 0;
      }

      if(this.state[15] == 1) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns true when the probed tile is empty (type 0). Bit 1 probes the column before the right
    * edge's column, bit 2 the column after the one left of the left edge, bit 4 the row above the
    * one 4 px below the top, and bit 8 two rows below the top row. Unset axes default to the
    * centre column and the top row; -100 marks unset.
    */
   final boolean hasBlock(int checkFlags) {
      int col = -100;
      int row = -100;
      if((checkFlags & 1) != 0) {
         col = (int)((this.posX + this.velX >> 8) + this.bounds[2] >> 3);
      }

      if((checkFlags & 2) != 0) {
         col = (int)((this.posX + this.velX >> 8) + this.bounds[0] - 1L >> 3);
      }

      if((checkFlags & 4) != 0) {
         row = (int)((this.posY + this.velY >> 8) + this.bounds[1] + 4L >> 3);
      }

      if((checkFlags & 8) != 0) {
         // With the top at pixel 80, check 4 gives (84>>3)-1 = 9 and check 8 gives 10+2 = 12.
         row = (int)((this.posY + this.velY >> 8) + this.bounds[1] >> 3);
      }

      if(col == -100) {
         col = (int)(this.posX + this.velX >> 8 >> 3);
      }

      if(row == -100) {
         row = (int)((this.posY + this.velY >> 8) + this.bounds[1] >> 3);
      }

      if((checkFlags & 1) != 0) {
         --col;
      }

      if((checkFlags & 2) != 0) {
         ++col;
      }

      if((checkFlags & 4) != 0) {
         --row;
      }

      if((checkFlags & 8) != 0) {
         row += 2;
      }

      if(this.tileAt(col, row) == 0) {
         return true;
      } else {
         return false;
      }
   }

   final boolean tryLedge() {
      boolean movingLeft = (this.flags & 1) == 0;
      int pixelX = (int)(this.posX + this.velX) >> 8;
      int edgeX;
      if(movingLeft) {
         // Probes 4 px beyond the leading box edge, the left one when bit 0 is clear, on the row 8
         // px below the top, then the neighbouring column back toward the actor.
         edgeX = pixelX + (this.bounds[0] - 4);
      } else {
         edgeX = pixelX + (this.bounds[2] + 4);
      }

      int tileX = edgeX >> 3;
      int tileY = (int)((this.posY + this.velY >> 8) + this.bounds[1] + 8L) >> 3;
      byte tile = this.tileAt(tileX, tileY);
      int nextX = tileX;
      if(movingLeft) {
         ++nextX;
      } else {
         --nextX;
      }

      byte nextTile = this.tileAt(nextX, tileY);
      if(tile != 31 && nextTile != 31) {
         return false;
      } else {
         // On tile 31 the grab sequence 28 starts. The top edge lands 4 px above the row, and the
         // box is placed beside the column: left edge at the column's right side, or right edge at
         // its left side. Pixels are shifted to fixed point last.
         this.motion.sequenceIndex = 28;
         if(nextTile == 31) {
            this.posX = nextX << 3;
         } else {
            this.posX = tileX << 3;
         }

         this.posY = (tileY << 3) - this.bounds[1] - 4;
         if(movingLeft) {
            this.posX -= this.bounds[0] - 8;
         } else {
            this.posX -= this.bounds[2];
         }

         this.velX = this.velY = 0;
         this.posX <<= 8;
         this.posY <<= 8;
         return true;
      }
   }

   final void hurt() {
      // Ignored while the invulnerability timer state[12] runs or the actor is out of play. Energy
      // never goes below 0; reaching 0 starts sequence 33, otherwise both timers start at 1.
      if(this.state[12] <= 0 && (this.flags & 8) == 0) {
         GameScreen.energy -= GameScreen.energy > 0?1:0;
         if(GameScreen.energy == 0) {
            this.motion.sequenceIndex = 33;
            GameMidlet.engine.playSoundDefault(40, true);
         } else {
            this.state[1] = 1;
            this.state[12] = 1;
            GameMidlet.engine.playSoundDefault(42, true);
         }

         GameScreen.showHudPanel(0);
      }

   }

   final boolean checkTiles() {
      // Samples the centre column every 8 px from the top to the bottom of the box and reacts to
      // the first hazard found: tile 18 starts sequence 33, 29 starts 32, and 17 calls hurt.
      for(int y = (int)(this.posY + (this.bounds[1] << 8)); y <= this.posY + (this.bounds[3] << 8); y += 8 << 8) {
         byte tile;
         if((tile = this.tileAt((int)(this.posX >> 8 >> 3), y >> 8 >> 3)) == 18) {
            this.motion.sequenceIndex = 33;
            GameMidlet.engine.playSoundDefault(40, true);
            return true;
         }

         if(tile == 29) {
            this.motion.sequenceIndex = 32;
            GameMidlet.engine.playSoundDefault(44, true);
            return true;
         }

         if(tile == 17) {
            this.hurt();
            return true;
         }
      }

      // Zero energy also starts sequence 33; updatePlayer skips this check while 32 or 33 is
      // already playing.
      if(GameScreen.energy <= 0) {
         this.motion.sequenceIndex = 33;
         GameMidlet.engine.playSoundDefault(40, true);
         return true;
      } else {
         return false;
      }
   }

   final boolean tryGrab(Actor other) {
      // Only when not already riding and not moving up. The actor's position must lie within the
      // platform's horizontal extent and less than 10 px below its top.
      if(this.contact == null && this.velY >= 0) {
         int px = (int)(this.posX >> 8);
         int py = (int)(this.posY >> 8);
         int minX = (int)(other.bounds[0] + (other.posX >> 8));
         int minY = (int)(other.bounds[1] + (other.posY >> 8));
         int maxX = (int)(other.bounds[2] + (other.posX >> 8));
         if(px >= minX && px < maxX && py >= minY && py < minY + 10) {
            this.contact = other;
            this.velX = this.velY = 0;
            this.speedX = this.speedY = 0;
            this.accelX = this.accelY = 0;
            // Standing height includes the platform's current velocity so both line up after their
            // next moves.
            this.posY = other.posY + (other.bounds[1] << 8) + other.velY;
            this.motion.sequenceIndex = 12;
            GameMidlet.engine.stopMusic();
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   final void followTarget() {
      int x = (int)(this.posX >> 8);
      int minX = (int)(this.contact.bounds[0] + (this.contact.posX >> 8));
      int maxX = (int)(this.contact.bounds[2] + (this.contact.posX >> 8));
      // While still over the platform, the actor copies its top and vertical velocity and adds its
      // horizontal velocity to its own.
      if(x >= minX && x < maxX) {
         this.posY = this.contact.posY + (this.contact.bounds[1] << 8);
         this.velY = this.contact.velY;
         this.velX += this.contact.velX;
      } else {
         this.motion.sequenceIndex = 11;
         // Walking off a platform that moves only horizontally drops the actor below it by the
         // platform's height plus 2 px and shifts it 4 px toward its facing side before it falls
         // in sequence 11.
         if(this.contact.velY == 0 && this.contact.velX != 0) {
            this.posY += this.contact.bounds[3] - this.contact.bounds[1] + 2 << 8;
            if((this.flags & 1) == 0) {
               this.posX -= 1024L;
            } else {
               this.posX += 1024L;
            }
         }

         this.contact = null;
      }

   }

   /**
    * Per-update player logic in a fixed order: cache refresh and key capture, level-exit check,
    * timers and charge counters, sequence completions, key handling, facing, idle animation,
    * platform following, snaps, landing, hazards, then sounds for a changed sequence. seq is the
    * sequence that played last, so every branch reacts to that.
    */
   final void updatePlayer() {
      int seq = this.motion.lastSequenceIndex;
      this.updateGrid((int)(this.posX >> 8 >> 3), (int)(this.posY >> 8 >> 3));
      this.state[4] = GameMidlet.engine.keysPressed;
      this.state[5] = GameMidlet.engine.keysReleased;
      this.state[3] = GameMidlet.engine.keysDown;
      // On any level above 0, once every counted goal is gone and the player stands in sequence 0,
      // 2, 4 or 5, the keys are ignored and exit sequence 38 starts.
      if(GameScreen.currentLevel > 0 && GameScreen.goalCount == 0 && (seq == 0 || seq == 2 || seq == 5 || seq == 4)) {
         this.state[3] = 0;
         this.state[4] = 0;
         this.state[5] = 0;
         this.motion.sequenceIndex = 38;
      }

      // state[12] runs from 1 to 25 and then clears, about 24 updates of immunity; state[1] runs
      // to 15 inside it, producing the blinking in syncView.
      if(this.state[12] > 0) {
         this.state[12]++;
         if(this.state[12] == 25) {
            this.state[12] = 0;
         }

         if(this.state[1] > 0) {
            this.state[1]++;
            if(this.state[1] == 15) {
               this.state[1] = 0;
            }
         }
      }

      if(seq == 15 || seq == 16 || seq == 25 || seq == 35) {
         hitCounters[0]++;
         hitCounters[1]++;
      }

      // Sequences that end here chain to a follow-up. 27 flips the facing bit and applies a move
      // while staying in 27; 32 and 33 retire the player, issue command 1 and skip the rest of the
      // update.
      if(this.isFrameDone()) {
         switch(seq) {
         case 3:
            this.motion.sequenceIndex = 4;
            break;
         case 6:
         case 12:
            this.motion.sequenceIndex = 0;
            break;
         case 7:
            this.motion.sequenceIndex = 8;
            break;
         case 10:
            this.motion.sequenceIndex = 8;
            break;
         case 13:
            this.motion.sequenceIndex = 0;
            break;
         case 15:
            this.motion.sequenceIndex = 16;
            break;
         case 23:
            this.motion.sequenceIndex = 17;
            break;
         case 27:
            if((this.flags & 1) == 0) {
               this.flags = (short)(byte)(1 | this.flags & -6);
            } else {
               this.flags = (short)(byte)(0 | this.flags & -6);
            }

            this.move();
            this.motion.sequenceIndex = 27;
            break;
         case 28:
            this.motion.sequenceIndex = 29;
            break;
         case 32:
         case 33:
            this.flags = (short)(this.flags | 8);
            GameScreen.setCommand(1, 0);
            return;
         case 34:
            this.motion.sequenceIndex = 35;
            hitCounters[lastActorIndex] = 0;
            break;
         case 36:
            if(this.state[7] != 0) {
               this.motion.sequenceIndex = 9;
            } else {
               this.motion.sequenceIndex = 8;
            }
            break;
         case 37:
            this.motion.sequenceIndex = 0;
            // Entering a door makes its position the new spawn point and issues command 2 with the
            // door's number.
            this.spawnX = this.contact.posX;
            this.spawnY = this.contact.posY;
            GameScreen.setCommand(2, this.contact.state[0]);
            break;
         case 38:
            // The next level unlocks only if it is not already beyond the current one.
            if(GameScreen.unlockedLevel <= GameScreen.currentLevel) {
               GameScreen.unlockedLevel = (byte)(GameScreen.currentLevel + 1);
            }

            GameScreen.setCommand(2, 0);
            this.motion.sequenceIndex = 0;
            break;
         case 39:
         case 40:
            this.motion.sequenceIndex = 0;
            this.state[10] = 0;
            break;
         default:
            break;
         }
      }

      // A rising sequence becomes the fall sequence 11 once speedY turns positive.
      if((seq == 8 || seq == 7) && this.speedY > 0) {
         this.motion.sequenceIndex = 11;
      }

      this.updateState();
      this.updateTurn();
      // After more than 75 updates without a key press, the idle animation alternates between 39
      // and 40 using the parity of state[11].
      if(this.state[10] > 75) {
         GameScreen.requestHud();
         if((this.state[11]++ & 1) == 0) {
            this.motion.sequenceIndex = 39;
         } else {
            this.motion.sequenceIndex = 40;
            this.state[11] = 0;
         }

         this.state[10] = 0;
      }

      if(this.contact != null && (this.contact.type == 11 || this.contact.type == 10)) {
         this.followTarget();
      }

      if(seq == 9 || seq == 8 || seq == 7 || seq == 10) {
         this.snapUp();
      }

      // A wall hit from checkLedge stops horizontal motion outright.
      if(seq != 27 && this.checkLedge()) {
         this.velX = 0;
      }

      if(seq == 27) {
         this.velY = this.velX = 0;
      } else if(this.state[15] != 1 && !this.snapToEdge()) {
         // Catching tile 30 while airborne starts sequence 30; a rising jump blocked by snapUp
         // turns into a fall, and sequence 31 without the tile drops 4 px into a fall.
         if(this.snapDown()) {
            switch(seq) {
            case 7:
            case 8:
            case 9:
            case 11:
               this.motion.sequenceIndex = 30;
            default:
            }
         } else {
            switch(seq) {
            case 7:
            case 8:
               if(this.snapUp()) {
                  this.motion.sequenceIndex = 11;
               }
               break;
            case 31:
               this.motion.sequenceIndex = 11;
               this.posY += 1024L;
               break;
            default:
               break;
            }
         }
      } else {
         switch(seq) {
         case 8:
         case 9:
         case 10:
         case 11:
            this.motion.sequenceIndex = 17;
         default:
         }
      }

      // Landing is not checked during the rising sequences 7 and 8. Landing from 9, 10 or 11, or
      // ending up on a platform from 9, 28 or 29, leads to sequence 12.
      if(this.motion.sequenceIndex != 8 && this.motion.sequenceIndex != 7) {
         if(this.landOnFloor()) {
            switch(seq) {
            case 9:
            case 10:
            case 11:
               this.motion.sequenceIndex = 12;
            default:
               break;
            }
         } else if(this.contact != null && (this.contact.type == 11 || this.contact.type == 10)) {
            switch(seq) {
            case 9:
            case 28:
            case 29:
               this.motion.sequenceIndex = 12;
            default:
            }
         } else {
            // Without ground, grounded sequences start falling. Sequence 9 first tries a ledge
            // grab and, unless state[7] is set, falls after 25 unsupported updates and loses the
            // kick bit.
            switch(seq) {
            case 0:
            case 2:
            case 4:
            case 5:
               this.motion.sequenceIndex = 11;
               break;
            case 9:
               if(this.tryLedge() || this.state[7] != 0) {
                  break;
               }

               if(++this.state[6] > 25) {
                  this.motion.sequenceIndex = 11;
                  this.state[0] &= -3;
               }
               break;
            case 10:
            case 11:
               this.tryLedge();
            default:
            }
         }
      }

      // While actionPending is set, the kick re-arm, hazard checks and sound handling are skipped.
      if(GameMidlet.engine.actionPending) {
         return;
      }

      // These sequences re-arm the kick bit that kick consumes.
      if(this.motion.sequenceIndex == 28 || this.motion.sequenceIndex == 12 || this.motion.sequenceIndex == 30 || this.motion.sequenceIndex == 27 || this.motion.sequenceIndex == 7 || this.motion.sequenceIndex >= 17 && this.motion.sequenceIndex <= 22) {
         this.state[0] |= 2;
      }

      if(seq != 33 && seq != 32) {
         this.checkTiles();
      }

      // A fall started from sequence 0, 2, 4 or 5 keeps its horizontal direction but at a speed of
      // 512.
      if(seq == 11 && (this.motion.priority == 2 || this.motion.priority == 0 || this.motion.priority == 5 || this.motion.priority == 5 || this.motion.priority == 4)) {
         if(this.speedX < 0) {
            this.speedX = -512;
         } else if(this.speedX > 0) {
            this.speedX = 512;
         }
      }

      if(this.motion.lastSequenceIndex == 9 && !GameMidlet.engine.playerStarted) {
         GameMidlet.engine.playSoundLooped(42, true, -1);
      }

      if((this.motion.lastSequenceIndex == 16 || this.motion.lastSequenceIndex == 25) && !GameMidlet.engine.playerStarted) {
         GameMidlet.engine.playSoundLooped(38, true, -1);
      }

      // priority records the sequence just left. Entering sequence 11 from anything other than 7
      // or 8 also stores the start height and sets a horizontal speed of 768 in the current
      // direction.
      if(this.motion.lastSequenceIndex != this.motion.sequenceIndex) {
         this.motion.priority = this.motion.lastSequenceIndex;
         if(this.motion.lastSequenceIndex == 9) {
            GameMidlet.engine.stopMusic();
         }

         switch(this.motion.sequenceIndex) {
         case 3:
            GameMidlet.engine.playSoundDefault(39, false);
            break;
         case 7:
            GameMidlet.engine.playSoundDefault(43, true);
            return;
         case 9:
            if(!GameMidlet.engine.playerStarted) {
               GameMidlet.engine.playSoundLooped(41, true, -1);
               return;
            }
            break;
         case 10:
         case 13:
         case 23:
            GameMidlet.engine.playSoundDefault(38, true);
            return;
         case 11:
            if(this.motion.lastSequenceIndex != 7 && this.motion.lastSequenceIndex != 8) {
               this.state[16] = (int)(this.posY >> 8);
               if(this.speedX < 0) {
                  this.speedX = -768;
               } else if(this.speedX > 0) {
                  this.speedX = 768;
               }
            }
            break;
         case 16:
         case 25:
         case 35:
            if(!GameMidlet.engine.playerStarted) {
               GameMidlet.engine.playSoundLooped(37, true, -1);
            }
            break;
         default:
            break;
         }
      }

   }

   /**
    * Types 10 and 11 break instead of returning, which has the same effect; types not listed do
    * nothing here.
    */
   final void update() {
      switch(this.type) {
      case 0:
         this.updatePlayer();
         return;
      case 1:
         this.updateFist();
         return;
      case 2:
      case 3:
      case 4:
      case 5:
      case 9:
      case 24:
         this.handleTouch();
         return;
      case 6:
         this.updateDoor();
         return;
      case 7:
         this.updateGoal();
         return;
      case 10:
      case 11:
         this.updatePlatform();
         break;
      case 12:
         this.updateCage();
         return;
      case 15:
      case 16:
         this.updateToughEnemy();
         return;
      case 17:
         this.updateWeakEnemy();
         return;
      case 18:
         this.updateDivingEnemy();
         return;
      case 19:
         this.updateLurkingEnemy();
         return;
      case 22:
         this.updateThrower();
         return;
      case 25:
         this.updateProjectile();
         return;
      default:
         break;
      }

   }

   public final void reset() {
      // Only the listed types return to their spawn snapshot; others, such as 2, 9, 12 and 25,
      // keep their current state.
      switch(this.type) {
      case 0:
      case 1:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 10:
      case 11:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 22:
      case 24:
         this.posX = this.spawnX;
         this.posY = this.spawnY;
         this.motion.sequenceIndex = this.spawnState;
         this.flags = this.spawnFlags;
         if(this.initialState != null) {
            System.arraycopy(this.initialState, 0, this.state, 0, this.state.length);
         }

         this.velX = this.velY = 0;
         // Moving the anchor to -10 and zeroing the cache keeps stale tiles out of later lookups
         // until updateGrid refills it.
         this.gridX = this.gridY = -10;
         if(this.tileGrid != null) {
            for(int row = 0; row < this.tileGrid.length; ++row) {
               for(int col = 0; col < this.tileGrid[row].length; ++col) {
                  this.tileGrid[row][col] = 0;
               }
            }
         }
      default:
      }

      if(this.type == 0) {
         // The player respawns at the last type 24 actor collected, if any, facing right; both
         // spriteQueue actors get last sequence 0 so updateTurn ignores them.
         if(GameScreen.lastSprite != null) {
            this.posX = GameScreen.lastSprite.posX;
            this.posY = GameScreen.lastSprite.posY;
            this.flags = (short)(byte)(1 | this.flags & -6);
            this.facingRight = true;
         }

         this.facingRight = (this.flags & 1) != 0;
         GameScreen.spriteQueue[0].motion.lastSequenceIndex = 0;
         GameScreen.spriteQueue[1].motion.lastSequenceIndex = 0;
         if(this.facingRight) {
            this.facingCounter = 2;
         } else {
            this.facingCounter = -2;
         }
      }

   }

   /**
    * Rebuilds the cache around tile (x, y) in place. tileAt still uses the old anchor here, so
    * cells are filled in the direction of movement: with dx = 1, cell 0 reads old cell 1, and so
    * on, each source being read before it is overwritten. Cells outside the old window come from
    * the engine.
    */
   final void updateGrid(int x, int y) {
      short dx = (short)(x - this.gridX);
      short dy = (short)(y - this.gridY);
      int minCol = -this.gridOffX;
      int maxCol = this.tileGrid[0].length - 1 - this.gridOffX;
      int minRow = -this.gridOffY;
      int maxRow = this.tileGrid.length - 1 - this.gridOffY;
      int row;
      int worldX;
      int worldY;
      int col;
      // Moving left or up reverses that axis's loop for the same reason: the source index is below
      // the target, so filling from the far end avoids reading cells already overwritten.
      if(dx < 0) {
         if(dy < 0) {
            row = this.tileGrid.length - 1;

            for(worldY = y + maxRow; worldY >= y + minRow; --row) {
               col = this.tileGrid[row].length - 1;

               for(worldX = x + maxCol; worldX >= x + minCol; --col) {
                  this.tileGrid[row][col] = this.tileAt(worldX, worldY);
                  --worldX;
               }

               --worldY;
            }
         } else {
            row = 0;

            for(worldY = y + minRow; worldY <= y + maxRow; ++row) {
               col = this.tileGrid[row].length - 1;

               for(worldX = x + maxCol; worldX >= x + minCol; --col) {
                  this.tileGrid[row][col] = this.tileAt(worldX, worldY);
                  --worldX;
               }

               ++worldY;
            }
         }
      } else if(dy < 0) {
         row = this.tileGrid.length - 1;

         for(worldY = y + maxRow; worldY >= y + minRow; --row) {
            col = 0;

            for(worldX = x + minCol; worldX <= x + maxCol; ++col) {
               this.tileGrid[row][col] = this.tileAt(worldX, worldY);
               ++worldX;
            }

            --worldY;
         }
      } else {
         row = 0;

         for(worldY = y + minRow; worldY <= y + maxRow; ++row) {
            col = 0;

            for(worldX = x + minCol; worldX <= x + maxCol; ++col) {
               this.tileGrid[row][col] = this.tileAt(worldX, worldY);
               ++worldX;
            }

            ++worldY;
         }
      }

      this.gridX = (short)x;
      this.gridY = (short)y;
   }

   // reads from the cached tiles around the actor when inside them, else from the level map
   final byte tileAt(int x, int y) {
      // Cache indices are the offset from the anchor plus gridOffX and gridOffY. With the player
      // anchored at (10, 20), columns 8 to 12 and rows 16 to 21 are cached, and tile (11, 17)
      // reads row 1, column 3.
      return this.tileGrid != null && x >= this.gridX + -this.gridOffX && x <= this.gridX + (this.tileGrid[0].length - 1 - this.gridOffX) && y >= this.gridY + -this.gridOffY && y <= this.gridY + (this.tileGrid.length - 1 - this.gridOffY)?this.tileGrid[y - this.gridY + this.gridOffY][x - this.gridX + this.gridOffX]:GameMidlet.engine.tileType(x, y);
   }

   final boolean takeDamage() {
      // Every type except 7 is taken out of play and succeeds. Type 7 succeeds only as the last
      // counted goal and stays in play. Actors counted at construction (bit 1) reduce goalCount.
      if(this.type != 7) {
         this.flags = (short)(this.flags | 8);
      } else if(GameScreen.goalCount != 1) {
         return false;
      }

      if((this.flags & 2) != 0) {
         GameScreen.goalCount--;
      }

      return true;
   }

   final void updateTurn() {
      int seq = this.motion.lastSequenceIndex;
      // Vertical hysteresis is skipped during rising sequences 7 and 8. It is also skipped in 10,
      // 11 and in 9 without state[7] = -1 while the actor is still at or above the height stored
      // in state[16].
      if(seq != 8 && seq != 7 && (seq != 11 && seq != 10 || this.posY >> 8 > this.state[16]) && (seq != 9 || this.state[7] == -1 || this.posY >> 8 > this.state[16])) {
         if(this.turnState == 0) {
            if(this.velY < 0) {
               --this.turnCounter;
            } else if(this.velY > 0) {
               ++this.turnCounter;
            }

            if(this.turnCounter > 4) {
               this.turnState = 1;
            } else if(this.turnCounter < -4) {
               this.turnState = -1;
            }
         } else if(this.turnState == 1) {
            if(this.velY < 0) {
               --this.turnCounter;
            }

            if(this.turnCounter < -1) {
               this.turnState = -1;
            }
         } else if(this.turnState == -1) {
            if(this.velY > 0) {
               ++this.turnCounter;
            }

            if(this.turnCounter > 1) {
               this.turnState = 1;
            }
         }
      }

      // Facing flips only after the counter passes -1 or 1, counting the actor's own velocity or,
      // while riding, the platform's.
      if(this.facingRight) {
         if(this.velX < 0 || this.contact != null && (this.contact.type == 11 || this.contact.type == 10) && this.contact.velX < 0) {
            --this.facingCounter;
         }

         if(this.facingCounter < -1) {
            this.facingRight = false;
         }
      } else {
         if(this.velX > 0 || this.contact != null && (this.contact.type == 11 || this.contact.type == 10) && this.contact.velX > 0) {
            ++this.facingCounter;
         }

         if(this.facingCounter > 1) {
            this.facingRight = true;
         }
      }

      // During throw and charge sequences, facing follows the flip bit with a firm counter of plus
      // or minus 4.
      if(seq == 16 || seq == 35 || seq == 34 || seq == 10 || seq == 25 || seq == 24 || seq == 23) {
         this.facingRight = (this.flags & 1) != 0;
         if(this.facingRight) {
            this.facingCounter = 4;
         } else {
            this.facingCounter = -4;
         }
      }

      // Any spriteQueue actor not in sequence 0 turns the player toward it; with both in use, the
      // one at index 1 decides.
      for(int i = 0; i < 2; ++i) {
         if(GameScreen.spriteQueue[i].motion.lastSequenceIndex != 0) {
            if(GameScreen.spriteQueue[i].posX < this.posX) {
               this.facingRight = false;
               this.facingCounter = -4;
            } else if(GameScreen.spriteQueue[i].posX > this.posX) {
               this.facingRight = true;
               this.facingCounter = 4;
            }
         }
      }

   }
}
