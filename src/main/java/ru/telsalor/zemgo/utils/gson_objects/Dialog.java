/*
 * One conversation holding sender, receiver and its LastMessage, as built by LastMessage's load
 * and save methods.
 */
package ru.telsalor.zemgo.utils.gson_objects;

public class Dialog {
	public User from;
	public LastMessage lastMessage;
	public User to;
}
