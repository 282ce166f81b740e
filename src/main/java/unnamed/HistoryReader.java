package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a report: its key=value lines up to a blank line, then its request records (request line
 * and header lines, each record ended by a blank line). A record's pointer is its number, from 0;
 * records that can't be parsed are left out.
 */
public final class HistoryReader {
    ParameterMap params = new QueryParams(8);
    /** The records of the report read last, in order. */
    List<LenientHeaders> records = new ArrayList<>();
    private File file;

    /** Reads the report's key/value lines into params and its records; false if it can't be read. */
    boolean read(File file) {
        this.file = null;
        params.clear();
        records = new ArrayList<>();
        try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                int eq = line.indexOf('=');
                params.put(eq < 0 ? line : line.substring(0, eq), eq < 0 ? null : line.substring(eq + 1));
            }
            List<String> lines = new ArrayList<>();
            do {
                line = in.readLine();
                if (line != null && !line.isEmpty()) {
                    lines.add(line);
                } else if (!lines.isEmpty()) {
                    LenientHeaders record = new LenientHeaders();
                    for (String header : lines.subList(1, lines.size())) {
                        record.addLine(header);
                    }
                    try {
                        record.parseUri(lines.get(0));
                        records.add(record);
                    } catch (IllegalArgumentException damaged) {
                    }
                    lines.clear();
                }
            } while (line != null);
        } catch (IOException ex) {
            return false;
        }
        this.file = file;
        return true;
    }

    /** The request record number pointer of the report, or null. */
    LenientHeaders read(File file, int pointer) {
        if (!file.equals(this.file) && !read(file)) {
            return null;
        }
        return pointer >= 0 && pointer < records.size() ? records.get(pointer) : null;
    }
}
