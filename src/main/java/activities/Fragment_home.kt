package activities

/**
 * Bundle key for the first fragment argument; private, so it does not clash with other files.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
