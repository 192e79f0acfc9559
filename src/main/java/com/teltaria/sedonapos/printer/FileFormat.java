/*
 * Plain holder for a file format's title, description and path, with no behavior of its own.
 */
package com.teltaria.sedonapos.printer;

public class FileFormat {
    public String title;
    public String description;
    public String path;

}
