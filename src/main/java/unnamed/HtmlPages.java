/*
 * Builds the CSS and XHTML text for the pages this local server generates. Several stylesheet
 * methods share `appendBaseStyle`, which writes the common reset rules. Page methods mostly follow
 * one sequence: a doctype and no-cache head, then `appendPageHeader` (directly or through
 * `startPage`/`appendHeader`), which writes title, stylesheet links and the headline table and
 * opens the content div. Each then appends its body and finishes with `appendFooter`, which closes
 * body and html. Text comes from `Messages` and settings from the shared `config`.
 * `appendResourceDetails`, `appendFileDetails` and `appendResourceRow` describe a requested URL
 * for the error and filter pages.
 */
package unnamed;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Every member is static and the only state is the `config` reference, so the class works as a set
 * of page-building functions that each write into a `StringBuilder` they create or receive.
 */
public final class HtmlPages {
    /**
     * Holds the value `Settings.instance` had when this class was initialized; font size, paths,
     * host, version and lookups all go through this reference.
     */
    private static final Settings config = Settings.instance;

    /**
     * Writes the reset rules shared by every stylesheet here except `wordStyles` (and the inline
     * style in `errorPage`). `fontSize` is copied verbatim into the body rule, so callers pass a
     * complete CSS length such as ".8em" or "12px". The body rule is opened in the first chain and
     * only closed by the font-family line, so nothing may be appended between the two chains
     * except more body declarations.
     */
    private static void appendBaseStyle(StringBuilder sb, String fontSize) {
        sb
        .append("html { font-size:100.01%;}\n")
        .append("body{margin:0px; padding:0px;font-size:").append(fontSize).append("; ");
        // Only em sizes get a line-height: ".8em" adds "line-height:1.5em;", while a pixel size
        // built from `config.fontSize` (e.g. "12px") leaves line-height at the browser default.
        if (fontSize.endsWith("em")) sb.append("line-height:1.5em;");
        sb
        .append("font-family:Verdana,'Bitstream Vera Sans',Helvetica,'URW Helvetica',Lucidasans,'Gothic L','Nimbus sans L',Helmet,sans-serif;}\n")
        .append("p   {margin:0px; padding:0px;}\n")
        .append("img {border:0px;}\n")
        .append("form{margin:0px; padding:0px;}\n")
        .append("a{text-decoration:none;}\n")
        .append("table, tr, th, td {margin:0px;padding:0px;vertical-align:middle;white-space:nowrap;border:none 0px #000;font-style:normal;font-weight:normal;}\n");
    }

    /**
     * Unlike the other style methods this one appends to the caller's builder instead of returning
     * a string. It writes the base rules at .8em, then global link colors, table padding, the
     * headline block, the wide set of #content typography and syntax-color rules, and the footbar
     * links.
     */
    public static final void appendLinkStyles(StringBuilder sb) {
        appendBaseStyle(sb, ".8em");
        sb
        .append("a:link    {color:#900;}\n")
        .append("a:visited {color:#720;}\n")
        .append("a:hover   {color:#000;}\n")
        .append("a:active  {color:#900;}\n")
        .append("table{margin:0px; padding:0px; text-align:left; vertical-align:top;}\n")
        .append("tr   {margin:0px; padding:0px; text-align:left; vertical-align:top;}\n")
        .append("th   {margin:0px; padding:5px 10px 5px 0px; text-align:left; vertical-align:top;}\n")
        .append("td   {margin:0px; padding:5px 10px 5px 0px; text-align:left; vertical-align:top;}\n")
        .append("td.backgroundRed  {margin:0px; padding:0px; text-align:left; vertical-align:top;}\n")

        .append("\n#headline   {margin:0px; padding:0px; white-space:nowrap; color:#fff; background:#900;}\n")
        .append("#headline td{margin:0px; padding:0px; white-space:nowrap; vertical-align:middle; width:100%;}\n")
        .append("#headline h1{margin:0px; padding:0.8em 0px 0.8em 1em; font-size:1.4em; vertical-align:middle; color:#fff;}\n")
        .append("#headline h2{margin:0px; padding:0.5em 0px 0.5em 1em; font-size:1em; color:#aaa;}\n")
        .append("#headline a {margin:0px; padding:0px; text-decoration:none; color:#fff;}\n")
        .append("#logoScreen {display:inline;}\n")
        .append("#logoPrint  {display:none;}\n")

        .append("\n#content {margin:0px; padding:2em 2em 0px 3em; background:#fff;}\n")
        .append("#content h1 {margin:0px; padding:1em 0px 0.5em 0px; font-size:1.4em; font-weight:bold;}\n")
        .append("#content h2 {margin:0px; padding:1em 0px 0.5em 0px; font-size:1.2em; font-weight:bold;}\n")
        .append("#content h3 {margin:0px; padding:1em 0px 0.5em 0px; font-size:1em;   font-weight:bold;}\n")
        .append("#content div  {margin:0px; padding:0px 0px 0px 30px;}\n")
        .append("#content p         {margin:0px; padding:0px 0px 1em 0px;}\n")
        .append("#content ol        {margin:0px; padding:0px 0px 1em 1.9em;}\n")
        .append("#content ul        {margin:0px; padding:0px 0px 1em 1.3em; list-style-type:square;}\n")
        .append("#content ul.circle {margin:0px; padding:0px 0px 1em 1.3em; list-style-type:circle;}\n")
        .append("#content li        {margin:0px; padding:0px 0px 0.2em 0px;}\n")
        .append("#content dt {margin:0px; padding:0px;}\n")
        .append("#content dd {margin:0px; padding:0px 0px 1em 2em;}\n")
        .append("#content dd ul ul.circle {margin:0px; padding:0px 0px 0px 1em;}\n")
        .append("#content div.img     {margin:0px; padding:2em 0px 3em 0px; text-align:center;}\n")
        .append("#content div.imgZoom {margin:0px; padding:2em 0px 3em 0px; text-align:center;}\n")
        .append(".top td       {margin:0px; padding:0px 2em 0px 0px;}\n")
        .append(".top div.div2 {margin:0px; padding:0px;}\n")
        .append(".top div.div3 {margin:0px; padding:0px;}\n")
        .append(".top ul       {margin:0px; padding:0px; list-style-type:square; font:0.9em/1.6em;}\n")
        .append(".top li       {margin:0px; padding:0px;}\n")
        .append("#content address {margin:0px; padding:0px 0px 1em 0px; font-style:normal}\n")
        .append("#content td.right {text-align:right; vertical-align:top; white-space:nowrap;}\n")
        .append("#content ul a {color:#00f;text-decoration:none;}\n")
        .append("#content ul a:visited {color:#7f007f;}\n")
        .append("#content ul a:hover {color:#000;}\n")
        .append("#content th {text-align:right;font-weight:normal; }\n")
        .append("#content s{font-style:normal;font-weight:normal;color:#36c;text-decoration:none;}\n")
        .append("#content u{font-style:normal;font-weight:normal;color:#6f6f6f;text-decoration:none;}\n")
        .append("#content s.s{text-decoration:line-through;}\n")
        .append("#content u.s{text-decoration:line-through;}\n")
        .append("#content ul table {border-collapse:collapse;}\n")
        .append("#content ul th ,#content ul td   {padding:0px 10px 0px 0px;border:0px;}\n")
        .append("#content pre      {margin:0px;padding:0px; border-width:0px;font-size:1.3em;line-height:1.5em;}\n")
        .append("#content i {font-style:normal;font-weight:normal;}\n")
        .append("#content i.doc {color:#55f;}\n")
        .append("#content i.css {color:#f40;}\n")
        .append("#content i.com {color:#055;}\n")
        .append("#content i.script {color:#a40;}\n")
        .append("#content i.error {color:#f00;}\n")

        .append("\n#footbar {margin:2em 0px 0px 0px;padding:0px;white-space:nowrap;}\n")
        .append("#footbar a {color:#900;text-decoration:none;}\n")
        .append("#footbar a:visited{color:#720;}\n")
        .append("#footbar a:hover  {color:#000;}\n")
        .append("#footbar a.b {margin:0px 0px 1em 10px;display:block;}\n")
        .append("#footbar a.c {margin:0px 0px 2px 10px;float:left;display:block;}\n")
        .append("#footbar a.m {margin:0px 10px 2px 0px;float:right;}\n")
        ;
    }

    /**
     * Produces the stylesheet with the #s section, #config table and bordered table.box rules on
     * top of the .8em base. A new string is built on each call; 2500 is only an initial capacity
     * and the builder grows past it.
     */
    public static final String configStyles() {
        StringBuilder sb = new StringBuilder(2500);

        appendBaseStyle(sb,".8em");
        sb
        .append("\n#headline   {margin:0px; padding:0px; white-space:nowrap; color:#fff; background:#900;}\n")
        .append("#headline td{margin:0px; padding:0px; white-space:nowrap; vertical-align:middle; width:100%;}\n")
        .append("#headline h1{margin:0px; padding:0.8em 0px 0.8em 1em; font-size:1.4em; vertical-align:middle; color:#fff;}\n")
        .append("#headline h2{margin:0px; padding:0.5em 0px 0.5em 1em; font-size:1em; color:#aaa;}\n")
        .append("#headline a {margin:0px; padding:0px; text-decoration:none; color:#fff;}\n")
        .append("#logoScreen {display:inline;}\n")
        .append("#logoPrint  {display:none;}\n")

        .append("#s {background-color:#efefef;}\n")
        .append("#s td {margin:0px; padding:2em 2em 2em 3em; }\n")
        .append("#s h1{margin:0px 0px .3em 0px; padding:0px;font-size:1.4em;}\n")
        .append("#s div{margin:0px 0px 0px 2em; padding:0px;}\n")

        .append("#content {margin:0px; padding:2em 2em 0px 3em; background:#fff;}\n")
        .append("#content div{margin:0px 0px 2em 2em; padding:0px;}\n")
        .append("#content h1{margin:0px 0px .3em 0px; padding:0px;font-size:1.4em}\n")
        .append("#content h2{margin:1em 0px .2em 0px; padding:0px;font-size:1.2em}\n")
        .append("#content .top th {vertical-align:top;}\n")
        .append("#content label{margin:0px; padding:0px;vertical-align:top;}\n")

        .append("#content th{text-align:right; }\n")

        .append("#content table.box    {margin:0px 0px 1em 0px; padding:0px;border-collapse:collapse;border:solid 1px #000;}\n")
        .append("#content table.box thead th {padding:5px;text-align:center;font-weight:bold;background-color:#C0C0C0;border-style:solid;border-width:0px 1px;}\n")
        .append("#content table.box tr:hover  {background:#eee;}\n")
        .append("#content table.box th {padding:1px 5px;text-align:center;vertical-align:middle;font-weight:normal;border-style:solid;border-width:0px 1px;}\n")
        .append("#content table.box td{padding:1px 5px;text-align:left;vertical-align:middle;border-style:solid;border-width:0px 1px;}\n")


        .append("#config {margin:0px; padding:2em 2em 0px 3em; background:#fff;}\n")
        .append("#config th{padding:.5em;text-align:left;font-weight:bold;}\n")
        .append("#config td{padding:.5em;text-align:left;}\n")

        .append("\n#footbar {margin:2em 0px 0px 0px;padding:0px;white-space:nowrap;}\n")
        .append("#footbar a {color:#900;text-decoration:none;}\n")
        .append("#footbar a:visited{color:#720;}\n")
        .append("#footbar a:hover  {color:#000;}\n")
        .append("#footbar a.b {margin:0px 0px 1em 10px;display:block;}\n")
        .append("#footbar a.c {margin:0px 0px 2px 10px;float:left;display:block;}\n")
        .append("#footbar a.m {margin:0px 10px 2px 0px;float:right;}\n")

        .append("\n");
        // The trailing "\n" appended just above ends the text with a blank line; the rules
        // themselves do not depend on it.
        return sb.toString();
    }

    /**
     * Produces the stylesheet with the #dir, #line, #file and #info blocks and the colored
     * .a/.u/.c/.l/.e classes. Its body size comes from `config.fontSize` at call time, so a
     * changed setting shows up on the next call.
     */
    public static String directoryStyles() {
        StringBuilder sb = new StringBuilder(2500);

        // Passing a pixel length (fontSize 12 gives "12px") means `appendBaseStyle` skips the
        // em-only line-height rule.
        appendBaseStyle(sb,Integer.toString(config.fontSize)+"px");
        sb
        .append("\n#headline   {margin:0px; padding:0px; white-space:nowrap; color:#fff; background:#900;}\n")
        .append("#headline td{margin:0px; padding:0px; white-space:nowrap; vertical-align:middle; width:100%;}\n")
        .append("#headline h1{margin:0px; padding:0.8em 0px 0.8em 1em; font-size:1.4em; vertical-align:middle; color:#fff;}\n")
        .append("#headline a {margin:0px; padding:0px; text-decoration:none; color:#fff;}\n")
        .append("#logoScreen {display:inline;}\n")
        .append("#logoPrint  {display:none;}\n")

        .append("\n#content {margin:0px; padding:2em 2em 0px 1em; background:#fff;}\n")
        .append("#content td{white-space:nowrap;}\n")
        .append("#content tr:hover{background:#eee;}\n")
        .append("#content a       {color:#00f;}\n")
        .append("#content a:hover {color:#000;text-decoration:underline;}\n")
        .append("#content th img       {margin:0px 5px;}\n")
        .append("#content th a:link    {color:#5A7394;}\n")
        .append("#content th a:visited {color:#5A7394;}\n")
        .append("#content th a:active  {color:#000;}\n")
        .append("#content th a:hover   {color:#000;}\n")

        .append("#dir {margin:0px 0px 2em 0px; padding:0px; vertical-align:middle; white-space:nowrap;}\n")
        .append("#content tr{margin:0px; padding:0px; vertical-align:middle; white-space:nowrap;}\n")
        .append("#dir td{margin:0px; padding:0px; vertical-align:middle; white-space:nowrap;}\n")
        .append("#content th{margin:0px; padding:0px; vertical-align:middle; white-space:nowrap;}\n")

        .append("#dir th a   {vertical-align:middle;font-family:Verdana,'Bitstream Vera Sans',Helvetica,'URW Helvetica',Lucidasans,'Gothic L','Nimbus sans L',Helmet,sans-serif;}\n")
        .append("#dir th img {margin:0px 5px;}\n")
        .append("#dir td a   {margin:0px 5px 0px 0px;}\n")
        .append("#content th {text-align:right;font-family:monospace;}\n")

        .append("#info {margin:0px 0px 2em 0px;}\n")
        .append("#info caption{color:#f00;}\n")
        .append("#info th{padding:0px 5px;font-weight:bold;font-family:Verdana,'Bitstream Vera Sans',Helvetica,'URW Helvetica',Lucidasans,'Gothic L','Nimbus sans L',Helmet,sans-serif;}\n")
        .append("#info .error td {color:#f00;}\n")

        .append("#line {margin:0px 0px 2em 0px; padding:0px; vertical-align:middle; white-space:nowrap;}\n")
        .append("#line td{margin:0px;padding:0px 5px; vertical-align:middle;white-space:nowrap;}\n")
        .append("#file {margin:0px; padding:0px; vertical-align:middle;   white-space:nowrap;}\n")
        .append("#file td{margin:0px; padding:0px; vertical-align:middle; white-space:nowrap;}\n")
        .append("#file th img {margin:0px 5px 0px 0px;}\n")
        .append("#file td a   {margin:0px 5px 0px 0px;}\n")

        .append("#content p b {color:#f00;}\n")
        .append("#content p a.l {color:#1fb53b;cursor:crosshair;}\n")
        .append("#content p a:hover {color:#f00;}\n")
        .append("#content h1   {margin:0px 0px 1em 0px; padding:0px;font-size:1.4em;font-weight:bold;}\n")
        .append("#content div  {margin:0px; padding:0px 0px 0px 30px;}\n")
        .append("#content ul a {color:#900;}\n")
        .append("#content ul{margin:-.5em 0px 1em 0px;padding:0px;list-style-type:square;}\n")
        .append("#content li{margin:0px;padding:0px;}\n")
        .append("#content .a{margin:0px;padding:0px;white-space:nowrap;color:#900;}\n")
        .append("#content .u{margin:0px;padding:0px;white-space:nowrap;color:#49B53B;}\n")
        .append("#content .c{margin:0px;padding:0px;white-space:nowrap;color:#5A7394;}\n")
        .append("#content .l{margin:0px;padding:0px;white-space:nowrap;color:#000;}\n")
        .append("#content .e{margin:0px;padding:0px;white-space:nowrap;color:#f00;}\n")
        .append("#content i {color:#000;font-style:normal;}\n")
        .append("#content div.b{margin:0px 0px 0px 20px; padding:0px;}\n")
        .append("#content p{margin:0px;}\n")
        .append("#content p i {color:#f06000;font-style:normal;}\n")

        .append("#content pre {margin:0px 0px 1em 0px;color:#008000;font-family:Verdana,'Bitstream Vera Sans',Helvetica,'URW Helvetica',Lucidasans,'Gothic L','Nimbus sans L',Helmet,sans-serif;}\n")
        .append("#content pre i {color:#000;font-style:normal;white-space:pre;font-family:monospace;}\n")
        .append("#content pre a:link{color:#6f6f6f}\n")
        .append("#content s{font-style:normal;font-weight:normal;text-decoration:none;color:#36c;}\n")
        .append("#content u{font-style:normal;font-weight:normal;text-decoration:none;color:#6f6f6f;}\n")
        .append("#content s.s{text-decoration:line-through;}\n")
        .append("#content u.s{text-decoration:line-through;}\n")
        .append("dfn {font-style:normal;font-size:smaller;}\n")

        .append("\n#footbar {margin:2em 0px 0px 0px;padding:0px;white-space:nowrap;}\n")
        .append("#footbar a {color:#900;text-decoration:none;}\n")
        .append("#footbar a:visited{color:#720;}\n")
        .append("#footbar a:hover  {color:#000;}\n")
        .append("#footbar a.b {margin:0px 0px 1em 10px;display:block;}\n")
        .append("#footbar a.c {margin:0px 0px 2px 10px;float:left;display:block;}\n")
        .append("#footbar a.m {margin:0px 10px 2px 0px;float:right;}\n");
        // No trailing blank line is added here, unlike `configStyles`, `noticeStyles` and
        // `infoStyles`.
        return sb.toString();
    }

    /**
     * Produces the stylesheet with the `.private` grey-out rules, the framed iframe and the
     * #infobar highlight, on the .8em base with global link colors.
     */
    public static final String noticeStyles() {
        StringBuilder sb = new StringBuilder(2500);

        appendBaseStyle(sb,".8em");
        sb
        .append("a:link    {color:#900;}\n")
        .append("a:visited {color:#720;}\n")
        .append("a:hover   {color:#000;}\n")
        .append("a:active  {color:#900;}\n")

        .append("\n#headline   {margin:0px; padding:0px; white-space:nowrap; color:#fff; background:#900;}\n")
        .append("#headline td{margin:0px; padding:0px; white-space:nowrap; vertical-align:middle; width:100%;}\n")
        .append("#headline h1{margin:0px; padding:0.8em 0px 0.8em 1em; font-size:1.4em; vertical-align:middle; color:#fff;}\n")
        .append("#headline h2{margin:0px; padding:0.5em 0px 0.5em 1em; font-size:1em; color:#aaa;}\n")
        .append("#headline a {margin:0px; padding:0px; text-decoration:none; color:#fff;}\n")
        .append("#logoScreen {display:inline;}\n")
        .append("#logoPrint  {display:none;}\n")

        .append("#content {margin:0px; padding:2em 2em 0px 3em; background:#fff;}\n")
        .append("#content h1 {margin:0px; padding:1em 0px 0.5em 0px; font-size:1.4em; font-weight:bold;}\n")
        .append("#content h2 {margin:0px; padding:1em 0px 0.5em 0px; font-size:1.2em; font-weight:bold;}\n")
        .append("#content div  {margin:0px; padding:0px 0px 0px 3em;}\n")
        .append("#content a:hover {text-decoration:underline;}\n")
        .append("#content p {margin:0px; padding:0px 0px 2em 0px;}\n")
        .append("#content span {margin:0px; padding:0px;}\n")
        .append("#content h1 a {color:#000; padding:1px 5px;border:solid 1px #900; }\n")

        .append("#content ul {margin:0px; padding:0px 0px 1em 1.3em; list-style-type:square;}\n")
        .append("#content li {margin:0px; padding:0px 0px 0.2em 0px;}\n")
        .append("#content dfn {font-style:normal; font-weight:normal; color:#666;}\n")
        .append("#content strong {font-style:normal; font-weight:bold; color:#5A7394;}\n")
        .append("#content iframe {margin:0px; padding:0px; border:1px solid #000;}\n")

        .append("#content h1.private a {border-color:#ccc;}\n")
        .append("#content .private, \n#content .private a, \n#content .private dfn  {color:#aaa;}\n")

        .append("#infobar{text-decoration:none;color:#000;background:#ffffe1;display:block;}\n")
        .append("#infobar:hover{background:#f07746;text-decoration:none;}\n")
        .append("#infobar dfn{font-style:normal;font-weight:normal;color:#666;white-space:nowrap;}\n")

        .append("\n#footbar {margin:2em 0px 0px 0px;padding:0px;white-space:nowrap;}\n")
        .append("#footbar a {color:#900;text-decoration:none;}\n")
        .append("#footbar a:visited{color:#720;}\n")
        .append("#footbar a:hover  {color:#000;}\n")
        .append("#footbar a.b {margin:0px 0px 1em 10px;display:block;}\n")
        .append("#footbar a.c {margin:0px 0px 2px 10px;float:left;display:block;}\n")
        .append("#footbar a.m {margin:0px 10px 2px 0px;float:right;}\n")

        .append("\n");
        return sb.toString();
    }

    /**
     * Close to `noticeStyles`, but with tighter heading padding, a circle style for nested lists,
     * the underlined a.test link and padding on #infobar. Its two #infobar rules both apply, and
     * their declarations merge in the cascade.
     */
    public static final String infoStyles() {
        StringBuilder sb = new StringBuilder(2500);

        appendBaseStyle(sb,".8em");
        sb
        .append("a:link    {color:#900;}\n")
        .append("a:visited {color:#720;}\n")
        .append("a:hover   {color:#000;}\n")
        .append("a:active  {color:#900;}\n")

        .append("\n#headline   {margin:0px; padding:0px; white-space:nowrap; color:#fff; background:#900;}\n")
        .append("#headline td{margin:0px; padding:0px; white-space:nowrap; vertical-align:middle; width:100%;}\n")
        .append("#headline h1{margin:0px; padding:0.8em 0px 0.8em 1em; font-size:1.4em; vertical-align:middle; color:#fff;}\n")
        .append("#headline h2{margin:0px; padding:0.5em 0px 0.5em 1em; font-size:1em; color:#aaa;}\n")
        .append("#headline a {margin:0px; padding:0px; text-decoration:none; color:#fff;}\n")
        .append("#logoScreen {display:inline;}\n")
        .append("#logoPrint  {display:none;}\n")

        .append("#content {margin:0px; padding:2em 2em 0px 3em; background:#fff;}\n")
        .append("#content h1 {margin:0px; padding:0px 0px 0.5em 0px; font-size:1.4em; font-weight:bold;}\n")
        .append("#content h2 {margin:0px; padding:0px 0px 0.5em 0px; font-size:1.2em; font-weight:bold;}\n")
        .append("#content div  {margin:0px; padding:0px 0px 1em 30px;}\n")
        .append("#content a:hover {text-decoration:underline;}\n")
        .append("#content p {margin:0px; padding:0px 0px 2em 0px;}\n")

        .append("#content ul {margin:0px; padding:.5em 0px 1em 1.5em; list-style-type:square;}\n")
        .append("#content li {margin:0px; padding:0px 0px 0.5em 0px;}\n")
        .append("#content ul li ul {margin:0px; padding:.2em 0px 0px 1.5em; list-style-type:circle;}\n")

        .append("#content dfn {font-style:normal; font-weight:normal; color:#666;}\n")
        .append("#content strong {font-style:normal; font-weight:bold; color:#5A7394;}\n")
        .append("#content iframe {margin:0px 0px 2em 0px; padding:0px; border:1px solid #000;}\n")
        .append("#content a.test {text-decoration:underline;color:#00F;}\n")
        .append("#infobar{margin:0px 0px 2em 0px;padding:2em;}\n")
        .append("#infobar{text-decoration:none;color:#000;background:#ffffe1;display:block;}\n")
        .append("#infobar:hover{background:#f07746;text-decoration:none;}\n")
        .append("#infobar dfn{font-style:normal;font-weight:normal;color:#666;white-space:nowrap;}\n")

        .append("\n#footbar {margin:2em 0px 0px 0px;padding:0px;white-space:nowrap;}\n")
        .append("#footbar a {color:#900;text-decoration:none;}\n")
        .append("#footbar a:visited{color:#720;}\n")
        .append("#footbar a:hover  {color:#000;}\n")
        .append("#footbar a.b {margin:0px 0px 1em 10px;display:block;}\n")
        .append("#footbar a.c {margin:0px 0px 2px 10px;float:left;display:block;}\n")
        .append("#footbar a.m {margin:0px 10px 2px 0px;float:right;}\n")

        .append("\n");
        return sb.toString();
    }

    /**
     * Produces the frame stylesheet with the pixel font size from `config`, the #n, #s, #f blocks,
     * footbar and #content. One of two rule sets is then added depending on `pageStyle`. A null
     * `pageStyle` throws `NullPointerException` from `indexOf`.
     */
    public static final String frameStyles(String pageStyle) {
        // Only an 'r' at index 2 or later counts. For "abr" this is true; for "rab" it is false. A
        // string shorter than 3 characters gives -1 from `indexOf`, so it is false.
        boolean isAdmin = pageStyle.indexOf('r',2) != -1;
        StringBuilder sb = new StringBuilder(2500);

        appendBaseStyle(sb,Integer.toString(config.fontSize)+"px");
        sb
        .append("table{font-size:1em;}\n")
        .append("#n {color:#fff;background-color:#900;}\n")
        .append("#n img{align:center;}\n")
        .append("#n a:link    {color:#fff;}\n")
        .append("#n a:visited {color:#fff;}\n")
        .append("#n a:active  {color:#fff;}\n")
        .append("#n a:hover   {color:#000;}\n")
        .append("#s {background-color:#e0e0e0}\n")
        .append("#noActiv option {background-color:#efefef;}\n")
        .append("#f {background-color:#ededed;}\n")
        .append("b {font-weight:normal;color:#000;}\n")
        .append("#f a:link    {color:#00f;}\n")
        .append("#f a:visited {color:#00f;}\n")
        .append("#f a:active  {color:#00f;}\n")
        .append("#f a:hover   {color:#000;}\n")

        .append("\n#footbar {margin:2em 0px 0px 0px;padding:0px;white-space:nowrap;}\n")
        .append("#footbar a {color:#900;text-decoration:none;}\n")
        .append("#footbar a:visited{color:#720;}\n")
        .append("#footbar a:hover  {color:#000;}\n")
        .append("#footbar a.b {margin:0px 0px 1em 10px;display:block;}\n")
        .append("#footbar a.c {margin:0px 0px 2px 10px;float:left;display:block;}\n")
        .append("#footbar a.m {margin:0px 10px 2px 0px;float:right;}\n")

        .append("\n#content {color:#000;background-color:#fff;margin-top:5px; margin-left:15px; margin-right:15px; margin-bottom:30px;}\n")
        .append("#content tr:hover{background:#eee;}\n")
        .append("#content a       {color:#00f}\n")
        .append("#content a:hover {color:#000}\n")
        .append("#content th {font-weight:normal;text-align:left;}\n")
        .append("#content th img  {margin:0px 5px;}\n")
        .append("#content th a:link    {color:#5A7394;}\n")
        .append("#content th a:visited {color:#5A7394;}\n")
        .append("#content th a:active  {color:#000;}\n")
        .append("#content th a:hover   {color:#000;}\n")
        ;
        // The 'r' branch adds only the row tints for tr.g/tr.G and the .sub and .dt rules; the
        // directory-listing rules in the other branch are left out.
        if (isAdmin) {
            sb
            .append("tr.g {background:#feffd2}\n")
            .append("tr.G {background:#ffebd7}\n")
            .append("#content .sub {text-align:right; }\n")
            .append("#content .sub a{color:#000;}\n")
            .append("#content .dt b{font-weight:normal;color:#000;}\n")
            ;
        } else {
            // Without the 'r' this adds the #d panel and the #dir, #line, #file and syntax-color
            // rules, which largely repeat those in `directoryStyles`.
            sb
            .append("#n select{border:0px;}\n")
            .append("#n input {border:1px;}\n")
            .append("#d {background-color:#f8f8f8}\n")
            .append("#d a{text-decoration:none;}\n")
            .append("#d a:link    {color:#00f;}\n")
            .append("#d a:visited {color:#00f;}\n")
            .append("#d a:active  {color:#00f;}\n")
            .append("#d a:hover   {color:#000;}\n")

            .append("#dir {margin:0px 0px 2em 0px; padding:0px; vertical-align:middle; white-space:nowrap;}\n")
            .append("#content tr{margin:0px; padding:0px; vertical-align:middle; white-space:nowrap;}\n")
            .append("#dir td{margin:0px; padding:0px; vertical-align:middle; white-space:nowrap;}\n")
            .append("#content th{margin:0px; padding:0px; vertical-align:middle; white-space:nowrap;}\n")

            .append("#dir th a   {vertical-align:middle;font-family:Verdana,'Bitstream Vera Sans',Helvetica,'URW Helvetica',Lucidasans,'Gothic L','Nimbus sans L',Helmet,sans-serif;}\n")
            .append("#dir th img {margin:0px 5px;}\n")
            .append("#dir td a   {margin:0px 5px 0px 0px;}\n")
            .append("#content th     {text-align:right;font-family:monospace;}\n")

            .append("#line {margin:0px 0px 2em 0px; padding:0px; vertical-align:middle; white-space:nowrap;}\n")
            .append("#line td{margin:0px; padding:0px 5px; vertical-align:middle; white-space:nowrap;}\n")
            .append("#line td a{}\n")
            .append("#line td  {}\n")

            .append("#file {margin:0px; padding:0px; vertical-align:middle;   white-space:nowrap;}\n")
            .append("#file td{margin:0px; padding:0px; vertical-align:middle; white-space:nowrap;}\n")
            .append("#file th img {margin:0px 5px 0px 0px;}\n")
            .append("#file td a   {margin:0px 5px 0px 0px;}\n")

            .append("#content p i {color:#f06000;font-style:normal;font-family:Verdana,'Bitstream Vera Sans',Helvetica,'URW Helvetica',Lucidasans,'Gothic L','Nimbus sans L',Helmet,sans-serif;}\n")
            .append("#content pre {margin:0px 0px .5em 0px;color:#008000;display:block;font-family:Verdana,'Bitstream Vera Sans',Helvetica,'URW Helvetica',Lucidasans,'Gothic L','Nimbus sans L',Helmet,sans-serif;}\n")
            .append("#content i {color:#000;font-style:normal;white-space:pre;font-family:monospace;}\n")
            .append("#content s{font-style:normal;font-weight:normal;color:#36c;text-decoration:none;}\n")
            .append("#content u{font-style:normal;font-weight:normal;color:#6f6f6f;text-decoration:none;}\n")
            .append("#content s.s{text-decoration:line-through;}\n")
            .append("#content u.s{text-decoration:line-through;}\n")
            .append("dfn {font-style:normal;font-size:smaller;}\n")
            ;
        }
        // The result always ends with the last line of whichever branch ran.
        return sb.toString();
    }

    /**
     * Builds a standalone stylesheet that does not call `appendBaseStyle`: fonts are fixed at 10pt
     * arial, and the #statusbar, #statistic and #word blocks follow. The only setting it reads is
     * `config.fontSize`, used for the `#word pre` size.
     */
    public static final String wordStyles() {
        StringBuilder sb = new StringBuilder(4000);

        sb
        .append("html, body{margin:0px;padding:0px;}\n")
        .append("body,span,p,a{font-family:arial,sans-serif;font-size:10pt;}\n")
        .append("img{border:0px;}\n")
        .append("#headline{margin:0px;padding:0px;background-color:#ededed;}\n")
        .append("#headline td {text-align:center;white-space:nowrap;}\n")
        .append("#help a {font-size:8pt;white-space:nowrap;margin:0px 20px;}\n")
        .append("#searchPlugin {display:none;}\n")
        .append("#deActiv option {background-color:#efefef;}\n")

        .append("#statusbar {background-color:#900;}\n")
        .append("#statusbar td {white-space:nowrap;font-size:8pt;font-weight:bold;color:#fff;}\n")
        .append("#statusbar a{color:#fff;font-size:10pt;font-weight:bold;text-decoration:none;}\n")
        .append("#statusbar a:link,a.headWord:visited,a.headWord:active{color:#fff;}\n")
        .append("#statusbar a:hover{color:#fc0;}\n")
        .append("#statusbar a.no{text-decoration:line-through;}\n")

        .append("#statistic {color:#000;background-color:#fff;margin-top:5px;margin-left:15px;margin-right:15px;margin-bottom:30px;}\n")
        .append("#statistic a{text-decoration:none;}\n")
        .append("#statistic table thead th {background-color:#C0C0C0;text-align:center;font-weight:bold;}\n")
        .append("#statistic table {text-align:right;}\n")
        .append("#statistic table tr:hover{background-color:#C0C0C0;}\n")
        .append("#statistic table th{text-align:left;font-weight:normal;}\n")
        .append("#word {color:#000;background-color:#fff;margin-top:5px;margin-left:15px;margin-right:15px;margin-bottom:30px;")
        .append("}#word div {margin:0px 0px 10px 0px}#word div.b{margin-left:20px}\n")

        .append("#word p{margin:0px;font-size:9pt}\n")
        .append("#word p i {color:#f06000;font-style:normal;}\n")
        .append("#word pre {margin:0px;color:#008000;font-size:").append(config.fontSize).append("px; font-family:Verdana,'Bitstream Vera Sans',Helvetica,'URW Helvetica',Lucidasans,'Gothic L','Nimbus sans L',Helmet,sans-serif;}\n")
        .append("#word pre i {color:#36c;font-style:normal;}\n")
        .append("#word pre a:link{font-size:8pt;color:#6f6f6f}\n")
        .append("#word pre a:visited{font-size:8pt;}\n")
        .append("#word s{font-style:normal;font-weight:normal;color:#36c;text-decoration:none;}\n")
        .append("#word u{font-style:normal;font-weight:normal;color:#6f6f6f;text-decoration:none;}\n")
        .append("#word s.s{text-decoration:line-through;}\n")
        .append("#word u.s{text-decoration:line-through;}\n")
        .append("\n#footbar {margin:2em 0px 0px 0px;padding:0px;white-space:nowrap;}\n")
        .append("#footbar a {color:#900;text-decoration:none;}\n")
        .append("#footbar a:visited{color:#720;}\n")
        .append("#footbar a:hover  {color:#000;}\n")
        .append("#footbar a.b {margin:0px 0px 1em 10px;display:block;}\n")
        .append("#footbar a.c {margin:0px 0px 2px 10px;float:left;display:block;}\n")
        .append("#footbar a.m {margin:0px 10px 2px 0px;float:right;}\n")
        ;
        // The chain ends on the footbar rules, with no extra blank line.
        return sb.toString();
    }

    /**
     * Writes rows into a table the caller has already opened, as the callers in this class do
     * right after "<table>". The first row is either a search offer built from the query or a
     * plain link to `config.rootPath`. An optional reload/back row follows when
     * `config.showReloadLinks` is set, and a module link row follows when `base` is non-null.
     */
    private static final void appendResourceRow(StringBuilder sb, RequestContext request,String[] base, String host) {
        sb.append("<tr><th>");
        // fehlerhafter URL
        String file = request.path;
        // `query` and `pos` are assigned inside the condition below and are used only in its true
        // branch.
        String query;
        int pos;
        // The `&&` chain runs left to right and stops at the first false test, so `query.trim()`
        // and `indexOf` never run on a null query and `pos` is set only when both strings are
        // non-blank.
        if (file != null
        && file.trim().length() > 0
        && (query = request.query) != null
        && query.trim().length() > 0
        && (pos = query.indexOf("%3f")) != -1) {
            // Keeps the text before the first "%3f", escaped. For a query "abc%3fdef" the link
            // becomes rootPath + "?abc*" and the label ends in ": abc". The match is
            // case-sensitive, so "%3F" falls to the else branch.
            query = escapeHtml(query.substring(0, pos));
            sb
            .append(Messages.get(396))
            .append(":</th><td nowrap><a href='")
            .append(config.rootPath)
            .append("' target='_top'>")
            .append(Messages.get(395))
            .append("</a></td><td nowrap><a href='")
            .append(config.rootPath)
            .append('?')
            .append(query)
            .append("*' target='_top'>")
            .append(Messages.get(394))
            .append(": ")
            .append(query)
            ;
        } else {
            // Used when the path or the query is blank or the query has no "%3f"; this row has
            // only one data cell.
            sb
            .append(Messages.get(398))
            .append(":</th><td><a href='")
            .append(config.rootPath)
            .append("' target='_top'>")
            .append(Messages.get(397))
            ;
        }
        // Both branches leave an anchor and a cell open, so this shared close must stay after the
        // if/else.
        sb.append("</a></td></tr>");

        // reload
        if (config.showReloadLinks) {
            // The reload and back links run script in the browser (`location.reload()`,
            // `history.back()`), so they depend on the client allowing JavaScript links.
            sb
            .append("<tr><th>")
            .append(Messages.get(392))
            .append(": </th><td><a href='javascript:location.reload()' onmouseover= \"status='Reload';return true;\">")
            .append(Messages.get(391))
            .append("</a></td><td><a href='javascript:history.back()'>")
            .append(Messages.get(390))
            .append("</a></td></tr>");
        }
        // module
        if (base != null) {
            // `notFoundPage` passes a null `base`, so it never gets this row; the secure and
            // filter pages pass `Strings.FILTER` with their own host name.
            sb
            .append("<tr><th>")
            .append(Messages.get(417))
            .append(":</th><td><a href='");
            // `appendPath` writes the href target straight into `sb`, between the quotes opened
            // above.
            config.appendPath(sb, base, host);
            sb
            .append("' target='_top'>")
            .append(Messages.get(416))
            .append("</a></td></tr>");
        }
    }

    /**
     * Opens the document with the doctype, `<html>` and a `<head>` whose meta tags disable
     * caching, then lets `appendHeader` close the head and write the headline with `title` as its
     * link text. The builder is returned with the content div still open: callers append the body,
     * close the div and finish with `appendFooter`.
     */
    public static final StringBuilder startPage(String title, char style, String styleSupp, String[] base, String host, String prefix) {
        StringBuilder sb = new StringBuilder(1000);
        sb
        .append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n")
        .append("<html xmlns='http://www.w3.org/1999/xhtml'><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><meta http-equiv='expires' content='0' /><meta http-equiv='cache-control' content='no-cache' /><meta http-equiv='pragma' content='no-cache' />");
        appendHeader(sb, title, style, styleSupp, base, host, title, prefix);
        return sb;
    }

    /**
     * Wraps `headline` in a link to the location `config.appendPath` derives from `base` and
     * `host`, opening in the top frame. A separate builder is needed because `appendPageHeader`
     * takes the headline as a finished string. `headline` is inserted as given.
     */
    private static void appendHeader(StringBuilder sb, String title, char style, String styleSupp, String[] base, String host, String headline, String prefix) {
        StringBuilder sb2 = new StringBuilder(200);
        sb2.append("<a href='");
        config.appendPath(sb2, base, host);
        sb2.append("' target='_top'>")
        .append(headline)
        .append("</a>");
        appendPageHeader(sb, title, style, styleSupp, sb2.toString(), prefix);
    }

    /**
     * Adds to `appendHeadSection` the close of the headline table it leaves open, and opens the
     * `content` div that every page body is written into.
     */
    public static final void appendPageHeader(StringBuilder sb, String title, char style, String styleSupp, String headline, String prefix) {
        appendHeadSection(sb,title,style,styleSupp,headline,prefix);
        sb.append("</table><div id='content'>\n");
    }

    /**
     * Expects `sb` to have an open `<head>`. It writes the title and a stylesheet link named
     * prefix + style character + ".css" (prefix "/" and style '4' give "/4.css"), then the
     * favicon. It then closes the head, opens the body and starts the full-width headline table
     * with the headline cell and the logo link. The table is left open for the caller to close.
     */
    public static final void appendHeadSection(StringBuilder sb, String title, char style, String styleSupp, String headline, String prefix) {
        sb.append("<title>").append(title).append("</title>\n");
        // stylesheet
        sb.append("<link rel='stylesheet' type='text/css' href='")
        .append(prefix).append(style).append(".css' />");
        // Only style '4' gets a second stylesheet, "2.css", limited to print media.
        if ('4' == style) {
            sb.append("<link rel='stylesheet' type='text/css' href='")
            .append(prefix).append("2.css' media='print' />");
        }
        // `styleSupp` is raw markup placed inside the head; every caller in this class passes
        // null.
        if (styleSupp != null) sb.append(styleSupp);
        // icon
        sb.append("<link rel='shortcut icon' href='").append(prefix).append("favicon.ico' />");

        // body
        sb.append("</head><body>\n")
        .append("<table width='100%' cellpadding='0' cellspacing='0'><tr id='headline'>\n<td><h1>")
        .append(headline)
        .append("</h1></td>\n<td><a href='http://");
        config.appendHost(sb);
        // Both logo images are always written; the `#logoScreen`/`#logoPrint` display rules in the
        // stylesheets decide which one shows on screen.
        sb.append("' target='_top'><img alt='MM3' id='logoPrint' src='")
        .append(prefix).append("29.png' /><img alt='MM3' id='logoScreen' src='")
        .append(prefix).append("28.png' /> WebAssistant</a>&nbsp;&nbsp;</td></tr>");
    }

    /**
     * Builds the not-found page: a "404 " title, a description of the requested URL and, when a
     * cache path is known, of the cached file. A validity message follows, then a table of
     * recovery links (history, the resource row, and an online retry when `valid` is false), and
     * finally the footer.
     */
    public static final String notFoundPage(String title, RequestContext request, boolean valid, boolean ownFile) {
        // CSS and image links are absolute, using one of two fixed base URLs; the https one is
        // chosen when the request is secure so the page loads no plain-http resources.
        String prefix = request.isSecure() ? "https://acme.example/" : "http://acme.example/";
        // Style '4' also brings in the print stylesheet; the headline link comes from
        // `Strings.MAIN` with a null host.
        StringBuilder sb = startPage(new StringBuilder(100).append("404 ").append(title).toString(), '4', null, Strings.MAIN, null, prefix);
        // `appendResourceDetails` leaves the list and its div open; `appendFileDetails` adds a
        // second list item and closes the list.
        appendResourceDetails(sb,request.url);

        String file = request.cachePath;
        if (file != null) appendFileDetails(sb, request.url, file);

        // A valid request gets message 406; otherwise message 407 receives the `Strings.FILTER`
        // lookup as its argument.
        sb.append("</div><br /><p>")
        .append(valid ? Messages.get(406) : Messages.get(407, config.lookup(Strings.FILTER, null)))
        .append("</p><br /><h2>")
        .append(Messages.get(405))
        .append("</h2><div class='div2'>");

        // `load()` is called on the URL object before `getCached()` is consulted below.
        HostInfo host = request.url;
        host.load();
        sb.append("<table>");
        // The history row is only written when `AppSettings.historyEnabled`; otherwise the table
        // starts with the resource row.
        if (AppSettings.historyEnabled) {
            sb.append("<tr><th>")
            .append(Messages.get(404))
            .append(":</th><td><a href='http://");
            config.appendHost(sb);
            sb.append("/history/offline' target='_top'>")
             .append(Messages.get(399))
             .append("</a></td>");

            // The third cell appears only for `ownFile`: an offline-history link when there is no
            // cached copy, and a message naming the history page when there is.
            if (ownFile) {
                if (host.getCached() == null) {
                    sb.append("<td><a href='http://");
                    config.appendHost(sb);
                    // The escape call pairs the single quote, which delimits this href, with its
                    // percent-encoded form "%27".
                    sb.append("/history/offline?url=")
                     .append(StringEscaper.escape(host.value, '\'', "%27"))
                     .append("'>")
                     .append(Messages.get(403))
                     .append("</a></td>");
                } else {
                    sb.append("<td>")
                     .append(Messages.get(401, config.lookup(Strings.HISTORY, "urlHistory")))
                     .append("</td>");
                }
            }
            sb.append("</tr>");
        }

        // Null base and host keep the module row out of this page.
        appendResourceRow(sb, request, null, null);

        // When the request was not valid, a retry link passes `isOnline=yes` and the request URL
        // to the local host.
        if (!valid) {
            sb.append("<tr><th>")
            .append(Messages.get(389))
            .append(":</th><td colspan='2'><a href='http://");
            config.appendHost(sb);
            sb.append("?isOnline=yes&amp;url=")
            .append(request.url)
            .append("'>")
            .append(Messages.get(388))
            .append("</a></td></tr>");
        }
        // Closes the recovery table, the "div2" block opened for the details, and the content div.
        sb.append("</table></div></div>");
        // Images come from the same base URL as the stylesheets; "/" makes the footer's home link
        // point at the server root.
        appendFooter(sb, prefix, "/");
        return sb.toString();
    }

    /**
     * Opens the details block with a "Resource" heading, a "div2" div, a list and a "URL" item.
     * The item holds a table with the URL as a link, the path as breadcrumb links, and optional
     * page, detail and description rows from `ResourceDescriber`. It closes the table and item
     * only, leaving the list and div for the caller.
     */
    private static void appendResourceDetails(StringBuilder sb, HostInfo host) {
        // `host` is turned into text once and that copy is used for both the href and the visible
        // link text.
        StringBuilder hb = new StringBuilder(50);
        hb.append(host);

        sb.append("<h2>Resource</h2><div class='div2'><ul><li>URL<table><tr><th>")
        .append(Messages.get(412))
        .append("</th><td><a href='")
        .append(hb)
        .append("'>")
        .append(hb)
        .append("</a></td></tr><tr><th>")
        .append(Messages.get(411))
        .append("</th><td>/");
        // Each breadcrumb href is the cumulative path so far with a trailing slash. For the path
        // "/a/b/c" the links are "/a/", "/a/b/" and "/a/b/c/", labeled a, b and c.
        // `StringTokenizer` skips empty segments, so "//a" yields only "/a/". Segments are escaped
        // before they enter either the href or the label.
        StringBuilder sb2 = new StringBuilder("/");
        // `host.getPath()` must not be null; `StringTokenizer` throws `NullPointerException` on a
        // null string.
        StringTokenizer snt = new StringTokenizer(host.getPath(),"/");
        String pathSegment;
        for (; snt.hasMoreTokens() ;) {
            pathSegment = escapeHtml(snt.nextToken());
            sb2.append(pathSegment).append('/');
            sb.append("<a href='").append(sb2).append("'>")
            .append(pathSegment).append("</a>/");
        }
        sb.append("</td></tr>");

        // A new describer is made per call from the current proxy settings and serves the link,
        // detail and description rows below.
        ResourceDescriber resource = new ResourceDescriber(config.proxySettings);
        String file;
        // The page row is written only when `getPage()` is non-null. Its href is the escaped page
        // name relative to the current directory, and its link text comes from
        // `resource.appendLink`.
        if ((file = host.getPage()) != null) {
            sb.append("<tr><th>")
            .append(Messages.get(410))
            .append("</th><td><a href='./")
            .append(escapeHtml(file))
            .append("'>");
            resource.appendLink(host,sb);
            sb.append("</a></td></tr>");
        }
        if (host.getDetail() != null) {
            sb.append("<tr><th>")
            .append(Messages.get(409))
            .append("</th><td>");
            resource.appendDetail(host, sb);
            sb.append("</td></tr>");
        }

        String info;
        // The description row is skipped when `describe` returns null; a non-null result is
        // inserted as it is returned.
        if ((info = resource.describe(host)) != null) {
            sb.append("<tr><th>")
            .append(Messages.get(408))
            .append("</th><td>")
            .append(info)
            .append("</td></tr>");
        }

        // The list and the "div2" div stay open here; callers close them themselves or through
        // `appendFileDetails`.
        sb.append("</table><br /></li>");
    }

    /**
     * Splits a cache path into a domain part, a directory, a file name, a query and a detail. The
     * split is made at the second '/': "x/h/d/p" gives domain "x/h" and rest "/d/p". The path
     * needs at least two slashes, because with fewer the second `indexOf` is -1 and `substring(0,
     * -1)` throws `StringIndexOutOfBoundsException`.
     */
    private static void appendFileDetails(StringBuilder sb, HostInfo host, String file) {
        int pos = file.indexOf('/',file.indexOf('/')+1);
        String domain = file.substring(0,pos);
        file = file.substring(pos);

        // `iQ` marks an encoded "?" ("%3f") and `iD` marks the "%3f_" form that starts the detail
        // part. Because "%3f_" begins with "%3f", `iQ` is never after `iD` when `iD` is found.
        int iQ = file.indexOf("%3f");
        int iD = file.indexOf("%3f_");
        String path;
        String query;
        String detail;
        if (iQ != -1 || iD != -1) {
            // When both find the same spot, the first marker is the detail, so the query is
            // searched for again past its four characters. For "/d/p%3f_b%3fa", `iQ` and `iD` are
            // 4, and the new `iQ` is 9.
            if (iQ == iD) iQ = file.indexOf("%3f", iD + 4);
            if (iQ != -1 && iD == -1) {
                // path, query
                path = file.substring(0,iQ);
                query = file.substring(iQ);
                detail = null;
            } else if (iQ == -1 && iD != -1) {
                // path, detail
                path = file.substring(0,iD);
                query = null;
                detail = file.substring(iD);
            } else {
                // For "/d/p%3fa%3f_b", `iQ` is 4 and `iD` is 8: path "/d/p", query "%3fa", detail
                // "%3f_b". The markers stay in the query and detail strings shown below.
                if (iQ < iD) {
                    // path, query, detail
                    path = file.substring(0, iQ);
                    query = file.substring(iQ,iD);
                    detail = file.substring(iD);
                } else {
                    // path, detail, query
                    path = file.substring(0, iD);
                    detail = file.substring(iD, iQ);
                    query = file.substring(iQ);
                }
            }
        } else {
            // path
            path = file;
            query = null;
            detail = null;
        }
        String dir;
        String mfile;
        // `path` always starts with the '/' kept by the split and markers start at index 1 or
        // later, so `pos` is never -1. A path of just "/" takes the first branch and gives an
        // empty file name rather than null.
        pos = path.lastIndexOf('/');
        if (pos == 0) {
            dir = "/";
            mfile = path.substring(pos+1);
        } else if (pos == path.length()-1) {
            dir = path;
            mfile = null;
        } else {
            // The directory keeps its trailing slash, so "/d/e/p" gives dir "/d/e/" and file "p".
            dir = path.substring(0,pos+1);
            mfile = path.substring(pos+1);
        }

        // Adds a second "File" item to the list that `appendResourceDetails` opened, with the
        // domain as a link to the URL object's text followed by '/' and the root path.
        sb.append("<li>File<table><tr><th>")
        .append(Messages.get(412))
        .append("</th><td><a href='");
        sb.append(host);
        sb.append('/').append(config.rootPath).append("'>")
        .append(escapeHtml(domain))
        .append("</a></td></tr><tr><th>")
        .append(Messages.get(411))
        .append("</th><td>/");
        // Unlike the resource breadcrumbs, each href here ends in `config.rootPath`: dir "/d/e/"
        // gives "/d/" + rootPath and "/d/e/" + rootPath.
        StringBuilder sb2 = new StringBuilder("/");
        StringTokenizer snt = new StringTokenizer(dir,"/");
        String pathSegment;
        for (; snt.hasMoreTokens() ;) {
            pathSegment = escapeHtml(snt.nextToken());
            sb2.append(pathSegment).append('/');
            sb.append("<a href='")
            .append(sb2)
            .append(config.rootPath)
            .append("'>")
            .append(pathSegment)
            .append("</a>/");
        }
        sb.append("</td></tr>");

        // file
        if (mfile != null) sb.append("<tr><th>")
        .append(Messages.get(410))
        .append("</th><td>")
        .append(escapeHtml(mfile))
        .append("</td></tr>");

        // This row uses label 409 and the detail row below uses 408, the reverse of the detail and
        // description rows in `appendResourceDetails`.
        if (query != null) sb.append("<tr><th>")
        .append(Messages.get(409))
        .append("</th><td>")
        .append(escapeHtml(query))
        .append("</td></tr>");

        if (detail != null) sb.append("<tr><th>")
        .append(Messages.get(408))
        .append("</th><td>")
        .append(escapeHtml(detail))
        .append("</td></tr>");

        // Closing the list here ends the list `appendResourceDetails` opened.
        sb.append("</table></li></ul>");
    }

    /**
     * Returns null for null. Otherwise it replaces the five characters with special meaning in
     * HTML text and attribute values with entities and copies every other character unchanged,
     * non-ASCII included: "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;". The extra 16 characters
     * of capacity only reduce regrowth.
     */
    static String escapeHtml(String s) {
        if (s == null) return null;
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '"': out.append("&quot;"); break;
            case '\'': out.append("&#39;"); break;
            default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Builds the page shown when a URL is not available offline: the usual no-cache head, a
     * headline linked to the URL history, the escaped URL, a link to the offline history list, and
     * the footer. All resource paths are relative to "/".
     */
    public static final String offlinePage(String url) {
        StringBuilder sb = new StringBuilder(1000);

        sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n")
        .append("<html xmlns='http://www.w3.org/1999/xhtml'><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><meta http-equiv='expires' content='0' /><meta http-equiv='cache-control' content='no-cache' /><meta http-equiv='pragma' content='no-cache' />");

        String headline = Messages.get(387);
        appendHeader(sb, headline, '4', null, Strings.HISTORY, "urlHistory", headline, "/");

        // The header above left the content div open; the "</div>" at the end of this chain closes
        // it before the footer.
        sb.append(Messages.get(386))
        .append("<br />")
        .append(escapeHtml(url))
        .append("<br /><br /><br />")
        .append(Messages.get(387))
        .append(": <a href='/history/offline' target='_top'>")
        .append(Messages.get(399))
        .append("</a><br /></div>");

        appendFooter(sb,"/","/");
        return sb.toString();
    }

    /**
     * Builds the page for a failed secure connection: the resource details, two messages with
     * `error` after the second, then a table holding the resource row, which includes the module
     * link.
     */
    public static final String secureMessagePage(RequestContext request, String error) {
        String prefix = request.isSecure() ? "https://acme.example/" : "http://acme.example/";
        StringBuilder sb = startPage(Messages.get(1069), '4', null, Strings.FILTER, "https", prefix);

        appendResourceDetails(sb,request.url);
        // Closes the list and the "div2" div that `appendResourceDetails` left open, since this
        // page adds no file item.
        sb.append("</ul></div>")
        .append(Messages.get(1068))
        .append("<br />")
        .append(Messages.get(1067))
        .append(": ")
        .append(error)
        .append(" <br /><br />");

        sb.append("<table>");
        // Passing `Strings.FILTER` and "https" makes `appendResourceRow` add its module row,
        // linked to the same location as the headline.
        appendResourceRow(sb, request, Strings.FILTER, "https");
        sb.append("</table></div></div>");
        appendFooter(sb, prefix, "/");
        return sb.toString();
    }

    /**
     * Builds the page for a response whose headers could not be read: a heading, an explanation
     * and the details `headers.appendDetails` writes. Resources use the https base URL when
     * `headers.location.hasScheme(3)` is true.
     */
    public static final String statusPage(LenientHeaders headers) {
        String prefix = headers.location.hasScheme(3) ? "https://acme.example/" : "http://acme.example/";
        StringBuilder sb = startPage(Messages.get(418), '4', null, Strings.MAIN, null, prefix);
        sb.append("<h3>").append(Messages.get(1090))
        .append("</h3>")
        .append(Messages.get(1089))
        .append("<br /><br />");

        headers.appendDetails(sb);
        sb.append("<br /></div>");
        appendFooter(sb, prefix, "/");
        return sb.toString();
    }

    /**
     * Builds a self-contained page without the header or footer helpers and without a stylesheet.
     * It holds a heading, an explanation, `sample` in italics, the history "access" location (used
     * as both href and text, opening in a new window), a second section, and the version and
     * support mail links.
     */
    public static final String aboutPage(String sample) {
        String access = config.lookup(Strings.HISTORY,"access");
        StringBuilder sb = new StringBuilder(1000);
        sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n")
        .append("<html xmlns='http://www.w3.org/1999/xhtml'><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><meta http-equiv='expires' content='0' /><meta http-equiv='cache-control' content='no-cache' /><meta http-equiv='pragma' content='no-cache' />")
        .append("<title>").append(Messages.get(427)).append("</title></head><body><h1>")
        .append(Messages.get(427)).append("</h1><p>").append(Messages.get(426)).append("</p><i>").append(sample)
        .append("</i><br /><br />")
        .append(Messages.get(417)).append(": <a href='").append(access).append("' target='_blank'>").append(access).append("</a><br /><br /><h2>")
        .append(Messages.get(425)).append("</h2><p>").append(Messages.get(424)).append("</p><br /><br /><a href='http://")
        .append(config.homeHost()).append("' target='_blank'>&copy; Acme, ");
        config.appendVersion(sb);
        sb.append("</a><br /><a href='mailto:")
        .append(config.supportEmail()).append(Messages.get(1072)).append("'>").append(config.supportEmail())
        .append("</a></body></html>");
        return sb.toString();
    }

    /**
     * Builds the page shown when a filter has acted on a request: the resource details plus a
     * filter item with the filter's name, pattern and mode, then a table with the resource row.
     * `request.filter` must be non-null, because its append methods are called directly.
     */
    public static final String filterPage(RequestContext request) {
        String prefix = request.isSecure() ? "https://acme.example/" : "http://acme.example/";
        StringBuilder sb = startPage(Messages.get(873), '4', null, Strings.FILTER, "filter", prefix);
        appendResourceDetails(sb,request.url);
        // filter
        ContentFilter filter = request.filter;
        sb.append("<li>").append(Messages.get(415))
        .append("<table><tr><th>")
        .append(Messages.get(412))
        .append("</th><td>");
        filter.appendName(sb);
        sb.append("</td></tr><tr><th>")
        .append(Messages.get(411))
        .append("</th><td>");
        filter.appendPattern(sb);
        sb.append("</td></tr><tr><th>")
        .append(Messages.get(410))
        .append("</th><td>");
        filter.appendMode(sb);
        // This one chain closes the filter table, its item, the list and the "div2" div, then
        // opens the table that `appendResourceRow` fills.
        sb.append("</td></tr></table></li></ul></div><br /><table>");
        appendResourceRow(sb, request, Strings.FILTER, "filter");
        sb.append("</table></div></div>");
        appendFooter(sb, prefix, "/");
        return sb.toString();
    }

    /**
     * Starts the validator page and returns the open builder. The content div is open with the
     * warnings and the URL form already in it, so the caller appends the results, closes the div
     * and adds the footer. The meta charset is the `encoding` given, and unlike the other pages
     * the html element has no namespace.
     */
    public static final StringBuilder validatorStart(String encoding, String warnings, String url) {
        StringBuilder sb = new StringBuilder(10000);

        sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n")
        .append("<html><head><meta http-equiv='content-type' content='text/html; charset=").append(encoding).append("' />");

        String title = Messages.get(423);
        // `appendPageHeader` is called directly, so the headline is the plain title with no link.
        appendPageHeader(sb, title, '4', null, title, "/");

        // `warnings` is inserted as given; the URL is escaped because it lands inside a
        // single-quoted value attribute.
        sb.append(warnings)
        .append("<br /> <br /><form action='/htmlValidator.html' method='get' accept-charset='UTF-8'> URL: <input type='text' name='url' size='50' value='")
        .append(escapeHtml(url))
        .append("' /> <input type='submit' value='OK' /></form>");

        return sb;
    }

    /**
     * Builds the start page: a headline linked to `Strings.HOME`, a title built from the version,
     * and the stylesheet for style '8'. A chain of message templates follows, filled with the
     * application name, the home URL and the private-mode class, plus a notice section in private
     * mode. The footer has no home link.
     */
    public static final String mainPage() {
        StringBuilder sb = new StringBuilder(1000);
        sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n")
        .append("<html xmlns='http://www.w3.org/1999/xhtml'><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><meta http-equiv='expires' content='0' /><meta http-equiv='cache-control' content='no-cache' /><meta http-equiv='pragma' content='no-cache' />");
        StringBuilder sb2 = new StringBuilder(100);
        sb2.append("<a href='");
        config.appendPath(sb2, Strings.HOME, null);
        sb2.append("'>").append(Messages.get(52)).append("</a>");
        appendPageHeader(sb,
                new StringBuilder(38).append("MM3-WebAssistant ").append(AppSettings.version).append(" 2017").toString(),
                '8', null, sb2.toString(), "/");
        // Either " class='private'" or an empty string; message templates receive it as an
        // argument and place it inside their own tags.
        String priv = AppSettings.privateMode ? " class='private'":"";

        // div main
        String[] opt = new String[]{AppSettings.appName,priv};
        // Message 47 gets a third argument: a link that turns off the pending update when
        // `config.proxySettings.pendingUpdate` is set, and an empty string otherwise.
        sb
        .append('\n')
        .append(Messages.get(51, AppSettings.appName))
        .append(Messages.get(50,opt))
        .append(Messages.get(49,new String[]{AppSettings.appName,config.homeUrl}))
        .append(Messages.get(48,opt))
        .append(Messages.get(47,new String[]{AppSettings.appName,
                priv,
                config.proxySettings.pendingUpdate != null ?
                        new StringBuilder("<a href='/update/?update=off' />").append(Messages.get(137)).append("</a><br />").toString() :
                        ""
        }))
        .append(Messages.get(46,opt))
        .append(Messages.get(45,priv));

        if (AppSettings.privateMode) {
            // Message 777 is the default; 776 is used only when preference 1 is unset and feature
            // 2 is enabled.
            int key = 777;
            if (!AppSettings.preferences.isSet(1) && AppSettings.isEnabled(2)) {
                key = 776;
            }
            sb.append("<br /><h1>").append(Messages.get(779))
            .append("</h1><div>")
            .append(Messages.get(key))
            .append("</div>");
        }
        sb.append("</div>\n");

        // A null root path makes `appendFooter` leave out the home link on this page.
        appendFooter(sb, "/", null);
        return sb.toString();
    }

    /**
     * Wraps caller-built rows in a table inside the content div, under a headline that links to
     * "/". `content` must already be table rows, because it goes straight between "<table>" and
     * "</table>".
     */
    public static final String resultPage(StringBuilder content) {
        StringBuilder sb = new StringBuilder(1000);
        sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n")
        .append("<html xmlns='http://www.w3.org/1999/xhtml'><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><meta http-equiv='expires' content='0' /><meta http-equiv='cache-control' content='no-cache' /><meta http-equiv='pragma' content='no-cache' />");
        appendPageHeader(sb,
                new StringBuilder(38).append("MM3-WebAssistant ").append(AppSettings.version).append(" 2017").toString(),
                '8', null, new StringBuilder(50).append("<a href='/'>").append(Messages.get(52)).append("</a>").toString(), "/");
        sb.append("<table>")
        .append(content)
        .append("</table></div>\n");

        appendFooter(sb,"/","/");
        return sb.toString();
    }

    /**
     * Builds the tracking parameters that the proxy configuration pages pass to their check links.
     * The text is the current time as year, abbreviated month name in the default locale, day and
     * hour.minute.second, followed by a version parameter and, in some cases, the server address.
     * A new `SimpleDateFormat` is made on each call because instances of that class must not be
     * shared across threads.
     */
    public static String trackingQuery() {
        StringBuffer sbFast = new StringBuffer(56);
        // This `format` overload writes into a `StringBuffer`, which is why this method uses
        // `StringBuffer` rather than `StringBuilder`.
        new SimpleDateFormat("yyyy-MMM-dd_HH.mm.ss").format(new Date(), sbFast, new FieldPosition(0));
        // The ampersands are already written as "&amp;" because the text is inserted into HTML
        // through message 22.
        sbFast.append("&amp;v=2");

        String ip = config.serverAddress();
        // The address is added only when it differs from a fixed default value. Putting the
        // literal first means a null address does not throw; it simply differs and is appended as
        // "null".
        if (!"127.0.0.1:8080".equals(ip)) {
            sbFast.append("&amp;ip=").append(ip);
        }
        return sbFast.toString();
    }

    /**
     * Builds the proxy configuration help page for one browser and connection setup given by
     * `type`. Types 3 to 13 use header message 36 with a headline naming the browser family; every
     * other type uses 37 with an empty argument. The switch writes that setup's instructions, and
     * the footer returns to "/" for type 1 and to "/proxyConfiguration/" for every other type.
     * Types outside 1–13 get only the header and an empty content div.
     */
    public static final String proxyConfigPage(int type, boolean home) {
        int key = 37;
        String sHeadline = "";
        if (3 == type) {
            key = 36; sHeadline = Messages.get(31);
        } else if (4 == type) {
            key = 36; sHeadline = Messages.get(30);
        } else if (5 == type || 7 == type || 6 == type) {
            key = 36; sHeadline = Messages.get(29);
        } else if (8 == type || 9 == type || 10 == type) {
            key = 36; sHeadline = Messages.get(28);
        } else if (11 == type || 12 == type || 13 == type) {
            key = 36; sHeadline = Messages.get(27);
        }

        StringBuilder sb = new StringBuilder(1000);

        sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n")
        .append("<html xmlns='http://www.w3.org/1999/xhtml'><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><meta http-equiv='expires' content='0' /><meta http-equiv='cache-control' content='no-cache' /><meta http-equiv='pragma' content='no-cache' />");
        appendPageHeader(sb,
                new StringBuilder(38).append("MM3-WebAssistant ").append(AppSettings.version).append(" 2017").toString(),
                '9',null,Messages.get(key,sHeadline),"/");
        // Computed once so every check link on the page carries the same time stamp.
        String tracking = trackingQuery();
        switch (type) {
        // 1. proxy
        case 1:
            // `home` only matters here: when it is set, the proxy text passed to message 35 is
            // empty instead of naming `config.defaultProxy`.
            String proxy = home ? "" : Messages.get(34,config.defaultProxy);
            sb.append(Messages.get(35,new String[]{AppSettings.appName,"Browser",proxy}));
            break;
        // 2. browser, 3. Firefox, 4. Opera Classic
        case 2: case 3: case 4:
            // The browser name selects the two configuration keys passed to `lookup`; type 3 gives
            // "FirefoxProxyConfiguration" and "FirefoxProxyKonfiguration".
            String browser = type == 3 ? "Firefox" :
                             type == 4 ? "OperaClassic" :
                             "Browser";
            String ownProxy = config.lookup(
                    new String[]{browser+"ProxyConfiguration",browser+"ProxyKonfiguration"}, null);
            sb.append(Messages.get(25,Messages.get(26)))
            .append(Messages.get(22,new CharSequence[]{AppSettings.appName,"checkBrowser",tracking}))
            .append(Messages.get(21))
            .append(Messages.get(18,ownProxy))
            .append(Messages.get(17,AppSettings.appName));
            break;
        // 5. Edge/Chrome/Opera lan
        case 5:
            // The LAN cases (5, 8, 11) share one sequence: heading 25, check link 22, step 21,
            // configuration 18 and closing 17.
            String privateMode = config.lookup(Strings.EDGE_CHROME_OPERA_LAN, null);
            sb.append(Messages.get(25,sHeadline))
            .append(Messages.get(22,new CharSequence[]{AppSettings.appName,"checkEdgeChromeOperaLan",tracking}))
            .append(Messages.get(21))
            .append(Messages.get(18,privateMode))
            .append(Messages.get(17,AppSettings.appName));
            break;
        // 6. dialup online
        case 6:
            // The dial-up "online" cases (6, 10, 13) use heading 23 and step 19, and pass "Online"
            // as the lookup's second argument.
            String privateModeOnline = config.lookup(Strings.EDGE_CHROME_OPERA_DIALUP,"Online");
            sb.append(Messages.get(23))
            .append(Messages.get(22,new CharSequence[]{AppSettings.appName,"checkEdgeChromeOperaDialUpOnline",tracking}))
            .append(Messages.get(19))
            .append(Messages.get(18,privateModeOnline))
            .append(Messages.get(17,AppSettings.appName));
            break;
        // 7. dialup offline
        case 7:
            // The dial-up "offline" cases (7, 9, 12) use heading 24 and step 20, and close with
            // message 16 naming the matching online configuration rather than with 17.
            String privateModeOffline = config.lookup(Strings.EDGE_CHROME_OPERA_DIALUP,null);
            sb.append(Messages.get(24,new String[]{sHeadline,privateModeOffline}))
            .append(Messages.get(22,new CharSequence[]{AppSettings.appName,"checkEdgeChromeOperaDialUpOffline",tracking}))
            .append(Messages.get(20))
            .append(Messages.get(18,privateModeOffline))
            .append(Messages.get(16,"EdgeChromeOperaDialUpOnline"));
            break;
        // 8. IE Ws lan
        case 8:
            String iePrivate = config.lookup(Strings.IE_WINDOWS_LAN,null);
            sb.append(Messages.get(25,sHeadline))
            .append(Messages.get(22,new CharSequence[]{AppSettings.appName,"checkInternetExplorerWindowsLan",tracking}))
            .append(Messages.get(21))
            .append(Messages.get(18,iePrivate))
            .append(Messages.get(17,AppSettings.appName));
            break;
        // 9. IE Ws dialup offline
        case 9:
            String ieDialUp = config.lookup(Strings.IE_WINDOWS_DIALUP,null);
            // Uses message 28 directly, the same text `sHeadline` holds for type 9.
            sb.append(Messages.get(24,new String[]{Messages.get(28),ieDialUp}))
            .append(Messages.get(22,new CharSequence[]{AppSettings.appName,"checkInternetExplorerWindowsDialUpOffline",tracking}))
            .append(Messages.get(20))
            .append(Messages.get(18,ieDialUp))
            .append(Messages.get(16,"InternetExplorerWindowsDialUpOnline"));
            break;
        // 10. IE Ws dialup online
        case 10:
            String ieDialUpHome = config.lookup(Strings.IE_WINDOWS_DIALUP,"Online");
            sb.append(Messages.get(23))
            .append(Messages.get(22,new CharSequence[]{AppSettings.appName,"checkInternetExplorerWindowsDialUpOnline",tracking}))
            .append(Messages.get(19))
            .append(Messages.get(18,ieDialUpHome))
            .append(Messages.get(17,AppSettings.appName));
            break;
        // 11. Safari lan
        case 11:
            String macPrivate = config.lookup(Strings.SAFARI_LAN,null);
            sb.append(Messages.get(25,Messages.get(27)))
            .append(Messages.get(22,new CharSequence[]{AppSettings.appName,"checkSafariLan",tracking}))
            .append(Messages.get(21))
            .append(Messages.get(18,macPrivate))
            .append(Messages.get(17,AppSettings.appName));
            break;
        // 12. Safari dialup offline
        case 12:
            String safariDialUp = config.lookup(Strings.SAFARI_DIALUP,null);
            sb.append(Messages.get(24,new String[]{Messages.get(27),safariDialUp}))
            .append(Messages.get(22,new CharSequence[]{AppSettings.appName,"checkSafariDialUpOffline",tracking}))
            .append(Messages.get(20))
            .append(Messages.get(18,safariDialUp))
            .append(Messages.get(16,"SafariDialUpOnline"));
            break;
        // 13. Safari dialup online
        case 13:
            String safariDialUpHome = config.lookup(Strings.SAFARI_DIALUP,"Online");
            sb.append(Messages.get(23))
            .append(Messages.get(22,new CharSequence[]{AppSettings.appName,"checkSafariDialUpOnline",tracking}))
            .append(Messages.get(19))
            .append(Messages.get(18,safariDialUpHome))
            .append(Messages.get(17,AppSettings.appName));
            break;
        } // switch (type)
        // Closes the content div opened by `appendPageHeader`, whichever case ran.
        sb.append("</div>\n");

        appendFooter(sb,"/", (type==1) ? "/" : "/proxyConfiguration/");
        return sb.toString();
    }

    /**
     * Builds a self-contained error page with an inline stylesheet and no external resources. The
     * thick body border is green when `online` and dark red otherwise. `body` is placed as given,
     * followed by a small footbar paragraph with message 8 and the version; `appendFooter` is not
     * used, so there are no links.
     */
    public static String errorPage(String body, boolean online) {
        StringBuilder sb = new StringBuilder(1000);

        sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n")
        .append("<html xmlns='http://www.w3.org/1999/xhtml'><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><meta http-equiv='expires' content='0' /><meta http-equiv='cache-control' content='no-cache' /><meta http-equiv='pragma' content='no-cache' /><style type='text/css'><!--\nhtml { font-size:100.01%;}\nbody {margin:0px; border:1em solid #")
        .append(online?"49B53B":"900")
        .append("; padding:1em 0px 0px 1em;font-family:Verdana,'Bitstream Vera Sans',Helvetica,'URW Helvetica',Lucidasans,'Gothic L','Nimbus sans L',Helmet,sans-serif;font-size:0.8em;line-height:1.5em;}\n")
        .append("h1 {margin:0px; padding:1em 0px 0.5em 0px; font-weight:bold; font-size:1.4em;}\n")
        .append("div  {margin:0px; padding:0px 0px 1em 30px;}\n")
        .append("ol {margin:0px; padding:0px 0px 0px 1.5em;}\n")
        .append("ul {margin:0px; padding:0px; list-style-type:square;}\n")
        .append("ol li {margin:0px; padding:0px 0px 1em 0px;}\n")
        .append("ul li {margin:0px; padding:0px 0px 0.2em 0px;}\n")
        .append("a {text-decoration:underline;color:#00F;}\n")
        .append("dfn {font-style:normal; font-weight:normal; color:#666;}\n")
        .append("#footbar {margin:0px; padding:1.5em 0px 0px 0px; font-size:80%;}\n")
        .append("--></style></head><body>")
        .append(body)
        .append("<p id='footbar'>").append(Messages.get(8));
        config.appendVersion(sb);
        sb.append("</p></body></html>");
        return sb.toString();
    }

    /**
     * Builds an HTML fragment with a heading from message `typ` and a small table: the name, the
     * length in bytes when positive, a blank spacer row and a final fixed row. It opens "<html>"
     * without closing it. Each row ends by opening the next "<tr>", so the optional length block
     * must also start with a cell and end with "<tr>". A length of 2048 shows as "2048 Bytes";
     * zero or negative lengths drop the row.
     */
    public static final String fileInfoTable(int typ,String name,int fileLength) {
        StringBuilder sb = new StringBuilder(1000).append("<html>").append(Messages.get(typ))
        .append("<br><table border='0' cellpadding='0' cellspacing='0'>")
        .append("<tr><td nowrap>")
        .append(Messages.get(612))
        .append("&nbsp;</td><td>")
        .append(name)
        .append("</td></tr><tr>");
        if (fileLength > 0) {
            sb.append("<td nowrap>")
            .append(Messages.get(611))
            .append("&nbsp;</td><td>")
            .append(fileLength)
            .append(" Bytes</td></tr><tr>");
        }
        sb.append("<td>&nbsp;</td><td>&nbsp;</td></tr><tr><td nowrap>")
        .append(Messages.get(610))
        .append("&nbsp;</td><td>2017</td></tr></table>");
        return sb.toString();
    }

    public static final void appendFooter(StringBuilder sb, String imgPath, String rootPath) {
        sb.append("<div id='footbar'>");
        if (rootPath != null) {
            sb.append("<a class='b' href='http://");
            config.appendHost(sb);
            sb.append(rootPath)
            .append("' target='_top'><img src='")
            .append(imgPath)
            .append("18.png' alt='home'/>")
            .append(Messages.get(52))
            .append("</a>");
        }
        sb.append("<a class='c' href='http://")
        .append(config.homeHost())
        .append("' target='_top'>&copy; Acme, ");
        config.appendVersion(sb);
        sb.append("</a><a class='m' href='mailto:")
        .append(config.supportEmail())
        .append(Messages.get(1072))
        .append("'><img src='")
        .append(imgPath)
        .append("32.png' alt='mail' /> ")
        .append(config.supportEmail())
        .append("</a></div></body></html>");
    }

    /**
     * Builds a simple message page: title from message `id`, stylesheet '6', body written by
     * `Messages.appendTo` with `size` and no extra argument, then the footer with home link.
     */
    public static String messagePage(int id, String[] base, String host, int size, String prefix) {
        StringBuilder sb = startPage(Messages.get(id),'6',null,base,host,prefix);
        Messages.appendTo(sb,size,null);
        sb.append("</div>\n");
        appendFooter(sb,prefix,"/");
        return sb.toString();
    }

    /**
     * Builds the page for a link that could not be followed. The headline links `file` to the
     * location given by `base` and `host`, the body is message 400, and the footer has no home
     * link. `file` is used as given in the title and in the link text.
     */
    public static final String linkErrorPage(String file, String[] base, String host, String prefix) {
        StringBuilder sb = new StringBuilder(500);
        sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n")
        .append("<html xmlns='http://www.w3.org/1999/xhtml'><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><meta http-equiv='expires' content='0' /><meta http-equiv='cache-control' content='no-cache' /><meta http-equiv='pragma' content='no-cache' />");
        StringBuilder sb2 = new StringBuilder(100);
        sb2.append("<a href='");
        config.appendPath(sb2, base, host);
        sb2.append("'>")
        .append(file)
        .append("</a>");
        appendPageHeader(sb, file, '6', null, sb2.toString(), prefix);

        sb.append(Messages.get(400))
        .append("</div>");

        appendFooter(sb,prefix,null);
        return sb.toString();
    }

    /**
     * Returns only the start of the URL history page: the headline and a first section whose five
     * paragraphs use the classes a, u, c, l and e, matching the colored rules `directoryStyles`
     * writes. A second heading follows with its div left open, along with the content div, so the
     * caller appends the entries, closes both divs and adds the footer.
     */
    public static final String historyPage(int id) {
        String title = Messages.get(id);

        StringBuilder sb = new StringBuilder(500);
        sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n")
        .append("<html xmlns='http://www.w3.org/1999/xhtml'><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><meta http-equiv='expires' content='0' /><meta http-equiv='cache-control' content='no-cache' /><meta http-equiv='pragma' content='no-cache' />");
        StringBuilder sb2 = new StringBuilder(100);
        sb2.append("<a href='");
        config.appendPath(sb2, Strings.HISTORY, "urlHistory");
        sb2.append("'>")
        .append(title)
        .append("</a>");
        appendPageHeader(sb, title, '6', null, sb2.toString(), "/");

        sb.append("<h1>")
        .append(Messages.get(376))
        .append("</h1><div>\n")
        .append("<p class='a'>").append(Messages.get(375)).append("</p> ")
        .append("<p class='u'>").append(Messages.get(374)).append("</p> ")
        .append("<p class='c'>").append(Messages.get(373)).append("</p> ")
        .append("<p class='l'>").append(Messages.get(372)).append("</p> ")
        .append("<p class='e'>").append(Messages.get(371)).append("</p>")
        .append("<br /><br /></div>\n")
        .append("<h1>")
        .append(Messages.get(370))
        .append("</h1><div>\n");

        return sb.toString();
    }
}
