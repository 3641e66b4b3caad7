/*
 * Two reasons a user complaint can carry: spam or affront.
 */
package ru.telsalor.zemgo.models;

public enum ComplainUserType {

	SPAM,
	AFFRONT
}
