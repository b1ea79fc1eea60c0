/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.lansabex.stopwatch;

public abstract class BaseHelper {
}
