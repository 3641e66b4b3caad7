/*
 * Response with a total price and a list of Actions, each with price, count and a type string that
 * getType maps to an enum.
 */
package ru.telsalor.zemgo.utils.gson_objects;

import java.util.List;

public class TwoActionsBean {

	public Response response;

	public class Response {
		public String failureMessage;
		public Boolean result;
		public Data data;
	}

	public class Data {
		public int price;
		public List<Actions> data;
	}

	public class Actions {
		public int price;
		public int count;
		public String type;

		/**
		 * Fully qualified because the nested Actions class shadows models.Actions; matches names
		 * ignoring case and returns null when type is null or unmatched.
		 */
		public ru.telsalor.zemgo.models.Actions getType() {
			if (type != null) {
				for (ru.telsalor.zemgo.models.Actions b : ru.telsalor.zemgo.models.Actions.values()) {
					if (type.equalsIgnoreCase(b.name())) {
						return b;
					}
				}
			}
			return null;
		}
	}
}
