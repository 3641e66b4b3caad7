/*
 * Photo list response: Response holds result and a PhotoBean list, and failureMessage sits outside
 * it.
 */
package ru.telsalor.zemgo.utils.gson_objects;

import java.util.List;

public class PhotosBean {

	public Response response;
	public String failureMessage;
	
	public class Response {
		public Boolean result;
		public List<PhotoBean> data;
	}
	
	
}
