/*
 * Adds per-page metadata lookups: values chosen by scheme and a link chosen by relation.
 */
package com.altero.pugpig.datasource;

import java.net.URL;
import java.util.ArrayList;

public interface DocumentExtendedDataSource extends DocumentDataSource {

    ArrayList propertiesForPageNumber(int pageNumber, String scheme);

    URL linkForPageNumber(int pageNumber, String rel);
}
