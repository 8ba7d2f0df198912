/*
 * Presents a subset of another data source's pages as a dense sequence numbered from zero. The
 * constructor runs the predicate once per source page and keeps the indexes that pass, in
 * ascending order. Every accessor maps a filtered index through that list and forwards the call to
 * the source. For example, with five source pages and a predicate keeping 1 and 3, there are two
 * pages, and filtered page 1 is source page 3.
 */
package com.altero.pugpig.data_source_filter;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;

import java.net.URL;
import java.util.ArrayList;

public class KGFilteredDataSource implements DocumentExtendedDataSource {

    public interface FilterPredicate {
        boolean apply(DocumentExtendedDataSource ds, int pageNumber);
    }

    private final DocumentExtendedDataSource source;
    private final ArrayList<Integer> pages = new ArrayList<>();

    public KGFilteredDataSource(DocumentExtendedDataSource source, FilterPredicate predicate) {
        this.source = source;
        // The subset is fixed here, so pages added to or removed from the source later are not
        // picked up.
        for (int i = 0; i < source.numberOfPages(); i++) {
            if (predicate.apply(source, i))
                pages.add(i);
        }
    }

    public int pageNumberForURL(URL url) {
        for (int i = 0; i < pages.size(); i++) {
            // String.valueOf turns a null page URL into the text null instead of throwing.
            if (url.toString().equals(String.valueOf(urlForPageNumber(i))))
                return i;
        }
        return -1;
    }

    public int sourcePageNumber(int pageNumber) {
        return pages.get(pageNumber);
    }

    @Override
    public int numberOfPages() {
        return pages.size();
    }

    @Override
    public URL urlForPageNumber(int pageNumber) {
        return source.urlForPageNumber(pages.get(pageNumber));
    }

    @Override
    public ArrayList propertiesForPageNumber(int pageNumber, String scheme) {
        return source.propertiesForPageNumber(pages.get(pageNumber), scheme);
    }

    @Override
    public URL linkForPageNumber(int pageNumber, String rel) {
        return source.linkForPageNumber(pages.get(pageNumber), rel);
    }
}
