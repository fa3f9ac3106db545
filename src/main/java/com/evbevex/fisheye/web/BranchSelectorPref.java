package com.evbevex.fisheye.web;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The branch (or tag) last selected in the branch selector, per repository, as stored in the
 * preference cookie: a JSON object keyed by repository name, each value describing one selection.
 */
public class BranchSelectorPref {
    private final JSONObject json;

    public BranchSelectorPref(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    /**
     * One selection: {"name": "...", "type": "branch" or "tag"}.
     */
    public static class Branch {
        public static final String TAG = "tag";
        private final String name;
        private final String type;

        public Branch(JSONObject json) throws JSONException {
            this.name = json.getString("name");
            this.type = json.has("type") ? json.getString("type") : "branch";
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public boolean isTag() {
            return TAG.equals(type);
        }
    }

    /**
     * @return the repositories with a stored selection
     */
    public Set<String> getRepositories() {
        Set<String> repositories = new LinkedHashSet<String>();
        for (Iterator it = json.keys(); it.hasNext();) {
            repositories.add(it.next().toString());
        }
        return repositories;
    }

    /**
     * @return the stored selection of the repository, or null if there is none
     */
    public JSONObject getSelectedBranchObjectForRepository(String repName) throws JSONException {
        return json.has(repName) ? json.getJSONObject(repName) : null;
    }

    /**
     * @return the selection of the repository, or null if there is none
     */
    public Branch getSelectedBranchForRepository(String repName) throws JSONException {
        JSONObject selected = getSelectedBranchObjectForRepository(repName);
        return selected == null ? null : new Branch(selected);
    }
}
