/*
 * Converts between DOM trees, XML text, JSON text and Java objects using JAXP parsers and
 * transformers, the JSON library's XML helper, and XStream. DOM output goes through a new
 * Transformer on each call, and XML text is parsed by a DocumentBuilder that has
 * PrestoEntityResolver attached, so DTDs and external entities resolve to an empty declaration.
 * jsonToXml checks its output by parsing it again; if that parse fails, it wraps the input under a
 * "results" root and retries through jsonToXmlFallback. No state is shared apart from the logger,
 * and no call order is required.
 */
package org.wellador.emml.utils;

import com.jackbe.org.json.JSONObject;
import com.jackbe.org.json.XML;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.mapper.ArrayMapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.ezmorph.bean.MorphDynaBean;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.tidy.DOMDocumentImpl;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is for XML/DOM, JSON/XML, XML/JSON and Java/XML conversion
 * 
 *
 */
public class XMLConversionUtils {
    
    /**
     * Used by the JSON and Java conversions to log recovered failures at warn or info level, and
     * to trace javaToXml at debug level.
     */
    protected final static Log logger = LogFactory.getLog(XMLConversionUtils.class);

    /**
     * Uses the transformer's default output properties, so the text is not indented and an XML
     * declaration is included. A null element gives an empty string instead of an exception.
     */
    public static String DOMToXML(Element ele) throws TransformerException {
        if (ele == null) {
            return "";
        }
        DOMSource domSrc = new DOMSource(ele);
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer t = tf.newTransformer();
        t.transform(domSrc, result);
        return writer.toString();
    }

    /**
     * Formats an xml document for printing and so forth.
     *
     * @param doc an XML document
     * @param cdataSectionElements a list of XML tag names of
     * values you want enclosed in CDATA sections in your translated document.
     * Use the form "tag1 tag2 ..."
     * @return a String representing the document to be printed
     */
    public static String serializeDocument(Document doc, String cdataSectionElements) throws TransformerException {
        return serializeDocument(doc, cdataSectionElements, false, null);
    }

    /**
     * Formats an xml document for printing and so forth.
     *
     * @param doc an XML document
     * @param cdataSectionElements a list of XML tag names of
     * values you want enclosed in CDATA sections in your translated document.
     * Use the form "tag1 tag2 ..."
     * @param omitXmlDecl a boolean echoing the stylesheet parameter 
     * "omit-xml-declaration"
     * @param encoding a String echoing the stylesheet parameter "encoding"
     * @return a String representing the document to be printed
     */
    public static String serializeDocument(Document doc, String cdataSectionElements,
            boolean omitXmlDecl, String encoding) throws TransformerException {
        if (doc == null) {
            return "";
        }
        // Only the root element is serialized, so top-level comments or processing instructions
        // outside it are not written.
        DOMSource domSrc = new DOMSource(doc.getDocumentElement());
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer t = tf.newTransformer();
        // getXmlEncoding is a DOM Level 3 method, so it is called only when the implementation
        // reports Core 3.0. JTidy's DOMDocumentImpl skips the check entirely and keeps level3
        // false.
        boolean level3 = false;
        if (!(doc instanceof DOMDocumentImpl)) {
            level3 = (doc.getImplementation() != null)
                    ? doc.getImplementation().hasFeature("Core", "3.0")
                    : false;
        }
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty(OutputKeys.METHOD, "xml");
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDecl ? "yes" : "no");
        if (cdataSectionElements != null) {
            // Set up a list of XML-element tags whose values should be
            // enclosed in CDATA sections in the final output
            t.setOutputProperty(OutputKeys.CDATA_SECTION_ELEMENTS, cdataSectionElements);
        }
        // An explicit encoding wins; otherwise the document's declared encoding is used. For
        // example, a Level 3 document parsed from text declaring ISO-8859-1 gets ISO-8859-1 when
        // encoding is null. If neither applies, the transformer's default is used.
        if (encoding != null) {
            t.setOutputProperty(OutputKeys.ENCODING, encoding);
        } else if (level3 && doc.getXmlEncoding() != null) {
            t.setOutputProperty(OutputKeys.ENCODING, doc.getXmlEncoding());
        }
        t.transform(domSrc, result);
        return writer.toString();
    }

    /**
     * FileOutputStream creates or truncates the file. The writer is closed in the finally block,
     * so the file handle is released even when the transform throws.
     */
    public void saveXMLToFile(Document doc, String filePath) throws Exception {
        // UTF-8, as the transformer declares by default, not the platform charset.
        Writer fileWriter = new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8");
        try {
            SerializeXMLToWriter(doc, fileWriter);
        } finally {
            fileWriter.close();
        }
    }

    /**
     * The caller owns the writer: it is flushed by the transform but not closed here. No encoding
     * property is set, so the declaration names the transformer's default.
     */
    public static void SerializeXMLToWriter(Document doc, Writer outWriter) throws Exception {
        DOMSource domSrc = new DOMSource(doc.getDocumentElement());
        StreamResult result = new StreamResult(outWriter);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer t = tf.newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(domSrc, result);
    }

    /**
     * Parses with namespace awareness on; use the two-argument form to turn it off.
     */
    public static Document XMLToDOM(String xml) throws Exception {
        return XMLToDOM(xml, true);
    }

    /**
     * Unlike XMLToDOM, this leaves the builder's default error handler in place, and parse
     * failures propagate unwrapped. Empty input is a parse error, not an empty Document.
     */
    public static Document getDocument(InputStream is) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setValidating(false);
        dbf.setNamespaceAware(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        db.setEntityResolver(new PrestoEntityResolver());
        Document doc = db.parse(new InputSource(is));
        // Merges adjacent text nodes and drops empty ones, so each run of text is a single node.
        doc.normalize();
        return doc;
    }

    /**
     * With a Reader the characters are already decoded, so an encoding named in the XML
     * declaration does not change how the text is read.
     */
    public static Document getDocument(Reader r) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setValidating(false);
        dbf.setNamespaceAware(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        db.setEntityResolver(new PrestoEntityResolver());
        Document doc = db.parse(new InputSource(r));
        doc.normalize();
        return doc;
    }    
    
    
    /**
     * Null or "" input returns a new Document that has no document element. Any other failure,
     * including builder setup, is rethrown with an "Unable to Parse XML" prefix and the original
     * exception as its cause.
     */
    public static Document XMLToDOM(String xml, boolean nsEnabled) throws Exception {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setValidating(false);
        dbf.setNamespaceAware(nsEnabled);
        try {
            if (StringUtils.isEmpty(xml)) {
                return dbf.newDocumentBuilder().newDocument();
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            PrestoEntityResolver er = new PrestoEntityResolver();
            db.setEntityResolver(er);
            // As the ErrorHandler, DefaultHandler ignores warnings and recoverable errors, but
            // fatalError rethrows, so text that is not well-formed still fails the parse.
            db.setErrorHandler(er);
            Document doc = db.parse(new InputSource(new StringReader(xml)));
            doc.normalize();
            return doc;
        } catch (Exception e) {
            throw new Exception("Unable to Parse XML :  " + e.getMessage(), e);
        }
    }

    /**
     * <p>
     * This class implements the EntityResolver and ErrorHandler interface.
     * </p>
     *
     */
    static class PrestoEntityResolver extends DefaultHandler implements EntityResolver {

        /**
         * Resolves an external entity to an empty document so that nothing
         * is fetched from outside.
         */
        @Override
        public InputSource resolveEntity(String pubId, String sysId) throws SAXException {
            InputSource is = null;
            try {
                is = super.resolveEntity(pubId, sysId);
                // DefaultHandler's resolveEntity returns null. The substitute source holds only an
                // XML declaration, so any referenced DTD or entity adds no content.
                if (is == null) {
                    // XML entity was not found
                    is = new InputSource(new StringReader("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
                }
            } catch (Exception ioe) {
                // Wrapped as unchecked so it leaves parse directly; XMLToDOM's catch then reports
                // it as an "Unable to Parse XML" exception.
                throw new RuntimeException(ioe);
            }

            return is;
        }
    }

    public static String javaToJson(Object responseObject, boolean addTypeHints) throws Exception {
    	throw new UnsupportedOperationException();
    }

    /**
     * The XML is built from a JSON object and then parsed only to check that it is well-formed;
     * the parsed tree is discarded. A parse failure usually means there are several top-level
     * keys: {"a":1,"b":2} becomes "<a>1</a><b>2</b>", which has no single root.
     */
    public static String jsonToXml(String json) throws Exception {
        String xml = "";

        try {
            // Input that is not a JSON object, or is not valid JSON, fails here and reaches the
            // last catch as a "Data transformation error".
            JSONObject jo = new JSONObject(json);
            xml = XML.toString(jo);

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();

            builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));

            return xml;
        } catch (ParserConfigurationException ex) {
             // The conversion has already succeeded at this point, so the unchecked text is
             // returned.
             logger.warn("XMLConversionUtils: error while fixing xml, returning resulting xml as it is. Cause = " + ex.getMessage());
            return xml;
        }catch (SAXException ex) {
            logger.info("XMLConversionUtils: JSON data has NO root node and cannot be converted to XML document. So adding a new root node and converting..." + ex.getMessage());
            try {
                // The raw input text is inserted as the value of a "results" key, so the example
                // above becomes "<results><a>1</a><b>2</b></results>".
                json = "{\"" + "results" + "\":" + json +"}"; // add a new root node
                xml = jsonToXmlFallback(json);
                
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();

                // jsonToXmlFallback returns text that is not well-formed instead of throwing, so
                // this parse is where that case is detected.
                builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));

                return xml;
            }catch (Exception ex1) {
                // If jsonToXmlFallback threw before assigning, xml still holds the first attempt's
                // text, and that text is returned.
                logger.warn("error while fixing xml, returning resulting xml as it is. Cause = " + ex1.getMessage());
                return xml;
            }
        }catch (Exception ex) {
            throw new Exception("Data transformation error. Cause = " + ex.getMessage(), ex);
        } 
    }


    /**
     * Performs the same conversion and check as jsonToXml, except that a well-formedness failure
     * is only logged and the unchecked text is returned. Other errors are rethrown with a prefix.
     */
    private static String jsonToXmlFallback(String json) throws Exception {
        String xml = "";

        try {
            JSONObject jo = new JSONObject(json);
            xml = XML.toString(jo);

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();

            builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));

            return xml;
        } catch (ParserConfigurationException ex) {
             logger.warn("XMLConversionUtils : error while fixing xml, returning resulting xml as it is. Cause = " + ex.getMessage());
            return xml;
        }catch (SAXException ex) {
            // return invalid xml, but suppress exception here
            logger.info("IXMLConversionUtils : nvalid JSON data. Cannot be converted to XML. " + ex.getMessage());
            return xml;
        }
        catch (Exception ex) {
        	throw new Exception("XMLConversionUtils: Data transformation error. Cause = " + ex.getMessage(), ex);
        }
    }
    
    public static String javaToXml(Object responseObject) throws Exception {
        try {
            logger.debug("XMLConversionUtils .javaToXml--------");
            // A new XStream is built on each call, with a DOM-based driver and the mapper chain
            // wrapped in ArrayMapper.
            XStream xstream = new XStream(new DomDriver()) {
                protected MapperWrapper wrapMapper(MapperWrapper next) {
                    return new ArrayMapper(next);
                }
            };
            xstream.registerConverter(new ByteArrayConverter());
            xstream.registerConverter(new DynaBeanConverter());
            // MorphDynaBean instances are written as elements named DynaBean instead of by their
            // full class name.
            xstream.alias("DynaBean", MorphDynaBean.class);
            String xml = null;

            if (responseObject != null) {
                xml = xstream.toXML(responseObject);
            } else {
                // This exception is caught just below, so the caller sees its message nested
                // inside a second "Data transformation error. Cause = " prefix.
                throw new Exception("Data transformation error. Object cannot be null");
            }
            return xml;
        } catch (Exception ex) {
            throw new Exception("Data transformation error. Cause = " + ex.getMessage());
        }
    }
    
    public static String xmlToJson(Object responseObject) throws Exception {
        if (responseObject == null) {
            throw new Exception("Data transformation error. Cause = Response object is null");
        }
        try {
            // The object must be a String; any other type throws ClassCastException, which is
            // reported as a transformation error.
            String xmlStr = (String) responseObject;
            if (xmlStr != null) {
                xmlStr = xmlStr.trim();
            }
            // Elements become nested JSON objects keyed by tag name; for example,
            // "<a><b>x</b></a>" gives {"a":{"b":"x"}}.
            JSONObject jsonObj = XML.toJSONObject(xmlStr);

            return jsonObj.toString();
        } catch (Exception ex) {
            throw new Exception("Data transformation error. Cause = " + ex.getMessage());
        }
    }  
}
