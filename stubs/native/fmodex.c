/* Stand-in for the FMOD sound library: TVActivity loads it, and nothing in Java calls it. */
