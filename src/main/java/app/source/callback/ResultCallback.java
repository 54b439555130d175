/*
 * Receives a listing's outcome: either a list of video items or an error message.
 */
package app.source.callback;

import java.util.List;

import jin._06_video._01_item.VideoItem;

public interface ResultCallback {
    void onSuccess(List<VideoItem> result);

    void onError(String error);
}
