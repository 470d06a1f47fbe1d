package com.belvilix.easynet.beans;

import java.io.Serializable;

/**
 * A stored news article of a category.
 */
public class HubiiArticle implements Serializable {
    public String category;
    public String title;
    public String url;
    public long time;
}
