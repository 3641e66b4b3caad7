/*
 * Counter response whose Data holds integer counts for friend requests, likes, unread dialogs,
 * mutual likes, visitors and gifts, each 0 unless set.
 */
package ru.telsalor.zemgo.utils.gson_objects;

public class CountPushesBean {
	public Response response;

	public class Response {
		public String failureMessage;
		public Boolean result;
		
		public Data data; 
	}

	public class Data {

		public int friendsRequests; 
		public int whoLikesMe; 
		public int unreadedDialogs; 
		public int mutualLikes; 
		public int visitors; 
		public int gifts;
		
	}
}
