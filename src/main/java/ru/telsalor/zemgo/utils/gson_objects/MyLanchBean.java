/*
 * Response listing Lanch entries, each with an integer incrementId and a string id; the data list
 * is package-private.
 */
package ru.telsalor.zemgo.utils.gson_objects;

import java.util.List;

public class MyLanchBean {

	public Response response;
	
	public class Response {
		public boolean result;
		List<Lanch> data;
	}
	
	public class Lanch {
		public int incrementId;
		public String id;
	}
}
