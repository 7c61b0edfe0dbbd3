package zennolor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/*
 * Console output and DOM lookups shared by ZennoLor and Modifier.
 */

class IOHelper {

    /**
     * Turned on by the start's -v option.
     */
    static boolean verbose = false;

    /**
     * Prints a message on System.out, only when verbose is on.
     * @param message The message to print.
     */
    static void verbosePrint(String message) {
        if ( verbose ) System.out.println(message);
    }

    /**
     * Reports an error on System.err: the detail when verbose is on, else the plain message.
     * @param detail The detailed cause.
     * @param message The short message.
     */
    static void verboseIfElse(String detail, String message) {
        System.err.println(verbose ? detail : message);
    }

    /**
     * Fills in a count: '#' becomes the count, and each '%word%' becomes the word as it is
     * for a count of 1, else its plural ("is" becomes "are", any other word takes an "s").
     * @param format The text to fill in.
     * @param count The count.
     * @return The filled-in text.
     */
    static String formatPlural(String format, int count) {
        // '#' is filled in before the words are matched. For example, "# %file% %is% left" gives
        // "1 file is left" for 1 and "2 files are left" for 2. A count of 0 also takes the plural.
        Matcher matcher = Pattern.compile("%(\\w+)%").matcher(format.replace("#", String.valueOf(count)));
        StringBuffer buff = new StringBuffer();
        while ( matcher.find() ) {
            String word = matcher.group(1);
            if ( count != 1 )
                word = word.equals("is") ? "are" : word + "s";
            // The word holds only word characters, so no '$' or '\' reaches appendReplacement's
            // group-reference syntax.
            matcher.appendReplacement(buff, word);
        }
        matcher.appendTail(buff);
        return buff.toString();
    }

    /**
     * Returns the value of a node's direct child &lt;property name="NAME" value="..."/&gt;.
     * @param node The node (entity) to look in.
     * @param name The name of the property.
     * @return The property's value, or null when there is none.
     */
    static String getValue(Node node, String name) {
        for ( Element property : children(node, "property") ) {
            // The first property with that name wins. A property without a name attribute has ""
            // and never matches a non-empty name.
            if ( property.getAttribute("name").equals(name) )
                return property.hasAttribute("value") ? property.getAttribute("value") : null;
        }
        return null;
    }

    /**
     * Returns the value of the property SUBNAME inside the node's property NAME, such as the
     * class LSID: &lt;property name="class" value="a.B"&gt;&lt;property name="id" value="urn:lsid:..."/&gt;&lt;/property&gt;.
     * @param node The node (entity) to look in.
     * @param name The name of the outer property.
     * @param subName The name of the inner property.
     * @return The inner property's value, or null when there is none.
     */
    static String getValue(Node node, String name, String subName) {
        for ( Element property : children(node, "property") ) {
            if ( property.getAttribute("name").equals(name) )
                return getValue(property, subName);
        }
        return null;
    }

    /**
     * Lists a node's direct child elements of one tag name.
     * @param node The parent node.
     * @param tagName The tag name, such as "property", "port" or "link".
     * @return The matching children, in document order.
     */
    static List<Element> children(Node node, String tagName) {
        // A fresh list, not a live NodeList, so callers may add to it or remove the listed nodes
        // from the DOM while looping.
        List<Element> elements = new ArrayList<Element>();
        // Only direct children are walked, not all descendants. Text and comment nodes never bear
        // a tag name, so the cast only meets elements.
        for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() ) {
            if ( child.getNodeName().equals(tagName) )
                elements.add((Element) child);
        }
        return elements;
    }
}
