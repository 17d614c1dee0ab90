package com.valrenex.tokknox.location;

import org.apache.commons.lang3.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * The text form of a location message: a geo URI such as {@code geo:51.5072,-0.1276?q=Club%20House},
 * the latitude and longitude followed by the place name in the query parameter q.
 */
public final class MessageProtocol {

    private static final String SCHEME = "geo:";

    private MessageProtocol() {}

    /**
     * Tells whether the message text is a location message. A null text is not.
     */
    public static boolean isLocationMessage(String text) {
        return StringUtils.startsWithIgnoreCase(StringUtils.trim(text), SCHEME);
    }

    /**
     * Reads the place of a location message. Returns null when the text is not a location message
     * or its coordinates cannot be parsed.
     */
    public static LocationInfo fromMessage(String text) {
        if (!isLocationMessage(text)) {
            return null;
        }

        String ssp = text.trim().substring(SCHEME.length());
        int query = ssp.indexOf('?');
        String[] coordinates = (query < 0 ? ssp : ssp.substring(0, query)).split(",");
        if (coordinates.length < 2) {
            return null;
        }
        try {
            Double.parseDouble(coordinates[0].trim());
            Double.parseDouble(coordinates[1].trim());
        } catch (NumberFormatException e) {
            return null;
        }

        String name = null;
        if (query >= 0) {
            for (String param : ssp.substring(query + 1).split("&")) {
                if (param.startsWith("q=")) {
                    try {
                        name = URLDecoder.decode(param.substring(2), "UTF-8");
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        name = param.substring(2);
                    }
                    break;
                }
            }
        }
        return new LocationInfo(StringUtils.defaultString(name));
    }
}
