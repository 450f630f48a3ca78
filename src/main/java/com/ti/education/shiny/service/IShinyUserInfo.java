/*
 * Deprecated read-only view of a user's id, names, display name and login.
 */
package com.ti.education.shiny.service;

@Deprecated
public interface IShinyUserInfo {

    public long getUserId();

    public String getFirstName();

    public String getLastName();

    public String getDisplayName();

    public String getLogin();
}
