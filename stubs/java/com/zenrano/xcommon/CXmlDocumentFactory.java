// Stand-in for the agent's own class: XML helpers, on the JDK's DOM and XPath.
package com.zenrano.xcommon;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CXmlDocumentFactory {
    public static Document createXMLDoc(String xmlContent) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xmlContent)));
        }
        catch(Exception e) {
            throw new IllegalArgumentException("not an XML document: "+e.getMessage(), e);
        }
    }

    public static String removeBOMIfAnyFromXmlContent(String xmlContent) {
        return xmlContent.startsWith("\uFEFF")?xmlContent.substring(1):xmlContent;
    }

    /**
     * @return the nodes that match, or null when none does
     */
    public static NodeList getNodeObjListFromXPath(Node node, String xpath) {
        NodeList nodes=(NodeList) evaluate(node, xpath, true);
        return nodes.getLength()>0?nodes:null;
    }

    public static Node getNodeFromXPath(Node node, String xpath) {
        return (Node) evaluate(node, xpath, false);
    }

    public static String getNodeTextOrCDataContent(Node node) {
        return node.getTextContent();
    }

    private static Object evaluate(Node node, String xpath, boolean list) {
        try {
            return XPathFactory.newInstance().newXPath().evaluate(xpath, node, list?XPathConstants.NODESET:XPathConstants.NODE);
        }
        catch(XPathExpressionException e) {
            throw new IllegalArgumentException("wrong XPath "+xpath, e);
        }
    }
}
