/*
 * Declares an empty final class with no fields or methods.
 */
package com.example.sgf;

public final class PlaceholderHolder {}
