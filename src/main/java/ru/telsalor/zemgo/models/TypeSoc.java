/*
 * Account sources: VK, FB, MAIL and ZEMGO.
 */
package ru.telsalor.zemgo.models;

public enum TypeSoc {

	VK,
	FB,
	MAIL,
	ZEMGO
}
