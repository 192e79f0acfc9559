/*
 * Plain holder for a series string and four package-private Integer fields, with no accessors.
 */
package com.teltaria.sedonapos.pojos;

public class Serii {
    Integer id, id_doc, curent, sfarsit;
    String serie;
}
