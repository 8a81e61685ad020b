/*
 * Helpers for NFC tags: turning ID bytes into hex text, and checking which radio technologies a
 * Tag reports.
 */
package de.ixralio.lead2.util;

import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcV;

import java.util.Arrays;

public class NfcUtils {

    /**
     * Uppercase hex without separators, for example {0x04, 0xA1} gives "04A1", or "A104" when
     * reversed. Null gives "".
     */
    public static String bin2hex(boolean reverse, byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xFF turns a signed byte such as -95 into 161 (0xA1), so the nibbles 10
            // and 1 print as "A1"; reverse walks from the last byte back.
            int b = data[reverse ? data.length - 1 - i : i] & 0xFF;
            hex.append(Character.toUpperCase(Character.forDigit(b >> 4, 16)));
            hex.append(Character.toUpperCase(Character.forDigit(b & 0x0F, 16)));
        }
        return hex.toString();
    }

    public static boolean isIso14443(Tag tag) {
        return hasTech(tag, NfcA.class) || hasTech(tag, NfcB.class);
    }

    public static boolean isIso15693(Tag tag) {
        return hasTech(tag, NfcV.class);
    }

    private static boolean hasTech(Tag tag, Class<?> tech) {
        // A null tag counts as having no technology; the tech list holds full class names, so the
        // class name is matched.
        return tag != null && Arrays.asList(tag.getTechList()).contains(tech.getName());
    }
}
