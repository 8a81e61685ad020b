package de.ixralio.lead2.util;

/**
 * A scanned or entered exhibitor code, kept as given.
 */
public class Barcode {

    public final String barcode;

    public Barcode(String barcode) {
        this.barcode = barcode;
    }
}
