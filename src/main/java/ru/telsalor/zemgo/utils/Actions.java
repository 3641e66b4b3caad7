/*
 * Holds a per-instance counter that the constructor sets to zero.
 */
package ru.telsalor.zemgo.utils;

public class Actions {
	
	private int countDaysVisitors;

	public Actions(){
		countDaysVisitors = 0;
	}
	
}
