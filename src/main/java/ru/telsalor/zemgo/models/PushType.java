/*
 * Notification categories; ALL_LIKES is a grouping that Push uses to add up the like-related
 * counters.
 */
package ru.telsalor.zemgo.models;

public enum PushType {
	
	MESSAGE,
	FRIEND_REQUEST,
	LIKE,
	VISITOR,
	MUTUAL_LIKE,
	LUNCH,
	SETTINGS,
	GIFT,
	ALL_LIKES
	
}
