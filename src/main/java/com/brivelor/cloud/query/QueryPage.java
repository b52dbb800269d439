/*
 * Holds one page of query results and, when the server returned a pagination key, the query that
 * fetches the following page. The constructor builds that next query by copying the original and
 * attaching the key. fetchNextPage runs it through the stored runner, which must be a
 * BucketQueryRunner, and returns the next QueryPage.
 */
package com.brivelor.cloud.query;

import android.text.TextUtils;

import com.brivelor.cloud.core.BucketQueryRunner;
import com.brivelor.cloud.core.QueryRunner;
import com.brivelor.cloud.core.exception.app.ApiException;
import com.brivelor.cloud.core.exception.app.AuthenticationException;
import com.brivelor.cloud.core.exception.app.ConflictException;
import com.brivelor.cloud.core.exception.app.ForbiddenException;
import com.brivelor.cloud.core.exception.app.InvalidRequestException;
import com.brivelor.cloud.core.exception.app.ServerErrorException;

import java.io.IOException;
import java.util.List;

public class QueryPage<T> {
    private List<T> results;
    private Query2 nextQuery;
    private QueryRunner runner;

    public QueryPage(Query2 query, List<T> results, String paginationKey, QueryRunner runner) {
        this.results = results;
        // A null or empty key marks the last page, so hasNext() then returns false.
        if(TextUtils.isEmpty(paginationKey)) {
            nextQuery = null;
        } else {
            nextQuery = Query2.copyOf(query);
            nextQuery.setPaginationKey(paginationKey);
        }

        this.runner = runner;
    }

    public List<T> getResults() {
        return results;
    }

    public boolean hasNext() {
        return nextQuery != null;
    }

    public Query2 getNextQuery() {
        return nextQuery;
    }

    public QueryPage<T> fetchNextPage() throws IOException, InvalidRequestException, ServerErrorException, ApiException, AuthenticationException, ConflictException, ForbiddenException {
        if(!hasNext()) {
            throw new IllegalStateException("End of the page. no more results.");
        }

        Query2 query = getNextQuery();

        // Only a BucketQueryRunner can run the next query; any other runner type ends in a
        // RuntimeException that names its class.
        if(runner instanceof  BucketQueryRunner) {
            return (QueryPage<T>) ((BucketQueryRunner)runner).executeQuery(query);
        } else {
            throw new RuntimeException("Unexpected error! " + runner.getClass().getCanonicalName());
        }
    }
}
