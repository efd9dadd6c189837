import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// One game of pairs: its rounds, turns, clock, scores and the computer player
public final class PlayerState {
	// ms without a key before the round is lost, and before the hurry warning
	static final int IDLE_LIMIT = 30000;

	private static final int HURRY = 20000;

	private static final int PAIR_POINTS = 100;

	private static final int TILE_POINTS = 50;

	private static final int TILE_TIME = 10000;

	// solo bonus for each miss the player has left
	private static final int MISS_BONUS = 50;

	private static final int MISS_DELAY = 1500;

	private static final int ALARM_TIME = 10000;

	private static final int BLINK_TIME = 600;

	private static final int THINK_TIME = 900;

	// how many of the last turned cards the computer remembers, by strength 1..4
	private static final int[] MEMORY = { 0, 0, 4, 10, 1000 };

	// texts of the round-end banners
	private static final int TEXT_TIME_UP = 26;

	private static final int TEXT_TOO_SLOW = 43;

	private static final int TEXT_CLEARED = 45;

	private final MainMenuScreen owner;

	private final GameBoard board;

	// 1 solo, 2 stages, 3 two players, 4 against the computer
	public int mode;

	// the player on turn: 0 player 1 (or you), 1 player 2 (or the computer)
	public int subMode;

	// board choice (row of MainMenuScreen.levelData) and computer strength (0 none, 1..4)
	public int option;

	public int difficulty;

	// stage, from 0
	public int stage;

	// cards still to turn in this move: 2, 1, or 0 while a pair is shown
	public int state;

	// ms: time played in the round; in stages the time left
	public int clock;

	// clock value at which a stage's time is up
	public int[] checkpoints = new int[2];

	// ms a missed pair is still shown
	public int delay;

	// ms the last cleared round took; 0 = none
	public int lapTime;

	public int[] scores = new int[2];

	// pairs found in this game, and rounds cleared
	public int kills;

	public int rounds;

	// stages: the time is nearly up
	public boolean alarm;

	// ms the counter stays lit after an hourglass, and shakes after a bomb
	public int litTime;

	public int shakeTime;

	// ms since the player on turn last pressed a key
	public int idleTime;

	// the computer picks its next card now
	public boolean pendingMove;

	// ms the computer has waited for its next card
	public int waitTime;

	// misses left before the solo bonus is used up
	public int missesLeft;

	// a game is in progress
	public boolean dirty;

	// ms played in this game
	public int elapsedTime;

	public int cursor;

	// the cards turned face up in this move, and the last pair found (-1 = none)
	public int first = -1;

	public int second = -1;

	public int pairA = -1;

	public int pairB = -1;

	public PlayerState(MainMenuScreen owner, GameBoard board) {
		this.owner = owner;
		this.board = board;
	}

	public final void begin(int mode) {
		this.mode = mode;
		this.scores[0] = 0;
		this.scores[1] = 0;
		this.kills = 0;
		this.rounds = 0;
		this.elapsedTime = 0;
		this.dirty = true;
	}

	// the row of MainMenuScreen.levelData the round is played on: chosen in the menu, or by the stage
	public final int boardOption() {
		if (this.mode != 2) {
			return this.option;
		}
		// Stages 0 to 9 use row 0, 10 to 29 row 1 and later stages row 2, capped at the last row
		// of levelData.
		return Math.min((this.stage < 10) ? 0 : (this.stage < 30) ? 1 : 2, MainMenuScreen.levelData.length - 1);
	}

	public final void resetRound() {
		int[] size = MainMenuScreen.levelData[this.boardOption()];
		int count = size[0] * size[1];
		// Specials are tiles that hold no pair. Stages add one per 15 stages, up to a quarter of
		// the board. Other modes use an eighth of the board.
		int specials = (this.mode == 2) ? Math.min(count / 4, this.stage / 15) : count / 8;
		// Makes the number of pair cards even. For example, stage 0 on 5x5 gives 0 specials, and
		// 25 - 0 is odd, so one is added.
		specials += (count - specials) & 1;
		this.board.deal(size[0], size[1], specials);
		int pairs = (count - specials) / 2;
		this.missesLeft = pairs;
		// Example: stage 0 with 8 pairs gives 8 * 6000 + 10000 = 58000 ms. The time per pair
		// reaches its 2500 ms floor from stage 88.
		this.clock = (this.mode == 2) ? pairs * Math.max(2500, 6000 - 40 * this.stage) + 10000 : 0;
		// Checkpoint 0 at 0 means a stage's time is up when the clock reaches 0.
		FixedMath.fillInts(this.checkpoints, 0);
		this.subMode = 0;
		this.state = 2;
		this.delay = 0;
		this.lapTime = 0;
		this.cursor = 0;
		this.first = -1;
		this.second = -1;
		this.pairA = -1;
		this.pairB = -1;
		this.alarm = false;
		this.litTime = 0;
		this.shakeTime = 0;
		this.idleTime = 0;
		this.pendingMove = false;
		this.waitTime = 0;
	}

	public final void move(int dx, int dy) {
		int cols = this.board.cols;
		int rows = this.board.rows;
		// Adding rows and cols before % keeps the result non-negative for -1 steps. With 4 cols,
		// cursor 0 and dx -1 goes to column 3 of the same row.
		this.cursor = (this.cursor / cols + dy + rows) % rows * cols + (this.cursor % cols + dx + cols) % cols;
	}

	// turns the card under the cursor; time is the screen time of the key
	public final void select(int time) {
		// A card at 0 is gone. The first card of the move can't be turned again as its own match.
		if (this.cursor != this.first && this.board.cards[this.cursor] != 0) {
			this.turn(this.cursor, time);
		}
	}

	// ends the showing of a missed pair; in two-player and computer games the turn passes
	public final void nextTurn() {
		this.delay = 0;
		this.first = -1;
		this.second = -1;
		this.state = 2;
		if (this.mode == 3 || this.mode == 4) {
			this.subMode ^= 1;
			this.idleTime = 0;
			this.waitTime = 0;
			this.pendingMove = false;
			this.board.newTurn = true;
			this.owner.gotoState(5);
		}
	}

	// one frame of play
	public final void shift(int time, int dt) {
		this.elapsedTime += dt;
		this.litTime = Math.max(0, this.litTime - dt);
		this.shakeTime = Math.max(0, this.shakeTime - dt);
		if (this.mode == 2) {
			this.clock -= dt;
			// Lit for the last ALARM_TIME ms before the time is up.
			this.alarm = this.clock - this.checkpoints[0] < ALARM_TIME;
			if (this.clock <= this.checkpoints[0]) {
				// Clamped so the stage bonus comes out 0 instead of negative.
				this.clock = this.checkpoints[0];
				this.endRound(TEXT_TIME_UP);
				return;
			}
		} else {
			this.clock += dt;
		}
		// While a missed pair is shown, neither the idle clock nor the computer runs.
		if (this.delay > 0) {
			this.delay -= dt;
			if (this.delay <= 0) {
				this.nextTurn();
			}
			return;
		}
		if (this.mode == 4 && this.subMode == 1) {
			this.waitTime += dt;
			// pendingMove makes the computer pick at once instead of after THINK_TIME.
			if (this.pendingMove || this.waitTime >= THINK_TIME) {
				this.pendingMove = false;
				this.waitTime = 0;
				this.cursor = this.computerPick();
				this.turn(this.cursor, time);
			}
			return;
		}
		// Only a human turn reaches here, so the computer is never timed out.
		this.idleTime += dt;
		this.board.flagged = this.idleTime >= HURRY;
		// hurryShown stays true once the warning has appeared.
		this.board.hurryShown |= this.board.flagged;
		if (this.idleTime >= IDLE_LIMIT) {
			this.endRound(TEXT_TOO_SLOW);
		}
	}

	public final int getScore() {
		return this.scores[0];
	}

	// solo bonus
	public final int getSoloBonus() {
		return this.missesLeft * MISS_BONUS;
	}

	// stage bonus: a point for each tenth of a second left
	public final int getStageBonus() {
		// Example: 12345 ms left gives 123 points.
		return (this.clock - this.checkpoints[0]) / 100;
	}

	public final void applyDelta(int points) {
		this.scores[0] += points;
	}

	public final void writeState(DataOutputStream out) throws IOException {
		// The order must match readState. Fields it leaves out are reset there.
		int[] values = { this.mode, this.subMode, this.option, this.difficulty, this.stage, this.state,
				this.clock, this.checkpoints[0], this.checkpoints[1], this.delay, this.lapTime, this.scores[0],
				this.scores[1], this.kills, this.rounds, this.missesLeft, this.elapsedTime, this.cursor, this.first,
				this.second };
		for (int i = 0; i < values.length; ++i) {
			out.writeInt(values[i]);
		}
		this.board.write(out);
	}

	public final void readState(DataInputStream in) throws IOException {
		this.mode = in.readInt();
		this.subMode = in.readInt();
		this.option = in.readInt();
		this.difficulty = in.readInt();
		this.stage = in.readInt();
		this.state = in.readInt();
		this.clock = in.readInt();
		this.checkpoints[0] = in.readInt();
		this.checkpoints[1] = in.readInt();
		this.delay = in.readInt();
		this.lapTime = in.readInt();
		this.scores[0] = in.readInt();
		this.scores[1] = in.readInt();
		this.kills = in.readInt();
		this.rounds = in.readInt();
		this.missesLeft = in.readInt();
		this.elapsedTime = in.readInt();
		this.cursor = in.readInt();
		this.first = in.readInt();
		this.second = in.readInt();
		this.board.read(in);
		// The counters not saved restart as at the start of a round.
		this.dirty = true;
		this.alarm = false;
		this.litTime = 0;
		this.shakeTime = 0;
		this.idleTime = 0;
		this.pendingMove = false;
		this.waitTime = 0;
		this.pairA = -1;
		this.pairB = -1;
	}

	private void turn(int card, int time) {
		this.idleTime = 0;
		this.board.flagged = false;
		int value = this.board.cards[card];
		// Each turned card gets the next reveal number; knows() counts how many reveals ago it was
		// seen.
		this.board.seenAt[card] = ++this.board.reveals;
		// Special tiles are handled before the move state, so they never count as a move's first
		// or second card.
		if (value >= GameBoard.BOMB) {
			this.useTile(card, value, time);
		} else if (this.state == 2) {
			this.first = card;
			this.state = 1;
		} else if (this.board.cards[this.first] != value) {
			this.second = card;
			this.state = 0;
			this.delay = MISS_DELAY;
			// missesLeft stops at 0, so the solo bonus never goes negative.
			if (this.missesLeft > 0) {
				--this.missesLeft;
			}
		} else {
			int other = this.first;
			// first is cleared before scorePair, which may end the round.
			this.first = -1;
			this.state = 2;
			this.scorePair(other, card, time);
		}
	}

	// a special tile leaves the board when turned; a card already face up stays so
	private void useTile(int card, int value, int time) {
		this.board.remove(card);
		Hud.showMessage(MainMenuScreen.hints[2 * (value - GameBoard.BOMB + 8)], 0, 0);
		int pair;
		switch (value) {
			case GameBoard.BOMB: {
				if (this.mode == 2) {
					this.clock -= TILE_TIME;
					this.shakeTime = BLINK_TIME;
				} else {
					// Outside stages a bomb costs the player on turn points, never below 0.
					this.scores[this.subMode] = Math.max(0, this.scores[this.subMode] - TILE_POINTS);
				}
			}
			break;
			case GameBoard.HOURGLASS: {
				if (this.mode == 2) {
					this.clock += TILE_TIME;
					this.litTime = BLINK_TIME;
				} else {
					this.scores[this.subMode] += TILE_POINTS;
				}
			}
			break;
			case GameBoard.EYE: {
				if ((pair = this.board.randomPair(this.first)) >= 0) {
					this.board.markA = pair;
					this.board.markB = this.board.partnerOf(pair);
					// Both marked cards get the same reveal number, so the computer remembers them
					// as if turned.
					this.board.seenAt[this.board.markA] = ++this.board.reveals;
					this.board.seenAt[this.board.markB] = this.board.reveals;
					this.board.pending = true;
					this.board.marksShown = true;
				}
			}
			break;
			case GameBoard.SHUFFLE: {
				this.board.shuffle(this.first);
			}
			break;
			default: {
				// Any other special tile scores a pair for the player on turn.
				if ((pair = this.board.randomPair(this.first)) >= 0) {
					this.scorePair(pair, this.board.partnerOf(pair), time);
				}
			}
			break;
		}
	}

	private void scorePair(int a, int b, int time) {
		this.board.remove(a);
		this.board.remove(b);
		this.scores[this.subMode] += PAIR_POINTS;
		++this.kills;
		this.pairA = a;
		this.pairB = b;
		Hud.flash(time);
		if (this.board.pairsLeft() == 0) {
			this.endRound(TEXT_CLEARED);
		}
	}

	private void endRound(int text) {
		this.board.flagged = false;
		if (text == TEXT_CLEARED) {
			// The round took clock ms; in stages this is the time left instead.
			this.lapTime = this.clock;
			++this.rounds;
		} else {
			// A lost round drops the solo bonus. It also sets checkpoint 0 to the clock, so the
			// stage bonus is 0.
			this.board.locked = 1;
			this.missesLeft = 0;
			this.checkpoints[0] = this.clock;
		}
		Hud.showMessage(MainMenuScreen.texts[text], 1, -1);
		this.owner.gotoState(7);
	}

	// the computer turns the partner of a card it remembers, else a card it does not know
	private int computerPick() {
		if (this.first < 0) {
			// With no card up, start on a pair whose two cards are both remembered.
			for (int i = 0; i < this.board.cards.length; ++i) {
				if (this.knows(i) && this.knows(this.board.partnerOf(i))) {
					return i;
				}
			}
		} else if (this.knows(this.board.partnerOf(this.first))) {
			return this.board.partnerOf(this.first);
		}
		int pick = -1;
		// Pass 0 picks among unknown cards and later passes among any card. Taking the k-th
		// candidate when randomInt(k) is 0 gives each an equal chance if randomInt(k) is uniform
		// over 0..k-1.
		for (int pass = 0; pick < 0; ++pass) {
			int found = 0;
			for (int i = 0; i < this.board.cards.length; ++i) {
				if (this.board.cards[i] != 0 && i != this.first && (pass > 0 || !this.knows(i))
						&& MainMenuScreen.randomInt(++found) == 0) {
					pick = i;
				}
			}
		}
		return pick;
	}

	private boolean knows(int card) {
		// Strength 1 remembers nothing and 4 nearly all. Example: with 20 reveals, a card stamped
		// 17 is known at strength 2 because 3 < 4.
		return card >= 0 && this.board.cards[card] != 0 && this.board.seenAt[card] > 0
				&& this.board.reveals - this.board.seenAt[card] < MEMORY[this.difficulty];
	}
}
