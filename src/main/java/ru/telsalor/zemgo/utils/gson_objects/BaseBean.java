/*
 * Response shape with only result and failureMessage and no data payload.
 */
package ru.telsalor.zemgo.utils.gson_objects;

public class BaseBean {
	public Response response;
	
	public class Response {
		public Boolean result;
		public String failureMessage;
	} 
	
}
