/*
 * Holds the cookies set on a response; the static add starts the list with one cookie, and asArray
 * returns them as an array.
 */
package de.solnotor.bpc.core.resource;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.NewCookie;

/**
 * Collects the cookies of a response.
 */
public class CookiesList {

    private final List<NewCookie> cookies = new ArrayList<>();

    /**
     * Each call builds a new list holding only the given cookie; it never appends to an existing
     * list.
     */
    public static CookiesList add(NewCookie cookie) {
        CookiesList list = new CookiesList();
        list.cookies.add(cookie);
        return list;
    }

    public NewCookie[] asArray() {
        return cookies.toArray(new NewCookie[0]);
    }
}
