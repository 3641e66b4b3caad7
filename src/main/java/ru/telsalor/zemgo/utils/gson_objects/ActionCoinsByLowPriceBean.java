/*
 * Coin action response holding a result flag, a failureMessage and Data with price, moneyOld and
 * moneyNew, all kept as strings.
 */
package ru.telsalor.zemgo.utils.gson_objects;

public class ActionCoinsByLowPriceBean {

	public Response response;

	public class Response {
		public String failureMessage;
		public Boolean result;
		public Data data;
		
		public class Data {
			public String price;
			public String moneyOld;
			public String moneyNew;
		}
	}
}
