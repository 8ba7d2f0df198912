/*
 * Keeps the user's scrapbook as an Atom feed in a local file, reusing AtomFeedDataSource for
 * parsing. It also serves as its own data source and image store. A missing or empty file starts
 * as an empty feed, and every page removal rewrites the file.
 */
package com.altero.pugpig.scrapbooking;

import com.altero.pugpig.datasource.AtomFeedDataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;

public class Scrapbook extends AtomFeedDataSource {

    private final File file;

    public Scrapbook(File file) throws Exception {
        // The file's own URI is the base URL, so relative hrefs in the feed resolve next to the
        // file.
        super(file.length() > 0 ? new FileInputStream(file) : new ByteArrayInputStream("<feed/>".getBytes()), file.toURI().toURL());
        this.file = file;
    }

    public AtomFeedDataSource dataSource() {
        return this;
    }

    public AtomFeedDataSource imageStore() {
        return this;
    }

    public Object paneManagerWithClass(Class paneClass) {
        try {
            // Needs a class with an accessible no-argument constructor; any reflection failure is
            // rethrown unchecked.
            return paneClass.newInstance();
        }
        catch (Exception error) {
            throw new RuntimeException(error);
        }
    }

    @Override
    public void removePageAtIndex(int pageNumber) {
        super.removePageAtIndex(pageNumber);
        try {
            writeTo(file);
        }
        catch (Exception error) {
            // When this is thrown, the page is already gone from memory.
            throw new RuntimeException(error);
        }
    }
}
