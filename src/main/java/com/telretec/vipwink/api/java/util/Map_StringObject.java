/*
 * LinkedHashMap with its String and Object type arguments fixed, so it keeps insertion order.
 */
package com.telretec.vipwink.api.java.util;

import java.util.LinkedHashMap;

public class Map_StringObject extends LinkedHashMap<String,Object> {

}
