/*
 * Payment options: fifty-fifty, the creator pays, or pay for me.
 */
package ru.telsalor.zemgo.models;

public enum Pay {
	
	FIFTY_FIFTY, 
	CREATOR_PAY, 
	PAY_FOR_ME
}
