/* Stand-in for the status that the Amazon game services report when they are not ready. */
package com.amazon.ags.api;

public enum AmazonGamesStatus {
    NOT_READY
}
