/*
 * Paged message list: data is an Item whose items hold LastMessage records, with page, and with
 * hasNextPage defaulting to false.
 */
package ru.telsalor.zemgo.utils.gson_objects;

import java.util.List;

public class MessageBean {

	public Response response;

	public class Item {
		public List<LastMessage> items;
	}

	public class Response {
		public String failureMessage;
		public boolean result;
		public int page;
		public boolean hasNextPage = false;
		public Item data;
	}
}
