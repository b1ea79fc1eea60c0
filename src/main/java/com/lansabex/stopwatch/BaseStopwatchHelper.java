/*
 * Empty abstract base class; it declares no fields, methods or shared state.
 */
package com.lansabex.stopwatch;

public abstract class BaseStopwatchHelper {
}
