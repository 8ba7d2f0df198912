/*
 * Minimal page source: a page count and a URL for each page number.
 */
package com.altero.pugpig.datasource;

import java.net.URL;

public interface DocumentDataSource {

    int numberOfPages();

    URL urlForPageNumber(int pageNumber);
}
