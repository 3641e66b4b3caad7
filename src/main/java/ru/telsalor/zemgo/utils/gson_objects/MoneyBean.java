/*
 * Balance response whose Coins data holds the coin count as a String, beside result and
 * failureMessage.
 */
package ru.telsalor.zemgo.utils.gson_objects;

public class MoneyBean {
	public Response response;

	public class Coins {
		public String coins;
	}

	public class Response {
		public String failureMessage;
		public boolean result;
		public Coins data; 
	}
}
