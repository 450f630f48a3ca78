/*
 * Serializable event exposing one integer identifier through getEventUniqueID.
 */
package com.ti.education.shiny.event;

import java.io.Serializable;

public interface IShinyEvent extends Serializable {
    public int getEventUniqueID();
}
