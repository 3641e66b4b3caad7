/*
 * Declares an empty class with no fields, methods or supertype beyond Object.
 */
package ru.telsalor.zemgo.utils.view;

public class PhotoView {
}
