/*
 * Data holder for a city, in which only the name is public.
 */
package ru.telsalor.zemgo.models;

public class City {
	
		String countryId;
		int region;
		int cityId;
		public String name;
		
}
