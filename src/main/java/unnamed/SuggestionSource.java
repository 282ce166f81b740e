/*
 * Gathers matching index words from every archive folder into a sorted set, skipping archives
 * whose index is null. It then writes the prefix and at most MAX of those words as a JSON array.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Words of the search index that start with a prefix, as OpenSearch suggestions
 * (application/x-suggestions+json): ["prefix",["word1","word2"]].
 */
public final class SuggestionSource {
    /** Suggestions of all archives together. */
    static final int MAX = 10;

    static String suggest(String prefix) throws IOException {
        TreeSet<String> words = new TreeSet<>();
        for (Object archive : Settings.instance.archives.values()) {
            try (SearchEngine.Index index = SearchEngine.Index.open((File) archive)) {
                if (index != null) {
                    words.addAll(index.words(prefix.toLowerCase(Locale.ROOT), MAX, null));
                }
            }
        }
        StringBuilder json = new StringBuilder(200).append('[');
        quote(json, prefix).append(",[");
        int count = 0;
        for (String word : words) {
            // count passes MAX just before an eleventh word would be written, so only the first
            // ten in sorted order appear. Duplicates across archives were already merged by the
            // set.
            if (count++ == MAX) {
                break;
            }
            quote(json.append(count > 1 ? "," : ""), word);
        }
        return json.append("]]").toString();
    }

    private static StringBuilder quote(StringBuilder json, String text) {
        json.append('"');
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < ' ') {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.append('"');
    }
}
