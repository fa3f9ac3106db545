/*
 * Holds every column of a stored star: its id, owner, item type, the five string, five int and two
 * text key values, an optional label and a last-updated time in milliseconds. The key constructor
 * copies every key value from a StarKey and stamps the current time, so a new star matches the key
 * it was built from. Subclasses add only readers that name those values, plus Star's display and
 * existence methods. The empty constructor and the setters let an instance be filled field by
 * field.
 */
package com.atlassian.fisheye.stars.model;

import com.evbevex.fisheye.user.UserLogin;

/**
 * A star as stored in the database (one table; the item type tells the subclass). Subclasses
 * read their meaning from the key values and say how the item is shown and whether it exists.
 */
public abstract class BaseStarModel implements Star {
    /**
     * Neither constructor sets the id, so it stays null until setId; toString then prints it as
     * null.
     */
    private Integer id;
    private String userName;
    private String itemType;
    private String stringKey1;
    private String stringKey2;
    private String stringKey3;
    private String stringKey4;
    private String stringKey5;
    private Integer intKey1;
    private Integer intKey2;
    private Integer intKey3;
    private Integer intKey4;
    private Integer intKey5;
    private String textKey1;
    private String textKey2;
    private String label;
    /**
     * Milliseconds since the epoch, from System.currentTimeMillis; zero on an instance from the
     * empty constructor until it is set.
     */
    private long dateTimeUpdated;

    protected BaseStarModel() {
    }

    /**
     * Makes the star of a user on the item of the key.
     */
    protected BaseStarModel(UserLogin user, StarKey key) {
        // The star keeps only the user name as its owner, not the UserLogin object.
        this.userName = user.getUserName();
        this.itemType = key.getItemType();
        this.stringKey1 = key.getStringKey1();
        this.stringKey2 = key.getStringKey2();
        this.stringKey3 = key.getStringKey3();
        this.stringKey4 = key.getStringKey4();
        this.stringKey5 = key.getStringKey5();
        this.intKey1 = key.getIntKey1();
        this.intKey2 = key.getIntKey2();
        this.intKey3 = key.getIntKey3();
        this.intKey4 = key.getIntKey4();
        this.intKey5 = key.getIntKey5();
        this.textKey1 = key.getTextKey1();
        this.textKey2 = key.getTextKey2();
        // Creation counts as an update, so a new star carries its creation time here.
        this.dateTimeUpdated = System.currentTimeMillis();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getStringKey1() {
        return stringKey1;
    }

    public void setStringKey1(String stringKey1) {
        this.stringKey1 = stringKey1;
    }

    public String getStringKey2() {
        return stringKey2;
    }

    public void setStringKey2(String stringKey2) {
        this.stringKey2 = stringKey2;
    }

    public String getStringKey3() {
        return stringKey3;
    }

    public void setStringKey3(String stringKey3) {
        this.stringKey3 = stringKey3;
    }

    public String getStringKey4() {
        return stringKey4;
    }

    public void setStringKey4(String stringKey4) {
        this.stringKey4 = stringKey4;
    }

    public String getStringKey5() {
        return stringKey5;
    }

    public void setStringKey5(String stringKey5) {
        this.stringKey5 = stringKey5;
    }

    public Integer getIntKey1() {
        return intKey1;
    }

    public void setIntKey1(Integer intKey1) {
        this.intKey1 = intKey1;
    }

    public Integer getIntKey2() {
        return intKey2;
    }

    public void setIntKey2(Integer intKey2) {
        this.intKey2 = intKey2;
    }

    public Integer getIntKey3() {
        return intKey3;
    }

    public void setIntKey3(Integer intKey3) {
        this.intKey3 = intKey3;
    }

    public Integer getIntKey4() {
        return intKey4;
    }

    public void setIntKey4(Integer intKey4) {
        this.intKey4 = intKey4;
    }

    public Integer getIntKey5() {
        return intKey5;
    }

    public void setIntKey5(Integer intKey5) {
        this.intKey5 = intKey5;
    }

    public String getTextKey1() {
        return textKey1;
    }

    public void setTextKey1(String textKey1) {
        this.textKey1 = textKey1;
    }

    public String getTextKey2() {
        return textKey2;
    }

    public void setTextKey2(String textKey2) {
        this.textKey2 = textKey2;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Changing the label refreshes dateTimeUpdated, while the key setters leave the time as it
     * was.
     */
    public void setLabel(String label) {
        this.label = label;
        this.dateTimeUpdated = System.currentTimeMillis();
    }

    public long getDateTimeUpdated() {
        return dateTimeUpdated;
    }

    /**
     * Stores the time as given, without stamping the current time, so an instance filled field by
     * field keeps the time it was given.
     */
    public void setDateTimeUpdated(long dateTimeUpdated) {
        this.dateTimeUpdated = dateTimeUpdated;
    }

    /**
     * Shows type, id and owner only; a file star with id 7 owned by user u gives "file star 7 of
     * u".
     */
    public String toString() {
        return itemType + " star " + id + " of " + userName;
    }
}
