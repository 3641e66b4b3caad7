/*
 * Friend list response: Response holds result and a User list, and failureMessage sits outside it.
 */
package ru.telsalor.zemgo.utils.gson_objects;

import java.util.List;

public class FriendsBean {

	public Response response;
	public String failureMessage;
	
	public class Response {
		public Boolean result;
		public List<User> data;		
	}
	
}
