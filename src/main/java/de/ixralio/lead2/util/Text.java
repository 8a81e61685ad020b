/*
 * Strips every char whose Unicode script is UNKNOWN and keeps all others in order; a null input
 * throws.
 */
package de.ixralio.lead2.util;

import java.util.ArrayList;

public class Text {

    public static String remove_Emojis_For_Devices_API_24_Onwards(String in) {
        ArrayList<Character> characterArrayList = new ArrayList<>();
        StringBuilder stringBuilder = new StringBuilder();

        for (int inIndex = 0; inIndex < in.length(); inIndex++) {
            // This works on single UTF-16 chars, so each half of a surrogate pair is classified on
            // its own.
            if (!("" + Character.UnicodeScript.of(in.charAt(inIndex))).equals("UNKNOWN")) {
                characterArrayList.add(in.charAt(inIndex));
            }
        }
        for (int listIndex = 0; listIndex < characterArrayList.size(); listIndex++) {
            stringBuilder.append(characterArrayList.get(listIndex));
        }
        return stringBuilder.toString();
    }
}
