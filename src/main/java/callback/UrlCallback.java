/*
 * Receives a resolved url string, or an error when the url could not be resolved.
 */
package callback;

public interface UrlCallback {

    void onUrl(String url);

    void onError();

}
