/*
 * Declares an empty final class with no fields or methods.
 */
package com.renrania.app;

public final class WryActivityKt {}
