/*
 * Serializable profile details with an Interest block; giftsCount starts at -1 rather than 0, and
 * isVerified starts at false until values are assigned.
 */
package ru.telsalor.zemgo.utils.gson_objects;

import java.io.Serializable;

public class Data implements Serializable {

	private static final long serialVersionUID = -8685463596844463220L;
	public int height;
	public String about;
	public String bdate;
	public boolean isInFriends;
	public int giftsCount = -1;
	public int friendsCount;
	public boolean isVerified = false;
	public Interest interest;
}
