package com.atlassian.fecru.gwt.admin.client;

import com.google.gwt.user.client.rpc.RemoteService;

/**
 * The GWT RPC service of the global settings admin pages. Its path, /gwt/ followed by this
 * interface's simple name, is one of the admin RPC paths the request filter recognises.
 */
public interface GlobalSettingsAdminRpcService extends RemoteService {
}
