/*
 * A stand-in for the maker's index service, which makes the search index of an archive. It walks
 * the archive's cached pages (stored HTTP responses; text/html bodies only), strips the tags, splits
 * the text into words and writes the index into ProxyRequestHandler.searchFolder(archive), in the
 * layout that the program's reader describes in IndexFile. Run it with the program's classes:
 *
 *   java -cp target/caching-proxy-1.0.jar stubs/indexer/Indexer.java <archive folder>
 */

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import unnamed.ProxyRequestHandler;
import unnamed.SearchEngine;

public class Indexer {
    private static final Pattern CHARSET = Pattern.compile("charset=[\"']?([\\w.:-]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CHAR_REF = Pattern.compile("&#(x?)([0-9a-fA-F]+);");

    public static void main(String[] args) throws IOException {
        Path archive = new File(args[0]).getAbsoluteFile().toPath();
        File folder = ProxyRequestHandler.searchFolder(archive.toFile());
        TreeMap<String, TreeSet<String>> words = new TreeMap<>();
        TreeMap<String, TreeSet<String>> domains = new TreeMap<>();
        TreeSet<String> urls = new TreeSet<>();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(archive)) {
            files = walk.filter(Files::isRegularFile).toList();
        }
        for (Path file : files) {
            Path name = archive.relativize(file);
            String text;
            if (file.startsWith(folder.toPath()) || name.getNameCount() < 3 || file.toString().endsWith(".part")
                    || (text = text(Files.readAllBytes(file))) == null) {
                continue;
            }
            String url = url(name);
            urls.add(url);
            domains.computeIfAbsent(name.getName(0).toString(), k -> new TreeSet<>()).add(url);
            for (String word : SearchEngine.words(text)) {
                if (word.getBytes(StandardCharsets.UTF_8).length < 256) {
                    words.computeIfAbsent(word, k -> new TreeSet<>()).add(url);
                }
            }
        }

        folder.mkdirs();
        Map<String, Integer> positions = new HashMap<>();
        try (DataOutputStream out = open(folder, "url.db")) {
            for (String url : urls) {
                positions.put(url, out.size());
                out.write((url + '\n').getBytes(StandardCharsets.UTF_8));
            }
            out.writeInt(urls.size());
        }
        try (DataOutputStream table = open(folder, "table.db")) {
            write(folder, "word", words, 1, table, positions);
            write(folder, "domain", domains, 2, table, positions);
        }
        Files.writeString(new File(folder, "meta.txt").toPath(), "urls=" + urls.size() + "\nwords=" + words.size()
            + "\ndomains=" + domains.size() + "\n");
        System.out.println(folder + ": " + urls.size() + " pages, " + words.size() + " words");
    }

    private static DataOutputStream open(File folder, String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(new File(folder, name)));
    }

    /** name.index and name.db of the keys; each record points at the key's URL list, written to table. */
    private static void write(File folder, String name, TreeMap<String, TreeSet<String>> keys, int lengthBytes,
            DataOutputStream table, Map<String, Integer> positions) throws IOException {
        try (DataOutputStream index = open(folder, name + ".index"); DataOutputStream db = open(folder, name + ".db")) {
            for (Map.Entry<String, TreeSet<String>> key : keys.entrySet()) {
                index.writeInt(db.size());
                db.writeInt(table.size());
                byte[] text = key.getKey().getBytes(StandardCharsets.UTF_8);
                if (lengthBytes == 1) {
                    db.writeByte(text.length);
                } else {
                    db.writeShort(text.length);
                }
                db.write(text);
                table.writeInt(key.getValue().size());
                for (String url : key.getValue()) {
                    table.writeInt(positions.get(url));
                }
            }
        }
    }

    /** The text of a stored text/html response, or null for other files. */
    static String text(byte[] data) throws IOException {
        String head = new String(data, 0, Math.min(data.length, 8192), StandardCharsets.ISO_8859_1);
        int end = head.indexOf("\r\n\r\n");
        if (!head.startsWith("HTTP/") || end < 0) {
            return null;
        }
        String type = null;
        boolean gzip = false;
        for (String line : head.substring(0, end).split("\r\n")) {
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.startsWith("content-type:")) {
                type = line;
            } else if (lower.startsWith("content-encoding:") && lower.contains("gzip")) {
                gzip = true;
            }
        }
        if (type == null || !type.toLowerCase(Locale.ROOT).contains("text/html")) {
            return null;
        }
        byte[] body = new ByteArrayInputStream(data, end + 4, data.length - end - 4).readAllBytes();
        if (gzip) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        Matcher charset = CHARSET.matcher(type);
        if (!charset.find()) {
            charset = CHARSET.matcher(new String(body, 0, Math.min(body.length, 2048), StandardCharsets.ISO_8859_1));
        }
        String html = new String(body, charset.find(0) && Charset.isSupported(charset.group(1))
            ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8);
        html = html.replaceAll("(?is)<(script|style)\\b.*?</\\1\\s*>|<!--.*?-->|<[^>]*>", " ");
        Matcher ref = CHAR_REF.matcher(html);
        StringBuilder text = new StringBuilder(html.length());
        while (ref.find()) {
            int c = Integer.parseInt(ref.group(2), ref.group(1).isEmpty() ? 10 : 16);
            ref.appendReplacement(text, Matcher.quoteReplacement(Character.isValidCodePoint(c) ? Character.toString(c) : " "));
        }
        return ref.appendTail(text).toString().replaceAll("&\\w+;", " ");
    }

    /** The URL of a cache file: label/host folder[_port][_https]/path[%3fquery]. */
    static String url(Path name) {
        String label = name.getName(0).toString();
        String host = name.getName(1).toString();
        boolean https = host.endsWith("_https");
        if (https) {
            host = host.substring(0, host.length() - 6);
        }
        String port = "";
        int mark = host.startsWith("_") ? 0 : host.lastIndexOf('_');
        if (mark >= 0) {
            port = host.substring(Math.min(host.length(), mark + 1)).replace("_", "");
            host = host.substring(0, mark);
        }
        int dot = host.lastIndexOf('.');
        host = host.isEmpty() ? label : dot < 0 ? label + '.' + host : host.substring(0, dot + 1) + label + host.substring(dot);
        StringBuilder url = new StringBuilder(https ? "https://" : "http://").append(host);
        if (!port.isEmpty()) {
            url.append(':').append(port);
        }
        for (int i = 2; i < name.getNameCount(); ++i) {
            url.append('/').append(name.getName(i));
        }
        int query = url.indexOf("%3f", url.lastIndexOf("/"));
        if (query >= 0) {
            url.replace(query, url.length(), '?' + url.substring(query + 3).replace("%2f", "/").replace("%3f", "?").replace("%25", "%"));
        }
        return url.toString();
    }
}
