/*
 * XStream calls canConvert to choose this converter, then uses the two string methods for any
 * byte[] value, such as the test bean's note field.
 */
package org.wellador.emml.utils;

import com.thoughtworks.xstream.converters.SingleValueConverter;

/**
 * XStream converter that writes a byte[] as the text it holds, in the platform charset,
 * instead of XStream's base64 form, and reads such text back.
 */
public class ByteArrayConverter implements SingleValueConverter {

    public boolean canConvert(Class type) {
        return type == byte[].class;
    }

    public String toString(Object obj) {
        // Both directions use the platform charset, so bytes that are invalid in it do not survive
        // a round trip.
        return new String((byte[]) obj);
    }

    public Object fromString(String str) {
        return str.getBytes();
    }
}
