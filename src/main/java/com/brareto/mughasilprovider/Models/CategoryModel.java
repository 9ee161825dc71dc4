/*
 * A category row with an id, name, image and price, where price is kept as a String. It also
 * carries a selected flag with two getters that return the same boxed field.
 */
package com.brareto.mughasilprovider.Models;

import java.io.Serializable;

public class CategoryModel implements Serializable {
    private Integer id;
    private String name;
    private String image;
    private String price;
    /**
     * Starts false rather than null, so a new item reads as unselected. setSelected can still
     * store null, and unboxing null in a condition throws.
     */
    private Boolean selected = false;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public Boolean getSelected() {
        return selected;
    }

    public Boolean isSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }
}
