/*
 * Jackson data object pairing an owner's name with a phone number, as nested in Ship.
 */
package com.dordarix.app.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ShipOwner {

    @JsonProperty
    public String ShipOwnerName;

    @JsonProperty
    public String ShipOwnerPhoneNumber;
}
