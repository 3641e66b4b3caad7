/*
 * Avatar response; failureMessage sits on the outer object, while result and the PhotoBean data
 * sit inside Response.
 */
package ru.telsalor.zemgo.utils.gson_objects;

public class AvatarBean {
	public Response response;
	public String failureMessage;
	
	public class Response {
		public Boolean result;
		public PhotoBean data;
	}
	
}
