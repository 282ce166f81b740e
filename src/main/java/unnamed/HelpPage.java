package unnamed;

/** The help page of the commands that the main page takes. */
final class HelpPage {
    private HelpPage() {
    }

    static String render(boolean full) {
        return HtmlPages.resultPage(new StringBuilder("<tr><td>?version</td></tr><tr><td>?help</td></tr><tr><td>?exit</td></tr>"));
    }
}
