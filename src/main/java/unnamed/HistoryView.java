package unnamed;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * Lists the history report folders and shows one report's records as links. The pages of the
 * mirror and update reports are built the same way.
 */
public final class HistoryView {
    String render(String dir, File folder) {
        return folderPage(404, Views.historyView, "urlHistory", "/history/", dir, folder);
    }

    String render(String dir, String name, String fileParam, File report, String defaultFile, ParameterMap params) {
        return reportPage(404, Views.historyView, "urlHistory", name, fileParam, report, "load", "report");
    }

    /** The live report of the addresses that the servers did not find. */
    String renderEmpty() {
        return reportPage(404, Views.historyView, "urlHistory", "fileNotFound", "&amp;file=history/fileNotFound",
            Logger.fileNotFoundDir, "report");
    }

    /** A report folder: a link up, its subfolders, and its reports with links to load and delete them. */
    static String folderPage(int title, String[] view, String anchor, String tool, String dir, File folder) {
        StringBuilder sb = HtmlPages.startPage(Messages.get(title), '6', null, view, anchor, "/");
        sb.append("<h2>").append(tool).append(HtmlPages.escapeHtml(dir)).append("</h2><p>\n");
        if (!dir.isEmpty()) {
            sb.append("<a href='../'>..</a><br />\n");
        }
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String href = encode(file.getName()) + (file.isDirectory() ? "/" : "");
                sb.append("<a href='").append(href).append("'>").append(HtmlPages.escapeHtml(file.getName()))
                    .append(file.isDirectory() ? "/" : "").append("</a>");
                if (file.isFile()) {
                    appendActions(sb, href, new String[] {"load", "report"}, null);
                }
                sb.append("<br />\n");
            }
        }
        return endPage(sb);
    }

    /**
     * One report: links to its actions (archiv only where the report names an archive), its
     * key/value lines, then a link to each record: pointer and fileParam lead the request
     * handler to it.
     */
    static String reportPage(int title, String[] view, String anchor, String name, String fileParam, File report,
            String... actions) {
        HistoryReader reader = new HistoryReader();
        reader.read(report);
        StringBuilder sb = HtmlPages.startPage(Messages.get(title), '6', null, view, anchor, "/");
        sb.append("<h2>").append(HtmlPages.escapeHtml(name)).append("</h2><p>");
        appendActions(sb, encode(name), actions, reader.params);
        sb.append("</p><p>\n");
        for (Object entry : reader.params.entries().entrySet()) {
            sb.append(HtmlPages.escapeHtml(String.valueOf(entry))).append("<br />\n");
        }
        sb.append("</p><p>\n");
        for (int pointer = 0; pointer < reader.records.size(); ++pointer) {
            sb.append("<a href='http://").append(Settings.instance.ownHost).append("/?pointer=").append(pointer)
                .append(fileParam).append("'>")
                .append(HtmlPages.escapeHtml(reader.records.get(pointer).location.toString())).append("</a><br />\n");
        }
        return endPage(sb);
    }

    private static void appendActions(StringBuilder sb, String href, String[] actions, ParameterMap params) {
        for (String action : actions) {
            if (!"archiv".equals(action) || params.has("updateArchiv")) {
                sb.append(" <a href='").append(href).append('?').append(action).append("'>").append(action)
                    .append("</a>");
            }
        }
    }

    private static String endPage(StringBuilder sb) {
        sb.append("</p></div>\n");
        HtmlPages.appendFooter(sb, "/", "/");
        return sb.toString();
    }

    private static String encode(String name) {
        try {
            return URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return name;
        }
    }
}
