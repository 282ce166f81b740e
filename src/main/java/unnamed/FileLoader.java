package unnamed;

import java.io.File;
import java.io.IOException;

/** Loads the addresses of a report into the cache. */
public final class FileLoader {
    private final PageSource config;
    private final ProxyRequestHandler page;
    private final int title;

    FileLoader(PageSource config, ProxyRequestHandler page, int title) {
        this.config = config;
        this.page = page;
        this.title = title;
    }

    void loadHistory(File report, String folder, String name) throws IOException {
        page.handler.sendHtml(HtmlPages.messagePage(title, Views.historyView, null, title, "/"));
    }
}
