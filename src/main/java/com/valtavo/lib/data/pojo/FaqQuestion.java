/*
 * One FAQ entry. It is only mapped by Gson (from the faq document and into the cached key_faq
 * JSON), so it has no accessors.
 */
package com.valtavo.lib.data.pojo;

public class FaqQuestion {
    private String question;
    private String answer;
}
