package standin;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** The stand-in's answer for one host name (see SiteServer). */
public interface Site {
    MockResponse serve(RecordedRequest request);
}
