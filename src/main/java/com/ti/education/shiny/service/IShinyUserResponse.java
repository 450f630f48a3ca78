/*
 * Deprecated record of one user's response text, timestamp and user id.
 */
package com.ti.education.shiny.service;

import java.sql.Timestamp;

@Deprecated
public interface IShinyUserResponse {

    public long getUserId();

    public Timestamp getTimestamp();

    public String getResponse();
}
