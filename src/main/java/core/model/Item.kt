package core.model

/** A named value, as the organization service finds and stores them. */
class Item(val key: String?, val value: String?)
