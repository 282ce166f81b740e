package unnamed;

import java.io.File;

/** Lists the history report folders and shows one report's records as links. */
public final class HistoryView {
    String render(String dir, File folder) {
        return HtmlPages.messagePage(404, Views.historyView, null, 385, "/");
    }

    String render(String dir, String name, String fileParam, File report, String defaultFile, ParameterMap params) {
        return render(dir, report);
    }

    String renderEmpty() {
        return render("", null);
    }
}
