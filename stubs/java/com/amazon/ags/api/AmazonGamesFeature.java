/* Stand-in for the Amazon game services features that TVActivity asks for. */
package com.amazon.ags.api;

public enum AmazonGamesFeature {
    Achievements, Leaderboards, Whispersync
}
