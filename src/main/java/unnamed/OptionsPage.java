package unnamed;

import java.util.Map;

/** The options page: applies the options of a request and lists the changes. */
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

    void appendConfigPage() {
        html.append("<title>config</title></head><body></body></html>");
    }

    void appendFirefoxPage() {
        html.append("<title>firefox</title></head><body></body></html>");
    }

    void appendOptionsPage(Map changes) {
        html.append("<title>options</title></head><body></body></html>");
    }
}
