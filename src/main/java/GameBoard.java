import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// The cards of one round: 0 = empty cell, 1..18 = a card that has one partner, 19..23 = a special tile
public final class GameBoard {
	public static final int BOMB = 19;

	public static final int HOURGLASS = 20;

	public static final int EYE = 21;

	public static final int SHUFFLE = 22;

	public static final int STAR = 23;

	public int cols;

	public int rows;

	public int boardSize;

	public byte[] cards = new byte[0];

	// reveal number at which each card was last seen face up (0 = never)
	public int[] seenAt = new int[0];

	public int reveals;

	// 0 = the round ended normally; 1 = the round was lost
	public int locked;

	// the hurry warning is showing
	public boolean flagged;

	// the pair markA/markB is marked
	public boolean pending;

	public int markA = -1;

	public int markB = -1;

	// a new turn has begun: its start is to be recorded
	public boolean newTurn;

	public int turnStart;

	public boolean hurryShown;

	public boolean marksShown;

	/**
	 * Fills cols*rows cells with (count - specials) / 2 pairs and makes every other cell a special
	 * tile, then shuffles. For example, 4x4 with 2 specials gives 7 pairs of values 1..7 and 2
	 * specials. An odd count - specials leaves one more special than asked for.
	 */
	public final void deal(int cols, int rows, int specials) {
		this.cols = cols;
		this.rows = rows;
		this.boardSize = cols;
		int count = cols * rows;
		this.cards = new byte[count];
		this.seenAt = new int[count];
		this.reveals = 0;
		int pairs = (count - specials) / 2;
		for (int i = 0; i < count; ++i) {
			// i / 2 + 1 gives each value to two cells in a row (i = 0,1 -> 1; i = 2,3 -> 2). Every
			// cell from 2 * pairs on gets a special tile.
			this.cards[i] = (byte) ((i < 2 * pairs) ? i / 2 + 1 : BOMB + MainMenuScreen.randomInt(STAR - BOMB + 1));
		}
		// Pairs sit side by side until this shuffle.
		FixedMath.shuffleBytes(this.cards, GameScreen.random);
		this.locked = 0;
		this.flagged = false;
		this.pending = false;
		this.markA = -1;
		this.markB = -1;
		this.newTurn = true;
	}

	public final int findTile(int from, int type) {
		return FixedMath.indexOf(this.cards, from, type);
	}

	public final void recordCheckpoint(int clock) {
		this.turnStart = clock;
		this.newTurn = false;
	}

	public final int pairsLeft() {
		int count = 0;
		for (int i = 0; i < this.cards.length; ++i) {
			if (this.cards[i] > 0 && this.cards[i] < BOMB) {
				++count;
			}
		}
		// Both cards of a pair are counted, hence the halving.
		return count / 2;
	}

	public final int partnerOf(int card) {
		for (int i = 0; i < this.cards.length; ++i) {
			// This returns the first other cell with the same value, so an empty cell finds
			// another empty cell and a special may find an identical special.
			if (i != card && this.cards[i] == this.cards[card]) {
				return i;
			}
		}
		return -1;
	}

	// a random card of a pair that has neither card at index keep, or -1
	public final int randomPair(int keep) {
		int value = (keep >= 0) ? this.cards[keep] : 0;
		int found = -1;
		int seen = 0;
		for (int i = 0; i < this.cards.length; ++i) {
			// One pass with no list: each eligible card takes the place of the choice when
			// randomInt of the running count returns 0. Cards equal to the kept card's value are
			// skipped, so its partner is skipped too.
			if (this.cards[i] > 0 && this.cards[i] < BOMB && this.cards[i] != value
					&& MainMenuScreen.randomInt(++seen) == 0) {
				found = i;
			}
		}
		return found;
	}

	public final void remove(int card) {
		this.cards[card] = 0;
		// Removing a marked card drops both marks.
		if (card == this.markA || card == this.markB) {
			this.pending = false;
			this.markA = -1;
			this.markB = -1;
		}
	}

	// the hidden cards change places, except the one at index keep; all memory of them is lost
	public final void shuffle(int keep) {
		byte[] hidden = new byte[this.cards.length];
		int count = 0;
		for (int i = 0; i < this.cards.length; ++i) {
			// Empty cells keep their places, and specials are shuffled along with the pairs.
			if (i != keep && this.cards[i] != 0) {
				hidden[count++] = this.cards[i];
			}
		}
		FixedMath.shuffleRange(GameScreen.random, hidden, 0, count);
		count = 0;
		for (int i = 0; i < this.cards.length; ++i) {
			if (i != keep && this.cards[i] != 0) {
				this.cards[i] = hidden[count++];
				this.seenAt[i] = 0;
			}
		}
		this.pending = false;
		this.markA = -1;
		this.markB = -1;
	}

	public final void write(DataOutputStream out) throws IOException {
		out.writeInt(this.cols);
		out.writeInt(this.rows);
		// Cards are written with no length; read sizes them from cols * rows, so the order of
		// fields here and in read must match.
		out.write(this.cards);
		for (int i = 0; i < this.seenAt.length; ++i) {
			out.writeInt(this.seenAt[i]);
		}
		out.writeInt(this.reveals);
		out.writeInt(this.locked);
		out.writeBoolean(this.pending);
		out.writeInt(this.markA);
		out.writeInt(this.markB);
		out.writeBoolean(this.newTurn);
		out.writeInt(this.turnStart);
		out.writeBoolean(this.hurryShown);
		out.writeBoolean(this.marksShown);
	}

	public final void read(DataInputStream in) throws IOException {
		this.cols = in.readInt();
		this.rows = in.readInt();
		this.boardSize = this.cols;
		this.cards = new byte[this.cols * this.rows];
		in.readFully(this.cards);
		this.seenAt = new int[this.cards.length];
		for (int i = 0; i < this.seenAt.length; ++i) {
			this.seenAt[i] = in.readInt();
		}
		this.reveals = in.readInt();
		this.locked = in.readInt();
		this.pending = in.readBoolean();
		this.markA = in.readInt();
		this.markB = in.readInt();
		this.newTurn = in.readBoolean();
		this.turnStart = in.readInt();
		this.hurryShown = in.readBoolean();
		this.marksShown = in.readBoolean();
		// flagged is not stored; a loaded round starts without the hurry warning.
		this.flagged = false;
	}
}
