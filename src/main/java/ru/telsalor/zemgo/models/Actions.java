/*
 * Three actions a user can take: invisible, light up and star.
 */
package ru.telsalor.zemgo.models;

public enum Actions {
	INVISIBLE,
	LIGHT_UP,
	STAR
}
