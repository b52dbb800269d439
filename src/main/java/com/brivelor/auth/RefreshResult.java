package com.brivelor.auth;

/**
 * The enum to provide a refreshing result.
 */
enum RefreshResult {
    /** Successfully refreshed */
    REFRESHED,
    /** This access token has not expired */
    ISNOT_EXPIRED,
    /** Cannot refresh this access token */
    EXPIRED_BUT_CANNOT_REFRESH
}
