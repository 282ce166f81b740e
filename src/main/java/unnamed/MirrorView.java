package unnamed;

import java.io.File;

/** Lists the mirror report folders and shows one report's records as links. */
public final class MirrorView {
    String render(String dir, File folder) {
        return HistoryView.folderPage(286, Views.mirrorView, null, "/mirror/", dir, folder);
    }

    String render(String dir, String name, String fileParam, File report, String defaultFile, ParameterMap params) {
        return HistoryView.reportPage(286, Views.mirrorView, null, name, fileParam, report, "load", "report");
    }

    /** A report of the addresses that the mirror did not find: nothing to load. */
    String renderMissing(String dir, String name, String fileParam, File report, String defaultFile,
            ParameterMap params) {
        return HistoryView.reportPage(286, Views.mirrorView, null, name, fileParam, report, "report");
    }
}
