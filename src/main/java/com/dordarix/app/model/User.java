/*
 * Jackson data object for a user with identity, display name, level and phone number.
 */
package com.dordarix.app.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class User {

    @JsonProperty
    public String Id;

    @JsonProperty
    public String Name;

    @JsonProperty
    public String DisplayName;

    @JsonProperty
    public String Level;

    @JsonProperty
    public String PhoneNumber;

    /**
     * Quotes every field, so a null prints as the text null, e.g. Id='null'.
     */
    @Override
    public String toString() {
        return "User{" +
                "Id='" + Id + '\'' +
                ", Name='" + Name + '\'' +
                ", DisplayName='" + DisplayName + '\'' +
                ", Level='" + Level + '\'' +
                ", PhoneNumber='" + PhoneNumber + '\'' +
                '}';
    }

}
