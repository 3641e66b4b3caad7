/*
 * Comment list in which each Comment has its author User, id, uuid, text and a humman_time string,
 * beside result and failureMessage.
 */
package ru.telsalor.zemgo.utils.gson_objects;

import java.util.List;

public class PhotoCommentsBean {
	public Response response;

	public class Response {
		public String failureMessage;
		public Boolean result;
		public List<Comment> data; 
		
	}
	
	public class Comment {
		public User from;
		public String id;
		public String uuid;
		public String humman_time;
		public String text;
	} 
}
