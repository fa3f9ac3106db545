/*
 * Holds the key fields of a star along with its id, label, link and name, and can render those
 * keys as a JavaScript-style object literal. Three constructors fill the same fields from
 * different sources: explicit values, a stored Star, or a bare StarKey. A bare StarKey gives a
 * star with no id, which isOn reports as off. getAsAssocArray walks the map returned by the
 * inherited asMap, and getType resolves the inherited item type to a StarManager.StarType.
 */
package com.atlassian.fisheye.stars.tags;

import com.atlassian.fisheye.stars.StarManager;
import com.atlassian.fisheye.stars.model.Star;
import com.atlassian.fisheye.stars.model.StarKey;
import com.evbevex.fisheye.web.tags.ExpressionUtil;

import java.util.Map;

public class StarData extends StarKey
{
    /**
     * Null means the star is off; isOn reads nothing else.
     */
    private final Integer id;
    private final String label;
    private String link;
    private String name;

    public StarData(final Integer id, final String itemType,
                    final String stringKey1, final String stringKey2,
                    final String stringKey3, final String stringKey4, final String stringKey5,
                    final Integer intKey1, final Integer intKey2, final Integer intKey3,
                    final Integer intKey4, final Integer intKey5,
                    final String textKey1, final String textKey2,
                    final String label, final String link, final String name)
    {
        super(itemType, stringKey1, stringKey2,
                stringKey3, stringKey4, stringKey5,
                intKey1, intKey2,
                intKey3, intKey4, intKey5,
                textKey1, textKey2);
        // The key fields go to the StarKey superclass; only these four extras are kept here.
        this.id = id;
        this.label = label;
        this.name = name;
        this.link = link;
    }

    public StarData(final Star star)
    {
        super(star.getItemType(), star.getStringKey1(), star.getStringKey2(),
                star.getStringKey3(), star.getStringKey4(), star.getStringKey5(),
                star.getIntKey1(), star.getIntKey2(),
                star.getIntKey3(), star.getIntKey4(), star.getIntKey5(),
                star.getTextKey1(), star.getTextKey2());
        // The id is copied as is, so a Star whose getId returns null also yields a star that isOn
        // reports as off.
        this.id = star.getId();
        this.label = star.getLabel();
        this.name = star.getName();
        this.link = star.getLink();
    }

    //a star that's turned off -- it has all the key values
    //but no id 
    public StarData(final StarKey star)
    {
        super(star.getItemType(), star.getStringKey1(), star.getStringKey2(),
                star.getStringKey3(), star.getStringKey4(), star.getStringKey5(),
                star.getIntKey1(), star.getIntKey2(),
                star.getIntKey3(), star.getIntKey4(), star.getIntKey5(),
                star.getTextKey1(), star.getTextKey2());
        // Every extra is cleared, so getLabel, getLink and getName all return null for an off
        // star.
        this.id = null;
        this.label = null;
        this.link = null;
        this.name = null;
    }

    public boolean isOn()
    {
        return id != null;
    }

    public Integer getId()
    {
        return id;
    }

    public String getLabel()
    {
        return label;
    }

    public String getLink()
    {
        return link;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Entries come out in asMap's iteration order, each as a quoted name, a colon and a value. For
     * example, entries k1 -> 3 and k2 -> "abc" give {'k1': 3, 'k2': 'abc'}, and an empty map gives
     * {}.
     */
    public String getAsAssocArray()
    {
        final StringBuilder sb = new StringBuilder("{");
        // Empty for the first entry so the result has no leading comma; it becomes ", " after each
        // entry.
        String sep = "";
        for (Map.Entry<String, Object> e : asMap().entrySet())
        {
            sb.append(sep);
            appendName(sb, e.getKey());
            // Integers are written bare and everything else is cast to String, so a value of any
            // other type throws ClassCastException.
            if (e.getValue() instanceof Integer)
                appendInt(sb, (Integer)e.getValue());
            else
                appendString(sb, (String) e.getValue());
            sep = ", ";

        }
        sb.append("}");
        return sb.toString();
    }

    public String toString()
    {
        // Only id and label are shown here; link and name never appear in this text.
        return "StarData{id=" + id + ", label=" + label + "} " + super.toString();
    }

    public String getAsString()
    {
        return toString();
    }

    public StarManager.StarType getType()
    {
        // Whatever getById returns for an item type it does not know is passed straight back.
        return StarManager.StarType.getById(getItemType());
    }

    private void appendString(final StringBuilder sb, final String value)
    {
        // The value passes through ExpressionUtil.escapeJavaScriptString before it is quoted, so
        // quotes inside it cannot end the literal early.
        sb
                .append("'")
                .append(ExpressionUtil.escapeJavaScriptString(value))
                .append("'");
    }

    private void appendInt(final StringBuilder sb, final Integer value)
    {
        sb.append(value.toString());
    }

    /**
     * Unlike values, names are appended without escaping.
     */
    private void appendName(final StringBuilder sb, final String name)
    {
        sb.append("'")
                .append(name)
                .append("': ");
    }
}
