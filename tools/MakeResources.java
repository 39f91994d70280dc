import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the packed resource files ei9, qfx and 0pu into src/main/resources, in the layouts that
 * GameScreen.reloadResources, Actor.loadSprite, GameScreen.tileAt and loadLevelData read.
 * The art is flat grey, the texts are blank and the sounds are empty MIDI files.
 * Run from the checkout: java tools/MakeResources.java
 */
public class MakeResources {
    static byte[][] file0 = new byte[48][];
    static byte[][] images = new byte[19][];
    static byte[][] file2 = new byte[21][];
    static byte[] animTable = new byte[28 * 11];

    public static void main(String[] args) throws Exception {
        // Ids that get no anim call keep 11 bytes of 0xFF.
        java.util.Arrays.fill(animTable, (byte) -1);

        // Images: a flat grey each, sized for its use.
        int[][] sizes = { { 8, 8 }, { 24, 24 }, { 8, 8 }, { 24, 16 }, { 8, 8 }, { 24, 8 }, { 32, 16 }, { 16, 16 },
                { 16, 16 }, { 16, 24 }, { 8, 8 }, { 8, 8 }, { 16, 16 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 },
                { 128, 128 }, { 128, 128 } };
        for (int i = 0; i < sizes.length; i++) {
            images[i] = image(sizes[i][0], sizes[i][1], 40 + 10 * i);
        }
        // The tileset: a flat 8x8 cell a tile kind, the empty kind black, below every sprite's grey.
        int[] cells = new int[11];
        for (int k = 1; k < cells.length; k++) {
            cells[k] = 60 + 18 * k;
        }
        // This replaces the 8x8 image the loop made for 0. At width 8 * 11 = 88, cell k covers
        // columns 8k to 8k + 7.
        images[0] = image(8 * cells.length, 8, cells);

        // The player: parts 0 and 2 of every frame are its fists, part 1 its body.
        int[][] parts = { { 8, 0, 4, 4 }, { 0, 0, 8, 20 }, { 0, 0, 8, 10 } };
        int[] tall = { -4, -20, 4, 0 };
        int[] low = { -4, -10, 4, 0 };
        // Frames 0 to 3 are tall with body part 1, and frames 4 and 5 are low with body part 2.
        int[][] frames = { frame(4, tall, 1, -20), frame(2, tall, 1, -20), frame(8, tall, 1, -20),
                frame(16, tall, 1, -20), frame(2, low, 2, -10), frame(4, low, 2, -10) };
        int[][] seqs = new int[41][];
        for (int s = 0; s < 41; s++) {
            // Every index gets a sequence first, since anim reads s[0] of each and would fail on a
            // null.
            seqs[s] = seq(0, 0); // standing sequences stop
        }
        seqs[2] = seq(0, 4, -16);           // walk forward
        seqs[3] = seq(4, 0);                // crouch
        seqs[4] = seq(5, 0);
        seqs[5] = seq(5, 4, -8);            // crawl forward
        seqs[6] = seq(4, 0);
        seqs[7] = seq(1, 13, -48, 48, 4);   // jump: rise, gravity, fall limit
        seqs[8] = seq(0, 2);                // keep the jump
        seqs[9] = seq(0, 13, 0, 6, 1);      // helicopter: slow fall
        seqs[10] = seq(1, 2);
        seqs[11] = seq(0, 10, 48, 4);       // fall
        seqs[12] = seq(1, 0);
        seqs[13] = seq(1, 0);
        seqs[15] = seq(1, 0);
        seqs[18] = seq(0, 5, -8);           // climb up
        seqs[19] = seq(0, 3, -8, -8);
        seqs[20] = seq(0, 5, 8);            // climb down
        seqs[21] = seq(0, 3, -8, 8);
        seqs[22] = seq(0, 4, -8);           // climb sideways
        seqs[23] = seq(1, 0);
        seqs[28] = seq(1, 0);
        seqs[31] = seq(0, 4, -8);           // hang move
        seqs[32] = seq(3, 0);
        seqs[33] = seq(3, 0);
        seqs[34] = seq(1, 2);
        seqs[35] = seq(0, 2);
        seqs[36] = seq(1, 2);
        seqs[37] = seq(2, 0);
        seqs[38] = seq(3, 0);
        seqs[39] = seq(3, 0);
        seqs[40] = seq(3, 0);
        anim(0, 2, 1, true, parts, frames, seqs);

        // The fist: thrown forward, slowed until it turns and flies back.
        int[] fistBox = { -2, -14, 2, -10 };
        int[][] fistSeqs = { seq(0, 0), seq(0, 9, 96, 6), seq(1, 2), seq(1, 2), seq(0, 2), seq(1, 2) };
        anim(1, 3, 2, true, new int[][] { { 0, 0, 4, 4 } }, new int[][] { frame(4, fistBox, 0, -14, 4, 4),
                frame(2, fistBox, 0, -14, 4, 4) }, fistSeqs);

        flat(6, 5, 3, 16, 16, 5, 8);        // doors and signs
        flat(7, 6, 3, 16, 16, 2, 8);        // the goal
        flat(2, 17, 12, 8, 8, 1, 4);        // lum
        flat(5, 22, 12, 8, 8, 1, 4);        // energy
        flat(24, 21, 12, 8, 8, 1, 4);       // save point
        flat(3, 8, 12, 8, 8, 1, 4);         // life
        flat(12, 1, 12, 16, 16, 10, 32);    // cage
        flat(9, 19, 12, 8, 8, 1, 4);        // ring
        flat(4, 4, 4, 8, 8, 1, 4);          // fly power
        flat(15, 11, 7, 16, 16, 2, 8);      // enemies
        flat(17, 13, 7, 12, 12, 2, 8);
        flat(18, 14, 8, 12, 12, 3, 8);
        flat(19, 15, 8, 12, 16, 8, 8);
        flat(22, 16, 9, 16, 24, 7, 8);      // the thrower

        // The platform: sequence 4 runs one way, 6 the other. The thrower's projectile flies forward.
        int[][] platform = new int[11][];
        for (int s = 0; s < 11; s++) {
            platform[s] = seq(0, 0);
        }
        platform[4] = seq(0, 4, -8);
        platform[6] = seq(0, 4, 8);
        anim(10, 9, 5, true, new int[][] { { 0, 0, 24, 4 } }, new int[][] { frame(4, new int[] { -12, -4, 12, 0 },
                0, -4, 24, 4) }, platform);
        anim(25, 18, 9, true, new int[][] { { 0, 0, 6, 6 } }, new int[][] { frame(4, new int[] { -3, -6, 3, 0 },
                0, -6, 6, 6) }, new int[][] { seq(0, 4, -16) });

        // HUD sheet of animation 26: parts only.
        int[][] hud = new int[24][];
        for (int i = 0; i < 24; i++) {
            // && binds tighter than ||, and 15 is tested first, so parts 15 and 17 to 22 are 12 x
            // 10, parts 11 to 14 and 16 are 8 x 8, and the rest are 5 x 7.
            hud[i] = i == 15 || i >= 17 && i <= 22 ? new int[] { 0, 0, 12, 10 }
                    : i >= 11 && i <= 16 ? new int[] { 0, 0, 8, 8 } : new int[] { 0, 0, 5, 7 };
        }
        anim(26, 7, 6, false, hud, new int[0][], new int[0][]);

        // Maps, actors and the level table.
        file2[0] = worldMap();
        file2[1] = worldActors();
        file2[2] = levelMap();
        file2[3] = levelActors();
        ByteArrayOutputStream levels = new ByteArrayOutputStream();
        for (int level = 0; level <= 9; level++) {
            // Level 0 uses the world map and its actors (0pu entries 0 and 1), and levels 1 to 9
            // all share entries 2 and 3.
            int map = level == 0 ? 0 : 2;
            // 2304 is 0x900, the same 9 that anim's record uses for 0pu, plus the entry index. 48
            // + index follows anim's rule that res 48 and up means 0pu entry res - 48.
            writeInt(levels, 2304 + map);
            levels.write(48 + map);
            writeInt(levels, 2304 + map + 1);
            levels.write(48 + map + 1);
            writeInt(levels, 1024);
            levels.write(0);
        }
        file2[19] = levels.toByteArray();
        // The slope table: a row of surface depths (in 16ths of a pixel) a column for kinds 4 to 9.
        file2[20] = new byte[56];
        for (int c = 0; c < 8; c++) {
            // Row 0 runs 112, 96, ..., 0 and row 1 mirrors it; the other five rows stay 0. 112
            // still fits a signed byte.
            file2[20][c] = (byte) (16 * (7 - c)); // kind 4 rises
            file2[20][8 + c] = (byte) (16 * c);   // kind 5 falls
        }

        file0[0] = animTable;
        file0[45] = new byte[1200];
        // This is a standard MIDI file: header length 6, format 0, one track, 96 ticks a quarter
        // note. Its 4-byte track holds only delta 0 and the end-of-track event FF 2F 00.
        byte[] midi = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0,
                (byte) 0xFF, 0x2F, 0 };
        for (int k = 23; k <= 44; k++) {
            file0[k] = midi;
        }

        write("src/main/resources/ei9", file0, false);
        write("src/main/resources/qfx", images, true);
        write("src/main/resources/0pu", file2, false);
    }

    /** A sequence of one step of frame f, then its motion record: mode and signed parameters. */
    static int[] seq(int f, int mode, int... params) {
        int[] s = new int[3 + params.length];
        s[0] = f;
        s[1] = mode;
        s[2] = params.length;
        System.arraycopy(params, 0, s, 3, params.length);
        return s;
    }

    /** A player frame: fist, body part b at (-4, bodyY), fist; or a one-part frame of part 0. */
    static int[] frame(int duration, int[] box, int b, int bodyY) {
        // The layout is part count, duration, box, then part, x and y for each part. With bodyY
        // -20, the fists sit at (-8, -12) and (4, -12) and the body at (-4, -20).
        return new int[] { 3, duration, box[0], box[1], box[2], box[3], 0, -8, bodyY + 8, b, -4, bodyY, 0, 4,
                bodyY + 8 };
    }

    static int[] frame(int duration, int[] box, int part, int y, int w, int h) {
        // x = -w / 2 centres the part, so a 24-wide part starts at -12.
        return new int[] { 1, duration, box[0], box[1], box[2], box[3], part, -w / 2, y };
    }

    /** An animation of one w x h part and sequences that stand still, each one frame long. */
    static void flat(int id, int res, int img, int w, int h, int seqCount, int duration) {
        int[][] seqs = new int[seqCount][];
        for (int s = 0; s < seqCount; s++) {
            seqs[s] = seq(0, 0);
        }
        anim(id, res, img, false, new int[][] { { 0, 0, w, h } },
                new int[][] { frame(duration, new int[] { -w / 2, -h, w / 2, 0 }, 0, -h, w, h) }, seqs);
    }

    static void anim(int id, int res, int img, boolean motion, int[][] parts, int[][] frames, int[][] seqs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The top bit flags motion, so id must stay below 128.
        out.write(id | (motion ? 0x80 : 0));
        out.write(parts.length);
        out.write(frames.length);
        out.write(seqs.length);
        for (int[] p : parts) {
            for (int v : p) {
                // ByteArrayOutputStream.write keeps only the low 8 bits, so negative offsets land
                // as two's-complement bytes (-20 becomes 0xEC), and every value must lie in -128
                // to 255.
                out.write(v);
            }
        }
        for (int[] f : frames) {
            for (int v : f) {
                out.write(v);
            }
        }
        for (int[] s : seqs) {
            out.write(1);
            out.write(s[0]);
            // The mode takes the high nibble and the parameter count the low one, so both must
            // stay below 16. Mode 13 with 3 parameters gives 0xD3.
            out.write(s[1] << 4 | s[2]);
            for (int i = 3; i < s.length; i++) {
                out.write(s[i]);
            }
        }
        // The MIDI loop and file0[0] are assigned after every anim call, so res must avoid 0 and
        // 23 to 45. Two animations sharing a res would overwrite each other.
        if (res < 48) {
            file0[res] = out.toByteArray();
        } else {
            file2[res - 48] = out.toByteArray();
        }
        // Records are 11 bytes each, so id must be below 28 to stay inside animTable.
        int base = 11 * id;
        // Byte 7 picks the file (1 for ei9, 9 for 0pu) and byte 8 the entry within it.
        byte[] record = { 0, 0, 4, (byte) img, (byte) img, 0, 0, (byte) (res < 48 ? 1 : 9), (byte) (res < 48 ? res
                : res - 48), (byte) res, 0 };
        System.arraycopy(record, 0, animTable, base, 11);
    }

    static byte[] worldMap() {
        int w = 40;
        int h = 18;
        byte[] tiles = new byte[w * h];
        // Floor rows 15 to 17 put the ground at y 15 * 8 = 120, where the world actors stand.
        fill(tiles, w, 0, 15, w, 3, 1);
        return map(w, h, new int[] { 0, 1 }, tiles);
    }

    static byte[] worldActors() {
        int[][] actors = new int[13][];
        actors[0] = actor(0, 0x10, 24, 120);
        actors[1] = actor(1, 0, 24, 120);
        actors[2] = actor(1, 0, 24, 120);
        actors[3] = actor(6, 3, 48, 120, 0);
        for (int level = 1; level <= 9; level++) {
            // These are nine markers, 28 pixels apart from x 76 to 300, each with its level as the
            // extra byte.
            actors[3 + level] = actor(6, 1, 48 + 28 * level, 120, level);
        }
        return actors(actors);
    }

    /**
     * The first level: floor rows 17 to 19 (feet at y 136), with hurting tiles, a deadly pit, a
     * step whose edge is a ledge, a climbable wall, a ramp, a hang bar and the row where a platform
     * runs between its two markers.
     */
    static byte[] levelMap() {
        // w and h are written as single bytes, so each must stay under 256.
        int w = 160;
        int h = 20;
        byte[] tiles = new byte[w * h];
        // Floor from row 17 puts the ground at y 136, the y of the level's ground actors.
        fill(tiles, w, 0, 17, w, 3, 1);
        fill(tiles, w, 24, 16, 2, 1, 2);    // hurting tiles
        fill(tiles, w, 29, 17, 3, 3, 3);    // the pit
        fill(tiles, w, 48, 14, 4, 3, 1);    // the step
        fill(tiles, w, 48, 14, 1, 1, 4);    // its ledge
        fill(tiles, w, 56, 8, 1, 5, 5);     // climbable wall
        fill(tiles, w, 62, 10, 7, 1, 6);    // hang bar
        fill(tiles, w, 72, 14, 1, 1, 7);    // platform markers
        fill(tiles, w, 84, 14, 1, 1, 8);
        fill(tiles, w, 57, 16, 1, 1, 9);    // the ramp: up two tiles, then down
        fill(tiles, w, 58, 15, 1, 1, 9);
        fill(tiles, w, 58, 16, 2, 1, 1);
        fill(tiles, w, 59, 15, 1, 1, 10);
        fill(tiles, w, 60, 16, 1, 1, 10);
        // There is one collision value per tile kind 0 to 10, matching the 11 tileset cells, so
        // every kind in tiles must be below this length.
        return map(w, h, new int[] { 0, 1, 17, 18, 31, 16, 30, 20, 21, 4, 5 }, tiles);
    }

    static void fill(byte[] tiles, int w, int x, int y, int width, int height, int kind) {
        for (int row = y; row < y + height; row++) {
            // Rows have no clipping: x + width past w spills into the next row, and only running
            // past the array's end throws.
            java.util.Arrays.fill(tiles, row * w + x, row * w + x + width, (byte) kind);
        }
    }

    /** The first level's actors, then a second cage and a row of 16 lums past the goal: 18 lums in all. */
    static byte[] levelActors() {
        // copyOf pads the 20 listed actors with nulls up to 36, and the loop fills 20 to 35. A
        // leftover null would fail in actors().
        int[][] actors = java.util.Arrays.copyOf(new int[][] { actor(0, 0x10, 24, 136), actor(1, 0, 24, 136),
                actor(1, 0, 24, 136), actor(2, 0, 56, 136), actor(2, 0, 72, 136), actor(3, 0, 96, 136),
                actor(5, 0, 120, 136), actor(24, 0, 144, 136), actor(4, 0, 168, 136), actor(12, 0, 288, 136, 0),
                actor(9, 0, 340, 128), actor(10, 0, 640, 112, 4), actor(15, 0, 704, 136),
                actor(17, 0, 776, 136), actor(18, 0, 848, 110), actor(19, 0, 920, 136),
                actor(22, 0x20, 1040, 136, 0, 2, 0x11, 0x11, 0), actor(25, 0, 1040, 120),
                actor(7, 0, 1100, 136), actor(12, 0, 432, 136, 0) }, 36);
        for (int i = 0; i < 16; i++) {
            // The last lum lands at x 1270, inside the level's 160 * 8 = 1280 pixels.
            actors[20 + i] = actor(2, 0, 1120 + 10 * i, 136);
        }
        return actors(actors);
    }

    /** An actor record: type, byte 0 (start sequence, flags << 4), x, y, then its extra bytes. */
    static int[] actor(int type, int byte0, int x, int y, int... extra) {
        int[] a = new int[4 + extra.length];
        a[0] = type;
        a[1] = byte0;
        a[2] = x;
        a[3] = y;
        System.arraycopy(extra, 0, a, 4, extra.length);
        return a;
    }

    static byte[] actors(int[][] actors) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The count is one byte, so 255 actors at most. The layout goes column by column: extra
        // counts, byte 0s, types, x low, x high, y low, y high, then each actor's extras in order.
        out.write(actors.length);
        for (int[] a : actors) {
            out.write(a.length - 4);
        }
        for (int[] a : actors) {
            out.write(a[1]);
        }
        for (int[] a : actors) {
            out.write(a[0]);
        }
        for (int[] a : actors) {
            // x and y are split into low then high byte, so they range from 0 to 65535.
            out.write(a[2]);
        }
        for (int[] a : actors) {
            out.write(a[2] >> 8);
        }
        for (int[] a : actors) {
            out.write(a[3]);
        }
        for (int[] a : actors) {
            out.write(a[3] >> 8);
        }
        for (int[] a : actors) {
            for (int i = 4; i < a.length; i++) {
                out.write(a[i]);
            }
        }
        return out.toByteArray();
    }

    /**
     * A map of one-tile blocks: block k holds tile kind k, and the block map is the tile map.
     * Kind k draws cell k of the tileset.
     */
    static byte[] map(int w, int h, int[] collision, byte[] tiles) {
        int n = collision.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is 1, 1, block count, 1, width, height, block count, followed by block ids,
        // collision values and tile ids, one each per block.
        out.write(1);
        out.write(1);
        out.write(n);
        out.write(1);
        out.write(w);
        out.write(h);
        out.write(n);
        for (int k = 0; k < n; k++) {
            out.write(k);
        }
        for (int k = 0; k < n; k++) {
            out.write(collision[k]);
        }
        for (int k = 0; k < n; k++) {
            out.write(k);
        }
        out.write(tiles, 0, tiles.length);
        return out.toByteArray();
    }

    /**
     * An image entry: the header word, IHDR CRC, zlib stream of an 8-bit grey image whose 8-pixel
     * columns take the greys in turn, IDAT CRC.
     */
    static byte[] image(int w, int h, int... greys) {
        // Each row starts with a filter byte, left 0 (PNG filter None) by the array's zero fill.
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Pixel x takes grey x / 8, wrapping round the greys, so a single grey fills the
                // whole image.
                raw[y * (w + 1) + 1 + x] = (byte) greys[x / 8 % greys.length];
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        // Only one deflate call is made, so the buffer must hold the whole stream. Flat greys
        // compress far below raw.length, and the 64 spare bytes cover zlib's header and checksum.
        byte[] buffer = new byte[raw.length + 64];
        int zlen = deflater.deflate(buffer);
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        ihdr.write('I');
        ihdr.write('H');
        ihdr.write('D');
        ihdr.write('R');
        writeInt(ihdr, w);
        writeInt(ihdr, h);
        // Bit depth 8 and colour type 0 (greyscale), then compression, filter and interlace 0, as
        // PNG's IHDR requires.
        ihdr.write(8);
        ihdr.write(0);
        ihdr.write(0);
        ihdr.write(0);
        ihdr.write(0);
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        idat.write('I');
        idat.write('D');
        idat.write('A');
        idat.write('T');
        idat.write(buffer, 0, zlen);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Width takes bits 0 to 9 and height starts at bit 10, so both must be below 1024. A 24 x
        // 16 image packs to 0x304018.
        writeInt(out, w | h << 10 | 3 << 20);
        // The CRCs cover chunk type and data, as in PNG. The entry keeps the IHDR CRC but not the
        // IHDR body.
        writeInt(out, crc(ihdr.toByteArray()));
        out.write(buffer, 0, zlen);
        writeInt(out, crc(idat.toByteArray()));
        return out.toByteArray();
    }

    static int crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        // getValue lies in 0 to 2^32 - 1, and the cast keeps the same 32 bits that writeInt
        // writes.
        return (int) crc.getValue();
    }

    static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >> 24);
        out.write(v >> 16);
        out.write(v >> 8);
        out.write(v);
    }

    /** A packed file: a 4-byte head an entry (length, extra), then the entries in order. */
    static void write(String name, byte[][] entries, boolean images) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] e : entries) {
            int length = e == null ? 0 : e.length;
            // The length takes two bytes, so an entry must stay under 65536 bytes. A null entry
            // gets length 0 and no data.
            out.write(length >> 8);
            out.write(length);
            // The rebuilt PNG adds the signature, the chunk heads and IEND: 45 bytes.
            int extra = images ? 45 : 0;
            out.write(extra >> 8);
            out.write(extra);
        }
        for (byte[] e : entries) {
            if (e != null) {
                out.write(e, 0, e.length);
            }
        }
        try (FileOutputStream file = new FileOutputStream(name)) {
            out.writeTo(file);
        }
    }
}
