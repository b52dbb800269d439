package com.brivelor.cloud.core;

/**
 * Something a QueryPage can fetch its next page from.
 */
public interface QueryRunner {
}
