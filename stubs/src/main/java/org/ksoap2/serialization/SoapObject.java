/*
 * Stand-in for the ksoap2 library (see org.ksoap2.SoapEnvelope): an XML element with named
 * properties, each a nested SoapObject or the element's text.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    private final String namespace;
    private final String name;
    private final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
        return this;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.setName(name);
        info.setValue(value);
        return addProperty(info);
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index).value;
    }

    public PropertyInfo getPropertyInfo(int index) {
        return properties.get(index);
    }

    /** The first property of that name; a missing one is an error, as in ksoap2. */
    public Object getProperty(String name) {
        for (PropertyInfo info : properties) {
            if (info.name.equals(name)) return info.value;
        }
        throw new RuntimeException("illegal property: " + name);
    }

    public boolean hasProperty(String name) {
        for (PropertyInfo info : properties) {
            if (info.name.equals(name)) return true;
        }
        return false;
    }

    /** "Name{a=1; b=2; }"; an empty element reads "anyType{}". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (PropertyInfo info : properties) {
            sb.append(info.name).append('=').append(info.value).append("; ");
        }
        return sb.append('}').toString();
    }
}
