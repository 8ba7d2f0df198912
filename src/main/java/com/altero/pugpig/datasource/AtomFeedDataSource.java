/*
 * Parses an Atom feed into an in-memory DOM and serves each entry element, in document order, as
 * one page. Page data comes from the entry's content, link and category elements, with hrefs
 * resolved against the base URL. Removing a page edits both the entry list and the DOM, so writeTo
 * saves the shortened feed.
 */
package com.altero.pugpig.datasource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class AtomFeedDataSource implements DocumentExtendedDataSource {

    private final Document feed;
    private final URL base;
    private final ArrayList<Element> entries = new ArrayList<>();

    public AtomFeedDataSource(InputStream in, URL base) throws Exception {
        // The stream is closed even if parsing fails; the factory keeps its defaults, so tags are
        // later matched by their literal names, prefix included.
        try (InputStream stream = in) {
            this.feed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
        }
        this.base = base;
        NodeList list = feed.getElementsByTagName("entry");
        for (int i = 0; i < list.getLength(); i++)
            entries.add((Element) list.item(i));
    }

    private URL resolve(String href) {
        try {
            // Relative hrefs resolve against the feed's base URL; a malformed result gives null
            // instead of an exception.
            return new URL(base, href);
        }
        catch (Exception error) {
            return null;
        }
    }

    private NodeList elements(int pageNumber, String tag) {
        // Searches every descendant of the entry, not only its direct children.
        return entries.get(pageNumber).getElementsByTagName(tag);
    }

    public String textForPageNumber(int pageNumber, String tag) {
        NodeList list = elements(pageNumber, tag);
        // Returns the first match's trimmed text, or null when the entry has no such element.
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    @Override
    public int numberOfPages() {
        return entries.size();
    }

    @Override
    public URL urlForPageNumber(int pageNumber) {
        NodeList list = elements(pageNumber, "content");
        // getAttribute returns an empty string, not null, when src is missing, and that empty
        // string is what gets resolved.
        return list.getLength() == 0 ? null : resolve(((Element) list.item(0)).getAttribute("src"));
    }

    @Override
    public ArrayList propertiesForPageNumber(int pageNumber, String scheme) {
        ArrayList<String> values = new ArrayList<>();
        NodeList list = elements(pageNumber, "category");
        for (int i = 0; i < list.getLength(); i++) {
            Element category = (Element) list.item(i);
            // Exact match; a category without a scheme reads as the empty string, so passing an
            // empty scheme selects those categories.
            if (category.getAttribute("scheme").equals(scheme))
                values.add(category.getAttribute("term"));
        }
        // Returns null, not an empty list, when no category matched.
        return values.isEmpty() ? null : values;
    }

    @Override
    public URL linkForPageNumber(int pageNumber, String rel) {
        NodeList list = elements(pageNumber, "link");
        for (int i = 0; i < list.getLength(); i++) {
            Element link = (Element) list.item(i);
            // The first link with this rel wins; any later ones are ignored.
            if (link.getAttribute("rel").equals(rel))
                return resolve(link.getAttribute("href"));
        }
        return null;
    }

    public Bitmap imageForPageNumber(int pageNumber) {
        URL url = linkForPageNumber(pageNumber, "http://opds-spec.org/image/thumbnail");
        // A missing thumbnail link leaves url null, so openStream throws; that, an I/O failure or
        // an undecodable image all give null.
        try (InputStream in = url.openStream()) {
            return BitmapFactory.decodeStream(in);
        }
        catch (Exception error) {
            return null;
        }
    }

    public void removePageAtIndex(int pageNumber) {
        // Pages after the removed one shift down by one index.
        Element entry = entries.remove(pageNumber);
        entry.getParentNode().removeChild(entry);
    }

    public void writeTo(File file) throws Exception {
        // An identity transform writes the whole DOM, including removals, to the file.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(feed), new StreamResult(file));
    }
}
