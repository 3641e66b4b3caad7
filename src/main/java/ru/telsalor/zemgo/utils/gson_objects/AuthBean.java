/*
 * Authentication response whose data wraps a User under account, beside result and failureMessage.
 */
package ru.telsalor.zemgo.utils.gson_objects;

public class AuthBean {
	public Response response;

	public class Response {
		public String failureMessage;
		public Boolean result;
		public Account data; 
	}

	public class Account {
		public User account;
	}
}
