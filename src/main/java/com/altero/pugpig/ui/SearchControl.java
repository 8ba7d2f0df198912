/*
 * Holds one DocumentExtendedDataSource that callers set and read back; the getter gives null until
 * setDataSource has been called.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;

public class SearchControl {

    private DocumentExtendedDataSource dataSource;

    public DocumentExtendedDataSource dataSource() {
        return dataSource;
    }

    public void setDataSource(DocumentExtendedDataSource dataSource) {
        this.dataSource = dataSource;
    }
}
