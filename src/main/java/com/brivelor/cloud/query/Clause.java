package com.brivelor.cloud.query;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to hold the query condition.
 *
 * <p>
 *     Example for equal condition:
 *     <pre>
 *     Clause clause = Clause.equalTo("age", "10");
 *     </pre>
 * </p>
 * <p>
 *     Example for and condition:
 *     <pre>
 *     Clause first = Clause.equalTo("age", "10");
 *     Clause second = Clause.equalTo("gender", "male");
 *     Clause clause = Clause.and(first, second);
 *     </pre>
 * </p>
 * <p>
 *     Example for range query:
 *     <pre>
 *     Clause clause1= Clause.greaterThan("score", "50");
 *     Clause clause2 = Clause.lessThan("score", "60");
 *     Clause clause = Clause.and(clause1, clause2);
 *     </pre>
 * </p>
 */
public class Clause {
    /**
     * Set only by the static factories below, so any Clause a caller can hold has a built JSON
     * object.
     */
    private JSONObject json = null;

    /**
     * Private, so instances come only from the static factories.
     */
    private Clause() {
    }

    /**
     * Returns this clause's own object, not a copy. and(), or() and notEqualTo() embed that same
     * instance in the combined clause.
     */
    JSONObject toJson() {
        return this.json;
    }

    /**
     * Creates a new Clause that represents the condition such as "age = '10'".
     * @param key the key of the field.
     * @param value the value of the field.
     * @return the reference of the Clause.
     */
    public static Clause equalTo(String key, String value) {
        // The value is stored as a JSON string exactly as given. With org.json, a null key makes
        // put throw JSONException, which surfaces here as RuntimeException. A null value removes
        // the "value" entry instead.
        Clause clause = new Clause();
        try {
            clause.json = new JSONObject();
            clause.json.put("type", "eq");
            clause.json.put("field", key);
            clause.json.put("value", value);
        } catch (JSONException e) {
            // should not happen
            throw new RuntimeException("Invalid param given!", e);
        }

        return clause;
    }

    /**
     * Creates a new Clause that represents the condition such as "age != '10'".
     *
     * @param key the key of the field.
     * @param value the value of the field.
     * @return the reference of the Clause.
     */
    public static Clause notEqualTo(String key, String value) {
        Clause clause = new Clause();
        try {
            clause.json = new JSONObject();
            // Inequality has no type of its own: it is an eq clause wrapped in a "not" node.
            clause.json.put("type", "not");
            clause.json.put("clause", equalTo(key, value).toJson());
        } catch (JSONException e) {
            // should not happen
            throw new RuntimeException("Invalid param given!", e);
        }

        return clause;
    }

    /**
     * Creates a combindinal clause out of given clauses.
     * "like clause1 OR clause2 OR clause3"
     *
     * @param clauses the clause to combine.
     * @return the combined clause.
     * @throws java.lang.IllegalArgumentException if some of the argument is invalid.
     */
    public static Clause or(Clause... clauses) {
        // A null array is rejected. A null element inside the array fails later with
        // NullPointerException when toJson() is called on it.
        if(clauses == null) {
            throw new IllegalArgumentException("Clause can not be null");
        }

        if(clauses.length <= 0) {
            throw new IllegalArgumentException("No clause found");
        }
        // A single clause is returned as the same instance, not wrapped in an "or" node.
        if(clauses.length == 1) {
            return clauses[0];
        }

        Clause clause = new Clause();
        try {
            JSONObject orClause = new JSONObject();
            orClause.put("type", "or");
            JSONArray clauseList = new JSONArray();
            // Clauses keep their argument order in the "clauses" array.
            for(int i = 0 ; i < clauses.length ; i++) {
                clauseList.put(clauses[i].toJson());
            }

            orClause.put("clauses", clauseList);
            clause.json = orClause;
        } catch (JSONException e) {
            // this should not happen
            throw new IllegalArgumentException("Invalid arugment.", e);
        }

        return clause;
    }

    /**
     * Creates a combindinal clause out of given clauses.
     * "like clause1 AND clause2 AND clause3"
     *
     * @param clauses the clause to combine.
     * @return the combined clause.
     * @throws java.lang.IllegalArgumentException if some of the argument is invalid.
     */
    public static Clause and(Clause... clauses) {
        if(clauses == null) {
            throw new IllegalArgumentException("Clause can not be null");
        }

        if(clauses.length <= 0) {
            throw new IllegalArgumentException("No clause found");
        }
        // As in or(), one clause comes back unchanged rather than as a one-element "and".
        if(clauses.length == 1) {
            return clauses[0];
        }

        Clause clause = new Clause();
        try {
            JSONObject andClause = new JSONObject();
            andClause.put("type", "and");
            JSONArray clauseList = new JSONArray();
            for(int i = 0 ; i < clauses.length ; i++) {
                clauseList.put(clauses[i].toJson());
            }

            andClause.put("clauses", clauseList);
            clause.json = andClause;
        } catch (JSONException e) {
            // this should not happen
            throw new IllegalArgumentException("Invalid arugment.", e);
        }

        return clause;
    }

    /**
     * Create a new Clause that represents the condition such as "age > '10'".
     *
     * @param key the key of the field.
     * @param value the value of the field.
     * @return the reference of the Clause.
     */
    public static Clause greaterThan(String key, String value) {
        Clause clause = new Clause();
        try {
            clause.json = new JSONObject();
            // Only the lower bound is set, and lowerIncluded false makes it strict. A bounded
            // range such as 50 < score < 60 is two range clauses joined by and(), not one merged
            // clause.
            clause.json.put("type", "range");
            clause.json.put("field", key);
            clause.json.put("lowerLimit", value);
            clause.json.put("lowerIncluded", false);
        } catch (JSONException e) {
            // should not happen
            throw new RuntimeException("Invalid param given!", e);
        }

        return clause;
    }

    /**
     * Create a new Clause that represents the condition such as "age >= '10'".
     *
     * @param key the key of the field.
     * @param value the value of the field.
     * @return the reference of the Clause.
     */
    public static Clause greaterThanOrEqual(String key, String value) {
        Clause clause = new Clause();
        try {
            clause.json = new JSONObject();
            // Same as greaterThan but with lowerIncluded true, so the limit value itself matches.
            clause.json.put("type", "range");
            clause.json.put("field", key);
            clause.json.put("lowerLimit", value);
            clause.json.put("lowerIncluded", true);
        } catch (JSONException e) {
            // should not happen
            throw new RuntimeException("Invalid param given!", e);
        }

        return clause;
    }

    /**
     * Create a new Clause that represents the condition such as "age < '10'".
     *
     * @param key the key of the field.
     * @param value the value of the field.
     * @return the reference of the Clause.
     */
    public static Clause lessThan(String key, String value) {
        Clause clause = new Clause();
        try {
            clause.json = new JSONObject();
            // Only the upper bound is set, and upperIncluded false makes it strict.
            clause.json.put("type", "range");
            clause.json.put("field", key);
            clause.json.put("upperLimit", value);
            clause.json.put("upperIncluded", false);
        } catch (JSONException e) {
            // should not happen
            throw new RuntimeException("Invalid param given!", e);
        }

        return clause;

    }
}
