package com.garlelin.adapters;

/**
 * List adapter of the local IR database's code sets; that database is no longer shipped, so the
 * callers only keep fields of this type.
 */
public class ListAdapterDB2CodeSets {
}
