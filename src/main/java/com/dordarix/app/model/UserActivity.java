/*
 * Jackson data object for one user action: control and page IDs, type, notes and time, plus ten
 * generic string slots.
 */
package com.dordarix.app.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class UserActivity {

    @JsonProperty
    public long ControlId;

    @JsonProperty
    public long PageId;

    @JsonProperty
    public String ActivityType;

    @JsonProperty
    public String ActivityNotes;

    @JsonFormat(timezone = "CST")
    @JsonProperty
    public Date ActivityTime;

    /**
     * String1 to String10 carry no fixed meaning in this code; each maps to its own JSON property
     * and stays null when unset.
     */
    @JsonProperty
    public String String1;

    @JsonProperty
    public String String2;

    @JsonProperty
    public String String3;

    @JsonProperty
    public String String4;

    @JsonProperty
    public String String5;

    @JsonProperty
    public String String6;

    @JsonProperty
    public String String7;

    @JsonProperty
    public String String8;

    @JsonProperty
    public String String9;

    @JsonProperty
    public String String10;

}
