/*
 * Stand-in for the ksoap2 client library, which no registry here serves: a SOAP element with its
 * child values in order. A child is a String, or a SoapObject when it holds elements itself.
 */
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public class SoapObject {

    final String namespace;
    final String name;
    final LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        properties.put(name, value);
        return this;
    }

    /**
     * Throws when no child has that name, so a missing field is never read as empty.
     */
    public Object getProperty(String name) {
        if (!properties.containsKey(name)) {
            throw new RuntimeException("no property " + name + " in " + this.name);
        }
        return properties.get(name);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            sb.append(property.getKey()).append('=').append(property.getValue()).append("; ");
        }
        return sb.append('}').toString();
    }
}
