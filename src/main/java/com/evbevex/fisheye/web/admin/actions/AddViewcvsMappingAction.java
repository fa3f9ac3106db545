/*
 * Appends one viewcvs URL mapping to the configuration returned by getCfg and saves it. The
 * mapping object is exposed through getMapping so request values can reach it before execute runs.
 * execute creates the mapper element if it is missing, inserts an empty entry at the end, puts the
 * edited mapping into that slot, then saves the shared application config. doDefault only shows
 * the form and needs no security token.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.ViewcvsUrlMapperType;

public class AddViewcvsMappingAction extends BaseViewcvsMappingAction {
    private ViewcvsUrlMapperType.Map mapping = ViewcvsUrlMapperType.Map.Factory.newInstance();

    public ViewcvsUrlMapperType.Map getMapping() {
        return mapping;
    }

    public String execute() throws Exception {
        final ConfigDocument.Config cfg = getCfg();

        if (!cfg.isSetViewcvsUrlMapper()) {
            cfg.addNewViewcvsUrlMapper();
        }
        // idx is the current number of mappings, so the new entry goes at the end: with 2 mappings
        // it lands at index 2.
        int idx = getCfg().getViewcvsUrlMapper().getMapArray().length;

        //add a new empty mapping.
        getCfg().getViewcvsUrlMapper().insertNewMap(idx);
        // now set the array element to the mapping we've been editing
        getCfg().getViewcvsUrlMapper().setMapArray(idx, mapping);

        AppConfig.getsConfig().saveConfig();

        return "success";
    }

    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        return "success";
    }
}
