/*
 * Defines four distinct integer codes, 0 to 3, for verification kinds.
 */
package ru.telsalor.zemgo.utils;

public class Const {

	public static final int VERIF_EMAIL = 0;
	public static final int VERIF_PHONE = 1;
	public static final int VERIF_FACE  = 2;
	public static final int NOT_VERIF_FACE  = 3;
}
