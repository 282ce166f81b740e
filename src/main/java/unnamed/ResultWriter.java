package unnamed;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes the subfolders and file entries of a directory page in one of its views.
 */
final class ResultWriter {

    /**
     * Entries per row of the grid view.
     */
    private static final int GRID_COLUMNS = 5;

    private final StringBuilder out;
    private final String bulk;
    private final NumberFormat numberFormat = NumberFormat.getInstance();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy HH:mm");

    /**
     * @param out      the page being written.
     * @param encoding the page encoding; the names on disk are in URL form already, so links
     *                 need no further encoding.
     * @param bulk     the URL prefix of the static images.
     */
    ResultWriter(final StringBuilder out, final String encoding, final String bulk) {
        this.out = out;
        this.bulk = bulk;
    }

    /**
     * Writes one row per subfolder, linked to the subfolder's directory page.
     *
     * @param dirs raw folder name to DirEntry, in the order to write.
     */
    void writeDirs(final Map dirs) {
        final Settings config = Settings.instance;
        out.append("<table cellpadding='0' cellspacing='0'>\n");
        for (final Iterator i = dirs.values().iterator(); i.hasNext(); ) {
            final DirEntry dir = (DirEntry) i.next();
            final String url = DirectoryPageRenderer.escapeHtml("./" + dir.file.getName() + '/');
            out.append("<tr><th><a href='").append(url).append(config.homePath).append("'><img src='");
            if (config.dirIcons) {
                out.append(url).append(config.homePath).append("?dir");
            } else {
                out.append(bulk).append("14.png");
            }
            out.append("' width='16' height='16' alt='' /></a></th><td><a href='").append(url)
                    .append(config.homePath).append("'>").append(DirectoryPageRenderer.escapeHtml(dir.name))
                    .append("/</a></td></tr>\n");
        }
        out.append("</table>\n");
    }

    /**
     * Writes the entries as a compact list, one link per line.
     */
    void writeListView(final FileEntry[] entries) {
        out.append("<p>\n");
        for (int i = 0; i < entries.length; i++) {
            final FileEntry entry = entries[i];
            out.append("<a href='").append(entry.href()).append("'>").append(entry).append("</a><br />\n");
        }
        out.append("</p>\n");
    }

    /**
     * Writes the entries as a grid of icons with their names.
     */
    void writeGridView(final FileEntry[] entries) {
        out.append("<table cellpadding='0' cellspacing='0'>\n");
        for (int i = 0; i < entries.length; i++) {
            if (i % GRID_COLUMNS == 0) {
                out.append("<tr>");
            }
            final FileEntry entry = entries[i];
            final String href = entry.href();
            out.append("<td align='center'><a href='").append(href).append("'><img src='").append(bulk)
                    .append("16.png' width='32' height='32' alt='' /></a><br /><a href='").append(href)
                    .append("'>").append(entry).append("</a></td>");
            if (i % GRID_COLUMNS == GRID_COLUMNS - 1 || i == entries.length - 1) {
                out.append("</tr>\n");
            }
        }
        out.append("</table>\n");
    }

    /**
     * Writes the entries as a table of links with size, date and content type.
     */
    void writeFiles(final FileEntry[] entries) {
        out.append("<table cellpadding='0' cellspacing='0'>\n");
        for (int i = 0; i < entries.length; i++) {
            final FileEntry entry = entries[i];
            out.append("<tr><td><a href='").append(entry.href()).append("'>").append(entry)
                    .append("</a></td><td align='right'>&nbsp;&nbsp;").append(numberFormat.format(entry.size))
                    .append("</td><td>&nbsp;&nbsp;").append(dateFormat.format(new Date(entry.date)))
                    .append("</td><td>&nbsp;&nbsp;");
            if (entry.description != null) {
                out.append(entry.description);
            }
            out.append("</td></tr>\n");
        }
        out.append("</table>\n");
    }
}
