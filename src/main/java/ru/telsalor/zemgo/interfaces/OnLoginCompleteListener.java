/*
 * Argument-free callback that signals a finished login.
 */
package ru.telsalor.zemgo.interfaces;

public interface OnLoginCompleteListener {

	public void OnLoginComplete();
}
