/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package com.lansabex.stopwatch;

public abstract class AbstractPlaceholderP {
}
