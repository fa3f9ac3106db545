package com.atlassian.fecru.search.common.lucene;

import org.apache.lucene.search.FieldCache;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.function.CustomScoreQuery;
import org.apache.lucene.search.function.IntFieldSource;
import org.apache.lucene.search.function.ValueSourceQuery;

/**
 * Raises the score of recent documents. The field holds a time in hours since the epoch (a
 * numeric int field); a document's score is multiplied by 1 + boost * r, where r falls from 1 for
 * a document of the current hour to 1/2 for one a month old and towards 0 for older ones.
 */
public class RecencyBoostingQuery extends CustomScoreQuery {
    private static final float HALF_LIFE_HOURS = 24f * 30f;

    private final float recencyBoost;
    private final int nowHours;

    public RecencyBoostingQuery(Query query, float recencyBoost, String hoursField) {
        super(query, hoursSource(hoursField));
        this.recencyBoost = recencyBoost;
        this.nowHours = (int) (System.currentTimeMillis() / (60L * 60L * 1000L));
    }

    private static ValueSourceQuery hoursSource(String hoursField) {
        return new ValueSourceQuery(new IntFieldSource(hoursField, FieldCache.NUMERIC_UTILS_INT_PARSER));
    }

    public float customScore(int doc, float subQueryScore, float hours) {
        float age = Math.max(0f, nowHours - hours);
        float recency = HALF_LIFE_HOURS / (HALF_LIFE_HOURS + age);
        return subQueryScore * (1f + recencyBoost * recency);
    }

    public String name() {
        return "recency";
    }

    public boolean equals(Object o) {
        return super.equals(o) && recencyBoost == ((RecencyBoostingQuery) o).recencyBoost;
    }

    public int hashCode() {
        return super.hashCode() * 31 + Float.floatToIntBits(recencyBoost);
    }
}
