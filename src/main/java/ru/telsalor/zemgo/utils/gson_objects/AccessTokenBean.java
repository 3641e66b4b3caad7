/*
 * Response holding a result flag, a failureMessage and a Create with an accessToken and its
 * expires value.
 */
package ru.telsalor.zemgo.utils.gson_objects;

public class AccessTokenBean {

	public Response response;

	public class Response {
		public String failureMessage;
		public Boolean result;
		public Create data;
	}
	
	public class Create {
		public long expires;
		public String accessToken;
	}
}
