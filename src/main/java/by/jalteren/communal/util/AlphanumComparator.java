/*
 * Orders Counter objects by name in natural order. Each name is split into runs that are either
 * all digits or all non-digits, and the runs are compared pair by pair: digit runs by numeric
 * size, other runs as text. nextChunk reads one run starting at a marker, and compare advances
 * each marker by that run's length until a pair differs or one name ends.
 */
package by.jalteren.communal.util;

import by.jalteren.communal.data.Counter;

import java.util.Comparator;

public class AlphanumComparator implements Comparator<Counter> {
    /**
     * Accepts only ASCII '0'..'9' (codes 48..57), so other Unicode digits are treated as text.
     */
    private final boolean isDigit(char ch) {
        return ch >= 48 && ch <= 57;
    }

    /**
     * Returns the longest run from marker whose kind, digit or not, is set by its first char.
     * marker must be below length, so the run always has at least one char.
     */
    private final String nextChunk(String text, int length, int marker) {
        StringBuilder chunk = new StringBuilder();
        char c = text.charAt(marker);
        chunk.append(c);
        marker++;
        if (isDigit(c)) {
            while (marker < length) {
                c = text.charAt(marker);
                if (!isDigit(c)) {
                    break;
                }
                chunk.append(c);
                marker++;
            }
        } else {
            while (marker < length) {
                c = text.charAt(marker);
                if (isDigit(c)) {
                    break;
                }
                chunk.append(c);
                marker++;
            }
        }
        return chunk.toString();
    }

    @Override
    public int compare(Counter lhsCounter, Counter rhsCounter) {

        String thisString = lhsCounter.getName();
        String thatString = rhsCounter.getName();
        int thisMarker = 0;
        int thatMarker = 0;
        int thisLength = thisString.length();
        int thatLength = thatString.length();

        while (thisMarker < thisLength && thatMarker < thatLength) {
            String thisChunk = nextChunk(thisString, thisLength, thisMarker);
            thisMarker += thisChunk.length();

            String thatChunk = nextChunk(thatString, thatLength, thatMarker);
            thatMarker += thatChunk.length();

            // If both chunks contain numeric characters, sort them numerically
            int result = 0;
            // Digit runs compare by length first: "9" against "10" gives 1 - 2 = -1, so 9 sorts
            // first. Leading zeros count toward the length, so "007" sorts after "10".
            if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
                // Simple chunk comparison by length.
                int thisChunkLength = thisChunk.length();
                result = thisChunkLength - thatChunk.length();
                // If equal, the first different number counts
                if (result == 0) {
                    for (int i = 0; i < thisChunkLength; i++) {
                        result = thisChunk.charAt(i) - thatChunk.charAt(i);
                        if (result != 0) {
                            return result;
                        }
                    }
                }
            } else {
                // A text run, or a digit run against a text run, uses String.compareTo, which is
                // case-sensitive.
                result = thisChunk.compareTo(thatChunk);
            }
            if (result != 0) {
                return result;
            }
        }

        // Reached when every compared pair was equal; the shorter name comes first, e.g. "a1"
        // before "a1b".
        return thisLength - thatLength;
    }
}
