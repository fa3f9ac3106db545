package com.atlassian.fisheye.stars.model;

/**
 * A user's star on an item.
 */
public interface Star {
    Integer getId();

    String getUserName();

    String getItemType();

    String getStringKey1();

    String getStringKey2();

    String getStringKey3();

    String getStringKey4();

    String getStringKey5();

    Integer getIntKey1();

    Integer getIntKey2();

    Integer getIntKey3();

    Integer getIntKey4();

    Integer getIntKey5();

    String getTextKey1();

    String getTextKey2();

    String getLabel();

    /** @return what the star is shown as */
    String getName();

    /** @return the path of the starred item's page, relative to the context path */
    String getLink();

    /** @return whether the starred item still exists */
    boolean targetExists();
}
