import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The player's cafe: its star level, its points and the avatars of the
 * other members. Slot 0 is always the player's own progress.
 */
public final class Account {

    // cafe name; null for an offline cafe (not logged in)
    public String accountName;

    // join code of a server cafe
    public String passcode;

    // star level, 1..5
    public int level;

    // cafe points
    public int score;

    /**
     * Saved and restored together with level and score; init() sets it to 0.
     */
    public int total;

    // points at the start of the current level, refreshed by getPoints()
    public int pointsBase;

    // number of slots, slot 0 included
    public int slotCount;

    // first-frame check done
    public boolean prepared;

    // avatars of slots 1.. (Progress)
    private Vector members;

    // saved attention flag: a welcome is waiting for the next start
    private boolean attention;

    /** an offline cafe with n generated members */
    public Account(int n) {
        this(null, n);
    }

    /**
     * A non-null name makes the cafe logged in, which switches getThresholds() to thresholdsA
     * outside gameMode 1.
     */
    public Account(String name, int n) {
        accountName = name;
        init();
        for (int i = 0; i < n; i++) {
            // slotCount is one past the last member slot here, so each generated member is
            // appended.
            putMember(slotCount, generateMember());
        }
    }

    /** empty the slots and reset the counters */
    public final void init() {
        members = new Vector();
        slotCount = 1;
        level = 1;
        score = 0;
        total = 0;
        pointsBase = 0;
        attention = false;
    }

    /** a member wearing a random outfit */
    private static Progress generateMember() {
        Progress member = new Progress("", GameScreen.nextRandom() & 1, true);
        member.variant = GameScreen.nextRandom() & 1;
        // For each value 0..4, count the entries that use it, then pick one of those entries by
        // its index among them.
        for (int value = 0; value < 5; value++) {
            int found = 0;
            for (int i = 0; i < Progress.getEntryCount(); i++) {
                if (member.getEntrySlot(i) == value) {
                    found++;
                }
            }
            member.setSlotForValue(value, GameScreen.nextRandom() % found);
        }
        return member;
    }

    /** put an avatar in a slot; a slot past the last one appends it */
    private void putMember(int slot, Progress member) {
        member.owner = this;
        member.sprites = MenuScreen.spriteCache;
        // Slots are 1-based: slot s is stored at index s-1. With 3 members, slot 2 replaces index
        // 1 and slot 4 appends.
        if (slot <= members.size()) {
            members.setElementAt(member, slot - 1);
        } else {
            members.addElement(member);
        }
        // Keeps slotCount at one more than the member count, since slot 0 is the player.
        slotCount = members.size() + 1;
    }

    /** store a server member's avatar in a slot */
    public final void addAvatar(int slot, String name, Hashtable props, Vector inv) {
        Progress member = new Progress(name, 0, true);
        member.restore(props, inv, true);
        putMember(slot, member);
    }

    public final Progress getSlotData(int slot) {
        // The player's own progress is not stored in members.
        if (slot == 0) {
            return DCAmnesia.progress;
        }
        if (slot < 0 || slot > members.size()) {
            return null;
        }
        return (Progress) members.elementAt(slot - 1);
    }

    /** header of a member's trophy list */
    public final String getSlotTitle(int slot) {
        Progress member = getSlotData(slot);
        return member != null ? member.name : "";
    }

    public final int getSlotCount() {
        return slotCount;
    }

    public final void loadSprites(Sprite[] cache) {
        for (int i = 0; i < members.size(); i++) {
            ((Progress) members.elementAt(i)).sprites = cache;
        }
    }

    public final boolean isLoggedIn() {
        return accountName != null;
    }

    /** true when there is no next star */
    public final boolean hasAllStars() {
        return level >= 5;
    }

    /** true when the cafe has the points for its next star */
    public final boolean canEarnStar() {
        return level < 5 && getPointsLeft() == 0;
    }

    public final void accrue(int points) {
        score += points;
    }

    /** the cafe's points; sets pointsBase to the points the current level started at */
    public final int getPoints() {
        // pointsBase is the sum of thresholds[1..level-1], and index 0 is never added. With
        // thresholds {0, 100, 200, 300} and level 3, pointsBase is 300.
        int[] thresholds = getThresholds();
        pointsBase = 0;
        for (int i = 1; i < level && i < thresholds.length; i++) {
            pointsBase += thresholds[i];
        }
        return score;
    }

    /** points the current level needs for the next star */
    public final int getCap() {
        int[] thresholds = getThresholds();
        // An out-of-range level gives a cap of 0, so getPointsLeft() returns 0 too.
        if (level < 1 || level >= thresholds.length) {
            return 0;
        }
        return thresholds[level];
    }

    /** points still missing for the next star, 0..getCap() */
    public final int getPointsLeft() {
        int cap = getCap();
        // Java evaluates left to right, so getPoints() refreshes pointsBase before it is read.
        // With cap 200, pointsBase 100 and score 150, the result is 150 points left.
        int left = cap - (getPoints() - pointsBase);
        if (left < 0) {
            return 0;
        }
        // Clamps to cap when the score is below pointsBase, for example after a level changes.
        return left < cap ? left : cap;
    }

    private int[] getThresholds() {
        if (isLoggedIn() && DCAmnesia.gameMode != 1) {
            return MenuScreen.thresholdsA;
        }
        return MenuScreen.thresholdsB;
    }

    /** return the attention flag; the start-up check (take) also clears it */
    public final boolean isWelcomeDue(boolean take) {
        boolean set = attention;
        if (take) {
            attention = false;
        }
        return set;
    }

    public final void markWelcome(boolean on) {
        attention = on;
    }

    /** restore what write() stored; the name is read by the caller */
    public final void read(DataInputStream in) throws IOException {
        // The field order must match write() exactly.
        level = in.readInt();
        score = in.readInt();
        total = in.readInt();
        // The passcode is stored only behind a presence flag.
        passcode = in.readBoolean() ? in.readUTF() : null;
        attention = in.readBoolean();
        members = new Vector();
        // Resetting to 1 makes each loaded member append in the order it was saved.
        slotCount = 1;
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            Progress member = new Progress();
            member.load(in);
            putMember(slotCount, member);
        }
    }

    /** store everything but the name, which the caller writes */
    public final void write(DataOutputStream out) throws IOException {
        out.writeInt(level);
        out.writeInt(score);
        out.writeInt(total);
        out.writeBoolean(passcode != null);
        if (passcode != null) {
            out.writeUTF(passcode);
        }
        out.writeBoolean(attention);
        // The count goes before the members so that read() knows how many to load.
        out.writeInt(members.size());
        for (int i = 0; i < members.size(); i++) {
            ((Progress) members.elementAt(i)).save(out);
        }
    }
}
