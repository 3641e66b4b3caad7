/*
 * Callback that hands over a Data object once user info has loaded.
 */
package ru.telsalor.zemgo.interfaces;

import ru.telsalor.zemgo.utils.gson_objects.Data;

public interface OnUserInfoCompleteListener {

	public void OnUserInfoComplete(Data data);	
	
}
