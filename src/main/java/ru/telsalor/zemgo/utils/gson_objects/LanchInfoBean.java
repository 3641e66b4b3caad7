/*
 * Response whose Info reuses MyLanchBean.Lanch and a list of PhotoCommentsBean.Comment; Info's
 * fields are package-private.
 */
package ru.telsalor.zemgo.utils.gson_objects;

import java.util.List;

public class LanchInfoBean {
	public Response response;
	
	public class Response {
		public boolean result;
		public Info data;
	} 
	
	public class Info {
		MyLanchBean.Lanch lunch;
		List<PhotoCommentsBean.Comment> comments;
	}
}
