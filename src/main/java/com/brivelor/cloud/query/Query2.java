/*
 * Wraps a query condition in the JSON body that a bucket query request sends, and adds a sort
 * order, a result limit and a pagination key. A query starts from a Clause, or from a match-all
 * clause when none is given. The order and limit setters then edit it in place, and toJson()
 * builds the outer object on each call. Follow-up pages come from copyOf, which duplicates the
 * condition and the limit; the package then sets the pagination key on the copy.
 */
package com.brivelor.cloud.query;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Query2 {
    private JSONObject queryJson;
    private int limit;
    private String paginationKey;
    /**
     * Shared match-all clause, built once and put into every query created without a condition.
     */
    private static final JSONObject allClause;

    static {
        try {
            allClause = new JSONObject("{\"type\":\"all\"}");
        } catch (JSONException e) {
            throw new RuntimeException("Unexpected error!", e);
        }
    }

    private Query2(Query2 query) {
        queryJson = null;
        paginationKey = null;

        if(query == null) {
            throw new IllegalArgumentException("query is null");
        }

        try {
            // Deep copy by string round trip, so a page query can change without touching the
            // original. queryJson and limit are carried over: paginationKey starts at
            // null.
            this.queryJson = new JSONObject(query.queryJson.toString());
            this.limit = query.limit;
        } catch (JSONException e) {
            // this should not happen
            throw new RuntimeException("Query clause generate error", e);
        }
    }

    public static Query2 copyOf(Query2 query) {
        return new Query2(query);
    }

    public Query2(Clause clause) {
        queryJson = null;
        paginationKey = null;

        queryJson = new JSONObject();
        try {
            // A null clause selects everything, so the JSON becomes {"clause": {"type": "all"}}.
            if(clause == null) {
                queryJson.put("clause", allClause);
            } else {
                queryJson.put("clause", clause.toJson());
            }
        } catch (JSONException e) {
            // this should not happen
            throw new RuntimeException("Query clause generate error", e);
        }
    }
    public Query2() {
        this((Clause) null);
    }

    public void orderByDescending(String key) {
        if(TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Empty key is not acceptable.");
        }

        // Both order methods write the same orderBy and descending keys, so whichever order method
        // is called last wins.
        try {
            queryJson.put("orderBy", key);
            queryJson.put("descending", true);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid arugment.", e);
        }

    }

    public void orderByAscending(String key) {
        if(TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Empty key is not acceptable.");
        }
        try {
            queryJson.put("orderBy", key);
            queryJson.put("descending", false);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid arugment.", e);
        }
    }

    public void setLimit(int limit) {
        // Zero or below is stored as 0, which toJson treats as no limit. For example, setLimit(-5)
        // sends no bestEffortLimit.
        if(limit <= 0) {
            this.limit = 0;
        } else {
            this.limit = limit;
        }
    }

    void setPaginationKey(String key) {
        this.paginationKey = key;
    }

    /**
     * Builds {"bucketQuery": ..., "paginationKey": ..., "bestEffortLimit": ...} on each call,
     * leaving out the key while it is null and the limit while it is 0.
     */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("bucketQuery", queryJson);
            if (paginationKey != null) {
                json.put("paginationKey", paginationKey);
            }
            if(limit > 0) {
                json.put("bestEffortLimit", limit);
            }
        } catch (JSONException e) {
            throw new RuntimeException("Unexpected error.", e);
        }

        return json;
    }

    public String toString() {
        return toJson().toString();
    }
}
