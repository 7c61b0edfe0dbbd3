package zennolor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Manages the update process. The location of the KAR and MoML file must
 * be set before the actual work can be started.
 */


public class ZennoLor {
    /**
     * Stays null when the constructor's manifest file is missing or has neither a .kar nor an .xml
     * suffix.
     */
    private File manifestFile;
    private File momlFile;
    private String className;

    /**
     * Null until a MoML file exists and parses. Methods that read it assume it was set.
     */
    private Document moml;
    /**
     * Parsed manifest. Every lookup uses only its first entity element.
     */
    private Document manifest;

    /**
     * Sets the kar file to work with and an updated moml to bring up to date.
     * Both files can be viewed as simple XML docs, namely 'manifest.xml' from the kar, and the
     * moml file which is being updated.
     * @param  manifestFile The KAR file (or manifest XML file) to work with.
     * @param  momlFile The MoML (or XML file) to update.
     */
    public ZennoLor(File manifestFile, File momlFile) {
        // The manifest is set first. Each setter only reports a missing file on stderr, so the
        // matching DOM can stay null.
        this.setManifestFile(manifestFile);
        this.setMomlFile(momlFile);
    }


    /*
     * Sets the momlFile file.
     * @param momlFile The momlFile file to work with (or update).
     */
    public void setMomlFile(File momlFile) {
        // A missing file leaves both momlFile and moml unchanged, possibly null.
        if ( momlFile.exists() ) {
            this.momlFile = momlFile;
            // Now, set up the DOM for the file.
            this._startupMomlDom(this.momlFile);
        }
        else System.err.println(momlFile.getName() + " does not exist.");
    }


    /**
     * Sets the kar file to work with an updated momlFile to bring up to date.
     * Calls startup.
     * @param  manifestFile The KAR file (or manifest XML file) to work with.
     */
    public void setManifestFile(File manifestFile) {
        if ( manifestFile.exists() ) {
            this.manifestFile = manifestFile;

            // The suffix test is case-sensitive, unlike XmlFileNameFilter. "a.KAR" is recorded in
            // manifestFile but never parsed.
            if ( manifestFile.getName().endsWith(".kar") ) {
                IOHelper.verbosePrint("Manifest is a KAR file.");
                // is KAR
                try {
                    this.getClassInformation(manifestFile);
                } catch ( IOException ex ) {
                    IOHelper.verboseIfElse(ex.getMessage(),"Error initializing manifest DOM");
                }
            } else if (manifestFile.getName().endsWith(".xml")) {
                // is XML manifest
                IOHelper.verbosePrint("Manifest is an XML file.");
                try {
                    this._startupManifestDom(new FileInputStream(manifestFile));
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                }

            }
        }
        else System.err.println(manifestFile.getName() + " does not exist.");
    }
    


    /**
     * Merge the description of an actor to every instance found in the moml
     * looking up by the LSID found in the manifest.
     */
    public void mergeDocumentationByLsid() {
        // Both Modifier and the manifest must already be set. The "actor" argument is ignored by
        // the callee.
        this.doToAllNodesByLsid("mergeDocumentation", "actor");
    }


    /**
     * Merge the description of an actor to every instance found in the moml
     * using the class name.
     */
    public void mergeDocumentationByClassName() {
        this.doToAllNodesByClassName("mergeDocumentation");
    }


    /**
     * Make sure any custom ports, which are no longer declared, are removed 
     * from the workflow.
     */
    public void cleanPortsByClassName() {
        this.doToAllNodesByClassName("eliminateCustomPorts");
    }

    /**
     * Does a named method to all instances of the manifest's class in the moml.
     * Uses the class name for lookup.
     * @param  methodName The name of the method to apply to all instances
     * of the class in the moml.
     * @see  Modifier
     */
    public void doToAllNodesByClassName(String methodName) {
        // Attempt to find the named method in Modifier.
        Method method = null;
        try {
            // Only a no-argument Modifier method can be found, because no parameter types are
            // passed.
            method = Modifier.class.getDeclaredMethod(methodName);
        } catch (SecurityException ex) {
            System.err.println("Security exception on method instrospection for: Modifier." + methodName + "()");
            return;
        } catch (NoSuchMethodException ex) {
            System.err.println("No such method: Modifier." + methodName + "()");
            return;
        }
       
        // Retrieve class name from manifest (also stored in className when found).
        String manifestClassName = this.extractClassNameFromManifest();
        IOHelper.verbosePrint("Classname: " + manifestClassName);

        // Can now use the nodes.
        List<Node> nodes = this.allInstancesOfClassInMoml(className);
        IOHelper.verbosePrint(IOHelper.formatPlural("There %is% # %instance% of the class in question in the workflow.", nodes.size()));

        for ( Node node : nodes ) {
            // The declaration is always the manifest's first entity. A new Modifier pairs it with
            // each matching workflow node.
            Node declaration = manifest.getElementsByTagName("entity").item(0);
            if (declaration != null && node != null) {
                Modifier modifier = new Modifier((Element)declaration, (Element)node);
                // Invoke the named method.
                try {
                    method.invoke(modifier);
                }  catch(InvocationTargetException ex) {
                    System.err.println("Invocation target exception on method introspection for: Modifier." + methodName + "()");
                    // Returning here leaves nodes already processed modified and the rest
                    // untouched.
                    return;
                } catch (IllegalAccessException ex) {
                    System.err.println("Invocation target exception on method introspection for: Modifier." + methodName + "()");
                    return;
                }
            }
        }
    }



    /**
     * Does a named method to all instances of an actor Lsid in the moml.
     * Uses the LSID for lookup.
     * @param methodName The name of the method to apply to all instances
     * of the Lsid in the moml.
     * @param lsidType Not used; the 'actor', 'class' and 'kar' LSIDs of the manifest are all looked up.
     * @see  Modifier
     */
    public void doToAllNodesByLsid(String methodName, String lsidType) {
        // Attempt to find the named method in Modifier.
        Method method = null;
        try {
            method = Modifier.class.getDeclaredMethod(methodName);
        } catch (SecurityException ex) {
            System.err.println("Security exception on method instrospection for: Modifier." + methodName + "()");
            return;
        } catch (NoSuchMethodException ex) {
            System.err.println("No such method: Modifier." + methodName + "()");
            return;
        }

        // Can now use the nodes.
        Set<Node> nodeSet = new HashSet<Node>();
        // Each extracted LSID must be non-null and have at least four colon-separated parts, or
        // allInstancesOfLsidInMoml throws.
        nodeSet.addAll(allInstancesOfLsidInMoml(this.extractLsidFromManifest("actor")));
        nodeSet.addAll(allInstancesOfLsidInMoml(this.extractLsidFromManifest("class")));
        nodeSet.addAll(allInstancesOfLsidInMoml(this.extractLsidFromManifest("kar")));
        List<Node> nodes = new ArrayList<Node>();
        nodes.addAll(nodeSet);         
        
        IOHelper.verbosePrint(IOHelper.formatPlural("There %is% # %instance% of the class in question in the workflow.", nodes.size()));

        for ( Node node : nodes ) {
            Node declaration = manifest.getElementsByTagName("entity").item(0);
            if (declaration != null && node != null) {
                Modifier modifier = new Modifier((Element)declaration, (Element)node);
                // Invoke the named method.
                try {
                    method.invoke(modifier);
                }  catch(InvocationTargetException ex) {
                    System.err.println("Invocation target exception on method introspection for: Modifier." + methodName + "()");
                    return;
                } catch (IllegalAccessException ex) {
                    System.err.println("Invocation target exception on method introspection for: Modifier." + methodName + "()");
                    return;
                }
            }
        }
    }


    /**
     * Copies the Moml to a string.
     * @return  A string representation of the moml
     */
    public String outputMoml() {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StreamResult result = new StreamResult(new StringWriter());
            DOMSource source = new DOMSource(moml);
            transformer.transform(source, result);
            return result.getWriter().toString();
        } catch (TransformerConfigurationException ex) {
            IOHelper.verboseIfElse(ex.getMessageAndLocation(),"Error creating XML output");
        } catch (TransformerException ex) {
            IOHelper.verboseIfElse(ex.getMessageAndLocation(),"Error creating XML output");
        }
        // An empty string means serialization failed. The cause goes through
        // IOHelper.verboseIfElse.
        return "";
    }


    /**
     * Copies the moml to disk.
     * @param  outputFile  File under which to save to disk.
     */
    public void outputMoml(File outputFile) {
        // An existing file is never overwritten. Only a message is printed.
        if ( outputFile.exists() ) {
            System.err.println(outputFile.getName() + " already exists.");
            return;
        }
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StreamResult result = new StreamResult(new StringWriter());
            DOMSource source = new DOMSource(moml);
            transformer.transform(source, result);
            String xmlString = result.getWriter().toString();
            // xmlString is the resulting XML.
            try (FileWriter writer = new FileWriter(outputFile)) {
                writer.write(xmlString);
            }
            IOHelper.verbosePrint("File written to: " + outputFile.getName());
        } catch (TransformerConfigurationException ex) {
            IOHelper.verboseIfElse(ex.getMessageAndLocation(),"Error creating XML output");
        } catch (TransformerException ex) {
            IOHelper.verboseIfElse(ex.getMessageAndLocation(),"Error creating XML output");
        } catch (IOException ex) {
            IOHelper.verboseIfElse(ex.getMessage(),"Input/output error");
        }
        
    }


    /**
     * Retrieves class information from a KAR file, that is, opens
     * the jar, jx files, then looks up the Jar manifest, then looks up the
     * contents of the prescribed (via manifest) manifest file.
     * @param jFile The jar or kar file object to look up.
     * @throws java.io.IOException There was a problem reading the jFile archive.
     */
    public void getClassInformation( File jFile ) throws IOException {
        JarFile jarFile = new JarFile(jFile);

        try {
            // The jar's own manifest names the XML declaration file inside the archive.
            JarEntry entry = jarFile.getJarEntry("META-INF/MANIFEST.MF");

            BufferedReader manifestReader = new BufferedReader(new InputStreamReader(jarFile.getInputStream(entry)));

            StringBuffer buff = new StringBuffer();
            String line = null;
            do {
                line = manifestReader.readLine();
                buff.append(line + "\n");
            } while(line!= null);
        
            manifestReader.close();
        
            // Extract the name of the .jx manifest file from the jar manifest.
            Pattern pattern = Pattern.compile("Name:\\s*(\\S*)\\s*");
            Matcher matcher = pattern.matcher(buff.toString());
            String xmlFile = null;
            if ( matcher.find() ) {
                xmlFile = matcher.group(1);
                // Look for xmlFile in the jar file and make a Dom out of it.
                JarEntry xmlDeclaration = jarFile.getJarEntry(xmlFile);
                // Parsing reads the entry's stream to the end before the jar is closed below,
                // since that stream belongs to the open jar.
                this._startupManifestDom(jarFile.getInputStream(xmlDeclaration));
                System.out.println("Closed jarfile");
                return;
            }
            // Thrown when the jar manifest has no "Name:" entry.
            throw new IOException("Badly formatted MANIFEST file");
        } finally {
            jarFile.close();
        }
    }


    /**
     * Sets up the DOM for a MoML file.
     * @param file The MoML file.
     */
    private void _startupMomlDom(File file) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Do not resolve external entities.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            //Using factory get an instance of document builder
            DocumentBuilder db = dbf.newDocumentBuilder();
            //parse using builder to get DOM representation of the XML file
            this.moml = db.parse(file);
        }catch(ParserConfigurationException ex) {
            // On any parse failure, moml keeps its previous value, which may be null.
            ex.printStackTrace();
        }catch(SAXException ex) {
            ex.printStackTrace();
        }catch(IOException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Sets up the DOM for a manifest.
     * @param is The manifest contents.
     */
    private void _startupManifestDom(InputStream is) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Do not resolve external entities.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            //Using factory get an instance of document builder
            DocumentBuilder db = dbf.newDocumentBuilder();
            //parse using builder to get DOM representation of the XML file
            this.manifest = db.parse(is);
        }catch(ParserConfigurationException ex) {
            ex.printStackTrace();
        }catch(SAXException ex) {
            ex.printStackTrace();
        }catch(IOException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Prints the name and value of every property of the first entity
     * in the manifest.
     */
    public void printAllManifestProperties() {
        IOHelper.verbosePrint("printAllManifestProperties()");
        NodeList elements = manifest.getElementsByTagName("entity");
        IOHelper.verbosePrint("There are " + elements.getLength() + " total entities in this manifest");

        
        // Requires at least one entity in the manifest; with none, item(0) is null and this line
        // throws.
        NodeList list = manifest.getElementsByTagName("entity").item(0).getChildNodes();

        for ( int i = 0; i < list.getLength(); i++) {
            IOHelper.verbosePrint("Node name: " + list.item(i).getNodeName() );
            if ( list.item(i).getNodeName().equals("property") ) {
                Node name = list.item(i).getAttributes().getNamedItem("name");
                Node value= list.item(i).getAttributes().getNamedItem("value");
                String nStr = null;
                String vStr = null;
                if (name != null)
                    nStr = name.getNodeValue();
                if (value != null)
                    vStr = value.getNodeValue();
                // A property may lack either attribute. Each of the four combinations is reported
                // differently.
                if ( name == null && value == null)
                    IOHelper.verbosePrint("Everything is null");
                else if (name != null && value != null)
                    IOHelper.verbosePrint( nStr + " = " + vStr);
                else if ( value == null )
                    IOHelper.verbosePrint("Name: " + nStr);
                else if ( name  == null )
                    IOHelper.verbosePrint("Value: " + vStr);
            }
        }
    }
    

    /**
     * Extracts the fully qualified name of the class that the manifest refers to.
     * Puts result in <em>className</em>
     * @return  The fully qualified classname referenced by the manifest.
     */
    public String extractClassNameFromManifest(){
        NodeList elements = manifest.getElementsByTagName("entity");
        IOHelper.verbosePrint("There are " + elements.getLength() + " total entities in this manifest");

        // Throws when the manifest has no entity element.
        NodeList list = manifest.getElementsByTagName("entity").item(0).getChildNodes();

        for ( int i = 0; i < list.getLength(); i++) {
            // Every property child of the first entity must carry a name attribute, and the class
            // property must carry a value, or this throws.
            if ( list.item(i).getNodeName().equals("property") 
                && list.item(i).getAttributes().getNamedItem("name").getNodeValue().equals("class")) {
                className = list.item(i).getAttributes().getNamedItem("value").getNodeValue();
                return list.item(i).getAttributes().getNamedItem("value").getNodeValue();
            }
        }
        // No class property was found. In this case className is left unchanged.
        return null;
    }


    /**
     * Pretty print the entity-class pairs found in the MANIFEST.
     */
    public void prettyPrintManifestEntities() {
        System.out.println("(manifest)");
        prettyPrintEntities(manifest);
        System.out.println("(/manifest)");
    }


    /**
     * Pretty print the entity-class pairs found in the MoML.
     */
    public void prettyPrintMomlEntities() {
        System.out.println("(moml)");
        prettyPrintEntities(moml);
        System.out.println("(/moml)");
    }


    /**
     * Pretty print the entity-class pairs found in a DOM.
     * @param  doc A DOM xml document containing entity declarations.
     */
    public void prettyPrintEntities(Document doc){
        // Now have the Document.
        NodeList entities = doc.getElementsByTagName("entity");
        Node entity;
        for ( int i = 0; i < entities.getLength(); i++) {
            entity = entities.item(i);
            // Every entity in the document must have both name and class attributes.
            System.out.println(entity.getAttributes().getNamedItem("name").getNodeValue()
                    + " (" + entity.getAttributes().getNamedItem("class").getNodeValue() + ")");
        }
    }


    /**
     * Retrieves the lsid for a type of lsid. Type = {'actor', 'kar', 'class'}.
     * @param type The identifying lsid type.
     * @return The value of the LSID.
     */
    public String extractLsidFromManifest(String type) {
        Node entityNode = manifest.getElementsByTagName("entity").item(0);
        // A missing entity is only reported. The null node is still passed to IOHelper.getValue
        // below.
        if ( entityNode == null)
            System.out.println("What??!!?");
        if ( type.equals("actor") ) {
            return IOHelper.getValue(entityNode, "entityId");
        }
        else if ( type.equals("kar") ) {
            return IOHelper.getValue(entityNode, "kar");
        }
        else if ( type.equals("class") ) {
            return IOHelper.getValue(entityNode, "class", "id");
        }
        // Any type other than "actor", "kar" or "class" yields null.
        return null;
    }


    /**
     * Returns list of all nodes with a given LSID from the workflow.
     * @param  lsid  The LSID to search for.
     * @return A list of nodes (entities) with a matching LSID.
     */
    public List<Node> allInstancesOfLsidInMoml(String lsid) {
        System.out.println("allInstancesOfLsidInMoml()");
        System.out.println("Looking for: " + lsid);
        // The fourth field selects which property is compared. "urn:lsid:example.org:actor:12:1"
        // splits into six parts, and part 3 is "actor". A null LSID or one with fewer than four
        // parts throws here.
        String lsidParts[] = lsid.split(":");

        boolean actorLsid = lsidParts[3].equals("actor");
        boolean karLsid = lsidParts[3].equals("kar");
        boolean classLsid =lsidParts[3].equals("class");
        if ( actorLsid ) System.out.println("LSID type: actor");
        if ( karLsid )   System.out.println("LSID type: kar");
        if ( classLsid ) System.out.println("LSID type: class");

        String lsidCandidate;
      
        NodeList list = moml.getElementsByTagName("entity");
        IOHelper.verbosePrint("There are " + list.getLength() + " total entities in this workflow");
        List<Node> nodes = new ArrayList<Node>();
        // Now for each entity node in the moml...
        for ( int i = 0; i < list.getLength(); i++ ) {
            lsidCandidate = null;
            // For any other fourth field, the candidate stays null and nothing is matched, so the
            // list is empty.
            if ( actorLsid )
                lsidCandidate = IOHelper.getValue(list.item(i), "entityId");
            else if ( karLsid )
                lsidCandidate = IOHelper.getValue(list.item(i), "kar");
            else if ( classLsid )
                lsidCandidate = IOHelper.getValue(list.item(i), "class","id");
            if ( lsidCandidate != null && lsidCandidate.equals(lsid) ) {
                System.out.println("Adding nodes");
                nodes.add(list.item(i));
            }
        }
        return nodes;
    }


    /**
     * Returns list of all nodes with the class from the workflow.
     * @param  targetClassName The fully qualified classname to search for.
     * @return A list of nodes (entities) with a matching classname.
     */
    public List<Node> allInstancesOfClassInMoml(String targetClassName) {

        NodeList list = moml.getElementsByTagName("entity");
        IOHelper.verbosePrint("There are " + list.getLength() + " total entities in this workflow");
        List<Node> nodes = new ArrayList<Node>();

        // Now for each entity node in the moml...
        String currentClassName;
        for ( int i = 0; i < list.getLength(); i++ ) {
            // Every workflow entity must have a class attribute, or getNamedItem returns null and
            // this line throws.
            currentClassName = list.item(i).getAttributes().getNamedItem("class").getNodeValue();
            // The comparison is an exact, case-sensitive string match, so a null target matches
            // nothing.
            if ( currentClassName != null && currentClassName.equals(targetClassName) ) {
                nodes.add(list.item(i));
            }
        }
        return nodes;
    }



    /**
     * The start: java -jar zennolor.jar [-v] [-lsid] [-ports] [-list] MANIFEST WORKFLOW [OUTPUT]
     * WORKFLOW may be a folder of workflows; OUTPUT is then a folder too. Without OUTPUT, each
     * updated workflow is printed on standard output.
     * @param args The options, then the file arguments.
     */
    public static void main(String[] args) {
        boolean byLsid = false, cleanPorts = false, list = false, known = true;
        List<String> files = new ArrayList<String>();
        for ( String arg : args ) {
            if ( arg.equals("-v") ) IOHelper.verbose = true;
            else if ( arg.equals("-lsid") ) byLsid = true;
            else if ( arg.equals("-ports") ) cleanPorts = true;
            else if ( arg.equals("-list") ) list = true;
            else if ( arg.startsWith("-") ) known = false;
            else files.add(arg);
        }
        if ( !known || files.size() < 2 || files.size() > 3 ) {
            System.err.println("Usage: java -jar zennolor.jar [-v] [-lsid] [-ports] [-list] MANIFEST WORKFLOW [OUTPUT]");
            System.exit(1);
        }
        File workflow = new File(files.get(1));
        File output = files.size() == 3 ? new File(files.get(2)) : null;
        File[] workflows = workflow.isDirectory() ? workflow.listFiles(new XmlFileNameFilter()) : new File[] { workflow };
        Arrays.sort(workflows);

        // Every document is loaded before any job runs, since the jobs assume both are set.
        List<ZennoLor> jobs = new ArrayList<ZennoLor>();
        for ( File file : workflows ) {
            ZennoLor job = new ZennoLor(new File(files.get(0)), file);
            if ( job.manifest == null || job.moml == null ) System.exit(1);
            jobs.add(job);
        }
        if ( output != null && workflow.isDirectory() ) output.mkdirs();

        for ( ZennoLor job : jobs ) {
            if ( list ) {
                job.printAllManifestProperties();
                job.prettyPrintManifestEntities();
                job.prettyPrintMomlEntities();
                continue;
            }
            if ( byLsid ) job.mergeDocumentationByLsid();
            else job.mergeDocumentationByClassName();
            if ( cleanPorts ) job.cleanPortsByClassName();
            if ( output == null ) System.out.println(job.outputMoml());
            else job.outputMoml(workflow.isDirectory() ? new File(output, job.momlFile.getName()) : output);
        }
    }


}
