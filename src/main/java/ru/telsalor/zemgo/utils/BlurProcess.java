/*
 * Declares one operation that returns a blurred bitmap made from an original bitmap and a float
 * radius.
 */
package ru.telsalor.zemgo.utils;

import android.graphics.Bitmap;

interface BlurProcess {

	Bitmap blur(Bitmap original, float radius);
}
