package com.ellazo.androidcontacts;

import java.util.Arrays;

/**
 * Compute the similarity of bytes.
 */
public class StringSimilarity {
    // Flags to keep track of matching characters.
    private final boolean[] matchedA;
    private final boolean[] matchedB;


    // Maximum length of input strings, and whether no match buffers exist.
    private final int maxLength;
    private final boolean prefixOnly;


    /**
     * With no buffers, similarity returns 1 for the prefix case and 0 for everything else.
     */
    public StringSimilarity() {
        this.prefixOnly = true;
        this.maxLength = 0;
        this.matchedB = null;
        this.matchedA = null;
    }


    /**
     * Constructs a new string similarity algorithm object.
     * Inputs longer than the maximum are truncated.
     *
     * @param maximum The maximum length of input strings.
     */
    public StringSimilarity(int maximum) {
        // maximum must not be negative; both match buffers are sized to it.
        this.maxLength = maximum;
        this.prefixOnly = false;
        this.matchedA = new boolean[maximum];
        this.matchedB = new boolean[maximum];
    }


    /**
     * Jaro-Winkler style similarity; a shorter input of at least 3 bytes
     * that is a prefix of the other scores 1.
     */
    public float similarity(byte[] bytesA, byte[] bytesB) {
        // Makes A the shorter input, so the prefix check can index B at every position of A.
        if (bytesA.length > bytesB.length) {
            byte[] bytes = bytesA;
            bytesA = bytesB;
            bytesB = bytes;
        }

        int lengthA = bytesA.length;
        int lengthB = bytesB.length;
        // A shorter input of 3 or more bytes that prefixes the other scores 1, as with "abc"
        // against "abcdef".
        if (lengthA >= 3) {
            boolean isPrefix = true;
            int i;
            for (i = 0; i<bytesA.length; ++i) {
                if (bytesA[i] != bytesB[i]) {
                    isPrefix = false;
                    break;
                }
            }
            if (isPrefix) {
                return 1.0f;
            }
        }

        if (this.prefixOnly) {
            // No match buffers: only prefix matches are scored.
            return 0;
        }

        // Truncate to maximum length.
        if (lengthA > maxLength) {
            lengthA = maxLength;
        }
        if (lengthB > maxLength) {
            lengthB = maxLength;
        }

        // Reset all match flags.
        Arrays.fill(matchedA, 0, lengthA, false);
        Arrays.fill(matchedB, 0, lengthB, false);

        // Maximum distance to keep for a match.
        final int distance = (int)Math.max(0, lengthB/2-1);

        // Number of character matches.
        int matches = 0;


        for (int i=0; i<lengthA; ++i) {
            final byte b1 = bytesA[i];
            int start = i-distance;
            if (start < 0) {
                start = 0;
            }
            int end = i+distance+1;
            if (end > lengthB) {
                end = lengthB;
            }
            for (int j=start; j<end; ++j) {
                // Each B byte is matched at most once, and the first free equal byte in the window
                // is taken.
                if (matchedB[j] || b1 != bytesB[j]) {
                    continue;
                }
                matchedA[i] = true;
                matchedB[j] = true;
                ++matches;
                break;
            }
        }

        if (0 == matches) {
            // Nothing in common
            return 0.0f;
        }

        // Count transpositions
        int transpositions = 0;
        int j = 0;
        for (int i = 0; i < lengthA; ++i) {
            if (matchedA[i]) {
                // Matched positions in A and B are equal in number, so j never runs past B's
                // matches.
                while (!matchedB[j]) {
                    ++j;
                }
                if (bytesA[i] != bytesB[j]) {
                    ++transpositions;
                }
                ++j;
            }
        }

        // transpositions/2 uses integer division. For 4 matches, lengths 4 and 5, and no
        // transpositions, the score is (1 + 0.8 + 1)/3 ≈ 0.933.
        float jaroDistance = (matches / (float) lengthA + matches / (float) lengthB +
                (matches - transpositions / 2) / (float) matches ) / 3.0f;
        // Scores below 0.7 get no prefix bonus.
        if(jaroDistance<0.7f) {
            return jaroDistance;
        }
        int samePrefix = 0;
        for (int i = 0; i < lengthA; ++i) {
            if (bytesA[i] != bytesB[i]) {
                break;
            }
            ++samePrefix;
        }
        // The bonus weight min(0.1, 1/lengthB) times the prefix never exceeds 1, so the result
        // stays at most 1. For example, 0.933 with lengthB 5 and a prefix of 4 gives about 0.96.
        return jaroDistance+ Math.min(0.1f, 1.f/lengthB)*samePrefix*(1-jaroDistance);
    }
}
