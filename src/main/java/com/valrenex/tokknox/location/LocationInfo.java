package com.valrenex.tokknox.location;

/**
 * A place shared in a chat message: the name of the place, as read from the message text by
 * {@link MessageProtocol#fromMessage(String)}.
 */
public class LocationInfo {

    private final String name;

    LocationInfo(String name) {
        this.name = name;
    }

    /**
     * Returns the name of the place, or an empty string when the message names none.
     */
    public String getName() {
        return name;
    }
}
