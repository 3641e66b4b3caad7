/*
 * Single shared set of search filters, created on first use, with defaults of ages 18–89, page 0,
 * 15 per page and the current user's lookingFor as the gender.
 */
package ru.telsalor.zemgo.models;

import ru.telsalor.zemgo.utils.Utils;

public class Search {
	
	private static Search search;
	public final static int MIN_AGE = 18;
	public final static int MAX_AGE = 89;
	
	public int from;
	public int to;
	public boolean withVerif;
	public boolean isOnline;
	public boolean withPhoto;
	public String country;
	public String city;
	public int gender;
	public int page;
	public int perPage;
	public int lightUpPerPage;
	public boolean hasNextPage;
	
	private Search() {
		fillData();
	}
	
	private void fillData() {
		from = MIN_AGE;
		to = MAX_AGE;
		isOnline = false;
		country = "";
		city = "";
		page = 0;
		perPage = 15;
		// If Utils.getUser() returns null, the first getInstance call throws a
		// NullPointerException.
		gender = Utils.getUser().lookingFor;
	}
	
	public static Search getInstance() {
		if(search == null)
			search = new Search();
		return search;
	}
}
