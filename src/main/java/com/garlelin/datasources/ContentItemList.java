/*
 * An ArrayList of ContentItem under its own type name, with no added behaviour.
 */
package com.garlelin.datasources;

import java.util.ArrayList;

public class ContentItemList extends ArrayList<ContentItem> {
}
