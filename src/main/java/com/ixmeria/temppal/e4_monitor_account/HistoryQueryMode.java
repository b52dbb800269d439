/*
 * Three package-private constants naming ways a history query can be framed: latest, before a
 * time, after a time.
 */
package com.ixmeria.temppal.e4_monitor_account;

enum HistoryQueryMode {
    LATEST,
    BEFORE_TIME,
    AFTER_TIME
}
