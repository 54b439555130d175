/*
 * Receives the outcome of a detail request: either a detail string or an error.
 */
package callback;

public interface DetailCallback {

    void onDetail(String detail);

    void onError();

}
