package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** The options page: the options the parsers know with their values, and the changes of a request. */
public final class OptionsPage {
    static String viewArchival = "no";
    static String viewAdvertising = "no";
    static String viewSession = "no";

    ParameterMap params;
    ProxySettings proxySettings;
    StringBuilder html;

    OptionsPage(ParameterMap params) {
        this.params = params;
    }

    /** The options with their current values, under the names a request gives them. */
    static Map<String, String> current() {
        Settings settings = Settings.instance;
        Map<String, String> options = new LinkedHashMap<>();
        options.put("surfSet", settings.proxySettings.surfSetName);
        options.put("isOnline", settings.online ? "yes" : "no");
        options.put("isLogBrowser", settings.logging ? "yes" : "no");
        options.put("isDisplayProtocol", settings.displayProtocol ? "yes" : "no");
        return options;
    }

    void appendConfigPage() {
        HtmlPages.appendPageHeader(html, "Options", '4', null, "Options", "/");
        appendForm("/config");
        html.append("</div>\n");
        HtmlPages.appendFooter(html, "/", "/");
    }

    /** The form alone, small enough for the browser's side bar. */
    void appendFirefoxPage() {
        html.append("<title>Options</title></head><body>");
        appendForm("/firefox");
        html.append("</body></html>");
    }

    /** The options of the request with their values and whether they changed, then the form. */
    void appendOptionsPage(Map changes) {
        HtmlPages.appendPageHeader(html, "Options", '4', null, "Options", "/");
        html.append("<table>");
        for (Map.Entry entry : (Set<Map.Entry>) changes.entrySet()) {
            OptionChange change = (OptionChange) entry.getValue();
            html.append("<tr><th>").append(entry.getKey()).append("</th><td>").append(change.value)
                .append("</td><td>").append(change.changed ? "changed" : "unchanged").append("</td></tr>");
        }
        html.append("</table>");
        appendForm("/");
        html.append("</div>\n");
        HtmlPages.appendFooter(html, "/", "/");
    }

    /** A select for each option, its current value selected. */
    private void appendForm(String action) {
        html.append("<form action='").append(action).append("' method='get'><table>");
        SurfSetList sets = Settings.instance.surfSets;
        for (Map.Entry<String, String> option : current().entrySet()) {
            html.append("<tr><th>").append(option.getKey()).append("</th><td><select name='").append(option.getKey())
                .append("'>");
            boolean surfSet = "surfSet".equals(option.getKey());
            for (int i = 0; i < (surfSet ? sets.getSize() : 2); ++i) {
                String value = surfSet ? sets.get(i).name : i == 0 ? "yes" : "no";
                html.append("<option").append(value.equals(option.getValue()) ? " selected='selected'>" : ">")
                    .append(value).append("</option>");
            }
            html.append("</select></td></tr>");
        }
        html.append("</table><input type='submit' value='OK' /></form>");
    }
}
