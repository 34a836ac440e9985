/*
 * A list of API base urls, stored as JSON {"urls":[...]}. The list is handed out mutable, since
 * the repository adds the default and the custom url to it.
 */
package com.valtavo.lib.data.pojo;

import java.util.ArrayList;

public class ReserveUrls {
    private ArrayList<String> urls;

    public ArrayList<String> getUrls() {
        return urls;
    }

    public void setUrls(ArrayList<String> urls) {
        this.urls = urls;
    }
}
