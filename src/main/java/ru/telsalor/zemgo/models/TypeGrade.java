/*
 * Four-step rating scale, ordered from NOT_VERY to SUPER.
 */
package ru.telsalor.zemgo.models;

public enum TypeGrade {

	NOT_VERY, 
	GOOD, 
	COOL,
	SUPER
}
