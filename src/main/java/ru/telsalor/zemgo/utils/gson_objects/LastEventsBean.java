/*
 * Recent-events response listing Users in three groups: whoLikesMe, visitors and mutualLikes.
 */
package ru.telsalor.zemgo.utils.gson_objects;

import java.util.List;

public class LastEventsBean {

	public Response response;

	public class Response {
		public Data data;
		public boolean result;

		public class Data {
			public List<User> whoLikesMe; 
			public List<User> visitors; 
			public List<User> mutualLikes;
		}
	}
}
