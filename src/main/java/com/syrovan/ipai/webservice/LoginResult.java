/*
 * Plain holder for the login reply's numeric code and description text, filled in by
 * WebServiceConnector.login from the SOAP response.
 */
package com.syrovan.ipai.webservice;

public final class LoginResult {

    private int code;
    private String description;

    public final int getCode() {
        return this.code;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final String getDescription() {
        return this.description;
    }
}
