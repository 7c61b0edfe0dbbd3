package zennolor;

import java.io.File;
import java.io.FilenameFilter;

/* 
 * A simple extension of FilenameFilter that filters '.xml' files.
 */

class XmlFileNameFilter implements FilenameFilter {

    public XmlFileNameFilter() {

    }

    public boolean accept(File dir, String name) {
        // Case-insensitive, so "A.XML" is accepted as well as "a.xml".
        return name.toLowerCase().endsWith(".xml");
    }
}
