package jin._04_browser;

public class UrlRule {
    private String url;
    private String pattern;

    public String getUrl() {
        return url;
    }

    public String getPattern() {
        return pattern;
    }
}
