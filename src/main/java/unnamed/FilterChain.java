package unnamed;

import java.net.URL;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs an HTML page through the page filters. What they add to the page: the frame (a bar at
 * the top of the body that links to the listing of the page's cached folder, coloured by the
 * change mode: 3 fresh from cache, 2 revalidated, 1 replaced, 0 new) when link rewriting is on;
 * the change marks (text not found in the old copy, in s.c) and the marked words (in i.w). Script,
 * style, title and textarea contents are never marked. It also collects the page's links.
 */
public final class FilterChain {
    private static final Pattern BODY = Pattern.compile("(?i)<body\\b[^>]*>");
    private static final Pattern HEAD_END = Pattern.compile("(?i)</head\\s*>");
    private static final Pattern LINK = Pattern.compile(
        "(?i)\\b(?:href|src)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");
    private static final Pattern TAG_NAME = Pattern.compile("^</?([a-zA-Z0-9]+)");
    private static final Set<String> RAW_TEXT = Set.of("script", "style", "title", "textarea");
    private static final String STYLE = "<style type='text/css'>\n"
        + "#n{margin:0px;padding:2px 10px;font:12px Verdana,sans-serif;color:#fff;background-color:#900;}\n"
        + "#n a{color:#fff;}\n"
        + "#n.m2,#n.m3{color:#000;background-color:#e0e0e0;}\n"
        + "#n.m2 a,#n.m3 a{color:#00f;}\n"
        + "s.c{font-style:normal;font-weight:normal;color:#36c;text-decoration:none;}\n"
        + "i.w{color:#f06000;font-style:normal;}\n"
        + "</style>";

    private final ProxyBase owner;
    private ResponseBody body;
    private HostInfo url;
    private PageSource config;
    private String text;
    private boolean changed;
    private boolean styled;
    private Set<String> oldRuns;
    /** The absolute http, https and ftp addresses of the page's href and src attributes. */
    final Set<String> links = new LinkedHashSet<>();

    FilterChain(ProxyBase owner) {
        this.owner = owner;
    }

    /** Takes the body for filtering and collects its links; false when the body is not usable HTML. */
    boolean apply(ResponseBody body, HostInfo url, PageSource config) {
        this.body = body;
        this.url = url;
        this.config = config;
        text = null;
        changed = false;
        styled = false;
        links.clear();
        if (!usable(body)) {
            return false;
        }
        text = body.toString();
        Matcher m = LINK.matcher(text);
        while (m.find()) {
            String link = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
            try {
                URL target = new URL(new URL(url.value), link.trim());
                String protocol = target.getProtocol();
                if ("http".equals(protocol) || "https".equals(protocol) || "ftp".equals(protocol)) {
                    link = target.toString();
                    int hash = link.indexOf('#');
                    links.add(hash < 0 ? link : link.substring(0, hash));
                }
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    private static boolean usable(ResponseBody body) {
        if (body == null || body.bytes == null) {
            return false;
        }
        if (body.bytes.length > 1 && body.bytes[0] == 0x1f && body.bytes[1] == (byte) 0x8b) {
            body.reason = "gzip";
            return false;
        }
        return body.toString().replace("\uFEFF", "").trim().startsWith("<");
    }

    /** Takes the old copy of the page, for the change marks; false when it is not usable. */
    boolean accepts(ResponseBody oldBody) {
        oldRuns = null;
        if (!usable(oldBody)) {
            return false;
        }
        final Set<String> runs = new HashSet<>();
        walk(oldBody.toString(), run -> {
            runs.add(normalize(run));
            return run;
        });
        oldRuns = runs;
        return true;
    }

    /** Runs the filters of a page with no cached state: the frame of a new page when links are rewritten. */
    void process() {
        if (text == null) {
            throw new IllegalStateException("no HTML");
        }
        if (config != null && config.rewriteLinks) {
            emitFrameOnly(0);
        }
    }

    /** Writes the filtered page back into the body. */
    void finish() {
        if (changed && body != null) {
            body.setText(text);
            changed = false;
        }
    }

    /** Whether a filter is on: link rewriting, an old copy to compare with, or word marks. */
    boolean isActive() {
        return config != null && config.rewriteLinks || oldRuns != null || AppSettings.markEnabled;
    }

    /** Marks the words (lower case) in the page's text, with the frame when asked. */
    void applyMarks(boolean frame, String[] words, int mode) {
        StringBuilder alternatives = new StringBuilder();
        for (String word : words) {
            if (!word.isEmpty()) {
                alternatives.append(alternatives.length() == 0 ? "" : "|").append(Pattern.quote(word));
            }
        }
        if (alternatives.length() > 0) {
            final Pattern marked = Pattern.compile("(?iu)\\b(?:" + alternatives + ")\\b");
            edit(walk(text, run -> marked.matcher(run).replaceAll("<i class='w'>$0</i>")));
        }
        if (frame) {
            insertFrame(mode);
        }
        finish();
    }

    /** The frame and the change marks against the old copy. */
    void emitWithFrame(int mode) {
        markChanges();
        insertFrame(mode);
        finish();
    }

    /** The change marks against the old copy, without the frame. */
    void emitPlain(int mode) {
        markChanges();
        finish();
    }

    void emitFrameOnly(int mode) {
        insertFrame(mode);
        finish();
    }

    private void markChanges() {
        if (oldRuns == null) {
            return;
        }
        edit(walk(text, run -> run.isBlank() || oldRuns.contains(normalize(run)) ? run
            : "<s class='c'>" + run + "</s>"));
    }

    private void insertFrame(int mode) {
        StringBuilder folder = new StringBuilder(100);
        url.appendTo(folder);
        String frame = new StringBuilder(300).append("<div id='n' class='m").append(mode).append("'><a href='")
            .append(folder).append(Settings.instance.homePath).append("'>").append(folder).append("</a></div>")
            .toString();
        int start = bodyStart();
        edit(text.substring(0, start) + frame + text.substring(start));
    }

    private void edit(String newText) {
        if (!styled) {
            styled = true;
            Matcher head = HEAD_END.matcher(newText);
            int at = head.find() ? head.start() : bodyStart(newText);
            newText = newText.substring(0, at) + STYLE + newText.substring(at);
        }
        text = newText;
        changed = true;
    }

    private int bodyStart() {
        return bodyStart(text);
    }

    private static int bodyStart(String page) {
        Matcher m = BODY.matcher(page);
        return m.find() ? m.end() : 0;
    }

    /** Rewrites each text run of the body, between tags and outside raw-text elements. */
    private static String walk(String page, UnaryOperator<String> runs) {
        int i = bodyStart(page);
        int length = page.length();
        StringBuilder out = new StringBuilder(length + 200).append(page, 0, i);
        String rawEnd = null;
        while (i < length) {
            int lt = page.indexOf('<', i);
            if (lt < 0) {
                lt = length;
            }
            String run = page.substring(i, lt);
            out.append(rawEnd == null ? runs.apply(run) : run);
            if (lt == length) {
                break;
            }
            int gt = page.indexOf('>', lt);
            gt = gt < 0 ? length : gt + 1;
            String tag = page.substring(lt, gt);
            out.append(tag);
            Matcher name = TAG_NAME.matcher(tag);
            if (name.find()) {
                String element = name.group(1).toLowerCase();
                if (rawEnd == null && !tag.startsWith("</") && RAW_TEXT.contains(element)) {
                    rawEnd = element;
                } else if (element.equals(rawEnd) && tag.startsWith("</")) {
                    rawEnd = null;
                }
            }
            i = gt;
        }
        return out.toString();
    }

    private static String normalize(String run) {
        return run.trim().replaceAll("\\s+", " ");
    }
}
