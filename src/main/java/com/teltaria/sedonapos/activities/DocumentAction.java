/*
 * Action flags, each a distinct bit, so several can be combined with bitwise OR and tested with
 * AND.
 */
package com.teltaria.sedonapos.activities;

public class DocumentAction {
    static final int NONE = 0x00000000;
    static final int BON = 0x00000001;
    static final int FACTURA = 0x00000002;
    static final int CHITANTA = 0x00000004;
    static final int COMANDA = 0x00000008;
    static final int AVIZ = 0x00000010;
}
