/*
 * Edits one entry of the ViewCVS URL mapper list, chosen by idx. doDefault reads the entry at that
 * index into the form. execute creates the mapper section if it is missing, replaces the entry at
 * idx with the submitted mapping and saves.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.ViewcvsUrlMapperType;

public class EditViewcvsMappingAction extends BaseViewcvsMappingAction {
    private int idx;

    /**
     * Starts empty so the form can bind to it before any entry is loaded.
     */
    private ViewcvsUrlMapperType.Map mapping = ViewcvsUrlMapperType.Map.Factory.newInstance();

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public ViewcvsUrlMapperType.Map getMapping() {
        return mapping;
    }

    public String execute() throws Exception {
        ConfigDocument.Config cfg = getCfg();
        if (!cfg.isSetViewcvsUrlMapper())
            cfg.addNewViewcvsUrlMapper();

        // setMapArray overwrites the existing entry at idx rather than appending a new one.
        getCfg().getViewcvsUrlMapper().setMapArray(idx, mapping);
        AppConfig.getsConfig().saveConfig();
        return SUCCESS;
    }

    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        mapping = getCfg().getViewcvsUrlMapper().getMapArray(idx);
        return SUCCESS;
    }
}
