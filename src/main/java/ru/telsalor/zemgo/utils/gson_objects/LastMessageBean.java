/*
 * Single-message response: data is one LastMessage, alongside a page number and hasNextPage, which
 * stays false unless set.
 */
package ru.telsalor.zemgo.utils.gson_objects;

public class LastMessageBean {
	public Response response;

	public class Item {
		public LastMessage items;
	}

	public class Response {
		public String failureMessage;
		public boolean result;
		public int page;
		public boolean hasNextPage = false;
		public LastMessage data;
	}
}
