/*
 * Three kinds of content, mapped by ContentImpl to the server type names JSON, Image and File.
 */
package com.beltabex.rcontent;

public enum ContentType  {
    TEXT, IMAGE, BINARY;
}
