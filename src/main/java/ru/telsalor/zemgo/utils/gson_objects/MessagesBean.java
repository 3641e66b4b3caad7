/*
 * Paged dialog list in which each Message wraps a Dialog, the input that
 * LastMessage.saveLastMessages consumes. Paging appears as nextPage on Response and as page and
 * hasNextPage on Mess.
 */
package ru.telsalor.zemgo.utils.gson_objects;

import java.util.List;

public class MessagesBean {

	public Response response;

	public class Message {
		public Dialog dialog;
	}

	public class Mess {
		public List<Message> items;
		public boolean hasNextPage = false;
		public int page;
	}

	public class Response {
		public boolean result;
		public int nextPage;
		public Mess data;
	}
}
