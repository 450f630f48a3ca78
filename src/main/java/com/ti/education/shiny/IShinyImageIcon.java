/*
 * A serializable image holder that can release its data through dispose.
 */
package com.ti.education.shiny;

import java.awt.Image;
import java.io.Serializable;

public interface IShinyImageIcon extends Serializable {
	Image getImage();

	void dispose();
}
