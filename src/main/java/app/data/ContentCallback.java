/*
 * Callback pair reporting either a failure cause or a ready string value.
 */
package app.data;

public interface ContentCallback {
    void onFailed(String cause);
    void onReady(String value);
}
