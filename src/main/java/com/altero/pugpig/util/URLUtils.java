/*
 * Turns text into a URL, giving null both for null input and for text that is not a well-formed
 * URL instead of throwing.
 */
package com.altero.pugpig.util;

import java.net.MalformedURLException;
import java.net.URL;

public class URLUtils {

    public static URL URLWithString(String string) {
        try {
            return string == null ? null : new URL(string);
        }
        catch (MalformedURLException error) {
            return null;
        }
    }
}
