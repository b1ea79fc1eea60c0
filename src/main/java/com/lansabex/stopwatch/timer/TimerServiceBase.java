/*
 * Empty abstract class with no members, so subclasses inherit nothing.
 */
package com.lansabex.stopwatch.timer;

public abstract class TimerServiceBase {
}
