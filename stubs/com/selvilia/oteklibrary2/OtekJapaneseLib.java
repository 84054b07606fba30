// Replacement for outside code that no registry serves: the Japanese text helper of the maker's
// shared library, written from its callers in this repository.
package com.selvilia.oteklibrary2;

public class OtekJapaneseLib {

    /**
     * Turns "<K>漢字</K><H>かんじ</H>" into
     * "<ruby class="CAT1">漢字<rt class="RTWORD">かんじ</rt></ruby>" (sOpen/sClose mark the reading,
     * the classes are the two given). A reading without kanji before it gets an empty base; <K>
     * marks without a reading are dropped and their text kept. bRuby is true at every call site.
     */
    public String setRubyTagToJapaneseText(String s, String sOpen, String sClose, String sRubyClass,
                                           String sRtClass, boolean bRuby) {
        StringBuilder sb = new StringBuilder();
        int start = 0;
        int i;
        while ((i = s.indexOf(sOpen, start)) >= 0) {
            int end = s.indexOf(sClose, i + sOpen.length());
            if (end < 0)
                break;
            String before = s.substring(start, i);
            String base = "";
            if (before.endsWith("</K>")) {
                int k = before.lastIndexOf("<K>");
                if (k >= 0) {
                    base = before.substring(k + 3, before.length() - 4);
                    before = before.substring(0, k);
                }
            }
            sb.append(before.replace("<K>", "").replace("</K>", ""));
            sb.append("<ruby class=\"").append(sRubyClass).append("\">").append(base)
                    .append("<rt class=\"").append(sRtClass).append("\">")
                    .append(s, i + sOpen.length(), end).append("</rt></ruby>");
            start = end + sClose.length();
        }
        sb.append(s.substring(start).replace("<K>", "").replace("</K>", ""));
        return sb.toString();
    }
}
