/*
 * Three-valued attitude scale, ordered negative, neutral, positive.
 */
package ru.telsalor.zemgo.models;

public enum Attitude {

	NEGATIVE,
	NEUTRAL,
	POSITIVE
	
}
