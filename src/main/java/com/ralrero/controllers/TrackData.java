/*
 * Splits raw bytes into up to three segments, each running from its start character to the next
 * '?' inclusive, picked by flag bits 1 (semicolon), 2 (percent) and 4 (alt). The constructor does
 * all parsing once, and each segment search begins where the previous found segment ended, so the
 * order of the three searches matters. The field getters then read fixed offsets or
 * delimiter-bounded text from the stored segments, preferring the semicolon segment and falling
 * back to the percent segment.
 */
package com.ralrero.controllers;

public class TrackData {
    private static final String logTag = TrackData.class.getSimpleName();

    protected String data;
    protected short flags;

    protected String percentSegment;
    protected String semicolonSegment;
    protected String altSegment;

    /**
     * Parses the track segments from the received raw data
     *
     * @param rawData received raw data
     * @param trackFlags flags of the segments present
     */
    public TrackData(byte[] rawData, short trackFlags) {
        // With null input, data and the three segments stay null and flags stays 0, since the
        // segment strings are only created below.
        if (rawData == null) {
            return;
        }

        // Bytes are decoded with the platform default charset.
        data = new String(rawData);
        flags = trackFlags;

        // questionIndex carries the end of the last found segment into the next search. If a '?'
        // lookup fails it becomes -1, which indexOf treats as 0, so the next search restarts at
        // the beginning.
        int semicolonIndex = 0;
        int questionIndex = 0;
        int percentIndex = 0;
        int altIndex = 0;

        percentSegment = new String();
        semicolonSegment = new String();
        altSegment = new String();

        // a flagged semicolon segment shall start the data, otherwise, get out
        if ((flags & 1) != 0 && !data.startsWith(";")) {
            return;
        }

        // get semicolon segment
        if ((flags & 1) != 0) {
            // questionIndex is still 0 here, and data is known to start with ';', so
            // semicolonIndex is 0.
            semicolonIndex = data.indexOf(";", questionIndex);

            if (semicolonIndex != -1) {
                questionIndex = data.indexOf("?", semicolonIndex);
                if (questionIndex != -1) {
                    semicolonSegment = data.substring(semicolonIndex, questionIndex + 1);
                }
            }
        }

        // get percent segment
        if ((flags & 2) != 0) {
            percentIndex = data.indexOf("%", questionIndex);

            if (percentIndex != -1) {
                questionIndex = data.indexOf("?", percentIndex);
                if (questionIndex != -1) {
                    percentSegment = data.substring(percentIndex, questionIndex + 1);
                }
            }
        }

        // get alt segment
        if ((flags & 4) != 0) {
            // Trace: ";123?%AB?;456?" with flags 7 gives ";123?" (questionIndex 4), then "%AB?"
            // (questionIndex 8), then the ';' search from 8 finds index 9 and yields ";456?".
            altIndex = data.indexOf(";", questionIndex);

            if (altIndex != -1) {
                int altEndIndex = data.indexOf("?", altIndex);
                if (altEndIndex != -1) {
                    altSegment = data.substring(altIndex, altEndIndex + 1);
                }
            }
        }
    }

    /**
     * Returns the position of the first delimiter, in list order, that occurs at all, not the
     * leftmost one: "A=B*C" from 0 gives 3 for '*', not 1 for '='. Returns -1 when none occurs.
     */
    private int indexOfAnyDelimiter(String string, int offset) {
        String[] delimiters = new String[]
                {
                        "*",
                        ";",
                        "=",
                        "^"
                };

        int index = -1;

        for (String s : delimiters) {
            index = string.indexOf(s, offset);
            if (index != -1) {
                return index;
            }
        }

        return index;
    }

    /**
     * Gets the received data
     *
     * @return received data as string
     */
    public String getData() {
        return data;
    }

    /**
     * These report the flag bits only, not whether a segment was actually found.
     */
    public boolean hasPercentSegment() {
        if ((flags & 2) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasSemicolonSegment() {
        if ((flags & 1) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasAltSegment() {
        if ((flags & 4) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public int getPercentSegmentLength() {
        // A clear flag gives 255; a set flag whose segment was not found gives 0.
        return (flags & 2) != 0 ? percentSegment.length() : 255;
    }

    public int getSemicolonSegmentLength() {
        return (flags & 1) != 0 ? semicolonSegment.length() : 255;
    }

    public int getAltSegmentLength() {
        return (flags & 4) != 0 ? altSegment.length() : 255;
    }

    public String getPercentSegment() {
        return percentSegment;
    }

    public String getSemicolonSegment() {
        return semicolonSegment;
    }

    public String getAltSegment() {
        return altSegment;
    }

    public String getSingleCharValue() {
        int index = 0;
        String value = new String();

        // get from semicolon
        if (!semicolonSegment.isEmpty()) {
            // Takes the fifth character after '=': in ";1234=ABCDEF?" '=' is at 5, so the
            // character at 10, "E", is returned.
            index = semicolonSegment.indexOf("=");
            if (index != -1) {
                index += 5;
                value = semicolonSegment.substring(index, index + 1);
            }
        }
        // get from percent
        else if (!percentSegment.isEmpty()) {
            index = percentSegment.indexOf("^");
            if (index != -1) {
                index += 1;
                index = percentSegment.indexOf("^", index);
                if (index != -1) {
                    index += 5;
                    value = percentSegment.substring(index, index + 1);
                }
            }
        }

        return value;
    }

    public String getFirstField() {
        int index = 0;
        String value = new String();

        // get from semicolon
        if (!semicolonSegment.isEmpty()) {
            // Offset 1 skips the leading ';'; offset 2 below skips '%' and the character after it.
            // An empty result, such as a delimiter at the offset itself, also falls back to the
            // percent segment.
            index = indexOfAnyDelimiter(semicolonSegment, 1);
            if (index != -1) {
                value = semicolonSegment.substring(1, index);
            }
        }

        if (value.isEmpty()) {
            if (!percentSegment.isEmpty()) {
                index = indexOfAnyDelimiter(percentSegment, 2);
                if (index != -1) {
                    value = percentSegment.substring(2, index);
                }
            }
        }

        return value;
    }

    public String getFourCharField() {
        int index = 0;
        String value = new String();

        // get from semicolon
        if (!semicolonSegment.isEmpty()) {
            index = semicolonSegment.indexOf("=", 0);
            if (index != -1) {
                index += 1;
                // The four characters right after '=' here, or after the second '^' in the percent
                // segment.
                value = semicolonSegment.substring(index, index + 4);
            }
        }

        if (value.isEmpty()) {
            // get from percent
            if (!percentSegment.isEmpty()) {
                index = percentSegment.indexOf("^");
                if (index != -1) {
                    index += 1;
                    index = percentSegment.indexOf("^", index);
                    if (index != -1) {
                        index += 1;
                        value = percentSegment.substring(index, index + 4);
                    }
                }
            }
        }

        return value;
    }

    public String getPercentField() {
        int startIndex = 0;
        int endIndex = 0;
        String value = new String();

        // get from percent
        if (!percentSegment.isEmpty()) {
            // '%' is not a delimiter, so the field runs from just past the first delimiter found,
            // by list order, up to the next delimiter found from that point.
            startIndex = indexOfAnyDelimiter(percentSegment, 0);
            if (startIndex != -1) {
                startIndex += 1;
                endIndex = indexOfAnyDelimiter(percentSegment, startIndex);
                if (endIndex != -1) {
                    value = percentSegment.substring(startIndex, endIndex);
                }
            }
        }

        return value;
    }
}
