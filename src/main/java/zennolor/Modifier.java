package zennolor;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/*
 * Brings one workflow entity up to date with the manifest's declaration of its actor.
 * ZennoLor calls its methods by name, so none of them takes an argument.
 */

class Modifier {
    private Element declaration;
    private Element node;

    /**
     * @param declaration The manifest's entity, declaring the actor.
     * @param node One entity of the workflow to bring up to date.
     */
    public Modifier(Element declaration, Element node) {
        this.declaration = declaration;
        this.node = node;
    }

    /**
     * Replaces the node's documentation with a copy of the declaration's, or adds it where the
     * node has none. A declaration without documentation leaves the node alone.
     */
    void mergeDocumentation() {
        Element documentation = documentationOf(declaration);
        if ( documentation == null ) return;
        // A node from the manifest's document must be imported before it can join the workflow's
        // document. The deep import also brings nested properties such as description.
        Node copy = node.getOwnerDocument().importNode(documentation, true);
        Element old = documentationOf(node);
        if ( old == null ) node.appendChild(copy);
        else node.replaceChild(copy, old);
    }

    /**
     * Removes each port of the node that the declaration no longer declares, with the links of
     * the node's parent that point at it.
     */
    void eliminateCustomPorts() {
        Node parent = node.getParentNode();
        // The list is a snapshot, so removing ports inside the loop skips none.
        for ( Element port : IOHelper.children(node, "port") ) {
            String portName = port.getAttribute("name");
            // A port survives when the declaration names it as a port or as a property, as "step"
            // is in the tests.
            if ( isDeclared(portName) ) continue;
            node.removeChild(port);
            for ( Element link : IOHelper.children(parent, "link") ) {
                // Links name their port as "entity.port", such as "Ramp1.custom".
                if ( link.getAttribute("port").equals(node.getAttribute("name") + "." + portName) )
                    parent.removeChild(link);
            }
        }
    }

    /**
     * @return The entity's direct property whose name ends in "documentation", ignoring case,
     * or null.
     */
    private static Element documentationOf(Element entity) {
        for ( Element property : IOHelper.children(entity, "property") ) {
            // This matches both "documentation" and "actorDocumentation". The first match wins.
            if ( property.getAttribute("name").toLowerCase().endsWith("documentation") )
                return property;
        }
        return null;
    }

    /**
     * @return Whether the declaration has a direct port or property of that name.
     */
    private boolean isDeclared(String name) {
        // This list is a copy, so addAll leaves the declaration's DOM untouched.
        List<Element> declared = IOHelper.children(declaration, "port");
        declared.addAll(IOHelper.children(declaration, "property"));
        for ( Element child : declared ) {
            if ( child.getAttribute("name").equals(name) )
                return true;
        }
        return false;
    }
}
