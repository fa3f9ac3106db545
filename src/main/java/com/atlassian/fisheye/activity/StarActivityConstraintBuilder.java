package com.atlassian.fisheye.activity;

import com.atlassian.fisheye.stars.model.Star;
import com.evbevex.fisheye.rep.DbException;

import java.util.List;

/**
 * Turns a user's stars into the constraints of the activity they follow.
 *
 * @param <T> the kind of constraint built
 */
public interface StarActivityConstraintBuilder<T> {
    T getActivityItemParams() throws DbException;

    void addStars(List<Star> stars);

    void addStar(Star star);
}
