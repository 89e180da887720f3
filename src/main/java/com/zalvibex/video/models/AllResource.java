/*
 * Mutable holder whose getter returns the stored list itself, not a copy.
 */
package com.zalvibex.video.models;

import java.util.List;

//章节列表或资源列表（JSON键"resource"）
public class AllResource {
    private List<Resource> resource;

    public List<Resource> getResource() {
        return resource;
    }

    public void setResource(List<Resource> resource) {
        this.resource = resource;
    }
}
