package com.altero.pugpig.data_source_filter;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;

import java.net.URL;
import java.util.ArrayList;

public class KGFilteredDataSource implements DocumentExtendedDataSource {

    public interface FilterPredicate {
        boolean apply(DocumentExtendedDataSource ds, int pageNumber);
    }

    private final DocumentExtendedDataSource source;
    final ArrayList<Integer> pages = new ArrayList<>();

    public KGFilteredDataSource(DocumentExtendedDataSource source, FilterPredicate predicate) {
        this.source = source;
        for (int i = 0; i < source.numberOfPages(); i++) {
            if (predicate.apply(source, i))
                pages.add(i);
        }
    }

    public int pageNumberForURL(URL url) {
        for (int i = 0; i < pages.size(); i++) {
            URL pageUrl = urlForPageNumber(i);
            if (pageUrl != null && pageUrl.toString().equals(url.toString()))
                return i;
        }
        return -1;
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
