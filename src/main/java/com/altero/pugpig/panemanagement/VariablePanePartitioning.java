/*
 * Declares no members, so an instance of it carries only its type.
 */
package com.altero.pugpig.panemanagement;

public class VariablePanePartitioning {
}
