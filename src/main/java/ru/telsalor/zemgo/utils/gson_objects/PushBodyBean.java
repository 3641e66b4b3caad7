/*
 * Serializable push details holding sender names and ids, avatar, uuid and a type string read
 * through getType; from starts at -1 and fromUser starts as an empty User.
 */
package ru.telsalor.zemgo.utils.gson_objects;

import java.io.Serializable;

import ru.telsalor.zemgo.models.PushType;

public class PushBodyBean implements Serializable{
	
	private static final long serialVersionUID = -8583909472220387094L;
	public String type;
	public String message;
	public String firstName;
	public String lastName;
	public String avatar;
	public int from = -1;
	public String toMongoId;
	public String fromMongoId;
	public String userId;
	public String uuid;
	public User fromUser = new User();

	/**
	 * Compares type with PushType names ignoring case, so lower-case text matches an upper-case
	 * constant name; returns null for a null or unknown type.
	 */
	public PushType getType() {
		if (type != null) {
			for (PushType b : PushType.values()) {
				if (type.equalsIgnoreCase(b.name())) {
					return b;
				}
			}
		}
		return null;
	}
}
