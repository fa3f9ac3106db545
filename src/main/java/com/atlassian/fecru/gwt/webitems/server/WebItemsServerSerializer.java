/*
 * Builds a JSON object that maps each section key to an array of item objects, each holding eight
 * fields read from a WebItemData. The keys of each item are sorted alphabetically. The finished
 * JSON text is passed through AsJavascriptStringTag.escapeString and returned in that escaped
 * form.
 */
package com.atlassian.fecru.gwt.webitems.server;

import com.evbevex.fisheye.web.tags.AsJavascriptStringTag;
import com.evbevex.fisheye.web.webfragments.WebItemData;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebItemsServerSerializer
{
    public static String serialize(final Map<String, List<WebItemData>> webItems) throws JSONException, IOException
    {
        final JSONObject collection = new JSONObject();
        // A null map is accepted and yields the empty object "{}" before escaping.
        if (webItems != null)
        {
            for (final Map.Entry<String, List<WebItemData>> webSectionAndItems: webItems.entrySet())
            {
                final JSONArray webItemsArray = new JSONArray();
                for (final WebItemData w: webSectionAndItems.getValue())
                {
                    // The TreeMap keeps the keys of each item in alphabetic order.
                    webItemsArray.put(new JSONObject(new TreeMap<String, Object>())
                            .accumulate("url", w.getUrl())
                            .accumulate("moduleKey", w.getModuleKey())
                            .accumulate("linkText", w.getLinkText())
                            .accumulate("tooltip", w.getTooltip())
                            .accumulate("iconUrl", w.getIconUrl())
                            .accumulate("iconWidth", w.getIconWidth())
                            .accumulate("iconHeight", w.getIconHeight())
                            .accumulate("styleClass", w.getStyleClass())
                    );
                }
                // The section keys come from a Map, so each one is put exactly once and no array
                // overwrites another.
                collection.put(webSectionAndItems.getKey(), webItemsArray);
            }
        }

        // Escaping is applied to the whole JSON text at once, so callers always get the escaped
        // string and never the raw JSON.
        return AsJavascriptStringTag.escapeString(collection.toString());
    }
}
