/*
 * Holds the URL, title, type, keywords, tags and description of an item to be added. Most setters
 * return this so calls can be chained; setKeywords returns void instead.
 */
package com.esri.arcgis.discovery.admin.security.portal;

public class AddItemRequest {
    private String url = null;
    private String title = null;
    /**
     * type and keywords are declared together; type is explicitly null and keywords takes the
     * default null, so every field starts null.
     */
    private String type = null,keywords;
    private String tags = null;
    private String description = null;
    
    
    
    public String getKeywords() {
		return keywords;
	}

	/**
	 * Because this returns void, it cannot sit inside a chain of the other setters and must be
	 * called as its own statement.
	 */
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	/**
	 * The accessor names spell URL in capitals even though the field is url.
	 */
	public String getURL() {
        return url;
        
    }

    public String getDescription() {
        return description;
    }

    public AddItemRequest setDescription(String description) {
        this.description = description;
        return this;
    }
    
   

    public AddItemRequest setURL(String url) {
        this.url = url;
        return this;
    }

    public String getTitle() {
        return title;
    }
    
   

    public AddItemRequest setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getType() {
        return type;
    }
    

    public AddItemRequest setType(String type) {
		  this.type = type;
	      return this;
    }
    

    public String getTags() {
        return tags;
    }

    public AddItemRequest setTags(String tags) {
        this.tags = tags;
        return this;
       
    }
}
