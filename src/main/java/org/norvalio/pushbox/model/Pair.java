/*
 * Groups two values of independent types in public mutable fields, with no constructor.
 */
package org.norvalio.pushbox.model;

public class Pair<T1,T2> {
	public T1 first;
	public T2 second;
}
