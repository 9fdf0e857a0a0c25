/*
 * Runs each XMLConversionUtils conversion once on fixed sample text and prints the result,
 * checking nothing; each call works on its own input, so the steps can run in any order.
 */
import org.w3c.dom.Document;
import org.wellador.emml.utils.XMLConversionUtils;

/**
 * Shows how a caller uses XMLConversionUtils: XML text to DOM and back, JSON to XML,
 * XML to JSON and a Java object to XML.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String xml = "<order id=\"7\"><item>tea</item><item>cake</item></order>";
        String json = "{\"customer\":{\"name\":\"Ann\",\"city\":\"Leeds\"}}";

        Document doc = XMLConversionUtils.XMLToDOM(xml);
        System.out.println("XML, pretty-printed:");
        System.out.println(XMLConversionUtils.serializeDocument(doc, null));

        System.out.println("JSON to XML:");
        // The JSON has one top-level key, customer, so that key becomes the root element; the
        // tests show that two top-level keys are wrapped in a results element instead.
        System.out.println(XMLConversionUtils.jsonToXml(json));

        System.out.println("XML to JSON:");
        System.out.println(XMLConversionUtils.xmlToJson(xml));

        System.out.println("A Java object to XML:");
        System.out.println(XMLConversionUtils.javaToXml(new String[] {"tea", "cake"}));
    }
}
