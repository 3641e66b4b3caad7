/*
 * Two-valued choice of whom the user looks for: girl or guy.
 */
package ru.telsalor.zemgo.models;

public enum LookingFor {

	GIRL,
	GUY
	
}
