/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package com.lansabex.stopwatch.timer;

public abstract class TimerBase {}
