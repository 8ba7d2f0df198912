/*
 * Three ways of laying out panes: horizontal, vertical or scrolling.
 */
package com.altero.pugpig.ui;

public enum PPPaneModel { Horizontal, Vertical, Scrolling }
