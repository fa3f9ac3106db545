package com.atlassian.fisheye.stars.model;

import com.atlassian.fisheye.stars.StarManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's stars, to be taken apart by type.
 */
public class StarList {
    private final List<Star> stars = new ArrayList<Star>();

    public void addStar(Star star) {
        stars.add(star);
    }

    public void addStars(List<Star> stars) {
        this.stars.addAll(stars);
    }

    /**
     * @return the stars of the type, as the star class of that type
     */
    @SuppressWarnings("unchecked")
    public <T extends Star> List<T> getStarsOfType(StarManager.StarType type) {
        List<T> result = new ArrayList<T>();
        for (Star star : stars) {
            if (type.getName().equals(star.getItemType())) {
                result.add((T) star);
            }
        }
        return result;
    }
}
