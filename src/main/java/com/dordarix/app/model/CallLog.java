/*
 * Jackson data object for one call record on a ship.
 */
package com.dordarix.app.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class CallLog {

    @JsonProperty
    public long CallLogId;

    @JsonProperty
    public String ShipId;

    /**
     * The zone applies when this date is written or read as text.
     */
    @JsonFormat(timezone = "CST")
    @JsonProperty
    public Date CreatedTime;

    @JsonProperty
    public String Notes;

}
