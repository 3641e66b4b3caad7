/*
 * Gifts response in which each Gift has an id, an imagePath, an integer price and a type string.
 */
package ru.telsalor.zemgo.utils.gson_objects;

import java.util.List;

public class GiftsBean {
	public Response response;
	
	public class Response {
		public boolean result;
		public List<Gift> data;
	} 
	
	public class Gift {
		public int id;
		public String imagePath;
		public int price;
		public String type;
	}
}
