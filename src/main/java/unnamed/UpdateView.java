package unnamed;

import java.io.File;

/** Lists the update report folders and shows one report's records as links. */
public final class UpdateView {
    String render(String dir, File folder, QueryParams params) {
        return HtmlPages.messagePage(148, Views.updateView, null, 383, "/");
    }

    String render(String dir, String name, String fileParam, File report, String defaultFile, QueryParams params) {
        return render(dir, report, params);
    }

    String render(String dir, String name, String fileParam, File report, QueryParams params) {
        return render(dir, report, params);
    }
}
