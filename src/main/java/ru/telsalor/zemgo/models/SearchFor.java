/*
 * Three search aims: sex, flirt or serious.
 */
package ru.telsalor.zemgo.models;

public enum SearchFor {
	
	SEX, 
	FLIRT, 
	SERIOUS
	
}
