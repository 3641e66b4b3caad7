/*
 * Reset response whose Data carries an account User, a voteCounter, coins as a String, its own
 * result and failureMessage, and a Level with coinsOnEnd, coinsPerVote and levelCoins.
 */
package ru.telsalor.zemgo.utils.gson_objects;

public class ResetBean {

	public Response response;

	public class Response {
		public String failureMessage;
		public boolean result;
		public Data data;

		public class Data {
			public User account;
			public boolean result;
			public int voteCounter;
			public String failureMessage;
			public Level level;
			public String coins;

			public class Level {
				public int coinsOnEnd;
				public int coinsPerVote;
				public int levelCoins;
			}
		}
	}

}
