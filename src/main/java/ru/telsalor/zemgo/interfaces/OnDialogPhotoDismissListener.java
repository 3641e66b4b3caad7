/*
 * Callback for a dismissed photo dialog, giving a number string and a gender.
 */
package ru.telsalor.zemgo.interfaces;

public interface OnDialogPhotoDismissListener {
	
	public void dialogDismiss(String numberToDelete, int gender); 
	
}
