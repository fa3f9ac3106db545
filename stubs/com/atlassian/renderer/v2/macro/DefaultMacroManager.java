// Stand-in for the vendor's wiki renderer (com.atlassian.renderer): a plain renderer that gives back
// the text it is given with HTML escaped; the wiki markup itself is not interpreted.
package com.atlassian.renderer.v2.macro;

import com.atlassian.renderer.v2.V2SubRenderer;

import java.util.HashMap;
import java.util.Map;

public class DefaultMacroManager
{
    private final Map<String, Macro> macros = new HashMap<String, Macro>();

    public DefaultMacroManager(V2SubRenderer subRenderer)
    {
    }

    public void registerMacro(String name, Macro macro)
    {
        macros.put(name, macro);
    }

    public void unregisterMacro(String name)
    {
        macros.remove(name);
    }
}
