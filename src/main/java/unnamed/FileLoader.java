package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the addresses of a history, mirror or update report into the cache: each one becomes a
 * task of the prefetcher, and the client gets a page that links back to the report's folder.
 */
public final class FileLoader {
    private final PageSource config;
    private final ProxyRequestHandler page;
    private final int title;

    FileLoader(PageSource config, ProxyRequestHandler page, int title) {
        this.config = config;
        this.page = page;
        this.title = title;
    }

    /** Queues the report's addresses that the block list lets through and starts the workers. */
    void loadHistory(File report, String folder, String name) throws IOException {
        List<RequestContext> requests = new ArrayList<>();
        HistoryReader reader = new HistoryReader();
        if (reader.read(report)) {
            LenientHeaders record;
            for (int pointer = 0; (record = reader.read(report, pointer)) != null; ++pointer) {
                RequestContext request = new RequestContext(record.location, config.roots, config.docRoot,
                    config.defaultFile, config.maxCacheSize, config.indexFiles);
                request.resolve();
                if (!request.isBlocked()) {
                    request.mapToFile();
                    requests.add(request);
                }
            }
        }
        TaskQueue.INSTANCE.enqueue(requests, null, config, config.maxCacheSize, false);
        TaskQueue.INSTANCE.startWorkers(0);

        String[] base = title == 379 ? Views.historyView : title == 378 ? Views.mirrorView : Views.updateView;
        StringBuilder sb = HtmlPages.startPage(Messages.get(title), '6', null, base, null, "/");
        sb.append("<p><a href='").append(folder.startsWith("/") ? "" : "/").append(folder).append("'>")
            .append(Messages.get(title, Integer.toString(requests.size()))).append("</a></p></div>\n");
        HtmlPages.appendFooter(sb, "/", "/");
        page.handler.sendHtml(sb.toString());
    }
}
