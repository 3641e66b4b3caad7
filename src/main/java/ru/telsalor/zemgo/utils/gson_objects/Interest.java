/*
 * Serializable interest settings made of drinking and smoking Attitude values plus lookingFor and
 * searchFor. Java serialization requires those values to be serializable too.
 */
package ru.telsalor.zemgo.utils.gson_objects;

import java.io.Serializable;

import ru.telsalor.zemgo.models.Attitude;
import ru.telsalor.zemgo.models.LookingFor;
import ru.telsalor.zemgo.models.SearchFor;

public class Interest implements Serializable{

	private static final long serialVersionUID = 6802459198489114844L;
	public Attitude drinking;
	public Attitude smoking;
	public LookingFor lookingFor;
	public SearchFor searchFor;
}
