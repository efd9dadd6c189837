import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Tracks progress through the entries table, the chosen slots,
 * the scores and the tag counts.
 */
public final class Progress {

    /************************************************************************
     * static data
     ***********************************************************************/

    // sprite subscripts of the fixed parts, indexed by
    // [part][generation][variant]
    private static final int[][][] slotOffsets = {
        { {14, 16}, {106, 108} },
        { {10, 12}, {102, 104} },
        { {6, 8}, {98, 100}} };

    public Sprite[] sprites; // graphics data

    // slot indices
    private static final int slot0 = 0;

    private static final int slot1 = 1;

    private static final int slot2 = 2;

    private static final int slot3 = 3;

    private static final int slot4 = 4;

    // MAIN ENTRY ELEMENTS
    //
    // OFFSET  DATA
    //    0:  phase (compared with the owner's level)
    //    1:  score needed
    //    2:  label string id, generation 0
    //    3:  image subscript, generation 0
    //    4:  slot, generation 0
    //    5:  not read here
    //    6:  label string id, generation 1
    //    7:  image subscript, generation 1
    //    8:  slot, generation 1
    //    9:  not read here

    private static final int[][] entries = {
        {1,    0, 246,  0, 0, 1, 246,   0, 0, 2},
        {1,    0, 226, 22, 1, 3, 267, 114, 1, 3},
        {1,    0, 206, 48, 2, 3, 247, 140, 2, 1},
        {1,    0, 216, 32, 3, 1, 257, 124, 3, 3},
        {1,    0, 231, 68, 4, 3, 272, 160, 4, 1},
        {1,    0, 236, 78, 0, 1, 236, 170, 0, 1},
        {1,  315, 208, 52, 2, 1, 249, 144, 2, 1},
        {1,  315, 215, 30, 3, 2, 256, 122, 3, 1},
        {1,  400, 229, 28, 1, 1, 270, 120, 1, 3},
        {1,  400, 230, 66, 4, 2, 271, 158, 4, 1},
        {1,  400, 239, 84, 0, 1, 239, 176, 0, 1},
        {1,  400, 211, 58, 2, 3, 252, 150, 2, 3},
        {1,  400, 219, 38, 3, 1, 260, 130, 3, 1},
        {2,  530, 227, 24, 1, 2, 268, 112, 1, 2},
        {2,  530, 233, 72, 4, 1, 274, 164, 4, 3},
        {2,  673, 221, 42, 3, 2, 262, 134, 3, 3},
        {2,  673, 241, 88, 0, 2, 241, 180, 0, 2},
        {2,  673, 210, 56, 2, 3, 251, 148, 2, 2},
        {2,  673, 245, 96, 0, 2, 245, 188, 0, 2},
        {2,  673, 217, 34, 3, 3, 258, 126, 3, 2},
        {3,  660, 237, 80, 0, 3, 237, 172, 0, 3},
        {3,  660, 228, 26, 1, 1, 269, 110, 1, 1},
        {3,  842, 214, 64, 2, 2, 255, 156, 2, 1},
        {3,  842, 222, 44, 3, 2, 263, 136, 3, 2},
        {3,  842, 243, 92, 0, 3, 243, 184, 0, 3},
        {3,  842, 209, 54, 2, 2, 250, 146, 2, 2},
        {3,  842, 232, 70, 4, 3, 273, 162, 4, 3},
        {4, 1320, 225, 20, 1, 2, 266, 116, 1, 2},
        {4, 1320, 238, 82, 0, 2, 238, 174, 0, 2},
        {4, 1685, 212, 60, 2, 2, 253, 152, 2, 3},
        {4, 1685, 234, 74, 4, 2, 275, 166, 4, 2},
        {4, 1685, 218, 36, 3, 1, 259, 128, 3, 1},
        {4, 1685, 224, 18, 1, 3, 265, 118, 1, 1},
        {4, 1685, 240, 86, 0, 2, 240, 178, 0, 2},
        {5, 2640, 207, 50, 2, 1, 248, 142, 2, 3},
        {5, 2640, 235, 76, 4, 1, 276, 168, 4, 2},
        {5, 3370, 220, 40, 3, 3, 261, 132, 3, 3},
        {5, 3370, 242, 90, 0, 1, 242, 182, 0, 1},
        {5, 3370, 223, 46, 3, 3, 264, 138, 3, 2},
        {5, 3370, 213, 62, 2, 1, 254, 154, 2, 2},
        {5, 3370, 244, 94, 0, 3, 244, 186, 0, 3}};

    // number of 32-bit words needed for one flag per entry
    private static final int entryWords = (entries.length >> 5) + 1;

    // global bit set of marked entries
    private static int[] flagBits = new int[entryWords];

    // string ids of the labels returned by lookupLabel()
    private static final int[] labelIds = {203, 204, 201, 202, 205};

    /************************************************************************
     * instance data
     ***********************************************************************/

    // per entry cache of label checks: 0 unchecked, 1 no label, 2 has label
    private static byte[][] validCache;

    // the cafe this avatar belongs to
    public Account owner;

    // current slots
    private int[] slots;

    // slots at the last snapshot
    private int[] savedSlots;

    // index of the current entry, -1 when all are done
    private int currentIndex;

    // score still needed for the current entry
    public int pendingSteps;
    // cached value of getTotalSteps
    public int cachedSteps;

    // number of entries completed since the queue was cleared
    private int queuedCount;

    // if false, paint draws nothing
    private boolean drawEnabled = true;

    // digits; those from index 5 on are sent as the "ta" value
    private int[] codeDigits;

    // cached value of maximum base size
    private static int cachedMax;

    // is progress locked?
    private boolean locked;

    // 0 or 1, selects the column set of the entries table
    public int generation;

    public String name;
    private String graphicName; // sent as "gr" in full maps

    public int score;
    public int earned;
    public int carry;

    public int variant; // variant index into slotOffsets

    // signed offsets to draw sprites
    private short offsetX;
    private short offsetY;

    // tag counts
    private Hashtable counts;

    public int lastDay;

    public int spare;

    /** Creates a new instance of Progress */
    public Progress(String name, int generation, boolean locked) {
        this.name = name;
        this.generation = generation;
        // initialize slots and starting position
        slots = new int[5];
        this.locked = locked;
        this.variant = 0;
        int offset;

        if (generation == 0) {
            offset = 4;
        } else {
            offset = 8;
        }
        // Slots start at -1 so the loop below keeps only the first entry per slot. With the
        // current table, generation 0 gets slots 0..4 = entries 0..4, and generation 1 gets the
        // same.
        for (int i = 0; i < slots.length; i++) {
            slots[i] = -1;
        }
        for (int i = 0; i < entries.length; i++) {
        // build up defaults for each slot by using first appearance
        // of that slot
            int slot = entries[i][offset];
            if (slots[slot] == -1) {
                slots[slot] = i;
            }
        }
        // Must follow the generation assignment because isReady reads it. currentIndex is still 0
        // here, so the search starts at entry 1 and entry 0 is never the first current entry.
        advance();
        counts = new Hashtable();
        codeDigits = new int[25];
        graphicName = Device.getText(432);
    }

    public Progress() {
        this(null, 0, true);
    }

    /** store state for persisting to record */
    public final void save(DataOutputStream dos) {
        try {
            // Field order must match load() exactly; reordering either side shifts every later
            // value.
            dos.writeInt(generation);
            dos.writeInt(score);
            dos.writeInt(earned);
            dos.writeInt(carry);
            dos.writeBoolean(locked);
            dos.writeInt(currentIndex);
            dos.writeInt(pendingSteps);
            dos.writeInt(cachedSteps);
            dos.writeUTF(name);
            dos.writeInt(variant);
            for (int i = 0; i < 5; i++) {
                dos.writeInt(slots[i]);
            }
            if (counts != null) {
                dos.writeInt(counts.size());
                Enumeration e = counts.keys();
                while (e.hasMoreElements()) {
                    Integer tag = (Integer) e.nextElement();
                    Integer count = (Integer) counts.get(tag);
                    dos.writeInt(tag.intValue());
                    dos.writeInt(count.intValue());
                }
            } else {
                dos.writeInt(0);
            }
        } catch (IOException e) {
        }
    }

    /** read all values from DataInputStream
      * this is used to restore progress */
    public final void load(DataInputStream dis) {
        try {
            generation = dis.readInt();
            score = dis.readInt();
            earned = dis.readInt();
            carry = dis.readInt();
            locked = dis.readBoolean();
            currentIndex = dis.readInt();
            pendingSteps = dis.readInt();
            cachedSteps = dis.readInt();
            name = dis.readUTF();
            variant = dis.readInt();
            for (int i = 0; i < 5; i++) {
                // slots must already exist, which the constructor guarantees; load only overwrites
                // its five values.
                slots[i] = dis.readInt();
            }
            int count = dis.readInt();
            // Replaces any existing counts rather than merging into them.
            counts = new Hashtable(count);
            for (int i = 0; i < count; i++) {
                int tag = dis.readInt();
                int value = dis.readInt();
                counts.put(new Integer(tag), new Integer(value));
            }
        } catch (IOException e) {
        }
    }

    /** mark all images that progress views may need */
    public static void markRegions(MenuScreen menu) {
        for (int i = 0; i < slotOffsets.length; i++) {
            for (int j = 0; j < slotOffsets[i].length; j++) {
                // Each part is marked for both generations and both variants. The subscript plus
                // one is marked too because paint adds 1 for the pressed image.
                menu.markNeeded(slotOffsets[i][j][1]);
                menu.markNeeded(slotOffsets[i][j][1] + 1);
                menu.markNeeded(slotOffsets[i][j][0]);
                menu.markNeeded(slotOffsets[i][j][0] + 1);
            }
        }
        for (int i = 0; i < entries.length; i++) {
            // Image subscripts 0 and -1 are never marked; paint draws nothing for 0 and
            // substitutes a fixed image for -1.
            if (entries[i][3] != 0 && entries[i][3] != -1) {
                menu.markNeeded(entries[i][3]);
                menu.markNeeded(entries[i][3] + 1);
            }
            if (entries[i][7] != 0 && entries[i][7] != -1) {
                menu.markNeeded(entries[i][7]);
                menu.markNeeded(entries[i][7] + 1);
            }
        }
    }

    /** draw state at specified coordinates */
    public final void paint(Graphics graphics, int x, int y, boolean press) {
        if (!drawEnabled) {
            return;
        }
        if (sprites == null) {
            return;
        }
        int screenX = Device.getWidth();
        int screenY = Device.getHeight();
        // add in offsets for screen position
        x += offsetX;
        y += offsetY;

        // image column of the entries table for this generation
        int subscript = generation == 0 ? 3 : 7;
        // The drawing order is back to front, so later cases cover earlier ones: part 0, slot 4
        // (default case), slot 3, part 1, slot 2, part 2, slot 1, slot 0. Every slot used here
        // must hold a valid entry index.
        for (int i = 0; i < 8; i++) {
            int j;
            switch (i) {
            case 0:
                j = slotOffsets[0][generation][variant];
                break;
            case 2:
                j = entries[slots[3]][subscript];
                if (j == -1) {
                    // Each fallback for generation 1 is the generation 0 value plus 92 (30 ->
                    // 122), the same spacing as in slotOffsets (14 -> 106).
                    j = generation == 0 ? 30 : 122;
                }
                break;
            case 3:
                j = slotOffsets[1][generation][variant];
                break;
            case 4:
                j = entries[slots[2]][subscript];
                if (j == -1) {
                    j = generation == 0 ? 52 : 144;
                }
                break;
            case 5:
                j = slotOffsets[2][generation][variant];
                break;
            case 6:
                j = entries[slots[1]][subscript];
                if (j == -1) {
                    j = generation == 0 ? 20 : 112;
                }
                break;
            case 7:
                j = entries[slots[0]][subscript];
                if (j == -1) {
                    j = generation == 0 ? 78 : 172;
                }
                break;
            default:
                // part 1 draws slot 4
                j = entries[slots[4]][subscript];
                if (j == -1) {
                    j = generation == 0 ? 72 : 164;
                }
                break;
            } // end switch(position)
            // Image 0 means nothing is drawn for this layer.
            if (j == 0 || j == -1) {
                continue;
            } else {
            // with slot 0 set, these slot 1 images are replaced by image 22
                if (i == 6) {
                    // The swap happens before the press offset, so a pressed swapped image draws
                    // 23.
                    if ((j == 28 || j == 24
                            || j == 20 || j == 26)
                        && slots[0] != 0) {
                        j = 22;
                    }
                }
                // A pressed image is always the next sprite subscript after the normal one.
                j += press ? 1 : 0;
                // Skips sprites lying wholly off screen. The left edge is x - refX, so a sprite 20
                // wide with refX 0 at x = -20 is skipped.
                if ((sprites[j] == null)
                    || (x - sprites[j].getRefX() >= screenX)
                    || (y - sprites[j].getRefY() >= screenY)
                    || (x - sprites[j].getRefX() <= -sprites[j].getWidth())
                    || (y - sprites[j].getRefY() <= -sprites[j].getHeight())) {
                    continue;
                }
                sprites[j].paint(graphics, x, y);
            }
        } // end for(int i = 0; i < 8; i++)
    }

    /** move to the next entry that needs score and has a label */
    private void advance() {
        // Zeroing cachedSteps makes getTotalSteps recompute for the new entry.
        cachedSteps = 0;
        // Once every entry is done, the index stays -1 and further calls do nothing.
        if (currentIndex == -1) {
            return;
        }
        int steps = 0;
        // Scores of passed entries with no score or no label add into steps, so pendingSteps
        // carries them forward and nothing skipped is lost.
        do {
            currentIndex++;
            if (currentIndex < entries.length) {
                steps += entries[currentIndex][1];
            }
            if (currentIndex >= entries.length) {
                break;
            }
        } while (entries[currentIndex][1] == 0
            || !isReady(currentIndex));
        if (currentIndex >= entries.length) {
            currentIndex = -1;
            pendingSteps = 0;
        } else {
            // This total equals what getTotalSteps sums for the same entry.
            pendingSteps = steps;
        }
    }

    /** snapshot current view state, allocate buffer if necessary */
    public final void snapshot() {
        // Taking a snapshot also empties the completed-entry queue.
        clearQueue();
        if (savedSlots == null) {
            savedSlots = new int[5];
        }
        for (int i = 0; i < 5; i++) {
            savedSlots[i] = slots[i];
        }
    }

    /** determine if a slot has changed since the snapshot */
    public final boolean hasChanged() {
        // savedSlots stays null until snapshot() runs, so snapshot() must be called first.
        for (int i = 0; i < 5; i++) {
            if (savedSlots[i] != slots[i]) {
                return true;
            }
        }
        return false;
    }

    /** change a view subscript */
    public final void setSlot(int slot, int value) {
        // Only the slot number is range-checked; the value must itself be a valid entry index
        // before paint uses it.
        if (slot < 0 || slot >= 5) {
            return;
        }
        slots[slot] = value;
    }

    /** return the reference y of the part 2 sprite, cached for all instances */
    public final int getBaseSize() {
        // cachedMax is static, so the first caller's generation and variant fix the value for
        // every instance. A reference y of 0 is looked up again on each call. sprites must be set.
        if (cachedMax == 0) {
            int j = slotOffsets[2][generation][variant];
            cachedMax = sprites[j].getRefY();
        }
        return cachedMax;
    }

    public final int getSlot(int slotNum) {
        return slots[slotNum];
    }

    /** return the label string of an entry for the current generation */
    public final String getEntryName(int entry) {
        int position;

        position = generation == 0 ? 2 : 6;
        return Device.getText(entries[entry][position]);
    }

    public static String lookupLabel(int subscript) {
        return Device.getText(labelIds[subscript]);
    }

    /** return array of entries that have completed (or are
      * completing since last advance()) */
    public final String[] getQueuedNames() {
        // This local array hides the static table, which is why Progress.entries is named in full
        // below.
        String[] entries = new String[queuedCount];
        int count = queuedCount;
        int current = 0;

        // Walks back from the current entry (or the table end) and returns the queuedCount most
        // recent labelled entries, newest first. Unlabelled ones are passed over the same way
        // advance() passed over them.
        int startSub = currentIndex != -1 ? currentIndex : Progress.entries.length;
        while (count > 0) {
            if (isReady(startSub - 1) || startSub <= 0) {
                entries[current] = getEntryName(startSub - 1);
                current++;
                count--;
            }
            startSub--;
        }
        return entries;
    }

    /** determine if we have a queued entry that needs to be shown */
    public final boolean hasQueued() {
        return queuedCount > 0;
    }

    public final void clearQueue() {
        queuedCount = 0;
    }

    public final int getTotalScore() {
        return earned + carry + score;
    }

    /** add to progress */
    public final void accrue(int val) {
        // val of zero or less changes nothing. Each pass either finishes the current entry or uses
        // up all of val.
        while (val > 0) {
        /* If there are pending scores and the entry's phase is <=
          the owner's level */
            if (currentIndex != -1 && pendingSteps > 0
                && entries[currentIndex][0] <= owner.level) {
                // phase equals the owner's level: full value needed
                if (entries[currentIndex][0] == owner.level) {
                    // Full price applies when the phase equals the owner's level. Any remainder
                    // loops on to the next entry.
                    if (val >= pendingSteps) {
                        earned += pendingSteps;
                        val -= pendingSteps;
                        queuedCount++;
                        advance();
                    } else {
                        pendingSteps -= val;
                        earned += val;
                        val = 0;
                    }
                } else if (entries[currentIndex][0] < owner.level) {
                /* Early progress bonus - credit player with an
                  entry for every points-needed / 2 points */
                    if ((val << 1) >= pendingSteps) {
                        // Half price applies when the phase is below the owner's level. With
                        // pendingSteps 400 and val 250: earned grows by 200, and 50 remains for
                        // the next entry.
                        earned += pendingSteps >> 1;
                        val -= pendingSteps >> 1;
                        queuedCount++;
                        advance();
                    } else {
                        // Each point counts double: with pendingSteps 400 and val 100,
                        // pendingSteps drops to 200 and earned grows by only 100.
                        pendingSteps -= (val << 1);
                        earned += val;
                        val = 0;
                    }
                } else {
                    // With a phase above the owner's level, points are banked in earned but do not
                    // advance the entry.
                    earned += val;
                    val = 0;
                }
            } else {
            // No pending score
                earned += val;
                val = 0;
            }
        }
    }

    public final boolean isEnabled() {
        return !locked;
    }

    public final void setEnabled(boolean on) {
        locked = !on;
    }

    /** calculate the whole score the current entry needs */
    public final int getTotalSteps() {
        if (currentIndex != -1) {
            // Zero means not cached, so a true total of 0 is always recomputed.
            if (cachedSteps > 0) {
                return cachedSteps;
            }
            int steps = 0;
            int iter = 1;

            if (isReady(currentIndex)) {
                steps += entries[currentIndex][1];
            }

            // add the entries below the current one up to the previous labelled one
            int prevIndex = currentIndex - iter;
            // Adds the scores of the unlabelled entries directly before the current one. This
            // matches what advance() folded into pendingSteps when it passed them.
            while (!isReady(prevIndex)) {
                steps += entries[prevIndex][1];
                prevIndex = currentIndex - ++iter;
            }
            return steps;
        } else {
            return 0;
        }
    }

    /** flatten state into a Hashtable */
    public final void toMap(Hashtable storage, boolean sendFull) {
        storage.put("gen", new Integer(generation));
        storage.put("cig", new Integer(currentIndex));
        storage.put("sfg", new Integer(pendingSteps));
        storage.put("sc", new Integer(variant));

        if (sendFull) {
            storage.put("gr", graphicName);
        }
        // "ta" carries codeDigits from index 5 on, joined together.
        storage.put("ta", encodeDigits());
        // restore() reads these five keys back into the same slots.
        storage.put("ss", new Integer(slots[4]));
        storage.put("ps", new Integer(slots[3]));
        storage.put("st", new Integer(slots[2]));
        storage.put("hr", new Integer(slots[1]));
        storage.put("ht", new Integer(slots[0]));
    }

    /** put tag counts in a table and add to a vector */
    public final void collectTags(Vector tables) {
        // Only tags with a positive count are sent, each in its own table with "used" fixed at 1.
        Enumeration e = counts.keys();
        while (e.hasMoreElements()) {
            Integer tag = (Integer) e.nextElement();
            Integer count = (Integer) counts.get(tag);
            if (count.intValue() > 0) {
                Hashtable map = new Hashtable();
                map.put("tag", tag);
                map.put("used", new Integer(1));
                map.put("count", count);
                tables.addElement(map);
            }
        }
    }

    /** chain the digits from index 5 on together without separators */
    private String encodeDigits() {
        String returnVal = "";
        // Twenty digits (indices 5..24) are joined with no separator. A value of 10 or more adds
        // extra characters, so the length is not fixed.
        for (int i = 5; i < codeDigits.length; i++) {
            returnVal = returnVal + codeDigits[i];
        }
        return returnVal;
    }

    /** restore state from a map */
    public final void restore(Hashtable managed, Vector tags,
                              boolean validate) {
        /* generation */
        generation = managed.get("gen") != null
            ? ((Integer) managed.get("gen")).intValue()
            : -1;

        // A missing or out-of-range generation is kept, but drawing is switched off, since paint
        // only knows generations 0 and 1.
        if (generation != 0 && generation != 1) {
            drawEnabled = false;
        }

        /* current index */
        currentIndex = ((Integer) managed.get("cig")).intValue();

        /* score for pending slot */
        pendingSteps = ((Integer) managed.get("sfg")).intValue();

        /* variant */
        variant = ((Integer) managed.get("sc")).intValue();

        /* score */
        int newScore = ((Integer) managed.get("scr")).intValue();
        // The new score either covers the carry or it does not. With score 100 and carry 30: a new
        // score of 150 (diff 50) drops the carry; 110 (diff 10) moves the 30 into earned. Either
        // way carry ends at 0.
        if (DCAmnesia.resetScores) {
            int diff = newScore - score;
            if (diff >= carry) {
                carry = 0;
            } else {
                earned += carry;
                carry = 0;
            }
        }
        score = newScore;

        // The "cig", "sfg", "sc" and "scr" keys above must be present; only the generation and
        // slot keys are optional.
        if (validate) {
            int propLabel;
            int propRange;
            int sceneLabel;
            int sceneRange;
            int heroLabel;
            int heroRange;
            int tailLabel;
            int tailRange;
            int textLabel;
            int textRange;

            // Each *Label value is the slot column and each *Range value the image column of the
            // entries table, per generation.
            if (generation == 1) {
                propLabel = 8;
                sceneLabel = 8;
                heroLabel = 8;
                tailLabel = 8;
                textLabel = 8;

                propRange = 7;
                sceneRange = 7;
                heroRange = 7;
                tailRange = 7;
                textRange = 7;
            } else {
                propLabel = 4;
                sceneLabel = 4;
                heroLabel = 4;
                tailLabel = 4;
                textLabel = 4;

                propRange = 3;
                sceneRange = 3;
                heroRange = 3;
                tailRange = 3;
                textRange = 3;
            }

            /* slots */
            // slot 4
            int slot;
            // A slot is accepted only if its entry's slot column names this slot and its image
            // subscript lies in 1..213. Otherwise the old slot stays and drawing is switched off.
            // A missing or negative key leaves the slot untouched.
            if ((slot = managed.get("ss") != null
                            ? ((Integer) managed.get("ss")).intValue()
                            : -1) > -1) {
                if (entries[slot][sceneLabel] == slot4) {
                    if (entries[slot][sceneRange] > 0
                        && entries[slot][sceneRange] < 214) {
                        setSlot(slot4, slot);
                    } else {
                        drawEnabled = false;
                    }
                } else {
                    drawEnabled = false;
                }
            }
            // slot 3
            if ((slot = (managed.get("ps") != null
                            ? ((Integer) managed.get("ps")).intValue()
                            : -1)) > -1) {
                if (entries[slot][propLabel] == slot3) {
                    if (entries[slot][propRange] > 0
                        && entries[slot][propRange] < 214) {
                        setSlot(slot3, slot);
                    } else {
                        drawEnabled = false;
                    }
                } else {
                    drawEnabled = false;
                }
            }
            // slot 2
            if ((slot = managed.get("st") != null
                            ? ((Integer) managed.get("st")).intValue()
                            : -1) > -1) {
                if (entries[slot][textLabel] == slot2) {
                    if (entries[slot][textRange] > 0
                        && entries[slot][textRange] < 214) {
                        setSlot(slot2, slot);
                    } else {
                        drawEnabled = false;
                    }
                } else {
                    drawEnabled = false;
                }
            }
            // slot 1
            if ((slot = managed.get("hr") != null
                            ? ((Integer) managed.get("hr")).intValue()
                            : -1) > -1) {
                if (entries[slot][heroLabel] == slot1) {
                    if (entries[slot][heroRange] > 0
                        && entries[slot][heroRange] < 214) {
                        setSlot(slot1, slot);
                    } else {
                        drawEnabled = false;
                    }
                } else {
                    drawEnabled = false;
                }
            }
            // slot 0
            if ((slot = managed.get("ht") != null
                            ? ((Integer) managed.get("ht")).intValue()
                            : -1) > -1) {
                if (entries[slot][tailLabel] == slot0) {
                    if (entries[slot][tailRange] > 0
                        && entries[slot][tailRange] < 214) {
                        setSlot(slot0, slot);
                    } else {
                        drawEnabled = false;
                    }
                } else {
                    drawEnabled = false;
                }
            }
        }
        // Incoming tags overwrite existing counts for the same tag; tags not sent are kept, and
        // empty tables are ignored.
        if (tags != null) {
            for (int i = 0; i < tags.size(); i++) {
                Hashtable tag = (Hashtable) tags.elementAt(i);
                if (tag == null || tag.isEmpty()) {
                    continue;
                }
                Integer tagID = (Integer) tag.get("tag");
                Integer count = (Integer) tag.get("count");
                counts.put(tagID, count);
            }
        }

        // advance() runs before computeSteps() so an unlabelled current entry is replaced first.
        // computeSteps() then needs the restored pendingSteps.
        if (currentIndex != -1) {
            if (!isReady(currentIndex)) {
                advance();
            }
            cachedSteps = computeSteps();
        }
    }

    /** return the owner's label, or null without an owner */
    public final String getOwnerName() {
        if (owner != null) {
            return owner.accountName;
        } else {
            return null;
        }
    }

    public final int getActiveIndex() {
        if (currentIndex == -1) {
            return -1;
        }
        // An entry whose phase is above the owner's level is reported as -1 even though it is
        // still current. owner must be set.
        if (entries[currentIndex][0] > owner.level) {
            return -1;
        } else {
            return currentIndex;
        }
    }

    public final int getEntrySlot(int entry) {
        int i = generation == 0 ? 4 : 8;
        return entries[entry][i];
    }

    public final void setSlotForValue(int value, int occur) {
        int j = 0;
        int k = generation == 0 ? 4 : 8;
        for (int i = 0; i < entries.length; i++) {
            int l;
            // occur counts from 0 among the entries whose slot column equals value. With no such
            // entry, the slot is left unchanged. value must be 0..4.
            if ((l = entries[i][k]) == value && j == occur) {
                slots[value] = i;
                return;
            }
            if (l == value) {
                j++;
            }
        }
    }

    /** return subscript of last entry. Can use for wrap-around */
    public final int getPreviousIndex() {
        if (currentIndex == -1) {
            return entries.length - 1;
        } else {
            return currentIndex - 1;
        }
    }

    /** check if an entry exists and has a label for the current generation */
    private boolean isReady(int sceneID) {
        if (sceneID < 0 || sceneID >= entries.length) {
            return false;
        }
        if (validCache == null) {
            validCache = new byte[entries.length][];
        }
        if (validCache[sceneID] == null) {
            validCache[sceneID] = new byte[entries[sceneID].length];
        }
        int k = generation == 0 ? 2 : 6;
        // validCache is static and shared by all instances. It is indexed by the label column (2
        // or 6), so each generation's result is cached separately. Once checked, a label's result
        // is never re-read.
        if (validCache[sceneID][k] == 0) {
            validCache[sceneID][k] = 1;
            if (getEntryName(sceneID).length() > 0) {
                validCache[sceneID][k] = 2;
            }
        }
        return (validCache[sceneID][k] == 2);
    }

    public final void applyOffset(byte[] offsets, int slot) {
        if (slot == -1) {
            return;
        }
        int pos = slot << 1;
        // The table starts with a two-byte big-endian pointer per slot; slot 3 reads bytes 6 and
        // 7. The pointer leads to a record whose first byte is a marker.
        int off = (offsets[pos++] << 8) | (offsets[pos] & 255);
        // only records starting with 0 carry an x,y offset
        if (offsets[off++] == 0) {
            // Each offset is a signed 16-bit big-endian value: the high byte keeps its sign and
            // the low byte is masked to 0..255.
            offsetX = (short) ((offsets[off++] << 8) | (offsets[off++] & 255));
            offsetY = (short) ((offsets[off++] << 8) | (offsets[off] & 255));
        }
    }

    public final void resetOffset() {
        offsetX = offsetY = 0;
    }

    /** increment tag count by one
      *   @param tag The tag to increment */
    public final void incrementCount(int tag) {
        Integer tagVal = (Integer) counts.get(new Integer(tag));
        int sum = 0;
        if (tagVal != null) {
            sum = tagVal.intValue();
        }
        // A tag not yet present starts at 0, so its first increment stores 1.
        sum++;
        counts.put(new Integer(tag), new Integer(sum));
    }

    public final int getTotalCount() {
        if (counts == null) {
            return 0;
        }
        Enumeration e = counts.keys();
        int sum = 0;
        while (e.hasMoreElements()) {
            Integer key = (Integer) e.nextElement();
            sum += ((Integer) counts.get(key)).intValue();
        }
        return sum;
    }

    /** return count for the specified tag
      *   @param tag The tag to check
      *   @return The tag's count */
    public final int getCount(int tag) {
        if (counts == null) {
            return 0;
        }
        Integer val = (Integer) counts.get(new Integer(tag));
        if (val == null) {
            return 0;
        } else {
            return val.intValue();
        }
    }

    /** copy values from another Progress state object */
    public final void copyFrom(Progress src) {
        mergeState(src);
    }

    /** merge scores only */
    public final void mergeScore(Progress copyFrom) {
        int newScore = copyFrom.score;
        int diff = copyFrom.score - score;
        // Same carry rule as in restore(), but applied whatever DCAmnesia.resetScores holds.
        if (diff >= carry) {
            carry = 0;
        } else {
            earned += carry;
            carry = 0;
        }
        score = newScore;
    }

    /** merge state from another Progress */
    public final void mergeState(Progress copyFrom) {
        // Progress only moves forward. The other state's index is taken when it lies further on,
        // and finishing there finishes here. A finished state here is never reopened.
        if (currentIndex != -1
            && copyFrom.currentIndex != -1
            && currentIndex < copyFrom.currentIndex) {
            currentIndex = copyFrom.currentIndex;
            pendingSteps = copyFrom.pendingSteps;
            cachedSteps = computeSteps();
        } else if (currentIndex != -1 && copyFrom.currentIndex == -1) {
            currentIndex = -1;
            pendingSteps = 0;
            cachedSteps = 0;
        }

        // Only tags listed in DCAmnesia.trophyTable are merged. The larger count wins, and a tag
        // absent here is added only when the other count is positive.
        Enumeration e = DCAmnesia.trophyTable.keys();
        while (e.hasMoreElements()) {
            Integer key = (Integer) e.nextElement();
            Integer srcVal = new Integer(copyFrom.getCount(key.intValue()));
            if (counts.containsKey(key)) {
                if (getCount(key.intValue()) < copyFrom.getCount(key.intValue())) {
                    counts.remove(key);
                    counts.put(key, srcVal);
                }
            } else {
                if (copyFrom.getCount(key.intValue()) > 0 && srcVal.intValue() > 0) {
                    counts.put(key, srcVal);
                }
            }
        }
    }

    /** return length of static entries table */
    public static int getEntryCount() {
        return entries.length;
    }

    /** check if an entry of the global flags is lit */
    public static boolean hasFlag(int sceneID) {
        // Word sceneID >> 5, bit sceneID & 31: entry 37 is word 1, bit 5. The flags are static,
        // shared by all instances, and sceneID must be below entryWords * 32 (64 here).
        if ((flagBits[sceneID >> 5] & (1 << (sceneID & 31))) != 0) {
            return true;
        }
        return false;
    }

    /** set/unset an entry of the global flags */
    public static void setFlag(int sceneID, boolean val) {
        if (val) {
            flagBits[sceneID >> 5] |= 1 << (sceneID & 31);
        } else {
            flagBits[sceneID >> 5] &= ~(1 << (sceneID & 31));
        }
    }

    /** clear global flags */
    public static void clearFlags() {
        for (int i = 0; i < flagBits.length; i++) {
            flagBits[i] = 0;
        }
    }

    /** set the global flags of the entries in the current queue */
    public final void markQueued() {
        int startSub = queuedCount;
        int count = currentIndex != -1 ? currentIndex : Progress.entries.length;
        while (startSub > 0) {
            // Looks at exactly the queuedCount indices before the current entry (or the table end)
            // and flags only those with a label.
            if (isReady(count - startSub)) {
                setFlag(count - startSub, true);
            }
            startSub--;
        }
    }

    /** sum of earned and carry */
    public final int getEarned() {
        return earned + carry;
    }

    /** private method to calculate point values */
    private int computeSteps() {
        int steps = 0;
        if (currentIndex != -1) {
            int index = currentIndex;
            // When pendingSteps does not exceed the current entry's own score, 0 is returned,
            // leaving getTotalSteps to compute on demand.
            if (pendingSteps <= entries[currentIndex][1]) {
            // just part of a step
                return 0;
            } else {
                // Sums entry scores backward from the current one until they reach pendingSteps.
                // With current entry 8 (400) and pendingSteps 715: 400 + 315 from entry 7 gives
                // 715.
                while (pendingSteps > steps && index > 0) {
                    steps += entries[index][1];
                    index--;
                }
            }
        }
        return steps;
    }

} // end class Progress
