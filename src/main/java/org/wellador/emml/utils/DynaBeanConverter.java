/*
 * XStream picks this converter through canConvert for any DynaBean implementation, and marshal
 * then writes each property into the element that XStream has already opened for the bean, handing
 * each value back to XStream so it gets whatever converter matches its type.
 */
package org.wellador.emml.utils;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;

/**
 * XStream converter that writes a DynaBean (such as ezmorph's MorphDynaBean) as one child
 * element per property whose value is not null. Reading XML back into a bean is not supported.
 */
public class DynaBeanConverter implements Converter {

    public boolean canConvert(Class type) {
        return DynaBean.class.isAssignableFrom(type);
    }

    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        DynaBean bean = (DynaBean) source;
        // Properties come in the order the DynaClass lists them; for a MorphDynaClass built from a
        // HashMap that order is not fixed.
        for (DynaProperty property : bean.getDynaClass().getDynaProperties()) {
            Object value = bean.get(property.getName());
            // A property that is unset and one set to null give the same XML: no element at all.
            if (value != null) {
                writer.startNode(property.getName());
                // This call must sit between startNode and endNode so the value's text or child
                // elements land inside the property element.
                context.convertAnother(value);
                writer.endNode();
            }
        }
    }

    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        throw new UnsupportedOperationException();
    }
}
