/*
 * A HashMap from String keys to values of any type, adding no behaviour.
 */
package com.altero.pugpig.util;

import java.util.HashMap;

public class Dictionary extends HashMap<String, Object> {
}
