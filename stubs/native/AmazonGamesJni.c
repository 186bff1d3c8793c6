/* Stand-in for the Amazon game services native library: TVActivity loads it, and nothing in Java calls it. */
