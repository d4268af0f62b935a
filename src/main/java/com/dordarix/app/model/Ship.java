/*
 * Jackson data object for one ship, covering identity, dimensions, owner contact, status, payment
 * flag and call history. Owner contact exists both as single name and phone fields and as the
 * ShipOwners array, and CallLogs nests CallLog records, so one JSON object carries a ship together
 * with its calls.
 */
package com.dordarix.app.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class Ship {

    @JsonProperty
    public String ShipId;

    @JsonProperty
    public String Name;

    @JsonProperty
    public String MMSI;

    @JsonProperty
    public String ShipType;

    /**
     * The float measures have no unit in this code and stay 0 when the JSON omits them.
     */
    @JsonProperty
    public float Length;

    @JsonProperty
    public float Draught;

    @JsonProperty
    public float Capacity;

    @JsonProperty
    public float HoldWidth;

    @JsonProperty
    public float HoldHeight;

    @JsonProperty
    public String HomePort;

    @JsonProperty
    public String LoadType;

    @JsonProperty
    public String State;

    @JsonProperty
    public float NetWeight;

    @JsonProperty
    public String ShipOwnerName;

    @JsonProperty
    public String ShipOwnerPhoneNumber;

    @JsonProperty
    public String Notes;

    @JsonProperty
    public String LastCallNote;

    @JsonFormat(timezone = "CST")
    @JsonProperty
    public Date LastCallTime;

    /**
     * No zone is set here, unlike the other dates, so the mapper's default applies.
     */
    @JsonProperty
    public Date UserLastCallTime;

    @JsonProperty
    public boolean NotificationRegistered;

    @JsonProperty
    public boolean IsPaid;

    @JsonFormat(timezone = "CST")
    @JsonProperty
    public Date CreatedTime;

    @JsonFormat(timezone = "CST")
    @JsonProperty
    public Date LastModifiedTime;

    @JsonProperty
    public CallLog[] CallLogs;

    @JsonProperty
    public ShipOwner[] ShipOwners;

}
