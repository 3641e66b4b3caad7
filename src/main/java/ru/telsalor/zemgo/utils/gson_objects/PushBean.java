/*
 * Serializable push payload with message text and PushBodyBean params; the two key constants equal
 * PushBodyBean's type and toMongoId field names.
 */
package ru.telsalor.zemgo.utils.gson_objects;

import java.io.Serializable;

public class PushBean implements Serializable {

	private static final long serialVersionUID = 4393627545953941640L;

	public String message;

	public PushBodyBean params;
	
	public static final String PUSH_TYPE_FIELD = "type";
	public static final String USER_ID_FIELD = "toMongoId";
	
}
