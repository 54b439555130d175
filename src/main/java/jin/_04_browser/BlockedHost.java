package jin._04_browser;

class BlockedHost {

    private String host;

    BlockedHost(String host) {
        this.host = host;
    }

    String getHost() {
        return host;
    }
}
