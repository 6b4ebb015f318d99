/*
 * Public-field holder for the version data returned by the update lookup.
 */
package com.syrovan.ipai.webservice;

public final class VersionInfo {

    public String version;
    public String description;
    public String downloadUrl;
    public String time;
    public String name;
}
