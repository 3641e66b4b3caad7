/*
 * Profile response wrapping one Data object; failureMessage sits outside Response.
 */
package ru.telsalor.zemgo.utils.gson_objects;

public class GeneralUserInfoBean {

	public Response response;
	public String failureMessage;
	
	public class Response {
		public boolean result;
		public Data data;
	} 
	
}
