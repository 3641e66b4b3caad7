/*
 * User list whose contains(User) matches by userId; this is an overload, so contains(Object) still
 * uses equals.
 */
package ru.telsalor.zemgo.models;

import java.util.ArrayList;

import ru.telsalor.zemgo.utils.gson_objects.User;

public class ListUsers extends ArrayList<User> {
	
	private static final long serialVersionUID = -2440106259659689526L;

	public boolean contains(User object) {	
		for(User user : this) {
			if(user.userId.equals(object.userId)) {
				return true;
			}
		}
		return false;
	}
}
