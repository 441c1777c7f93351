package data;

import ralrarex.android.io.StringUtils;

/**
 * Data entry with two int tables parsed from a tab-separated line.
 *
 * <p>Also provides static utility methods for parsing nested delimited
 * strings.</p>
 */
public final class MapData extends Entity {
    public int[][] cells;
    public int[][] links;
    private String label;
    private int level;

    // --- Static cross-class utility methods ---

    /** Cached raw text lines, split by newline. */
    public static String[] lines;

    /** Creates an empty entry. */
    public MapData() {
    }

    /**
     * Creates a new MapData by parsing a tab-separated line.
     *
     * @param line the raw tab-separated data string
     */
    public MapData(String line) {
        String[] v = StringUtils.split(line, "\t", true);
        // This entry takes its index from column 0 of the line rather than from a constructor
        // argument.
        index = Integer.parseInt(v[0]);
        label = v[1];
        level = Integer.parseInt(v[2]);
        cells = MapData.getInputStream(v[3]);
        links = MapData.getInputStream(v[4]);
    }

    /**
     * Parses a nested {@code '&'}-outer / {@code ','}-inner delimited string
     * into a 2D int array; null or empty input gives an empty array.
     */
    public static int[][] getInputStream(String line) {
        // Null or empty input gives a zero-row array, not null, so callers can always read length.
        if (line == null || line.length() == 0) {
            return new int[0][];
        }
        String[] parts = StringUtils.split(line, "&", true);
        int[][] result = new int[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            // Rows may differ in length, and every value must parse as an int.
            String[] sub = StringUtils.split(parts[i], ",", true);
            result[i] = new int[sub.length];
            for (int j = 0; j < sub.length; j++) {
                result[i][j] = Integer.parseInt(sub[j]);
            }
        }
        return result;
    }

    /**
     * Splits raw text into lines and stores them in {@link #lines}.
     *
     * @param data the full text content
     */
    public static void exists(String data) {
        // Each call replaces the whole lines array.
        lines = StringUtils.split(data, "\n", true);
    }
}
