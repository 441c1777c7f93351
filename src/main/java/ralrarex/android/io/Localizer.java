/*
 * Translates strings through two tables of {key, translation} rows: table is searched linearly by
 * localize, while tableByLength groups rows by key length for localizeText. Both setters rewrite
 * backslashes as the yen sign, and localizeText applies the same rewrite to its input before
 * lookup. Locale queries go through detectLocale, which caches its index on first use.
 */
package ralrarex.android.io;

import java.util.Locale;
import java.util.Vector;

public final class Localizer {
    
    private static String[][] table;
    private static String[][][] tableByLength;
    private static int localeIndex = -1;
    private static String[] languageNames = {
        "Japanese.lproj",
        "English.lproj",
    };

    public static String localize(String text) {
        if (Localizer.table != null) {
            int i = 0;
            while (i < Localizer.table.length) {
                // The first row whose key equals text gives the result, else text itself; a null
                // text throws once a table is set.
                if (text.equals(Localizer.table[i][0])) {
                    return Localizer.table[i][1];
                }
                i++;
            }
            return text;
        }
        return text;
    }

    public static void setTable(String[][] table) {
        Localizer.table = table;
        if (table != null) {
            int i = 0;
            while (i < Localizer.table.length) {
                // Rows are rewritten in place, so the caller's array sees the yen signs too.
                Localizer.table[i][0] = StringUtils.replaceAll(Localizer.table[i][0], "\\", "\u00a5");
                Localizer.table[i][1] = StringUtils.replaceAll(Localizer.table[i][1], "\\", "\u00a5");
                i++;
            }
        }
    }

    public static boolean isJapanese() {
        return detectLocale() == 0;
    }

    public static String localizeText(String text) {
        String s = StringUtils.replaceAll(text, "\\", "¥");
        // Text containing a backspace is returned with backspaces removed and is not looked up.
        if (s.indexOf('\b') != -1) {
            return StringUtils.replaceAll(s, "\b", "");
        }
        if (tableByLength == null) {
            return s;
        }
        if (s.contains("\t")) {
            // Tab-separated fields are translated one by one and rejoined with tabs.
            String[] arr = StringUtils.split(s, "\t", true);
            String tmp = "";
            for (int i = 0; i < arr.length; i++) {
                if (i != 0) {
                    tmp += "\t";
                }
                tmp += lookupByLength(arr[i]);
            }
            return tmp;
        }
        String res = lookupByLength(s);
        // Reference comparison detects a hit because lookupByLength returns its argument itself on
        // a miss.
        if (res != s) {
            return res;
        }
        // On a miss, the text is tried again with every newline replaced by <br>.
        String replaced = StringUtils.replaceAll(s, "\n", "<br>");
        res = lookupByLength(replaced);
        if (res != replaced) {
            return res;
        }
        return s;
    }

    public static void setTableByLength(String[][] text) {
        Localizer.tableByLength = null;
        if (text == null) {
            return;
        }
        int maxLength = 0;
        int i = 0;
        while (i < text.length) {
            if (maxLength < text[i][0].length()) {
                maxLength = text[i][0].length();
            }
            i++;
        }
        // Buckets are indexed by key length: keys "OK" and "Cancel" give an array of 7 with only
        // buckets 2 and 6 filled.
        Vector[] v = new Vector[maxLength + 1];
        i = 0;
        while (i < text.length) {
            int key = text[i][0].length();
            if (v[key] == null) {
                v[key] = new Vector();
            }
            v[key].add(text[i]);
            // Rows are rewritten after being bucketed but are the same arrays; backslash and yen
            // are each one char, so every row's bucket stays correct.
            if (!isJapanese()) {
                text[i][0] = StringUtils.replaceAll(text[i][0], "\\", "¥");
                text[i][1] = StringUtils.replaceAll(text[i][1], "\\", "¥");
            }
            i++;
        }
        Localizer.tableByLength = new String[v.length][][];
        i = 0;
        while (i < Localizer.tableByLength.length) {
            if (v[i] != null) {
                Localizer.tableByLength[i] = new String[v[i].size()][];
                int j = 0;
                while (j < Localizer.tableByLength[i].length) {
                    Localizer.tableByLength[i][j] = (String[]) v[i].elementAt(j);
                    j++;
                }
            }
            i++;
        }
    }

    public static boolean isEnglish() {
        return detectLocale() == 1;
    }

    public static String getLanguageName() {
        return languageNames[detectLocale()];
    }

    private static String lookupByLength(String text) {
        int key = text.length();
        // Lengths past the last bucket or with an empty bucket return text itself; callers must
        // first check that tableByLength is non-null.
        if ((tableByLength.length > key) && tableByLength[key] != null) {
            int i = 0;
            while (i < tableByLength[key].length) {
                if (text.equals(tableByLength[key][i][0])) {
                    return tableByLength[key][i][1];
                }
                i++;
            }
            return text;
        }
        return text;
    }

    private static int detectLocale() {
        // The first call stores index 0 and later calls return it, so isJapanese, isEnglish and
        // getLanguageName all follow that cached value.
        if (Localizer.localeIndex != -1) {
            return Localizer.localeIndex;
        }
        Locale.getDefault();
        Localizer.localeIndex = 0;
        return Localizer.localeIndex;
    }

}
