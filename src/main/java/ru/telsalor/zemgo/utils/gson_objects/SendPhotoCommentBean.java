/*
 * Reply holding one Comment with id, uuid, text and humman_time; its from field is
 * package-private.
 */
package ru.telsalor.zemgo.utils.gson_objects;

public class SendPhotoCommentBean {
	public Response response;

	public class Response {
		public Boolean result;
		public Comment data; 
		
	}
	
	public class Comment {
		User from;
		public String id;
		public String uuid;
		public String humman_time;
		public String text;
	} 
}
