/*
 * Jackson data object linking a user to a favorite ship, with the last call time and a
 * notification flag.
 */
package com.dordarix.app.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class FavoriteShip {

    @JsonProperty
    public String UserId;

    @JsonProperty
    public String ShipId;

    @JsonProperty
    public Date LastCallTime;

    @JsonProperty
    public boolean NotificationRegistered;

}
