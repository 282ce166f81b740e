package unnamed;

import java.io.File;

/** Lists the update report folders and shows one report's records as links. */
public final class UpdateView {
    String render(String dir, File folder, QueryParams params) {
        return HistoryView.folderPage(148, Views.updateView, null, "/update/", dir, folder);
    }

    /** A report of the addresses that the update did not find: shown only. */
    String render(String dir, String name, String fileParam, File report, String defaultFile, QueryParams params) {
        return HistoryView.reportPage(148, Views.updateView, null, name, fileParam, report);
    }

    String render(String dir, String name, String fileParam, File report, QueryParams params) {
        return HistoryView.reportPage(148, Views.updateView, null, name, fileParam, report, "load", "sync", "archiv",
            "report");
    }
}
