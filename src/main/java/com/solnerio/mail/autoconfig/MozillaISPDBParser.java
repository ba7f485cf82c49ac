/*
 * Turns an autoconfig XML reply from Mozilla's ISP database into a MailServerConfig holding one
 * IMAP incoming server and one SMTP outgoing server. parse reads a non-null stream into a DOM
 * document and closes the stream, then picks the first incomingServer element of type imap and the
 * first outgoingServer of type smtp, reading hostname, port and socketType from each. It returns
 * null when the stream is null, the XML cannot be parsed or either server is absent.
 */
package com.solnerio.mail.autoconfig;

import com.solnerio.mail.MailServerConfig;
import com.solnerio.mail.Protocol;
import com.solnerio.mail.SecurityType;
import com.solnerio.mail.ServerInformation;
import com.solnerio.util.DebugLogger;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MozillaISPDBParser {

    public MailServerConfig parse(InputStream input) {
        Document document = obtainDocument(input);
        return document == null ? null : processDocument(document);
    }

    private Document obtainDocument(InputStream input) {
        Document doc = null;
        if (input != null) {
            DocumentBuilder documentBuilder = null;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Refuse DOCTYPE declarations so remote XML cannot pull in external entities
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }

            // Any of the three parse failures is logged and leaves doc null, so parse returns
            // null; the finally closes the stream in every case.
            try {
                documentBuilder = factory.newDocumentBuilder();
                doc = documentBuilder.parse(input);
            } catch (ParserConfigurationException pce) {
                DebugLogger.e("IOException reading response " + pce);
            } catch (SAXException pce) {
                DebugLogger.e("IOException reading response " + pce);
            } catch (IOException ioe) {
                DebugLogger.e("IOException reading response " + ioe);
            } finally {
                try {
                    input.close();
                } catch (IOException e) {
                    // ignore;
                }
            }
        }
        return doc;
    }

    private MailServerConfig processDocument(Document document) {
        ServerInformation incomingServer = processIncomingServer(document);
        ServerInformation outgoingServer = processOutgoingServer(document);

        // Both servers are required; a reply whose only incomingServer has type pop3 yields no
        // incoming server and so null overall.
        if (incomingServer == null || outgoingServer == null) {
            return null;
        }
        return new MailServerConfig(incomingServer, outgoingServer);
    }

    private ServerInformation processIncomingServer(Document document) {
        return processServers(document, "incomingServer", "imap");
    }

    private ServerInformation processOutgoingServer(Document document) {
        return processServers(document, "outgoingServer", "smtp");
    }

    /**
     * Walks every element with this tag in document order, nested ones included, and stops at the
     * first whose type attribute equals the protocol ignoring case. For a pop3 incomingServer
     * followed by an IMAP one, the pop3 entry is skipped and the IMAP entry is used; non-element
     * nodes and other types leave the result unchanged.
     */
    private ServerInformation processServers(Document document, String tagName, String protocol) {
        ServerInformation serverInformation = null;
        NodeList nodeList = document.getElementsByTagName(tagName);
        for (int i = 0; serverInformation == null && i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            serverInformation = (node.getNodeType() != Node.ELEMENT_NODE || !protocol.equalsIgnoreCase(((Element) node).getAttribute("type"))) ? serverInformation : processServerElement((Element) node);
        }
        return serverInformation;
    }

    private ServerInformation processServerElement(Element element) {
        String type = element.getAttribute("type");
        String hostname = getSubElementText(element, "hostname");
        String portStr = getSubElementText(element, "port");
        String socketType = getSubElementText(element, "socketType");
        // A port that is missing, repeated or not a number makes parseInt throw
        // NumberFormatException, which is not caught here and reaches the caller of parse.
        int port = Integer.parseInt(portStr);
        return new ServerInformation(Protocol.fromString(type), hostname, port, SecurityType.fromString(socketType));
    }

    private String getSubElementText(Element element, String name) {
        NodeList nodeList = element.getElementsByTagName(name);
        // Returns null unless exactly one descendant has this name, so two hostname elements count
        // as none; getTextContent joins all text nested inside the element.
        return nodeList.getLength() != 1 ? null : nodeList.item(0).getTextContent();
    }

}
