/*
 * Incoming friend entries: each Data pairs an isAllow flag with a To user summary that holds id,
 * firstName, avatarSquare and online state.
 */
package ru.telsalor.zemgo.utils.gson_objects;

import java.util.List;

public class IncomingFriendBean {
	
	public Response response;
	public String failureMessage;
	
	public class Response {
		public boolean result;
		public List<Data> data;
	}
	public class Data {
		public To to;
		public boolean isAllow;
	}
	public class To {
		public boolean isOnline;
		public String avatarSquare;
		public String firstName;
		public String id;
	}
	
}
