/*
 * Response carrying a cityRank integer; result is a primitive boolean, so it reads false when
 * unset.
 */
package ru.telsalor.zemgo.utils.gson_objects;

public class CityRankBean {

	public Response response;

	public class Response {

		public boolean result;
		public Data data;

	}

	public class Data {

		public int cityRank;
	}
}
