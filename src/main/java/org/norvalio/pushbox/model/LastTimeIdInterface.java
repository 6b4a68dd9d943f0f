/*
 * Declares a type that exposes a Date and an int id through getters.
 */
package org.norvalio.pushbox.model;

import java.util.Date;

public interface LastTimeIdInterface {

	public Date getTime();
	public int getId();
}
