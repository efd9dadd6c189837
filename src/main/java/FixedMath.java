/*
 * Integer-only math in fixed point with 13 fractional bits: multiplication and division that avoid
 * overflow by splitting or normalizing operands, polynomial sine, cosine and atan2, a Newton
 * square root, and helpers that move a fixed-point position toward a target. Beside these are
 * array tools for filling, shuffling, searching, bounds checks, wrapping and flat indexing, plus
 * digit and time formatting into char arrays. The only shared state is the seed of a linear
 * congruential generator used by setSeed and nextInt; the shuffles and random picks take a
 * java.util.Random instead.
 */
import java.util.Random;

/**
 * Fixed-point helpers with 13 fractional bits (8192 == 1.0).
 * Angles use the same scale: 12867 == PI/2, 25735 == PI, 51470 == 2*PI.
 */
public final class FixedMath {
    /**
     * The mask in each update keeps it to 27 bits, so it stays non-negative.
     */
    static private int seed;
    static public final int[] dirX;
    static public final int[] dirY;

    static {
        // Eight unit steps 45 degrees apart: index 0 is (0,-1), 2 is (1,0), 4 is (0,1), 6 is
        // (-1,0), and odd indices are the diagonals between them.
        dirX = new int[]{0, 1, 1, 1, 0, -1, -1, -1};
        dirY = new int[]{-1, -1, 0, 1, 1, 1, 0, -1};
    }

    private FixedMath() {
    }

    public static final void setSeed(int newSeed, int skip) {
        // skip advances the generator that many times, so the same seed and skip always give the
        // same sequence from nextInt.
        seed = newSeed;
        while (skip-- > 0)
            seed = ((1103515245 * seed) + 12345) & 134217727;
    }

    public static final int nextInt(int bound) {
        seed = ((1103515245 * seed) + 12345) & 134217727;
        // The seed is non-negative, so a positive bound gives 0 to bound-1; bound 0 throws
        // ArithmeticException.
        return seed % bound;
    }

    public static final int max(int first, int second) {
        if (first > second)
            return first;
        return second;
    }

    public static final int abs(int value) {
        if (value >= 0)
            return value;
        return -value;
    }

    public static final int fixedToInt(int value) {
        // Truncates toward zero: -1.5 (-12288) gives -1, where a plain shift would give -2.
        if (value < 0)
            return -((-value) >> 13);
        return value >> 13;
    }

    public static final int intToFixed(int value) {
        // Mirrors fixedToInt; magnitudes above 262143 overflow the shift.
        if (value < 0)
            return -((-value) << 13);
        return value << 13;
    }

    public static final int mul(int x, int y) {
        if (x == 0 || y == 0)
            return 0;
        boolean negX = false;
        boolean negY = false;
        if (x < 0) {
            negX = true;
            x = -x;
        }
        if (y < 0) {
            negY = true;
            y = -y;
        }
        // split into integer and fractional parts to avoid overflow
        int xLow = x & 8191;
        int yLow = y & 8191;
        int xHigh = x >> 13;
        int yHigh = y >> 13;
        // The product is rebuilt from parts: high times high shifted up, cross terms already at
        // the right scale, low times low shifted down. For 1.5 times 2.5 (12288, 20480) that is
        // 16384 + 8192 + 4096 + 2048 = 30720, which is 3.75.
        int result = xHigh * yHigh;
        result <<= 13;
        result += xLow * yHigh;
        result += xHigh * yLow;
        result += (xLow * yLow) >> 13;
        if (negX ^ negY)
            result = -result;
        return result;
    }

    static private int div(int x, int y) {
        if (x == 0)
            return 0;
        // Division by zero saturates to plus or minus Integer.MAX_VALUE by the dividend's sign
        // instead of throwing.
        if (y == 0) {
            if (x < 0)
                return -Integer.MAX_VALUE;
            return Integer.MAX_VALUE;
        }
        boolean negX = false;
        boolean negY = false;
        if (x < 0) {
            negX = true;
            x = -x;
        }
        if (y < 0) {
            negY = true;
            y = -y;
        }
        // normalize the dividend up and the divisor down to keep precision
        int xShift = 0;
        int yShift = 0;
        // xShift lifts x's top bit to bit 30 and yShift strips y's trailing zero bits, so neither
        // shift loses bits. For 1.0/2.0: x=8192 gives xShift 17, y=16384 gives yShift 14, shift is
        // -18, and 2^30/1 shifted right 18 gives 4096, which is 0.5.
        while ((x & 1 << 30 - xShift) == 0)
            xShift++;
        while ((y & 1 << yShift) == 0)
            yShift++;
        int shift = 13 - (xShift + yShift);
        x <<= xShift;
        y >>= yShift;
        x /= y;
        if (shift > 0)
            x <<= shift;
        else
            x >>= -shift;
        if (negX ^ negY)
            x = -x;
        return x;
    }

    static private int sqrt(int value) {
        // Newton steps starting from (value + 1.0)/2, eight in all; for 4.0 (32768) the root goes
        // 20480, 16793 and on toward 16384.
        int root = value + 8192 >> 1;
        for (int iteration = 0; iteration < 8; iteration++)
            root = root + div(value, root) >> 1;
        return root;
    }

    public static final int sin(int angle) {
        int sign = 1;
        // Reduces the angle to 0..2π, then folds it into 0..π/2 with a sign: π/2..π mirrors,
        // π..3π/2 shifts down and negates, and the rest mirrors from 2π and negates.
        if ((angle %= 51470) < 0)
            angle += 51470;
        if (angle > 12867 && angle <= 25735)
            angle = 25735 - angle;
        else if (angle > 25735 && angle <= 25735 + 12867) {
            angle -= 25735;
            sign = -1;
        } else if (angle > 25735 + 12867) {
            angle = 51470 - angle;
            sign = -1;
        }
        // Evaluates angle·(1 − 0.166·a² + 0.0076·a⁴) in Horner form (1360/8192 and 62/8192); for
        // π/2 (12867) the result is about 8186, just under 1.0.
        int square = mul(angle, angle);
        int poly = (mul(62, square) - 1360);
        poly = mul(poly, square);
        poly += 8192;
        poly = mul(poly, angle);
        return sign * poly;
    }

    public static final int cos(int angle) {
        return sin(12867 - angle);
    }

    private static int asin(int value) {
        boolean negative = false;
        if (value < 0) {
            negative = true;
            value = -value;
        }
        // Precondition: |value| is at most 1.0 (8192) so the root argument stays non-negative; the
        // result is π/2 minus sqrt(1 − v) times a cubic in v, with the input's sign restored.
        int root = sqrt(8192 - value);
        int poly = 608 + mul(-154, value);
        poly = mul(poly, value);
        poly -= 1737;
        poly = mul(poly, value);
        poly += 12867;
        int result = 12867 - mul(root, poly);
        if (negative)
            result = -result;
        return result;
    }

    private static int atan(int value) {
        // Uses atan v = asin(v / sqrt(1 + v²)).
        return asin(div(value, sqrt(8192 + mul(value, value))));
    }

    public static final int atan2(int y, int x) {
        // Axis cases return exact angles (0, π, π/2 or −π/2) and keep div away from a zero
        // divisor.
        if (y == 0) {
            if (x >= 0)
                return 0;
            if (x < 0)
                return 25735;
        } else if (x == 0) {
            if (y > 0)
                return 12867;
            return -12867;
        }
        // Takes the first-quadrant angle of |y/x| and places it by the signs: y=-1, x=-1 gives π/4
        // and then π/4 − π = −3π/4, so results lie in −π..π.
        int angle = atan(abs(div(y, x)));
        if (x > 0) {
            if (y > 0)
                return angle;
            return -angle;
        }
        if (y > 0)
            return 25735 - angle;
        return angle - 25735;
    }

    public static final void moveToward(int[] pos, int index, int targetX, int targetY, int baseStep, int speed) {
        // pos holds fixed-point x and y at index and index+1; the target comes in whole units.
        targetX = intToFixed(targetX);
        targetY = intToFixed(targetY);
        int dx = targetX - pos[index];
        int dy = targetY - pos[index + 1];
        int absDx = abs(dx);
        int absDy = abs(dy);
        int step = max(absDx, absDy);
        // The step is a fraction of the remaining offset, baseStep plus speed over the larger axis
        // distance. From 0 to 10 with baseStep 0 and speed 2.0 (16384) the fraction is 0.2, so the
        // position moves 2 units. At distance 0 div saturates and the point snaps.
        step = baseStep + div(speed, step);
        // A fraction of 1.0 or more would overshoot, so the position lands exactly on the target.
        if (step >= 8192) {
            pos[index] = targetX;
            pos[index + 1] = targetY;
        } else {
            pos[index] += mul(step, dx);
            pos[index + 1] += mul(step, dy);
        }
    }

    public static final int stepToward(int from, int to, int fraction, int minStep) {
        int distance = to - from;
        // Moves by fraction of the gap plus minStep, never past to: from 0 toward 100 with
        // fraction 0.25 (2048) and minStep 3 the step is 25 + 3 = 28.
        int step = mul(distance, fraction);
        if (distance < 0) {
            if ((step -= minStep) < distance)
                return to;
        } else if ((step += minStep) > distance)
            return to;
        return from + step;
    }

    public static final void fillBytes(byte[] data, byte value) {
        if (data != null) {
            for (int index = 0; index < data.length; index++)
                data[index] = value;
        }
    }

    public static final void fillInts(int[] data, int value) {
        if (data != null) {
            for (int index = 0; index < data.length; index++)
                data[index] = value;
        }
    }

    public static void shuffleInts(int[] data, Random random) {
        int length = data.length;
        for (int index = 0; index < length - 1; index++) {
            // Each slot swaps with a random slot at or after it; the mask keeps the random value
            // non-negative for the modulo.
            int other = index + ((random.nextInt() & 0x7fffffff) % (length - index));
            int swap = data[index];
            data[index] = data[other];
            data[other] = swap;
        }
    }

    public static void shuffleBytes(byte[] data, Random random) {
        int length = data.length;
        for (int index = 0; index < length - 1; index++) {
            int other = index + ((random.nextInt() & 0x7fffffff) % (length - index));
            byte b = data[index];
            data[index] = data[other];
            data[other] = b;
        }
    }

    public static void shuffleRange(Random random, byte[] data, int start, int count) {
        int end = start + count;
        // Same shuffle limited to start..start+count-1; entries outside the range stay put.
        for (; start < end - 1; start++) {
            int other = start + ((random.nextInt() & 0x7fffffff) % (end - start));
            byte b = data[start];
            data[start] = data[other];
            data[other] = b;
        }
    }

    public static int indexOf(byte[] data, int start, int value) {
        int length = data.length;
        for (int index = start; index < length; index++) {
            if (data[index] == value)
                return index;
        }
        return -1;
    }

    public static int randomIndexOf(byte[] data, int value, Random random) {
        // A mask of -1 keeps every bit, so the whole sign-extended byte must equal value.
        return randomIndexOfMasked(data, value, -1, random);
    }

    public static int randomIndexOfMasked(byte[] data, int value, int mask, Random random) {
        int matches = 0;
        for (int index = 0; index < data.length; index++) {
            if ((data[index] & mask) == value)
                matches++;
        }
        if (matches == 0)
            return -1;
        // Chooses the pick-th match; the loop skips non-matches without touching pick and counts
        // down on matches. For {5,2,5}, value 5 and pick 1: index 0 takes pick to 0, index 1 is
        // skipped, index 2 takes it to -1 and is returned.
        int pick = (random.nextInt() & 0x7fffffff) % matches;
        int index = 0;
        while ((data[index] & mask) != value || --pick >= 0)
            index++;
        return index;
    }

    public static final int maxOf(int[] values) {
        // An empty array returns Integer.MIN_VALUE.
        int result = Integer.MIN_VALUE;
        int index = values.length;
        while (index-- > 0) {
            if (values[index] > result)
                result = values[index];
        }
        return result;
    }

    public static void addArrays(int[] target, int[] addend) {
        // Runs over target's length, so addend must be at least as long.
        int index = target.length;
        while (index-- > 0)
            target[index] += addend[index];
    }

    public static void negateArray(int[] values) {
        int index = values.length;
        while (index-- > 0)
            values[index] = -values[index];
    }

    public static boolean isInside(int[] coords, int[] sizes) {
        int index = coords.length;
        // Checks from the last coordinate down and returns false at the first one outside
        // 0..size-1; an empty array counts as inside.
        do {
            if (index-- <= 0)
                return true;
        } while (coords[index] >= 0 && coords[index] < sizes[index]);
        return false;
    }

    public static int[] wrapArray(int[] coords, int[] sizes) {
        // Adding the size after % makes negatives wrap: -1 with size 5 gives 4. The array is
        // changed in place and also returned.
        int index = coords.length;
        while (index-- > 0)
            coords[index] = ((coords[index] % sizes[index] + sizes[index])
                    % sizes[index]);
        return coords;
    }

    public static int toLinearIndex(int[] coords, int[] sizes) {
        int index = coords.length;
        // The last coordinate is most significant and the first varies fastest: {2,3} with sizes
        // {10,n} gives 3·10 + 2 = 32. An empty array throws.
        int result = coords[--index];
        while (index-- > 0)
            result = result * sizes[index] + coords[index];
        return result;
    }

    public static final void writeDigits(char[] cs, int value) {
        int length = cs.length;
        for (int index = 0; index < length; index++) {
            // Writes from the right with zero padding and drops digits that do not fit: 1234 into
            // three chars gives 234.
            cs[length - 1 - index] = (char) ('0' + value % 10);
            value /= 10;
        }
    }

    /** Fills the 'h', 'm' and 's' positions of the pattern with the given milliseconds. */
    public static final char[] formatTime(String string, char[] cs, int millis) {
        // Positions are always looked up in string, so a supplied buffer must share the pattern's
        // layout.
        if (cs == null)
            cs = string.toCharArray();
        // Rounds up to whole seconds, so 1 ms shows as 1 second and 61001 ms as 62 seconds,
        // minutes 01 and seconds 02.
        millis += 1000 - 1;
        millis /= 1000;
        int seconds = millis % 60;
        millis /= 60;
        int minutes = millis % 60;
        millis /= 60;
        int hours = millis;
        int hourPos = string.indexOf('h');
        int minutePos = string.indexOf('m');
        int secondPos = string.indexOf('s');
        // Without an 'h' slot, hours fold into minutes, and 100 minutes or more show as 99 minutes
        // 99 seconds since only two digits fit.
        if (hourPos < 0)
            minutes += hours * 60;
        if (hourPos < 0 && minutes >= 100) {
            minutes = 99;
            seconds = 99;
        }
        // The pattern needs one more char after each of 'm' and 's'.
        cs[minutePos] = (char) ('0' + minutes / 10);
        cs[minutePos + 1] = (char) ('0' + minutes % 10);
        cs[secondPos] = (char) ('0' + seconds / 10);
        cs[secondPos + 1] = (char) ('0' + seconds % 10);
        if (hourPos >= 0) {
            cs[hourPos] = (char) ('0' + hours / 10);
            cs[hourPos + 1] = (char) ('0' + hours % 10);
        }
        return cs;
    }
}
