/*
 * Search response: Search holds one page of User peoples plus hasNextPage, and failureMessage sits
 * outside Response.
 */
package ru.telsalor.zemgo.utils.gson_objects;

import java.util.List;

public class SearchBean {
	public Response response;
	public String failureMessage;
	
	public class Response {
		public Boolean result;
		public Search data; 
	}
	
	public class Search { 
		public boolean hasNextPage;
		public List<User> peoples;		
	}
}
