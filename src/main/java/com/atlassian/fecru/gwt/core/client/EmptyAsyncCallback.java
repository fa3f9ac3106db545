package com.atlassian.fecru.gwt.core.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * A callback for calls whose outcome does not matter.
 */
public class EmptyAsyncCallback implements AsyncCallback<Void> {
    public void onFailure(Throwable caught) {
    }

    public void onSuccess(Void result) {
    }
}
