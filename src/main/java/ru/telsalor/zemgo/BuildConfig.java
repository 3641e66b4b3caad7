package ru.telsalor.zemgo;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
