package com.mibeza.search;

/**
 * A App Widget Provider.
 */
public class SearchWidgetProvider5x1 extends SearchWidgetProvider {

}
