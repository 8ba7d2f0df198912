package com.altero.pugpig.scrapbooking;

import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentImageStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class Scrapbook {

    private final File file;
    private final AtomFeedDataSource dataSource;

    public Scrapbook(File file) throws Exception {
        this.file = file;
        try (InputStream in = file.length() > 0 ? new FileInputStream(file) : new ByteArrayInputStream("<feed xmlns=\"http://www.w3.org/2005/Atom\"/>".getBytes())) {
            dataSource = new AtomFeedDataSource(in, file.toURI().toURL());
        }
    }

    public AtomFeedDataSource dataSource() {
        return dataSource;
    }

    public DocumentImageStore imageStore() {
        return dataSource;
    }

    public Object paneManagerWithClass(Class paneClass) {
        try {
            return paneClass.newInstance();
        }
        catch (Exception error) {
            throw new RuntimeException(error);
        }
    }

    public void removePageAtIndex(int pageNumber) {
        dataSource.removePageAtIndex(pageNumber);
        try {
            dataSource.writeTo(file);
        }
        catch (Exception error) {
            throw new RuntimeException(error);
        }
    }
}
