/*
 * Copies the text of a modelName element in a parsed XML description into a device's host name.
 * startElement and endElement raise and lower a flag around that element, and characters writes
 * the text seen while the flag is raised.
 */
package com.draviria.remote.tv;

import com.draviria.remote.device.Device;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ModelNameHandler extends DefaultHandler {

    private boolean inModelName = false;
    private Device device;

    public void setDevice(Device value) {
        device = value;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (inModelName) {
            String modelName = new String(ch, start, length);
            if (device != null) {
                device.setHostName(modelName);
                // Clearing the target means later modelName text in the same document, or a second
                // parse without a new setDevice call, changes nothing.
                device = null;
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (localName.equals("modelName")) {
            inModelName = false;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) {
        if (localName.equals("modelName")) {
            inModelName = true;
        }
    }

}
