/*
 * Callbacks a thread screen's host implements: load outcomes, login and failure signals, page
 * navigation requests, and forwarded attachment, image, thanks and reply actions.
 */
package com.drarania.mobilarian.thread;

import java.util.ArrayList;
import java.util.List;

public interface ThreadCallbacks {
    void onLoadFailed();
    void onLoginRequired();
    void onPageChanged(int pageNumber);
    void onPageRequested(int targetPage);
    void onThreadLoaded(int page, int pageCount, List<Object> items, String replyUrl, String securityToken, int subscriptionState);
    void onRefreshDone();
    void onAttachmentsClick(int imgPosition, ArrayList<String> urls);
    void onImageClick(String url, int start, int end);
    void onThanksClick(int id);
    void onReplySent(int page, int id, String body);
}
