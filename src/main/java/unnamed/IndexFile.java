package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * A file of the search index, read at positions. An archive's index lies in
 * ProxyRequestHandler.searchFolder(archive); ints are big-endian, texts UTF-8:
 * <pre>
 * meta.txt      key=value lines (urls, words, domains); it marks the index, its date is the index date
 * word.index    per word, in ascending String order: int, the position of its record in word.db
 * word.db       per word: int, the position of its URL list in table.db; unsigned byte n; n bytes text
 * domain.index  per domain (the label a host is cached under), ascending: int, its position in domain.db
 * domain.db     per domain: int, the position of its URL list in table.db; unsigned short n; n bytes text
 * table.db      URL lists: int count, then count ints, each the position of a URL in url.db, ascending
 * url.db        per URL: its text and one '\n'; at the end an int, the number of URLs
 * </pre>
 * Words are lower case, runs of letters and digits of a page's text.
 */
public final class IndexFile {
    final RandomAccessFile file;

    IndexFile(File path) throws IOException {
        file = new RandomAccessFile(path, "r");
    }

    void seek(long position) throws IOException {
        file.seek(position);
    }

    int readInt() throws IOException {
        return file.readInt();
    }

    /** The number of entries of a .index file. */
    int entries() throws IOException {
        return (int) (file.length() / 4);
    }

    /** The record position that entry i of a .index file holds. */
    int pointer(int i) throws IOException {
        seek(4L * i);
        return readInt();
    }

    /** The text of the word.db (lengthBytes 1) or domain.db (2) record at a position. */
    String text(int position, int lengthBytes) throws IOException {
        seek(position + 4L);
        byte[] text = new byte[lengthBytes == 1 ? file.readUnsignedByte() : file.readUnsignedShort()];
        file.readFully(text);
        return new String(text, StandardCharsets.UTF_8);
    }

    /** The table.db position of the URL list of the record at a position. */
    int list(int position) throws IOException {
        seek(position);
        return readInt();
    }

    /** The URL list of table.db at a position. */
    int[] urls(int position) throws IOException {
        seek(position);
        int[] urls = new int[readInt()];
        for (int i = 0; i < urls.length; ++i) {
            urls[i] = readInt();
        }
        return urls;
    }

    /** The text of the url.db entry at a position. */
    String url(int position) throws IOException {
        seek(position);
        ByteArrayOutputStream text = new ByteArrayOutputStream(100);
        for (int b; (b = file.read()) >= 0 && b != '\n'; ) {
            text.write(b);
        }
        return text.toString(StandardCharsets.UTF_8);
    }

    void close() throws IOException {
        file.close();
    }
}
