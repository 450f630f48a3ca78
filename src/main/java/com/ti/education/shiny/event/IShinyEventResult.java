/*
 * Serializable holder of an untyped result, passed with its event to setEventResult.
 */
package com.ti.education.shiny.event;

import java.io.Serializable;

public interface IShinyEventResult extends Serializable {
    public Object getResult();
}
