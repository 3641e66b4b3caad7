/*
 * Callback that returns the Search object once a search is done.
 */
package ru.telsalor.zemgo.interfaces;

import ru.telsalor.zemgo.models.Search;

public interface OnSearchCompleteListener {

	public void searchComplite(Search search);
	
}
