/*
 * Jackson data object with company and app descriptions plus phone and QQ contact lists.
 */
package com.dordarix.app.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Help {

    @JsonProperty
    public String CompanyName;

    @JsonProperty
    public String CompanyDescription;

    @JsonProperty
    public String AppDescription;

    /**
     * Both arrays may hold any number of strings and stay null if the JSON omits them.
     */
    @JsonProperty
    public String[] CompanyPhone;

    @JsonProperty
    public String[] CompanyQQ;
}
