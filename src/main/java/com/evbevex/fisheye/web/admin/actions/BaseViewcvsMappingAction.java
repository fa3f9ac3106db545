package com.evbevex.fisheye.web.admin.actions;

/**
 * Base of the admin actions that add or edit a ViewCVS URL mapping (in the configuration's
 * viewcvs-url-mapper).
 */
public abstract class BaseViewcvsMappingAction extends BaseAdminAction {
}
