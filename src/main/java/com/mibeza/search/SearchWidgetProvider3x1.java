/*
 * Adds nothing to SearchWidgetProvider and inherits all of its widget rendering and callbacks.
 */
package com.mibeza.search;

public class SearchWidgetProvider3x1 extends SearchWidgetProvider {

}
